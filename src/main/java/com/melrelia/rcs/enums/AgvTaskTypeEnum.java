/*
 * Integer codes for AGV transport task types. 0 is the default and means outbound, while 1 to 4
 * cover plain two-point moves and the receiving, inspection and storage legs of inbound flow.
 */
package com.melrelia.rcs.enums;

/**
 * AGV 任务类型枚举
 */
public enum AgvTaskTypeEnum {

    OUT(0,"默认，出库"),
    PURE_HANDLING(1,"两点纯搬运"),
    INBOUND_RECEIVING(2,"入库收货（不走验收）"),
    RECEIVING_TO_INSPECTION(3,"收货区到验收区"),
    INSPECTION_TO_WAREHOUSE(4,"验收区到立库区");

    private final int value;
    private final String desc;

    public int getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

    AgvTaskTypeEnum(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }
}
