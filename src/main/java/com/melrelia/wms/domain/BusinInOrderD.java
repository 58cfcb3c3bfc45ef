/*
 * A row of busin_in_order_d, one pallet line of an inbound order, linked to its summary through
 * sId and the shared orderNo. Besides goods, quantity, batch, dates, owner and quality, it records
 * how the pallet is handled. That includes the docking port, the exception-area and AGV scan
 * flags, and a group code that ties together the pallets moved by one AGV task.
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
@TableName("busin_in_order_d")
public class BusinInOrderD implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId(value = "id", type = IdType.AUTO)
    private Long id;
    /** 订单汇总id */
    private Long sId;
    /** 订单号 */
    private String orderNo;
    /** 行状态 OderDStatusEnum / ReceivingStatusEnum */
    private Integer lineStatus;
    /** 所在接驳口 */
    private String machineCode;
    /** 盘具号 */
    private String boxId;
    /** 拉到异常区标识 */
    private Integer throwFlag;
    /** 批次码（同一AGV任务的盘具） */
    private String groupCode;
    /** AGV扫码标识 */
    private Integer agvScanFlag;
    private Long goodId;
    /**
     * qty is a BigDecimal, so compare quantities with compareTo, since equals also compares scale.
     */
    private BigDecimal qty;
    private String batchNo;
    private Date productionDate;
    private Date expiredDate;
    /** 货主 */
    private Long consignorId;
    private String qualityStatus;
    private String billingStatus;
    private String reason;
    /** 车轮号 */
    private String wheelCode;
    private String extend1;
    private String remark;
    private Date createTime;
    private Date updateTime;
}
