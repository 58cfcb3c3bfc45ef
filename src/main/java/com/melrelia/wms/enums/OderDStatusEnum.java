/*
 * Progress codes for an order detail in the AGV flow, spaced by ten from opened (10) to finished
 * (40).
 */
package com.melrelia.wms.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 订单明细（AGV流转）状态
 */
@Getter
@AllArgsConstructor
public enum OderDStatusEnum {
    MAKE_INVOICE(10, "已开单"),
    TAKE_PART_GOODS(20, "取货中"),
    ORDER_CLEAN(30, "已扫码"),
    ORDER_FINISHED(40, "已完成");

    private final Integer value;
    private final String desc;
}
