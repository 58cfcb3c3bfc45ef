/*
 * Service contract for inbound tasks with two steps that build on each other. divideTunnelXin
 * returns a tunnel key in its result, and a caller can pass that key as the tunnel argument of
 * divideLocation. divideLocation then reserves locations there for the unassigned tasks. Each
 * method reports failure as code 500 with a message rather than throwing.
 */
package com.melrelia.wcs.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.melrelia.common.core.domain.AjaxResult;
import com.melrelia.wcs.domain.BaseLocation;
import com.melrelia.wcs.domain.WcsBaseInTaskInfo;

import java.util.List;
import java.util.Map;

public interface IWcsBaseInTaskInfoService extends IService<WcsBaseInTaskInfo> {

    /**
     * 为物料的托盘选择巷道：启用、已关联接驳站点、空闲货位不少于托盘数的巷道中空闲货位最多者。
     * 成功时 code 为 200，msg 为巷道标识；否则为错误信息。
     */
    AjaxResult<String> divideTunnelXin(Long goodId, List<String> trayCodes);

    /**
     * 为任务号下未分配货位的入库任务各分配巷道内一个空闲货位（锁定货位，写入目标货位，状态改为已分配）。
     *
     * @return code 200 时 data 为 任务 -> 货位
     */
    AjaxResult<Map<WcsBaseInTaskInfo, BaseLocation>> divideLocation(String taskCode, String tunnel, String appointLocationCode, boolean preview);
}
