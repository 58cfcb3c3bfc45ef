package com.melrelia.rcs.bo;

import lombok.Data;

/**
 * Filters of the in/out tracking lists; each one applies only when given.
 */
@Data
public class InQueryBo {

    /**
     * 盘具号/盒号（模糊）
     */
    private String trayCode;

    /**
     * AGV任务号（模糊）
     */
    private String taskCode;

    /**
     * 单据号（模糊）
     */
    private String orderNo;

    /**
     * AGV任务状态
     */
    private Integer taskStatus;

    /**
     * 创建时间起，yyyy-MM-dd HH:mm:ss
     */
    private String beginTime;

    /**
     * 创建时间止，yyyy-MM-dd HH:mm:ss
     */
    private String endTime;
}
