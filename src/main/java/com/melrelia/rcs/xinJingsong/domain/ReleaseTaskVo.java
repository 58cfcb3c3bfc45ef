/*
 * Bundles the arguments that JSController.releaseTask unpacks for the client: source and target
 * stations, task type, StackerTaskId and bosIds.
 */
package com.melrelia.rcs.xinJingsong.domain;

import com.melrelia.wcs.domain.BaseStation;
import com.melrelia.wcs.vo.agv.xinEnmu.AgvTaskType;

import lombok.Data;

@Data
public class ReleaseTaskVo {
    BaseStation sourceBS;
    BaseStation targetBS;
    AgvTaskType agvTaskType;
    String StackerTaskId;
    String bosIds;
}
