/*
 * Lists AGV interface status codes with descriptions, covering task phases (heading to or at pick
 * and drop points, finished) and machine conditions (idle, fault, charging, manual, lost, absent,
 * walking).
 */
package com.melrelia.rcs.enums;

/**
 * AGV 接口状态值
 */
public enum AGVStatusEnum {


    GO_GETING_GOODS_ADDRESS("01","前往取货点"),
    GETING_GOODS("02","取货点取货"),
    GO_PUTING_GOODS_ADDRESS("03","前往放货点"),
    PUTING_GOODS("04","放货点放货"),
    FINISHED("05","任务完成"),
    LEISURE("06","空闲"),
    BREAKDOWN("07","故障"),
    CHARGE("08","充电中"),
    MANUAL("09","手动"),
    /**
     * Codes from ten on keep the leading zero, so "010" must be matched as text; parsing it to a
     * number gives 10.
     */
    MISSING("010","失联"),
    NOT_IN_SYSTEM("011","不在系统中"),
    WALKING("012","行走");


    AGVStatusEnum(String value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    // 状态值
    private final String value;
    // 状态描述
    private final String desc;

    public String getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }
}
