package com.melrelia.rcs.xinJingsong.domain;

import lombok.Data;

/**
 * Answer of the AGV system to SendTask.
 */
@Data
public class SendTaskResponse {

    private Boolean result;

    private String explain;
}
