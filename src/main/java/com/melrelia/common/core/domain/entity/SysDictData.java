/*
 * Row of the sys_dict_data table: a label/value pair grouped by dictType, with dictSort deciding
 * order.
 */
package com.melrelia.common.core.domain.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * 字典数据
 */
@Data
@TableName("sys_dict_data")
public class SysDictData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Database-generated key, filled back into the object after insert.
     */
    @TableId(value = "dict_code", type = IdType.AUTO)
    private Long dictCode;

    /**
     * Lower values come first in every SysDictDataServiceImpl lookup.
     */
    private Integer dictSort;

    private String dictLabel;

    private String dictValue;

    private String dictType;

    private String remark;

    private Date createTime;

    private Date updateTime;
}
