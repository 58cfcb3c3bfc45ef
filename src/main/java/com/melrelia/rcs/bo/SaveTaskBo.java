/*
 * Gathers the inputs for saving a task: start and end points, tray, robot, shelf levels and linked
 * WCS task; only start and end are validated.
 */
package com.melrelia.rcs.bo;

import javax.validation.constraints.NotBlank;

import lombok.Data;

@Data
public class SaveTaskBo {
    /**
     * Null, empty or whitespace-only values fail, but only when a validator checks this object.
     */
    @NotBlank(message = "起始点位不能为空")
    private String start;
    @NotBlank(message = "结束点位不能为空")
    private String end;
    //        托盘编号
    private String trayCode;
    //        机器人编号
    private String agvCode;
    //        起始货架层\点位
    private String startLevel;
    //        结束货架层\点位
    private String endLevel;
    //        货位起始货区号，起始货道号，起始货层号
    private String locationStartCode;
    //        货位结束区号，结束货道号，结束货层号
    private String locationEndCode;

    //        关联wcs 任务Id
    private String wcsBaseTaskInfoId;
    //wcs 传来的 任务编号
    private String wcsBaseTaskInfoTaskCode;
    //任务分组
    private String groupCode;
    //任务类型
    private String taskType;
    //巷道
    private String tunnel;
    //当前任务保存被哪台PDA入库
    private Integer pdaInType;
    //日志信息
    private String msg;
}
