/*
 * Maps one row of wcs_base_tunnel to a serializable entity that holds a tunnel key and a status,
 * where status 1 marks the tunnel as enabled.
 */
package com.melrelia.wcs.domain;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import java.io.Serializable;
import lombok.Data;

/**
 * 巷道
 */
@Data
@TableName("wcs_base_tunnel")
public class WcsBaseTunnel implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The database assigns the id on insert by auto increment, so a new tunnel leaves it null.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    /** 巷道标识 */
    private String tunnelKey;

    /** 状态 1启用 */
    private Integer status;
}
