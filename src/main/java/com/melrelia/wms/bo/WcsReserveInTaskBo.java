/*
 * Request data for reserving an inbound task. It holds the inbound type, warehouse and area,
 * pallet box id, product code, name and specification, quantity, batch and dates, quality, owner,
 * and the upstream order number and line id.
 */
package com.melrelia.wms.bo;

import lombok.Data;

import java.math.BigDecimal;
import java.util.Date;

@Data
public class WcsReserveInTaskBo {

    /** 入库类型：0 订单入库，1 空托入库 */
    private String inType;
    private String warehouseCode;
    private String areaCode;
    /** 盘具号 */
    private String boxId;
    private String productCode;
    private String productName;
    private String specifications;
    private BigDecimal qty;
    private String batchNo;
    private Date productionDate;
    private Date expiredDate;
    private String qualityStatus;
    private Long consignorId;
    private String upperOrderNo;
    private String upperOrderLineId;
}
