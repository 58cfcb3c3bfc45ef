/*
 * Entity of base_container_info: a pallet or box identified by boxId, linked to its inbound task,
 * with whether it is inside the warehouse and its in/out state.
 */
package com.melrelia.wcs.domain;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import java.io.Serializable;
import java.util.Date;
import lombok.Data;

/**
 * 容器信息
 */
@Data
@TableName("base_container_info")
public class BaseContainerInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Auto-increment key, separate from the boxId used to find containers.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    /** 托盘/箱码 */
    private String boxId;

    /** 入库任务id */
    private Long taskId;

    /** 所在位置 1库外 0库内 */
    private Integer location;

    /** 入库起始货位(接驳站点货位) */
    private String startPosition;

    /** 巷道 */
    private String tunnel;

    /** 出入库状态 InOutContainerEnums */
    private String inOutState;

    /** 创建时间 */
    private Date createTime;
}
