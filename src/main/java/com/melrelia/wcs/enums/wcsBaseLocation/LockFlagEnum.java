/*
 * Lock flag codes: NORMAL is 1, meaning occupied, and FORBID is 0, meaning free. Location queries
 * compare the stored lock_flag column against these values.
 */
package com.melrelia.wcs.enums.wcsBaseLocation;

import lombok.AllArgsConstructor;

/**
 * 锁定标志：rcs 用 NORMAL 占用接驳位、FORBID 释放（与其中的 lock_flag 1 锁定 / 0 空闲一致）
 */
@AllArgsConstructor
public enum LockFlagEnum {
    NORMAL(1, "占用"),
    FORBID(0, "空闲");

    private final int value;
    private final String desc;

    public Integer getValue() {
        return Integer.valueOf(value);
    }

    public String getDesc() {
        return desc;
    }
}
