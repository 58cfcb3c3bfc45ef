/*
 * Numbers signal-point kinds from 1 to 10: inbound platform and entrance, two exception slots,
 * then outbound exits 01 to 03 and outbound platforms 01 to 03. The platform numbering matches the
 * exit numbering.
 */
package com.melrelia.rcs.enums;

/**
 * 信号点类型枚举
 */
public enum SignalTypeEnum {
    PLATFORM(1, "入库月台"),
    ENTER_WAREHOUSE(2, "入库口"),
    EXCEPTION_AREA1(3, "异常货位01"),
    EXCEPTION_AREA2(4, "异常货位02"),
    OUT_AREA1(5, "出库口01"),
    OUT_AREA2(6, "出库口02"),
    OUT_AREA3(7, "出库口03"),
    OUT_PLATFORM1(8, "出库月台01"),
    OUT_PLATFORM2(9, "出库月台02"),
    OUT_PLATFORM3(10, "出库月台03");

    private final int value;
    private final String desc;

    public int getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

    SignalTypeEnum(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }
}
