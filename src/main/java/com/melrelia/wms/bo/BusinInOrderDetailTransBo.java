/*
 * Transfer object for one order detail line. It holds the order number, goods, container code,
 * quantity, batch, production and expiry dates, owner, quality, billing status and reason.
 */
package com.melrelia.wms.bo;

import lombok.Data;

import java.math.BigDecimal;
import java.util.Date;

@Data
public class BusinInOrderDetailTransBo {

    /** 订单明细id */
    private Long id;
    private String orderNo;
    private Long goodId;
    /** 盘具号 */
    private String containerCode;
    private BigDecimal qty;
    private String batchNo;
    private Date productionDate;
    private Date expiredDate;
    private Long consignorId;
    private String qualityStatus;
    private String billingStatus;
    private String reason;
}
