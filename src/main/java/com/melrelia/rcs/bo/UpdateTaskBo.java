/*
 * Holds a task id, which must be non-null when validated, plus start, end and tray code.
 */
package com.melrelia.rcs.bo;

import javax.validation.constraints.NotNull;

import lombok.Data;

@Data
public class UpdateTaskBo {

    @NotNull(message = "任务id不能为空")
    private Integer id;

    private String start;

    private String end;

    private String trayCode;
}
