/*
 * A row of busin_in_receiving_s, the header of one receiving note. It is tied to an upstream order
 * and carries its status, a send-back flag, the creator and timestamps.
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
@TableName("busin_in_receiving_s")
public class BusinInReceivingS implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The database generates the id on insert, and receiving lines reference it through sId.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;
    /** 收货单号 */
    private String orderNo;
    /** 上游订单号 */
    private String upperOrderNo;
    /** 收货单状态 ReceivingStatusEnum */
    private Integer orderStatus;
    /** 是否回传 */
    private Integer sendBack;
    private String createBy;
    private Date createTime;
    private Date updateTime;
}
