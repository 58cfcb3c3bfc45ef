/*
 * A row of base_goods that describes one material by code, name and specification. It also records
 * whether receipt needs a manual check, along with creation and update timestamps.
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
@TableName("base_goods")
public class BaseGoods implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The database generates the id on insert, so new goods leave it null.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;
    /** 物料编码 */
    private String goodNo;
    /** 物料名称 */
    private String goodName;
    /** 规格 */
    private String specifications;
    /** 是否免检收货：0 需要人工收货判断 */
    private Integer isCheckAccept;
    private Date createTime;
    private Date updateTime;
}
