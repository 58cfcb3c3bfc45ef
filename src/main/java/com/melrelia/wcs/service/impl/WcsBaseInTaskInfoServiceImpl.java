/*
 * Assigns inbound pallets to storage in two stages. divideTunnelXin chooses, among enabled tunnels
 * linked to a station, the one with the most free locations that can still hold every pallet.
 * divideLocation then takes the unassigned tasks of a task code and reserves one free location per
 * task in a given tunnel, in a single transaction. Both methods use freeLocations to decide what
 * counts as free. Each location is claimed through the conditional update in lock, so a location
 * that another call has already locked is skipped rather than assigned twice.
 */
package com.melrelia.wcs.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.melrelia.common.core.domain.AjaxResult;
import com.melrelia.wcs.domain.BaseLocation;
import com.melrelia.wcs.domain.WcsBaseInTaskInfo;
import com.melrelia.wcs.domain.WcsBaseStationTunnel;
import com.melrelia.wcs.domain.WcsBaseTunnel;
import com.melrelia.wcs.enums.TaskInStatus;
import com.melrelia.wcs.enums.wcsBaseLocation.LockFlagEnum;
import com.melrelia.wcs.mapper.BaseWcsLocationMapper;
import com.melrelia.wcs.mapper.WcsBaseInTaskInfoMapper;
import com.melrelia.wcs.mapper.WcsBaseStationTunnelMapper;
import com.melrelia.wcs.mapper.WcsBaseTunnelMapper;
import com.melrelia.wcs.service.IWcsBaseInTaskInfoService;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

@Slf4j
@Service
@RequiredArgsConstructor
public class WcsBaseInTaskInfoServiceImpl extends ServiceImpl<WcsBaseInTaskInfoMapper, WcsBaseInTaskInfo> implements IWcsBaseInTaskInfoService {

    /** 巷道启用状态 */
    private static final int TUNNEL_ENABLED = 1;
    /** 货位空 */
    private static final int LOCATION_EMPTY = 0;
    /** 站点货位标志 */
    private static final int STATION_LOCATION = 1;

    private final BaseWcsLocationMapper baseWcsLocationMapper;
    private final WcsBaseTunnelMapper wcsBaseTunnelMapper;
    private final WcsBaseStationTunnelMapper wcsBaseStationTunnelMapper;

    @Override
    public AjaxResult<String> divideTunnelXin(Long goodId, List<String> trayCodes) {
        // A null or empty pallet list still requires one free location, while three pallets
        // require three.
        int need = trayCodes == null || trayCodes.isEmpty() ? 1 : trayCodes.size();
        List<WcsBaseTunnel> tunnels = wcsBaseTunnelMapper.selectList(new LambdaQueryWrapper<WcsBaseTunnel>()
                .eq(WcsBaseTunnel::getStatus, TUNNEL_ENABLED)
                .orderByAsc(WcsBaseTunnel::getId));
        if (tunnels.isEmpty()) {
            return new AjaxResult<>(500, "无可用巷道");
        }
        // Collects the tunnel ids that appear in any station link. Enabled tunnels missing from
        // this set are skipped below.
        Set<Long> linkedTunnelIds = wcsBaseStationTunnelMapper.selectList(new LambdaQueryWrapper<WcsBaseStationTunnel>())
                .stream().map(WcsBaseStationTunnel::getTunnelId).collect(Collectors.toSet());
        String chosen = null;
        // -1 is below any count, so the first tunnel that meets the need always replaces it.
        long chosenFree = -1;
        for (WcsBaseTunnel tunnel : tunnels) {
            if (!linkedTunnelIds.contains(tunnel.getId())) {
                continue;
            }
            long free = baseWcsLocationMapper.selectCount(freeLocations(tunnel.getTunnelKey()));
            // The strict greater-than keeps the earlier tunnel, in ascending id order, on a tie.
            // For example, with tunnels holding 5, 8 and 8 free locations and a need of 3, the
            // first tunnel with 8 is chosen.
            if (free >= need && free > chosenFree) {
                chosen = tunnel.getTunnelKey();
                chosenFree = free;
            }
        }
        // A null here means no enabled, station-linked tunnel had at least need free locations.
        if (chosen == null) {
            return new AjaxResult<>(500, "无空闲货位足够的巷道，需要货位数：" + need);
        }
        log.info("物料{}的托盘{}分配巷道{}，空闲货位{}", goodId, trayCodes, chosen, chosenFree);
        return new AjaxResult<>(200, chosen);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public AjaxResult<Map<WcsBaseInTaskInfo, BaseLocation>> divideLocation(String taskCode, String tunnel, String appointLocationCode, boolean preview) {
        List<WcsBaseInTaskInfo> tasks = lambdaQuery()
                .eq(WcsBaseInTaskInfo::getTaskCode, taskCode)
                .eq(WcsBaseInTaskInfo::getStatus, TaskInStatus.NOPLAN.getValue())
                .orderByAsc(WcsBaseInTaskInfo::getId)
                .list();
        if (tasks.isEmpty()) {
            return new AjaxResult<>(500, "任务" + taskCode + "无待分配货位的入库任务");
        }
        // Sorts numerically by layer, column, row and then id using MySQL CAST, so layer 2 comes
        // before layer 10. Candidates are therefore filled from the lowest layer first.
        LambdaQueryWrapper<BaseLocation> query = freeLocations(tunnel)
                .last("ORDER BY CAST(location_layer AS UNSIGNED), CAST(location_column AS UNSIGNED), CAST(location_row AS UNSIGNED), id");
        List<BaseLocation> candidates = new ArrayList<>(baseWcsLocationMapper.selectList(query));
        // This early check runs against the snapshot just read. Locations can still be taken by
        // another call before they are locked, and the loop below handles that case.
        if (candidates.size() < tasks.size()) {
            return new AjaxResult<>(500, "巷道" + tunnel + "空闲货位不足，需要" + tasks.size() + "个，可用" + candidates.size() + "个");
        }
        Map<WcsBaseInTaskInfo, BaseLocation> result = new LinkedHashMap<>();
        // The next index is shared across all tasks, so a candidate that has been tried once,
        // whether it was won or lost, is never tried again.
        int next = 0;
        for (WcsBaseInTaskInfo task : tasks) {
            BaseLocation location = null;
            // Moves forward until lock succeeds. A candidate whose update changed no row was
            // locked elsewhere after the select, so it is passed over.
            while (location == null && next < candidates.size()) {
                BaseLocation candidate = candidates.get(next++);
                if (lock(candidate)) {
                    location = candidate;
                }
            }
            if (location == null) {
                // Throwing instead of returning makes the transaction roll back. That releases the
                // locks and the task updates already made for earlier tasks in this call.
                throw new RuntimeException("巷道" + tunnel + "空闲货位不足，任务" + task.getTaskCode() + "分配货位失败");
            }
            // Mirrors the database lock on the in-memory location that is returned to the caller.
            location.setLockFlag(LockFlagEnum.NORMAL.getValue());
            task.setDest(location.getLocationCode());
            task.setTargetAreaNo(tunnel);
            task.setStatus(TaskInStatus.LOCATION.getValue());
            task.setUpdateTime(new Date());
            // Persists the destination, target area, new status and update time for this task by
            // its id.
            updateById(task);
            result.put(task, location);
            log.info("入库任务{}(托盘{})分配货位{}", task.getId(), task.getBoxId(), location.getLocationCode());
        }
        return new AjaxResult<>(200, "分配货位成功", result);
    }

    /**
     * 巷道内未锁定、无货、非站点的货位
     */
    private LambdaQueryWrapper<BaseLocation> freeLocations(String tunnel) {
        // A location is free when it is in the given tunnel, has lock flag 0 and location_status
        // 0, and is not a station location, where a null station flag passes. A new wrapper is
        // built on each call, so a caller can append ordering to it without affecting other
        // queries.
        return new LambdaQueryWrapper<BaseLocation>()
                .eq(BaseLocation::getTunnel, tunnel)
                .eq(BaseLocation::getLockFlag, LockFlagEnum.FORBID.getValue())
                .eq(BaseLocation::getLocationStatus, LOCATION_EMPTY)
                .and(w -> w.isNull(BaseLocation::getStationFlag).or().ne(BaseLocation::getStationFlag, STATION_LOCATION));
    }

    /**
     * 仅当货位仍未锁定时锁定，防止并发重复分配
     */
    private boolean lock(BaseLocation location) {
        // The update matches only while the row still has lock flag 0. One affected row means this
        // call claimed the location, and zero means another call locked it first. The entity
        // argument is null because the wrapper carries the set clause.
        return baseWcsLocationMapper.update(null, new LambdaUpdateWrapper<BaseLocation>()
                .eq(BaseLocation::getId, location.getId())
                .eq(BaseLocation::getLockFlag, LockFlagEnum.FORBID.getValue())
                .set(BaseLocation::getLockFlag, LockFlagEnum.NORMAL.getValue())) == 1;
    }
}
