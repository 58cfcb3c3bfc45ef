/*
 * Builds the dashboard figures from six count queries. These are inbound and outbound tasks
 * created since local midnight, inbound tasks still waiting for a location, and storage locations
 * counted in total, occupied and free. The three location counts share the filter from
 * storageLocations, which builds a fresh wrapper on each call so that the extra conditions of one
 * count do not leak into the next.
 */
package com.melrelia.wcs.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.melrelia.wcs.bo.monitor.BigScreenBo;
import com.melrelia.wcs.domain.BaseLocation;
import com.melrelia.wcs.domain.WcsBaseInTaskInfo;
import com.melrelia.wcs.domain.WcsBaseOutTaskInfo;
import com.melrelia.wcs.enums.TaskInStatus;
import com.melrelia.wcs.enums.wcsBaseLocation.LockFlagEnum;
import com.melrelia.wcs.mapper.BaseWcsLocationMapper;
import com.melrelia.wcs.mapper.WcsBaseInTaskInfoMapper;
import com.melrelia.wcs.mapper.WcsBaseOutTaskInfoMapper;
import com.melrelia.wcs.service.MonitorService;
import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

@Service
@RequiredArgsConstructor
public class MonitorServiceImpl implements MonitorService {

    private final WcsBaseInTaskInfoMapper wcsBaseInTaskInfoMapper;
    private final WcsBaseOutTaskInfoMapper wcsBaseOutTaskInfoMapper;
    private final BaseWcsLocationMapper baseWcsLocationMapper;

    @Override
    public BigScreenBo bigScreen() {
        // Midnight at the start of today in the server's default time zone. Tasks whose create
        // time is at or after it count as today's.
        Date today = Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant());
        BigScreenBo bo = new BigScreenBo();
        bo.setTodayInTaskNum(wcsBaseInTaskInfoMapper.selectCount(new LambdaQueryWrapper<WcsBaseInTaskInfo>()
                .ge(WcsBaseInTaskInfo::getCreateTime, today)));
        bo.setTodayOutTaskNum(wcsBaseOutTaskInfoMapper.selectCount(new LambdaQueryWrapper<WcsBaseOutTaskInfo>()
                .ge(WcsBaseOutTaskInfo::getCreateTime, today)));
        // Counts every inbound task whose status is still unassigned, regardless of when it was
        // created.
        bo.setWaitLocationInTaskNum(wcsBaseInTaskInfoMapper.selectCount(new LambdaQueryWrapper<WcsBaseInTaskInfo>()
                .eq(WcsBaseInTaskInfo::getStatus, TaskInStatus.NOPLAN.getValue())));
        bo.setLocationNum(baseWcsLocationMapper.selectCount(storageLocations()));
        bo.setUsedLocationNum(baseWcsLocationMapper.selectCount(storageLocations()
                .eq(BaseLocation::getLocationStatus, 1)));
        // A free location needs both location_status 0 and lock flag 0. An empty but locked
        // location is therefore neither used nor free, so used plus free can be less than the
        // total.
        bo.setFreeLocationNum(baseWcsLocationMapper.selectCount(storageLocations()
                .eq(BaseLocation::getLocationStatus, 0)
                .eq(BaseLocation::getLockFlag, LockFlagEnum.FORBID.getValue())));
        return bo;
    }

    /**
     * 立库巷道内的存储货位（排除AGV点位与站点货位）
     */
    private LambdaQueryWrapper<BaseLocation> storageLocations() {
        // Drops rows whose tunnel is agv and rows flagged as stations, where a null station flag
        // counts as not a station. Under SQL comparison rules, a row with a null tunnel also fails
        // the ne test and is dropped.
        return new LambdaQueryWrapper<BaseLocation>()
                .ne(BaseLocation::getTunnel, "agv")
                .and(w -> w.isNull(BaseLocation::getStationFlag).or().ne(BaseLocation::getStationFlag, 1));
    }
}
