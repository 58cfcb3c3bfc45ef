package com.melrelia.rcs.vo;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Answer of the AGV system (and of this service to the AGV system).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TaskVo {

    private Boolean result;

    private String explain;
}
