/*
 * Two status codes for inbound tasks: 0 before a storage location is assigned and 1 after.
 * getValue boxes the primitive long into a Long.
 */
package com.melrelia.wcs.enums;

import lombok.AllArgsConstructor;

/**
 * 堆垛机入库任务状态
 */
@AllArgsConstructor
public enum TaskInStatus {
    NOPLAN(0L, "未分配货位"),
    LOCATION(1L, "已分配货位");

    private final long value;
    private final String desc;

    public Long getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }
}
