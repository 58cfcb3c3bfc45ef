/*
 * Receiving progress codes used by order and receiving lines and headers; a header becomes 2 only
 * when none of its lines has another value.
 */
package com.melrelia.wms.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 收货状态
 */
@Getter
@AllArgsConstructor
public enum ReceivingStatusEnum {
    PART_RECEIVING(1, "部分收货"),
    FINISHED_RECEIVING(2, "收货完成");

    private final Integer value;
    private final String desc;
}
