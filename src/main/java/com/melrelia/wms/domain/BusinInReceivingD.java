/*
 * A row of busin_in_receiving_d, one line of a receiving note, linked to its summary by sId and to
 * the upstream order number and line id it answers. It holds the goods, pallet box id, quantity,
 * batch and dates, owner and quality, the manual check choice, and the billing status with its
 * reason.
 */
package com.melrelia.wms.domain;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

@Data
@TableName("busin_in_receiving_d")
public class BusinInReceivingD implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId(value = "id", type = IdType.AUTO)
    private Long id;
    /** 收货汇总id */
    private Long sId;
    /** 收货单号 */
    private String orderNo;
    /** 收货单行号 */
    private String lineId;
    /** 上游订单号 */
    private String upperOrderNo;
    /** 上游订单明细id */
    private String upperLineId;
    /** 行状态 ReceivingStatusEnum */
    private Integer lineStatus;
    private Long goodId;
    private String boxId;
    /**
     * A BigDecimal quantity, so compare it with compareTo, since equals also compares scale.
     */
    private BigDecimal qty;
    private String batchNo;
    private Date productionDate;
    private Date expiredDate;
    private Long consignorId;
    private String qualityStatus;
    private String peopleChooseIsCheck;
    private String billingStatus;
    private String reason;
    private String wheelCode;
    private String remark;
    private Date createTime;
    private Date updateTime;
}
