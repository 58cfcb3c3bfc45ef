/*
 * Entity of wcs_base_out_task_info: a stacker-crane outbound task taking boxId from a storage slot
 * (souce) to a destination and an outbound station, with a target area, a wave flag grouping
 * tasks, the product name and its creator.
 */
package com.melrelia.wcs.domain;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import java.io.Serializable;
import java.util.Date;
import lombok.Data;

/**
 * 堆垛机出库任务
 */
@Data
@TableName("wcs_base_out_task_info")
public class WcsBaseOutTaskInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    /** 任务号 */
    private String taskCode;

    /** 托盘码 */
    private String boxId;

    /** 状态 */
    private Long status;

    /** 起点货位 */
    private String souce;

    /** 目标 */
    private String dest;

    /** 出库站点编号 */
    private String stationNo;

    /** 目标区域号 */
    private String targetAreaNo;

    /** 波次标识 */
    private String waveFlag;

    /** 物料名称 */
    private String productName;

    /** 创建人 */
    private String createBy;

    /** 创建时间 */
    private Date createTime;
}
