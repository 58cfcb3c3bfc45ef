/*
 * A row of stock_lot holding one quantity of a goods batch in a container at a storage location.
 * It records an owner, a quality status and a stock status, where 0 means pre-occupied.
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
@TableName("stock_lot")
public class StockLot implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The database generates the id on insert.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;
    private String boxId;
    private Long containerId;
    private Long goodId;
    private Long batchId;
    private Long locationId;
    private BigDecimal qty;
    /** 库存状态：0 预占 */
    private Integer stockStatus;
    private Long consignorId;
    private String qualityStatus;
    private Date createTime;
    private Date updateTime;
}
