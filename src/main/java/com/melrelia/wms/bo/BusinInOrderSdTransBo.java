/*
 * Pairs an order summary id with one nested order detail transfer object.
 */
package com.melrelia.wms.bo;

import lombok.Data;

import java.math.BigDecimal;
import java.util.Date;

@Data
public class BusinInOrderSdTransBo {

    /** 订单汇总id */
    private Long id;

    private BusinInOrderDetailTransBo businInOrderDetailTransBo;
}
