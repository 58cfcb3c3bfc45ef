package com.melrelia.rcs.service.impl;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.melrelia.common.core.domain.AjaxResult;
import com.melrelia.common.utils.StringUtils;
import com.melrelia.rcs.bo.AgvTaskFeedbackBo;
import com.melrelia.rcs.domain.WcsAgvTaskInfo;
import com.melrelia.rcs.domain.WcsBaseLocation;
import com.melrelia.rcs.enums.AgvTaskTypeEnum;
import com.melrelia.rcs.mapper.WcsAgvTaskInfoMapper;
import com.melrelia.rcs.mapper.WcsBaseLocationMapper;
import com.melrelia.rcs.service.IWcsAgvTaskInfoService;
import com.melrelia.rcs.vo.TaskVo;
import com.melrelia.wcs.WarnInfo;
import com.melrelia.wcs.domain.BaseContainerInfo;
import com.melrelia.wcs.domain.BaseLocation;
import com.melrelia.wcs.domain.BaseStation;
import com.melrelia.wcs.domain.WcsBaseInTaskInfo;
import com.melrelia.wcs.enums.InOutContainerEnums;
import com.melrelia.wcs.enums.TaskInStatus;
import com.melrelia.wcs.mapper.BaseStationMapper;
import com.melrelia.wcs.mapper.BaseWcsLocationMapper;
import com.melrelia.wcs.service.IBaseContainerInfoService;
import com.melrelia.wcs.service.IBaseLocationService;
import com.melrelia.wcs.service.IBaseStationService;
import com.melrelia.wcs.service.IWcsBaseInTaskInfoService;
import com.melrelia.wms.domain.BaseContainer;
import com.melrelia.wms.enums.ContainerStausEnum;
import com.melrelia.wms.service.IBaseContainerService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.ObjectUtils;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
@Slf4j
public class WcsAgvTaskInfoServiceImpl extends ServiceImpl<WcsAgvTaskInfoMapper, WcsAgvTaskInfo> implements IWcsAgvTaskInfoService {
    /**
     * The monitor for every feedback call on this service instance.
     */
    private final Object $lock = new Object[0];

    private final WcsAgvTaskInfoMapper wcsAgvTaskInfoMapper;

    private final WcsBaseLocationMapper wcsBaseLocationMapper;

    private final IWcsBaseInTaskInfoService wcsBaseInTaskInfoService;

    private final IBaseStationService baseStationService;

    private final IBaseLocationService baseLocationService;

    private final BaseWcsLocationMapper baseLocationMapper;

    private final BaseStationMapper baseStationMapper;

    private final IBaseContainerService baseContainerService;

    private final IBaseContainerInfoService baseContainerInfoService;


    /**
     * Shared warning map keyed by tray code, or by task code when the task is unknown. Each put
     * replaces the earlier list, so only the latest warning per key is kept.
     */
    Map<String, List<String>> warnInfoMap = WarnInfo.warnInfoMap;

    @Override
    public TaskVo qfTaskStatusFeedback(AgvTaskFeedbackBo bo) {
        // Feedback calls are handled one at a time, so unlocking stations, updating locations and
        // assigning stacker tasks from two reports never interleave.
        synchronized ($lock) {
            //查询是否存在该任务
            WcsAgvTaskInfo wcsAgvTaskInfo = wcsAgvTaskInfoMapper.selectOne(new LambdaQueryWrapper<WcsAgvTaskInfo>()
                    .eq(WcsAgvTaskInfo::getTaskCode, bo.getInterCode()));
            if (wcsAgvTaskInfo == null) {
                log.error("AGV传输的任务号，未查询到" + bo.getInterCode());
                warnInfoMap.put(bo.getInterCode(), new ArrayList<String>() {{
                    add( "未查询到任务号" + bo.getInterCode());
                }});
                // Every return passes true, errors included. Only the message text tells the
                // outcomes apart.
                return new TaskVo(true, "未查询到任务号" + bo.getInterCode());
            }

            //出库任务
            if (wcsAgvTaskInfo.getTaskType().equals(2)) {
                //判断AGV的任务状态是不是：取货完成
                if (bo.getState().equals("2")) {
                    // For outbound tasks the start code is the station number of the pickup port.
                    String stationNo = wcsAgvTaskInfo.getLocationStartCode();
                    if (!StringUtils.isNotEmpty(stationNo)) {
                        log.error("出库任务，AGV取货成功，正在释放立库接驳口，接驳口编号获取失败，AGV任务号" + wcsAgvTaskInfo.getTaskCode());
                        warnInfoMap.put(wcsAgvTaskInfo.getTrayCode(), new ArrayList<String>() {{
                            add("出库任务，AGV取货成功，正在释放立库接驳口，接驳口编号获取失败，AGV任务号" + wcsAgvTaskInfo.getTaskCode());
                        }});
                        return new TaskVo(true, "服务器错误");
                    }
                    BaseStation baseStation = baseStationMapper.selectOne(new LambdaQueryWrapper<BaseStation>()
                            .eq(BaseStation::getStationNo, stationNo));
                    if (baseStation == null) {
                        log.error("出库任务，AGV取货成功，正在释放立库接驳口，接驳口具体信息获取失败，AGV任务号" + wcsAgvTaskInfo.getTaskCode());
                        warnInfoMap.put(wcsAgvTaskInfo.getTrayCode(), new ArrayList<String>() {{
                            add( "出库任务，AGV取货成功，正在释放立库接驳口，接驳口具体信息获取失败，AGV任务号" + wcsAgvTaskInfo.getTaskCode());
                        }});
                        return new TaskVo(true, "服务器错误");
                    }
                    //释放接驳口 ------  立库接驳口
                    List<BaseStation> baseStations = baseStationMapper.selectList(new LambdaQueryWrapper<BaseStation>()
                            .eq(BaseStation::getStationCode, baseStation.getStationCode()));
                    for (BaseStation bs : baseStations) {
                        //解锁
                        bs.setLockFlag(0);
                        // Up to 5 attempts, sleeping 150 ms after each failure, so one station
                        // that never updates holds the lock for about 750 ms. After the last
                        // failure the loop moves on without an error.
                        for (int i = 0; i < 5; i++) {
                            int updateNum = baseStationMapper.updateById(bs);
                            if (updateNum != 0) {
                                break;
                            }
                            try {
                                Thread.sleep(150);
                            } catch (Exception e) {
                                log.error(e.getMessage(), e);
                            }
                        }
                    }
                    //释放货位
                    //找出货位
                    WcsBaseLocation wcsBaseLocation = wcsBaseLocationMapper.selectOne(new LambdaQueryWrapper<WcsBaseLocation>()
                            .eq(WcsBaseLocation::getLocationCode, baseStation.getLocationCode()));
                    if (wcsBaseLocation == null) {
                        log.error("出库任务，AGV取货成功，正在释放立库接驳口，接驳口对位货位信息获取失败！AGV任务号" + wcsAgvTaskInfo.getAgvCode());
                        warnInfoMap.put(wcsAgvTaskInfo.getTrayCode(), new ArrayList<String>() {{
                            add( "出库任务，AGV取货成功，正在释放立库接驳口，接驳口对位货位信息获取失败！AGV任务号" + wcsAgvTaskInfo.getAgvCode());
                        }});
                        return new TaskVo(true, "服务器错误");
                    }
                    //释放对应货位
                    LambdaUpdateWrapper<WcsBaseLocation> updateEq = new LambdaUpdateWrapper<WcsBaseLocation>()
                            .eq(WcsBaseLocation::getLocationLayer, wcsBaseLocation.getLocationLayer())
                            .eq(WcsBaseLocation::getLocationColumn, wcsBaseLocation.getLocationColumn())
                            .eq(WcsBaseLocation::getTunnel, wcsBaseLocation.getTunnel())
                            .set(WcsBaseLocation::getLockFlag, 1);
                    boolean isSucceed = false;
                    // Unlike the station unlock, failing all 5 attempts here ends the call with an
                    // error.
                    for (int i = 0; i < 5; i++) {
                        int update = wcsBaseLocationMapper.update(null, updateEq);
                        if (update != 0) {
                            isSucceed = true;
                            break;
                        }
                        try {
                            Thread.sleep(150);
                        } catch (Exception e) {
                            log.error(e.getMessage(), e);
                        }
                    }
                    if (!isSucceed) {
                        log.error("出库任务，AGV取货成功，正在释放立库接驳口对应的货位，货位释放失败！AGV任务号" + wcsAgvTaskInfo.getAgvCode());
                        warnInfoMap.put(wcsAgvTaskInfo.getTrayCode(), new ArrayList<String>() {{
                            add( "出库任务，AGV取货成功，正在释放立库接驳口对应的货位，货位释放失败！AGV任务号" + wcsAgvTaskInfo.getAgvCode());
                        }});
                        return new TaskVo(true, "服务器错误");
                    }
                    //释放对应任务号
                    List<WcsBaseLocation> wcsBaseLocationList = wcsBaseLocationMapper.selectList(new LambdaQueryWrapper<WcsBaseLocation>()
                            .eq(WcsBaseLocation::getLocationLayer, wcsBaseLocation.getLocationLayer())
                            .eq(WcsBaseLocation::getLocationColumn, wcsBaseLocation.getLocationColumn())
                            .eq(WcsBaseLocation::getTunnel, wcsBaseLocation.getTunnel()));
                    for (WcsBaseLocation wbl : wcsBaseLocationList) {
                        BaseStation station = baseStationMapper.selectOne(new LambdaQueryWrapper<BaseStation>()
                                .eq(BaseStation::getLocationCode, wbl.getLocationCode()));
                        // Returns at the first location without a station. Stations handled
                        // earlier in this loop have already been updated.
                        if (station == null) {
                            log.error("出库任务，AGV取货成功，正在释放立库接驳口对应任务编号，接驳口信息获取失败，AGV任务号" + wcsAgvTaskInfo.getAgvCode());
                            warnInfoMap.put(wcsAgvTaskInfo.getTrayCode(), new ArrayList<String>() {{
                                add( "出库任务，AGV取货成功，正在释放立库接驳口对应任务编号，接驳口信息获取失败，AGV任务号" + wcsAgvTaskInfo.getAgvCode());
                            }});
                            return new TaskVo(true, "服务器错误");
                        }
                        station.setLockFlag(0);
                        //清空任务码并解锁
                        UpdateWrapper<BaseStation> updateWrapper = new UpdateWrapper<>();
                        updateWrapper.eq("station_code", station.getStationCode())
                                .set("task_code", null)
                                .set("lock_flag", 0);
                        // Same retry rule as above: 5 attempts, 150 ms apart. A failure here is
                        // not reported.
                        for (int i = 0; i < 5; i++) {
                            int update = baseStationMapper.update(null, updateWrapper);
                            if (update != 0) {
                                break;
                            }
                            try {
                                Thread.sleep(150);
                            } catch (Exception e) {
                                log.error(e.getMessage(), e);
                            }
                        }
                    }
                    //更改容器状态--可用
                    List<String> containerCode = Arrays.asList(wcsAgvTaskInfo.getTrayCode().split(","));
                    //判断 是否有wcs库存， 没有 (恢复可用)
                    List<BaseContainerInfo> baseContainerInfoList = baseContainerInfoService.list(new LambdaQueryWrapper<BaseContainerInfo>()
                            .in(BaseContainerInfo::getBoxId, containerCode)
                    );
                    // If any one of the containers still has WCS stock, none of them is set back
                    // to FREE.
                    if (baseContainerInfoList.size() > 0) {
                        log.error("出库任务，AGV取货成功，容器有WCS库存，不恢复空闲状态！AGV任务号" + wcsAgvTaskInfo.getAgvCode());
                        warnInfoMap.put(wcsAgvTaskInfo.getTrayCode(), new ArrayList<String>() {{
                            add( "出库任务，AGV取货成功，容器有WCS库存，不恢复空闲状态！AGV任务号" + wcsAgvTaskInfo.getAgvCode());
                        }});
                    } else {
                        boolean update = baseContainerService.update(new LambdaUpdateWrapper<BaseContainer>()
                                .in(BaseContainer::getContainerCode, containerCode)
                                .set(BaseContainer::getStatus, ContainerStausEnum.FREE.getValue())
                        );
                        // A failed status update only logs and warns. The call still ends with
                        // "已接收".
                        if (!update) {
                            log.error("出库任务，AGV取货成功，恢复容器状态为可用失败！AGV任务号" + wcsAgvTaskInfo.getAgvCode());
                            warnInfoMap.put(wcsAgvTaskInfo.getTrayCode(), new ArrayList<String>() {{
                                add( "出库任务，AGV取货成功，恢复容器状态为可用失败！AGV任务号" + wcsAgvTaskInfo.getAgvCode());
                            }});
                        }
                    }
                } else if (bo.getState()!= null && "4".equals(bo.getState())) {
                    log.info("AGV任务" + wcsAgvTaskInfo.getTaskCode() + "已放货完成");
                    //出库删除警告
                    warnInfoMap.remove(wcsAgvTaskInfo.getTrayCode());
                    return new TaskVo(true, "已接收");
                }
                //入库任务
            } else if (wcsAgvTaskInfo.getTaskType().equals(1)) {
                // Inbound pickup done: the start station and every station sharing its code are
                // unlocked.
                if (bo.getState()!= null && "2".equals(bo.getState())) {
                    log.info("AGV任务" + wcsAgvTaskInfo.getTaskCode() + "已取货完成");
                    //解除接驳口和阻挡点
                    String locationStartCode = wcsAgvTaskInfo.getLocationStartCode();
                    BaseStation baseStation = baseStationMapper.selectOne(new LambdaQueryWrapper<BaseStation>()
                            .eq(BaseStation::getStationNo, locationStartCode));
                    //释放堆垛机对应阻挡点
                    List<BaseStation> baseStations = baseStationMapper.selectList(new LambdaQueryWrapper<BaseStation>()
                            .eq(BaseStation::getStationCode, baseStation.getStationCode()));
                    for (BaseStation b : baseStations) {
                        //解锁
                        for (int i = 0; i < 3; i++) {
                            b.setLockFlag(0);
                            int updateNum = baseStationMapper.updateById(b);
                            if (updateNum != 0) {
                                break;
                            }
                        }
                    }
                    return new TaskVo(true, "已接收");
                } else if (bo.getState()!= null && "4".equals(bo.getState())) {
                    Integer agvTaskType = wcsAgvTaskInfo.getAgvTaskType();
                    //纯搬运、收货到质检任务释放接驳口
                    if (agvTaskType.intValue() == AgvTaskTypeEnum.PURE_HANDLING.getValue() ||
                            agvTaskType.intValue() == AgvTaskTypeEnum.RECEIVING_TO_INSPECTION.getValue()) {
                        // Only these two AGV task types unlock the start station group on
                        // drop-off.
                        String locationStartCode = wcsAgvTaskInfo.getLocationStartCode();
                        BaseStation baseStation = baseStationMapper.selectOne(new LambdaQueryWrapper<BaseStation>()
                                .eq(BaseStation::getStationNo, locationStartCode));
                        //释放堆垛机对应阻挡点
                        List<BaseStation> baseStations = baseStationMapper.selectList(new LambdaQueryWrapper<BaseStation>()
                                .eq(BaseStation::getStationCode, baseStation.getStationCode()));
                        for (BaseStation b : baseStations) {
                            //解锁
                            for (int i = 0; i < 3; i++) {
                                b.setLockFlag(0);
                                int updateNum = baseStationMapper.updateById(b);
                                if (updateNum != 0) {
                                    break;
                                }
                            }
                        }
                    }


                    log.info("AGV任务" + wcsAgvTaskInfo.getTaskCode() + "已放货完成");
                    //判断wcs_base_task_info_id是否有值
                    String wcsBaseTaskInfoId = wcsAgvTaskInfo.getWcsBaseTaskInfoId();

                    // "1" or an empty string means no stacker task is linked. The tray's warnings
                    // are cleared and nothing else is assigned.
                    if ("1".equals(wcsBaseTaskInfoId) || "".equals(wcsBaseTaskInfoId)) {
                        warnInfoMap.remove(wcsAgvTaskInfo.getTrayCode());
                        return new TaskVo(true, "已接收");
                    }
                    //查询待执行的堆垛机入库任务
                    String[] wcsBaseTaskInfoIdArray = wcsBaseTaskInfoId.split(",");
                    List<String> wcsBaseTaskInfoIdList = Arrays.asList(wcsBaseTaskInfoIdArray);
                    List<Long> ddjIdList = wcsBaseTaskInfoIdList.stream().map(Long::valueOf).collect(Collectors.toList());
                    // Only tasks still in NOPLAN are picked up. A repeated drop-off report after a
                    // successful run finds none and gets the error text back.
                    List<WcsBaseInTaskInfo> infoList = wcsBaseInTaskInfoService.list(new LambdaQueryWrapper<WcsBaseInTaskInfo>()
                            .eq(WcsBaseInTaskInfo::getStatus, Long.valueOf(TaskInStatus.NOPLAN.getValue()))
                            .in(WcsBaseInTaskInfo::getId, ddjIdList)
                    );
                    //未查询到对应的堆垛机任务，返回错误信息
                    if (infoList.isEmpty()) {
                        log.error("AGV执行完毕更新堆垛机任务失败！AGV任务任务号："+ wcsAgvTaskInfo.getTaskCode() + "，堆垛机任务id："+ wcsAgvTaskInfo.getWcsBaseTaskInfoId() + "，堆垛机任务号："+ wcsAgvTaskInfo.getWcsBaseTaskInfoTaskCode());
                        warnInfoMap.put(wcsAgvTaskInfo.getTrayCode(), new ArrayList<String>() {{
                            add( "AGV执行完毕更新堆垛机任务失败！AGV任务任务号："+ wcsAgvTaskInfo.getTaskCode() + "，堆垛机任务id："+ wcsAgvTaskInfo.getWcsBaseTaskInfoId() + "，堆垛机任务号："+ wcsAgvTaskInfo.getWcsBaseTaskInfoTaskCode());
                        }});
                        return new TaskVo(true,  "AGV执行完毕更新堆垛机任务失败！AGV任务任务号："+ wcsAgvTaskInfo.getTaskCode() + "，堆垛机任务id："+ wcsAgvTaskInfo.getWcsBaseTaskInfoId() + "，堆垛机任务号："+ wcsAgvTaskInfo.getWcsBaseTaskInfoTaskCode());
                    }
                    // The drop-off station's location decides the tunnel used for assignment.
                    String endStationNo = wcsAgvTaskInfo.getLocationEndCode();
                    BaseStation endStation = baseStationService.getOne(new LambdaQueryWrapper<BaseStation>()
                            .eq(BaseStation::getStationNo,endStationNo)
                    );
                    BaseLocation endLocation = baseLocationService.getOne(new LambdaQueryWrapper<BaseLocation>()
                            .eq(BaseLocation::getLocationCode,endStation.getLocationCode()));

                    //分配堆垛机货位
                    AjaxResult<Map<WcsBaseInTaskInfo, BaseLocation>> divideLocation = wcsBaseInTaskInfoService.divideLocation(infoList.get(0).getTaskCode(),endLocation.getTunnel(),null,false);
                    log.info("AGV任务" + wcsAgvTaskInfo.getTaskCode() + "已分配目标货位");
                    // The result's "code" entry is parsed as an int. Only 200 counts as success.
                    if(Integer.parseInt(divideLocation.get("code").toString()) == 200 ) {

                        BaseStation baseStation = baseStationService.getOne(new LambdaQueryWrapper<BaseStation>()
                                .eq(BaseStation::getStationNo,wcsAgvTaskInfo.getLocationEndCode()));

                        // Locations of all stations sharing the drop-off station's code are the
                        // candidates for the stacker tasks.
                        List<BaseStation> baseStationList = baseStationService.list(new LambdaQueryWrapper<BaseStation>()
                                .eq(BaseStation::getStationCode,baseStation.getStationCode())
                        );
                        List<String> locationCodeList = baseStationList.stream().map(BaseStation::getLocationCode).collect(Collectors.toList());

                        List<BaseLocation> baseLocationList_noSort = baseLocationMapper.selectList(new LambdaQueryWrapper<BaseLocation>()
                                .in(BaseLocation::getLocationCode,locationCodeList)
                        );
                        // 按行号倒序排列
                        List<BaseLocation> baseLocationList = baseLocationList_noSort.stream().sorted(Comparator.comparing(BaseLocation::getLocationRow, Comparator.reverseOrder())).collect(Collectors.toList());
                        //多任务
                        int i = 0;
                        for(WcsBaseInTaskInfo wcsBaseInTaskInfo : infoList){
                            // Tasks and locations are paired by index: the first task takes the
                            // highest-row location. There must be at least as many locations as
                            // pending tasks.
                            BaseLocation location = baseLocationList.get(i++);
                            wcsBaseInTaskInfo.setSouce(location.getLocationCode());
                            BaseStation one = baseStationService.getOne(new LambdaQueryWrapper<BaseStation>()
                                    .eq(BaseStation::getLocationCode,location.getLocationCode())
                            );
                            wcsBaseInTaskInfo.setStationNo(one.getStationNo());
                            wcsBaseInTaskInfo.setFromRow(location.getLocationRow());
                            wcsBaseInTaskInfo.setFormColumn(location.getLocationColumn());
                            wcsBaseInTaskInfo.setFormLayer(location.getLocationLayer());
                            wcsBaseInTaskInfo.setTargetAreaNo(location.getTunnel());
                            // These changes stay in memory until the batch save after the loop.
                            wcsBaseInTaskInfo.setStatus(TaskInStatus.LOCATION.getValue());
                            log.info("堆垛机任务" + wcsBaseInTaskInfo.getTaskCode() + "已分配货位，堆垛机即将运输");
                            //修改库存状态
                            BaseContainerInfo baseContainerInfo = baseContainerInfoService.getOne(new LambdaQueryWrapper<BaseContainerInfo>()
                                    .eq(BaseContainerInfo::getTaskId, wcsBaseInTaskInfo.getId())
                            );

                            // Each task must have container info, found by task id. It is set to
                            // wait for inbound at the assigned location and tunnel.
                            if (ObjectUtils.isNotEmpty(baseContainerInfo)) {
                                baseContainerInfo.setStartPosition(location.getLocationCode());
                                baseContainerInfo.setTunnel(location.getTunnel());
                                baseContainerInfo.setInOutState(InOutContainerEnums.WAIT_IN.getValue());
                                baseContainerInfoService.saveOrUpdate(baseContainerInfo);
                                log.info(wcsBaseInTaskInfo.getTaskCode() + "的库存状态为待入库----->");
                            }else{
                                log.error("该堆垛机任务不存在库存，更新失败----->");
                                warnInfoMap.put(wcsAgvTaskInfo.getTrayCode(), new ArrayList<String>() {{
                                    add( "该堆垛机任务不存在库存，更新失败" + wcsBaseInTaskInfo.getTaskCode());
                                }});
                                // Throwing here skips the batch save below, so no task status or
                                // location change from this loop is written for the stacker tasks.
                                throw new RuntimeException("该堆垛机任务不存在库存，更新失败----->");
                            }

                        }
                        // Written only after every task in the list has found its container info.
                        wcsBaseInTaskInfoService.saveOrUpdateBatch(infoList);
                        return new TaskVo(true, "已接收");
                    }else{
                        log.error("分配货位异常----->"+JSON.toJSONString(divideLocation));
                        warnInfoMap.put(wcsAgvTaskInfo.getTrayCode(), new ArrayList<String>() {{
                            add( "分配货位异常"+JSON.toJSONString(divideLocation));
                        }});
                        // Unlike the other error paths, this one throws instead of returning a
                        // TaskVo.
                        throw new RuntimeException("分配货位异常"+JSON.toJSONString(divideLocation));
                    }
                }
            }
            // Reached after outbound pickup handling and for any state not matched above.
            return new TaskVo(true, "已接收");
        }
    }
}
