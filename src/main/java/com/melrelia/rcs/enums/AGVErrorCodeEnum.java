/*
 * Maps the string codes an AGV sends back for a task it stopped to constants with descriptions;
 * there is no lookup by code here.
 */
package com.melrelia.rcs.enums;

/**
 * AGV 反馈错误枚举
 */
public enum AGVErrorCodeEnum {

    cancel_task("1", "任务已取消"),
    task_force_finished("2", "任务已强制完成");

    private final String value;
    private final String desc;

    public String getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

    AGVErrorCodeEnum(String value, String desc) {
        this.value = value;
        this.desc = desc;
    }
}
