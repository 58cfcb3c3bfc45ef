/*
 * A row of busin_in_shelf_d that records one pallet put away. It holds the order, the goods,
 * container and batch by id, the box and batch by code, the storage location id, quantity, dates,
 * owner and quality. It has a create time but no update time.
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
@TableName("busin_in_shelf_d")
public class BusinInShelfD implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId(value = "id", type = IdType.AUTO)
    private Long id;
    /** 订单号 */
    private String orderNo;
    private Long goodId;
    private String boxId;
    private Long containerId;
    private Long batchId;
    private String batchNo;
    /** 上架库位 */
    private Long locationId;
    /**
     * The quantity placed on the shelf, kept as a BigDecimal, so compare it with compareTo rather
     * than equals.
     */
    private BigDecimal qty;
    private Date productionDate;
    private Date expiredDate;
    private Long consignorId;
    private String qualityStatus;
    private Date createTime;
}
