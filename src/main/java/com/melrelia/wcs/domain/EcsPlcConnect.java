/*
 * Entity of ecs_plc_connect: the PLC address serving one tunnel, so a tunnel value leads to the
 * controller to contact.
 */
package com.melrelia.wcs.domain;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import java.io.Serializable;
import lombok.Data;

/**
 * 堆垛机PLC连接
 */
@Data
@TableName("ecs_plc_connect")
public class EcsPlcConnect implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    /** PLC地址 */
    private String ip;

    /** 巷道 */
    private String tunnel;
}
