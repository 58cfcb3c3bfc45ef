/*
 * Pairs a code prefix (value) with a numeric document type (type); confirmReceivingNew passes both
 * together to generatorCodeV2 for receiving orders.
 */
package com.melrelia.wms.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 单据编码前缀
 */
@Getter
@AllArgsConstructor
public enum NumberPreEnum {
    AGV("AGV", 1, "AGV任务"),
    DDJ_IN("DDJ", 2, "堆垛机入库任务"),
    RECEIVING("SH", 3, "收货单");

    private final String value;
    private final Integer type;
    private final String desc;
}
