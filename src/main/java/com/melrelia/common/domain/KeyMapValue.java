/*
 * Entity of key_map_value, storing one text value under a keyword together with its creation time.
 */
package com.melrelia.common.domain;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * 键值记录
 */
@Data
@TableName("key_map_value")
public class KeyMapValue implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Auto-increment key; KeyMapValueMapper provides the CRUD on these rows.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    private String keyWord;

    private String valueText;

    private Date createTime;
}
