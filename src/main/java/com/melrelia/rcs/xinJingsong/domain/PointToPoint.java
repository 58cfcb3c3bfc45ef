/*
 * Entity of point_to_point: one plain transport between two stations, recording tray code, AGV
 * task code and creator.
 */
package com.melrelia.rcs.xinJingsong.domain;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * 两点纯搬运记录
 */
@Data
@TableName("point_to_point")
public class PointToPoint implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    /**
     * The move runs from startStationNo to endStationNo, both held as text.
     */
    private String startStationNo;

    private String endStationNo;

    /**
     * 盘具明细（JSON）
     */
    private String insideTrayNode;

    private String trayCode;

    /**
     * Code of the AGV task carrying out this move.
     */
    private String taskCode;

    private String createBy;

    private Date createTime;

    private Date updateTime;
}
