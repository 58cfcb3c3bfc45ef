/*
 * Entity for a sys_seq_mana row, which holds one counter per prefix, document type, branch and
 * date string. The mapper's increase call inserts such a row at 1 on first use and adds one to
 * currentValue after that.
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
@TableName("sys_seq_mana")
public class SysSeqMana implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId(value = "id", type = IdType.AUTO)
    private Long id;
    /** 前缀 */
    private String seqPrefix;
    /** 单据类型 */
    private Integer seqType;
    private Long branchId;
    /** 日期 yyyyMMdd */
    private String seqDate;
    /** 当前流水号 */
    private Long currentValue;
    private String createBy;
    private Date createTime;
    private String updateBy;
    private Date updateTime;
}
