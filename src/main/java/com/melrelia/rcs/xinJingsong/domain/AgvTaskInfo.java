/*
 * Holds one AGV task record: begin and end locations, task type, vehicle id, tray fields, and an
 * outcome flag with its explanation.
 */
package com.melrelia.rcs.xinJingsong.domain;

import lombok.Data;

@Data
public class AgvTaskInfo {
    private String interCode;
    private String beginLoc;
    private String endLoc;
    private String taskType;
    private int agvId;
    private String trayCode;
    private String salverType;
    private String properties;
    private boolean result;
    private String explain;
}
