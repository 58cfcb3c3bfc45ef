/*
 * Names four AGV task progress stages with string codes "1" to "4" in declaration order: task
 * received, goods picked, transport started and goods unloaded.
 */
package com.melrelia.rcs.enums;

public enum AGVStateEnum {

    RECEIVE_TASK("1", "AGV接收任务"),

    GET_GOODS_OK("2", "AGV取货完成"),

    START_TRANSPORT("3", "开始搬运"),

    LAY_DOWN_GOODS("4", "卸货完成");


    private final String value;
    private final String desc;

    public String getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

    AGVStateEnum(String value, String desc) {
        this.value = value;
        this.desc = desc;
    }
}
