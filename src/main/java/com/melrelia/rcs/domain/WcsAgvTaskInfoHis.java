package com.melrelia.rcs.domain;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * agv任务历史: one row per recorded state of a task. The row has its own key hisId; id is the
 * task's id copied from wcs_agv_task_info (it shadows the parent's key field).
 */
@Accessors(chain = true)
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@TableName("wcs_agv_task_info_his")
public class WcsAgvTaskInfoHis extends WcsAgvTaskInfo {

    private static final long serialVersionUID = 1L;

    @TableId(value = "his_id", type = IdType.AUTO)
    private Long hisId;

    @TableField("id")
    private Integer id;
}
