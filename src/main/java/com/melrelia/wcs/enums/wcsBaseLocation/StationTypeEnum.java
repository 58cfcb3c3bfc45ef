/*
 * Three integer codes, 1 to 3, for docking station types, each paired with a display label. The
 * code is exposed as an Integer and the label as a String.
 */
package com.melrelia.wcs.enums.wcsBaseLocation;

import lombok.AllArgsConstructor;

/**
 * 接驳站点类型
 */
@AllArgsConstructor
public enum StationTypeEnum {
    INKU(1, "立库"),
    BILLING(2, "开单"),
    RECEIVING(3, "收货");

    private final int value;
    private final String desc;

    /**
     * 返回缓存的 Integer（-128..127），与库中读出的 Integer 用 == 比较时结果同 equals
     */
    public Integer getValue() {
        return Integer.valueOf(value);
    }

    public String getDesc() {
        return desc;
    }
}
