/*
 * Entity class for rows of the wcs_agv_task_info table, one AGV task per row, mapped through
 * MyBatis-Plus. Each row links to a logical task by id and code, and holds start and end positions
 * with their levels, status fields and a priority. Lombok generates the accessors and toString.
 * Fields marked exist = false are carried in memory only and are never read from or written to the
 * table.
 */
package com.melrelia.rcs.domain;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;
import lombok.ToString;
import lombok.experimental.Accessors;

import java.io.Serializable;
import java.util.Date;

/**
 * Chain mode makes each generated setter return this, so several fields can be set in one chained
 * expression.
 */
@Accessors(chain = true)
@Data
@ToString
@TableName("wcs_agv_task_info")
public class WcsAgvTaskInfo implements Serializable {
    /**
     * Fixed version id, so serialized instances stay compatible while the field layout is
     * unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 虚拟任务id
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Integer id;

    /**
     * Agv编码
     */
    private String agvCode;
    /**
     * 任务单号
     */
    private String taskCode;
    /**
     * 任务类型
     */
    private Integer taskType;
    /**
     * 托盘编号
     */
    private String trayCode;
    /**
     * 状态
     */
    private String state;

    /**
     * 错误编码
     */
    private String errorCode;

    /**
     * 任务状态
     */
    private Integer taskStatus;

    /**
     * 位置(起始)
     */
    private String start;

    /**
     * 所在层(起始)
     */
    private String startLevel;

    /**
     * 位置(目标)
     */
    private String end;

    /**
     * 所在层(目标)
     */
    private String endLevel;

    /**
     * 创建时间
     */
    private Date createTime;

    /**
     * 更新时间
     */
    private Date updateTime;

    /**
     * 逻辑任务id
     */
    private String wcsBaseTaskInfoId;

    /**
     * 逻辑任务单号
     */
    private String wcsBaseTaskInfoTaskCode;

    /**
     * 货位起点id
     */
    private String locationStartCode;
    /**
     * 货位到点id
     */
    private String locationEndCode;
    /**
     * AGV执行状态 1 执行中
     */
    private Integer isExecute;
    /**
     * 0 默认工作任务 1更换任务取消 2其他任务取消
     */
    private Integer agvTaskType = 0;

    /**
     * 托盘内的物品信息
     */
    @TableField(exist = false)
    private String goodName1;

    /**
     * Second item-info field, like goodName1; it is not a table column, so it is only filled in
     * code.
     */
    @TableField(exist = false)
    private String goodName2;
    /**
     * AGV的序号
     */
    private String agvId;

    /**
     * Not a table column, so any value set here is lost once the object is saved and reloaded.
     */
    @TableField(exist = false)
    private String createBy;

    /**
     * 优先级
     */
    private Integer priority;

    /**
     * 通道
     */
    private String tunnel;

    /**
     * Lombok derives the accessors from this name as getGetPutType and setGetPutType.
     */
    private String getPutType;

    /**
     * PDA入库单类型
     */
    private Integer pdaInType;

    /**
     * PDA入库单任务描述
     */
    private String msg;
}
