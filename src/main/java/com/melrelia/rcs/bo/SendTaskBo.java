/*
 * Describes a task to dispatch: code, route, type, optional robot, tray and RFID data.
 */
package com.melrelia.rcs.bo;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The all-args constructor follows field order; reordering fields changes its parameters.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class SendTaskBo {
    //任务编号
    private String interCode;
    //起点
    private String beginLoc;
    //终点
    private String endLoc;
    //    任务类型
    private String taskType;
    //    机器人编号，机器人指定任务
    private Integer agvId;
    //    托盘编号，选填
    private String trayCode;
    //托盘类型，选填
    private String salverType;
    //    RFID信息
    private String properties;
}
