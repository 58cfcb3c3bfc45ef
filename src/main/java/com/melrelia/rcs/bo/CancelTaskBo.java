/*
 * Carries the single integer code a cancel-task request needs, with Lombok accessors.
 */
package com.melrelia.rcs.bo;

import lombok.Data;

/**
 * 取消任务所需要的东西
 */
@Data
public class CancelTaskBo {

    private Integer interCode;
}
