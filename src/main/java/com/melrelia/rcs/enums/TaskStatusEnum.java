/*
 * Integer task lifecycle statuses from 1 to 5. They run from generated, to issued to the AGV, to
 * finished by it, plus cancelled and held at an exception location.
 */
package com.melrelia.rcs.enums;

/**
 * 任务状态枚举
 */
public enum TaskStatusEnum {
    GENERATED(1, "任务已生成"),
    ISSUE_TO_AGV(2, "已下发至AGV"),
    FINISHED_AGV(3, "AGV已完成"),
    CANCEL_TASK(4, "已取消"),
    EXCEPTION(5, "在异常货位");

    private final int value;
    private final String desc;

    public int getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

    TaskStatusEnum(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }
}
