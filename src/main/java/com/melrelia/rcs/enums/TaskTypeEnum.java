/*
 * String task-type codes "2" to "9" with Chinese descriptions. Unlike the other status enums, a
 * constant can also be found from its description text.
 */
package com.melrelia.rcs.enums;

/**
 * 任务类型枚举
 */
public enum TaskTypeEnum {

    CHARGE("2","充电任务"),
    GET_OR_PUT_GOODS("3","取放货"),
    GET_GOODS_WALKING("4","取货行走"),
    TAKE_GOODS_WALKING("5","载货行走"),
    GET_GOODS_TASK("6","取货任务"),
    PUT_GOODS_TASK("7","放货任务"),
    PUT_GOODS_WAITING("8","放货等待"),
    GET_PUT_GOODS_WAITING("9","取放货等待");

    private final String value;
    private final String desc;

    /**
     * Scans values() in declaration order and compares desc exactly with equals. A null or unknown
     * description matches nothing and returns null instead of throwing, so callers must check for
     * null.
     */
    public static TaskTypeEnum findByDesc(String desc){
        for (TaskTypeEnum taskType : TaskTypeEnum.values()){
            if(taskType.desc.equals(desc)){
                return taskType;
            }
        }
        return null;
    }

    public String getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

    TaskTypeEnum(String value, String desc) {
        this.value = value;
        this.desc = desc;
    }

}
