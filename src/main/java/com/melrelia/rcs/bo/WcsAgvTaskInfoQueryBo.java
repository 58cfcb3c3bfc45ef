/*
 * Task query filters kept as strings, with paging defaulting to page 1 of 10 rows.
 */
package com.melrelia.rcs.bo;

import lombok.Data;

@Data
public class WcsAgvTaskInfoQueryBo {

    /**
     * The defaults hold only when the request omits the field.
     */
    private Integer pageNum = 1;

    private Integer pageSize = 10;

    private String errorCode;

    private String state;

    private String taskCode;

    private String taskType;

    private String taskStatus;

    private String trayCode;

    private String agvCode;

    private String agvTaskType;

    private String createBy;
}
