/*
 * A row of busin_in_order_s, the summary of one inbound order. Its status uses the receiving
 * status codes, and detail rows point back to it by id.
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
@TableName("busin_in_order_s")
public class BusinInOrderS implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The database generates the id on insert, and detail rows store this value as their sId.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;
    /** 订单号 */
    private String orderNo;
    /** 订单状态 ReceivingStatusEnum */
    private Integer orderStatus;
    private Date createTime;
    private Date updateTime;
}
