/*
 * A single-constant enum that pairs the string code "0" with the display label for a container
 * waiting to be stored.
 */
package com.melrelia.wcs.enums;

import lombok.AllArgsConstructor;

/**
 * 容器出入库状态
 */
@AllArgsConstructor
public enum InOutContainerEnums {
    WAIT_IN("0", "待入库");

    private final String value;
    private final String desc;

    public String getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }
}
