package com.melrelia.wcs.enums.wcsBaseLocation;

import lombok.AllArgsConstructor;

/**
 * 锁定标志
 */
@AllArgsConstructor
public enum LockFlagEnum {
    NORMAL(0, "正常"),
    FORBID(1, "锁定");

    private final int value;
    private final String desc;

    public Integer getValue() {
        return Integer.valueOf(value);
    }

    public String getDesc() {
        return desc;
    }
}
