/*
 * Entity for a sys_batch row: a batch number tied to one goods, consignor and branch, with its
 * production and expiry dates. getBatchV2 looks rows up by those four keys and inserts one when
 * none matches.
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
@TableName("sys_batch")
public class SysBatch implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId(value = "id", type = IdType.AUTO)
    private Long id;
    private String batchNo;
    private Long goodId;
    private Long consignorId;
    private Long branchId;
    private Date productionDate;
    private Date expiredDate;
    private Date createTime;
}
