/*
 * Row of wcs_agv_status: one AGV's code, power, levels, angle, fault and state as text, plus x/y
 * coordinates.
 */
package com.melrelia.rcs.domain;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * AGV状态记录
 */
@Data
@TableName("wcs_agv_status")
public class WcsAgvStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    private String code;

    private String power;

    private String beginlevel;

    private String endlevel;

    private String angle;

    /**
     * Integer coordinates, unlike the text fields; AgvInfoVo repeats these fields without id and
     * timestamps.
     */
    private Integer x;

    private Integer y;

    private String fault;

    private String status;

    private Date createTime;

    private Date updateTime;
}
