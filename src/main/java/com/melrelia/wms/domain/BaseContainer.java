/*
 * A row of base_container that describes one container by its code. It also holds a status, a coil
 * specification kept in extend1, and creation and update times.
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
@TableName("base_container")
public class BaseContainer implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The database generates the id on insert, so a new container leaves it null.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;
    /** 容器编码（盘具号） */
    private String containerCode;
    /** 状态 ContainerStausEnum */
    private Integer status;
    /** 线圈规格（字典 coil_specifications 的值） */
    private String extend1;
    private Date createTime;
    private Date updateTime;
}
