package com.melrelia.rcs.service.impl;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.melrelia.common.core.domain.AjaxResult;
import com.melrelia.common.utils.StringUtils;
import com.melrelia.common.utils.bean.BeanUtils;
import com.melrelia.rcs.bo.AgvOrDdjScanCode;
import com.melrelia.rcs.bo.AgvTaskFeedbackBo;
import com.melrelia.rcs.bo.DivideStationBo;
import com.melrelia.rcs.domain.WcsAgvTaskInfo;
import com.melrelia.rcs.domain.WcsAgvTaskInfoHis;
import com.melrelia.rcs.domain.WcsBaseLocation;
import com.melrelia.rcs.enums.AgvTaskTypeEnum;
import com.melrelia.rcs.enums.TaskStatusEnum;
import com.melrelia.rcs.enums.TaskTypeEnum;
import com.melrelia.rcs.mapper.WcsAgvTaskInfoMapper;
import com.melrelia.rcs.mapper.WcsBaseLocationMapper;
import com.melrelia.rcs.service.IWcsAgvTaskInfoHisService;
import com.melrelia.rcs.service.IWcsAgvTaskInfoService;
import com.melrelia.rcs.vo.TaskVo;
import com.melrelia.wcs.WarnInfo;
import com.melrelia.wcs.domain.BaseStation;
import com.melrelia.wcs.domain.EcsPlcConnect;
import com.melrelia.wcs.enums.wcsBaseLocation.LockFlagEnum;
import com.melrelia.wcs.enums.wcsBaseLocation.StationTypeEnum;
import com.melrelia.wcs.mapper.BaseStationMapper;
import com.melrelia.wcs.service.IBaseStationService;
import com.melrelia.wcs.service.IEcsPlcConnectService;
import com.melrelia.wcs.stacker.bean.plcpacker.srm.ReadStateDataPacker;
import com.melrelia.wcs.stacker.server.StackerDriver;
import com.melrelia.wcs.stacker.server.StackerProtocol;
import com.melrelia.wcs.stacker.server.StackerServer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class WcsAgvTaskInfoServiceImpl extends ServiceImpl<WcsAgvTaskInfoMapper, WcsAgvTaskInfo> implements IWcsAgvTaskInfoService {

    /**
     * Monitor for the synchronized block in taskStatusFeedback; the empty array is just a lock
     * object and holds no data.
     */
    private final Object $lock = new Object[0];
    private final WcsAgvTaskInfoMapper wcsAgvTaskInfoMapper;
    private final WcsBaseLocationMapper wcsBaseLocationMapper;
    private final IBaseStationService baseStationService;
    private final BaseStationMapper baseStationMapper;
    private final IWcsAgvTaskInfoHisService wcsAgvTaskInfoHisService;
    private final IEcsPlcConnectService ecsPlcConnectService;


    /**
     * Shared warning map keyed by task code or tray code; put replaces any earlier warning list
     * under the same key, so only the latest message per key is kept.
     */
    Map<String, List<String>> warnInfoMap = WarnInfo.warnInfoMap;

    /**
     * Applies one AGV status report: updates the task row, writes history, then releases or locks
     * stations and locations depending on task type and state. Every exit passes true to TaskVo,
     * and the message text carries the outcome.
     */
    @Override
    public TaskVo taskStatusFeedback(AgvTaskFeedbackBo bo) {
        // All feedback calls on this instance run one at a time, so two AGV reports cannot
        // interleave their reads and writes of the same task and station rows within this process.
        synchronized ($lock) {
            if (bo == null) {
                return new TaskVo(true, "AGV反馈任务状态参数异常");
            } else if (StringUtils.isEmpty(bo.getState()) || StringUtils.isEmpty(bo.getInterCode()) || bo.getAgvId() == null) {
                return new TaskVo(true, "参数异常");
            }
            log.info("AGV反馈任务状态" + JSON.toJSONString(bo));
            // selectOne expects at most one row per task code; MyBatis-Plus throws if several rows
            // match.
            WcsAgvTaskInfo wcsAgvTaskInfo = wcsAgvTaskInfoMapper.selectOne(new LambdaQueryWrapper<WcsAgvTaskInfo>().eq(WcsAgvTaskInfo::getTaskCode, bo.getInterCode()));
            if (wcsAgvTaskInfo == null) {
                log.error("AGV传输的任务号，未查询到" + bo.getInterCode());
                warnInfoMap.put(bo.getInterCode(), new ArrayList<String>() {{
                    add("AGV传输的任务号，未查询到");
                }});
                return new TaskVo(true, "未查询到任务号" + bo.getInterCode());
            }
            //修改agv任务状态，添加历史
            wcsAgvTaskInfo.setState(bo.getState());
            wcsAgvTaskInfo.setAgvId(String.valueOf(bo.getAgvId()));
            wcsAgvTaskInfo.setUpdateTime(new Date());
            //历史数据
            WcsAgvTaskInfoHis wcsAgvTaskInfoHis = new WcsAgvTaskInfoHis();
            // The history copy is taken before taskStatus is changed below, so it carries the new
            // state and agvId but the previous taskStatus.
            BeanUtils.copyProperties(wcsAgvTaskInfo, wcsAgvTaskInfoHis);
            wcsAgvTaskInfoHisService.addHistory(wcsAgvTaskInfoHis);

            // trayCode must be non-null. Splitting "T1,T2" gives [T1, T2], and a single code gives
            // a one-element list.
            List<String> containerCodeList = Arrays.asList(wcsAgvTaskInfo.getTrayCode().split(","));
            //取送货类型为空时按取放货处理
            String getPutType = StringUtils.isNotEmpty(wcsAgvTaskInfo.getGetPutType()) ? wcsAgvTaskInfo.getGetPutType() : TaskTypeEnum.GET_OR_PUT_GOODS.getValue();
            //根据AGV反馈状态更新任务状态
            if (bo.getState() != null && "1".equals(bo.getState())) {
                wcsAgvTaskInfo.setTaskStatus(TaskStatusEnum.ISSUE_TO_AGV.getValue());
            } else if (bo.getState() != null && ("4".equals(bo.getState()) || ("2".equals(bo.getState()) && getPutType.equals(TaskTypeEnum.GET_GOODS_TASK.getValue())))) {
                wcsAgvTaskInfo.setTaskStatus(TaskStatusEnum.FINISHED_AGV.getValue());
            }
            //更新waksinfo的状态
            wcsAgvTaskInfoMapper.updateById(wcsAgvTaskInfo);
            //出库任务，agv取货完成，释放起点接驳口
            if (wcsAgvTaskInfo.getTaskType().equals(2)) {
                if (bo.getState().equals("2")) {
                    String stationNo = wcsAgvTaskInfo.getLocationStartCode();
                    if (!StringUtils.isNotEmpty(stationNo)) {
                        log.error("出库任务，AGV取货成功，正在释放立库接驳口，接驳口编号获取失败，AGV任务号" + wcsAgvTaskInfo.getTaskCode());
                        warnInfoMap.put(wcsAgvTaskInfo.getTrayCode(), new ArrayList<String>() {{
                            add("出库任务，AGV取货成功，正在释放立库接驳口，接驳口编号获取失败，AGV任务号" + wcsAgvTaskInfo.getTaskCode());
                        }});
                        return new TaskVo(true, "服务器错误");
                    }
                    //释放接驳口的锁
                    BaseStation baseStation = baseStationMapper.selectOne(new LambdaQueryWrapper<BaseStation>().eq(BaseStation::getStationNo, stationNo));
                    if (baseStation == null) {
                        log.error("出库任务，AGV取货成功，正在释放立库接驳口，接驳口具体信息获取失败，AGV任务号" + wcsAgvTaskInfo.getTaskCode());
                        warnInfoMap.put(wcsAgvTaskInfo.getTrayCode(), new ArrayList<String>() {{
                            add("出库任务，AGV取货成功，正在释放立库接驳口，接驳口具体信息获取失败，AGV任务号" + wcsAgvTaskInfo.getTaskCode());
                        }});
                        return new TaskVo(true, "服务器错误");
                    }
                    //根据stationCode释放该编号下的所有接驳位
                    List<BaseStation> baseStations = baseStationMapper.selectList(new LambdaQueryWrapper<BaseStation>().eq(BaseStation::getStationCode, baseStation.getStationCode()));
                    for (BaseStation bs : baseStations) {
                        bs.setLockFlag(0);
                        // Up to 5 attempts with a 150 ms pause after each miss, which is 750 ms at
                        // most per row. A row still unchanged after the fifth attempt is passed
                        // over without a warning.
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

                    //更新接驳口对位货位所在层、列、巷道的货位锁定标志
                    WcsBaseLocation wcsBaseLocation = wcsBaseLocationMapper.selectOne(new LambdaQueryWrapper<WcsBaseLocation>().eq(WcsBaseLocation::getLocationCode, baseStation.getLocationCode()));
                    if (wcsBaseLocation == null) {
                        log.error("出库任务，AGV取货成功，正在释放立库接驳口，接驳口对位货位信息获取失败！AGV任务号" + wcsAgvTaskInfo.getAgvCode());
                        warnInfoMap.put(wcsAgvTaskInfo.getTrayCode(), new ArrayList<String>() {{
                            add("出库任务，AGV取货成功，正在释放立库接驳口，接驳口对位货位信息获取失败！AGV任务号" + wcsAgvTaskInfo.getAgvCode());
                        }});
                        return new TaskVo(true, "服务器错误");
                    }
                    // Sets lock_flag to 1 on every location in the same layer, column and tunnel
                    // as the station's location.
                    LambdaUpdateWrapper<WcsBaseLocation> updateEq = new LambdaUpdateWrapper<WcsBaseLocation>().eq(WcsBaseLocation::getLocationLayer, wcsBaseLocation.getLocationLayer()).eq(WcsBaseLocation::getLocationColumn, wcsBaseLocation.getLocationColumn()).eq(WcsBaseLocation::getTunnel, wcsBaseLocation.getTunnel()).set(WcsBaseLocation::getLockFlag, 1);
                    boolean isSucceed = false;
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
                    // Unlike the station loop above, exhausting the retries here ends the call
                    // with a warning. The station unlocks already written stay in place.
                    if (!isSucceed) {
                        log.error("出库任务，AGV取货成功，正在释放立库接驳口对应的货位，货位释放失败！AGV任务号" + wcsAgvTaskInfo.getAgvCode());
                        warnInfoMap.put(wcsAgvTaskInfo.getTrayCode(), new ArrayList<String>() {{
                            add("出库任务，AGV取货成功，正在释放立库接驳口对应的货位，货位释放失败！AGV任务号" + wcsAgvTaskInfo.getAgvCode());
                        }});
                        return new TaskVo(true, "服务器错误");
                    }
                    //释放这些货位对应的所有接驳位
                    List<WcsBaseLocation> wcsBaseLocationList = wcsBaseLocationMapper.selectList(new LambdaQueryWrapper<WcsBaseLocation>().eq(WcsBaseLocation::getLocationLayer, wcsBaseLocation.getLocationLayer()).eq(WcsBaseLocation::getLocationColumn, wcsBaseLocation.getLocationColumn()).eq(WcsBaseLocation::getTunnel, wcsBaseLocation.getTunnel()));
                    // Each location in that layer, column and tunnel must have a station. The
                    // first one missing ends the call, and stations cleared before it stay
                    // cleared.
                    for (WcsBaseLocation wbl : wcsBaseLocationList) {
                        //获取接驳位
                        BaseStation station = baseStationMapper.selectOne(new LambdaQueryWrapper<BaseStation>().eq(BaseStation::getLocationCode, wbl.getLocationCode()));
                        if (station == null) {
                            log.error("出库任务，AGV取货成功，正在释放立库接驳口对应任务编号，接驳口信息获取失败，AGV任务号" + wcsAgvTaskInfo.getAgvCode());
                            warnInfoMap.put(wcsAgvTaskInfo.getTrayCode(), new ArrayList<String>() {{
                                add("出库任务，AGV取货成功，正在释放立库接驳口对应任务编号，接驳口信息获取失败，AGV任务号" + wcsAgvTaskInfo.getAgvCode());
                            }});
                            return new TaskVo(true, "服务器错误");
                        }
                        station.setLockFlag(0);
                        UpdateWrapper<BaseStation> updateWrapper = new UpdateWrapper<>();
                        // Clears task_code and lock_flag on every row with this station_code. Only
                        // the columns set on the wrapper are written, because the entity argument
                        // is null.
                        updateWrapper.eq("station_code", station.getStationCode()).set("task_code", null).set("lock_flag", 0);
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
                }
            } else if (wcsAgvTaskInfo.getTaskType().equals(1)) {
                //入库任务，根据AGV反馈状态和取送货类型处理
                if (bo.getState() != null && "2".equals(bo.getState())
                        && (getPutType.equals(TaskTypeEnum.GET_GOODS_TASK.getValue()) || getPutType.equals(TaskTypeEnum.PUT_GOODS_TASK.getValue()))) {
                    // In the inbound branch, state "2" is only logged. Release and follow-on tasks
                    // happen on state "4".
                    log.info("AGV任务" + wcsAgvTaskInfo.getTaskCode() + "已取货完成");
                } else if (bo.getState() != null && "4".equals(bo.getState()) && getPutType.equals(TaskTypeEnum.GET_GOODS_TASK.getValue())) {
                    log.info("AGV取货任务" + wcsAgvTaskInfo.getTaskCode() + "已完成");
                    //更新取货终点接驳口的锁定标志
                    BaseStation baseStation = baseStationMapper.selectOne(new LambdaQueryWrapper<BaseStation>().eq(BaseStation::getStationNo, wcsAgvTaskInfo.getLocationEndCode()));
                    // Puts every row in the pickup end station's group into FORBID before the put
                    // task is split.
                    boolean updateBatchById = baseStationService.update(new LambdaUpdateWrapper<BaseStation>().eq(BaseStation::getStationCode, baseStation.getStationCode()).set(BaseStation::getLockFlag, LockFlagEnum.FORBID.getValue()));
                    if (!updateBatchById) {
                        warnInfoMap.put(wcsAgvTaskInfo.getTrayCode(), new ArrayList<String>() {{
                            add("取货成功释放接驳位失败" + baseStation.getStationCode());
                        }});
                        return new TaskVo(true, "取货成功释放接驳位失败" + baseStation.getStationCode());
                    }
                    //组装放货任务拆分参数
                    DivideStationBo divideStationBo = new DivideStationBo();
                    divideStationBo.setContainerCodeList(containerCodeList);
                    // The put leg starts where the pickup leg ended.
                    divideStationBo.setStartStationNo(wcsAgvTaskInfo.getLocationEndCode());
                    divideStationBo.setGetPutType(TaskTypeEnum.PUT_GOODS_TASK.getValue());
                    divideStationBo.setAgvId(String.valueOf(bo.getAgvId()));
                    divideStationBo.setPdaInType(wcsAgvTaskInfo.getPdaInType());
                    //AGV未扫到码或扫码结果不在任务托盘码中，拉去异常处理区
                    if (StringUtils.isEmpty(bo.getPalletCode()) || (!containerCodeList.contains(bo.getPalletCode()))) {
                        String error = StringUtils.isEmpty(bo.getPalletCode()) ? "AGV未扫到码" : "AGV扫码与任务中盘具码不匹配";
                        log.info("AGV扫码结果为{}，AGV任务托盘码为{}", bo.getPalletCode(), wcsAgvTaskInfo.getTrayCode());
                        log.info(error + "，拉去异常处理区");
                        //创建异常放货任务
                        this.createThrowTask(1, wcsAgvTaskInfo.getLocationEndCode(), TaskTypeEnum.PUT_GOODS_TASK.getValue(), wcsAgvTaskInfo.getPdaInType(), "取货完成后，AGV没有扫到码，拉去异常处理区");
                        return new TaskVo(true, "已接收");
                    } else {
                        AgvOrDdjScanCode agvOrDdjScanCode = new AgvOrDdjScanCode();
                        agvOrDdjScanCode.setTaskCode(wcsAgvTaskInfo.getTaskCode());
                        agvOrDdjScanCode.setTrayCode(bo.getPalletCode());
                        agvOrDdjScanCode.setAgvDdjScanFlag(1);
                        agvOrDdjScanCode.setEndStationNo(wcsAgvTaskInfo.getLocationEndCode());
                        agvOrDdjScanCode.setPdaInType(wcsAgvTaskInfo.getPdaInType());
                        // Only code 200 leads on to splitting a put task. Any other scan result
                        // falls through to "已接收" without a put task or an exception task.
                        AjaxResult ajaxResult = agvOrDdjScanCode(agvOrDdjScanCode);
                        if (ajaxResult.get("code").equals(200)) {

                            //扫码成功，拆分并下发放货任务
                            divideStationBo.setContainerCodeList(containerCodeList);
                            //添加其他参数
                            divideStationBo.setEndStationType(StationTypeEnum.INKU.getValue());
                            divideStationBo.setPdaInType(wcsAgvTaskInfo.getPdaInType());
                            divideStationBo.setWcsBaseTaskInfoId(wcsAgvTaskInfo.getWcsBaseTaskInfoId());
                            divideStationBo.setWcsBaseTaskInfoTaskCode(wcsAgvTaskInfo.getWcsBaseTaskInfoTaskCode());
                            // On success, "data" holds the new put task. Its end station's whole
                            // group is set to NORMAL below.
                            AjaxResult<WcsAgvTaskInfo> wcsAgvTaskInfoAjaxResult = divideAreaAndTunnel(divideStationBo);
                            if (wcsAgvTaskInfoAjaxResult.get("code").equals(200)) {
                                //根据返回的任务更新终点接驳口锁定标志
                                WcsAgvTaskInfo newWcsAgvTaskInfo = (WcsAgvTaskInfo) wcsAgvTaskInfoAjaxResult.get("data");
                                String locationEndCode = newWcsAgvTaskInfo.getLocationEndCode();
                                BaseStation endStation = baseStationService.getOne(new LambdaQueryWrapper<BaseStation>().eq(BaseStation::getStationNo, locationEndCode));
                                boolean update = baseStationService.update(new LambdaUpdateWrapper<BaseStation>().eq(BaseStation::getStationCode, endStation.getStationCode()).set(BaseStation::getLockFlag, LockFlagEnum.NORMAL.getValue()));
                                if (!update) {
                                    warnInfoMap.put(wcsAgvTaskInfo.getTrayCode(), new ArrayList<String>() {{
                                        add("锁定目标接驳位失败" + baseStation.getStationCode());
                                    }});
                                    return new TaskVo(true, "锁定目标接驳位失败");
                                }
                            } else {
                                //创建异常入库任务
                                this.createThrowTask(1, wcsAgvTaskInfo.getLocationEndCode(), TaskTypeEnum.PUT_GOODS_TASK.getValue(), agvOrDdjScanCode.getPdaInType(), wcsAgvTaskInfoAjaxResult.get("msg").toString());
                            }
                        }
                        return new TaskVo(true, "已接收");
                    }
                } else if (bo.getState() != null && "4".equals(bo.getState()) && getPutType.equals(TaskTypeEnum.PUT_GOODS_TASK.getValue())) {
                    // agvTaskType must be non-null. Only pure handling and receiving-to-inspection
                    // release the start station group here.
                    Integer agvTaskType = wcsAgvTaskInfo.getAgvTaskType();
                    if (agvTaskType.intValue() == AgvTaskTypeEnum.PURE_HANDLING.getValue() || agvTaskType.intValue() == AgvTaskTypeEnum.RECEIVING_TO_INSPECTION.getValue()) {
                        //agv搬运或收货到质检放货完成
                        //1-更新表格状态,lock_flag=0
                        //获取起点接驳口
                        String locationStartCode = wcsAgvTaskInfo.getLocationStartCode();
                        BaseStation baseStation = baseStationMapper.selectOne(new LambdaQueryWrapper<BaseStation>().eq(BaseStation::getStationNo, locationStartCode));
                        //查出所有的接驳位，释放所有
                        List<BaseStation> baseStations = baseStationMapper.selectList(new LambdaQueryWrapper<BaseStation>().eq(BaseStation::getStationCode, baseStation.getStationCode()));
                        //批量更新接驳位
                        baseStations.stream().forEach(s -> {
                            s.setLockFlag(0);
                        });
                        boolean updateBatchById = baseStationService.updateBatchById(baseStations);
                        if (!updateBatchById) {
                            warnInfoMap.put(wcsAgvTaskInfo.getTrayCode(), new ArrayList<String>() {{
                                add("放货货成功释放接驳位失败" + baseStation.getStationCode());
                            }});
                            return new TaskVo(true, "放货货成功释放接驳位失败");
                        }
                    }
                    //无巷道时不通知堆垛机
                    if (StringUtils.isEmpty(wcsAgvTaskInfo.getTunnel())) {
                        return new TaskVo(true, "已接收");
                    }
                    //通知堆垛机去取货
                    log.info("开始给堆垛机下发行走任务来扫码");

                    // The tunnel must have a PLC connection, and a stacker must be registered
                    // under that connection's IP, or this chain fails on a null.
                    EcsPlcConnect ecsPlcConnect = ecsPlcConnectService.getByTunnel(wcsAgvTaskInfo.getTunnel());
                    StackerProtocol stackerProtocol = StackerServer.getStackerProtocol(ecsPlcConnect.getIp());
                    StackerDriver stackerDriver = stackerProtocol.getStackerDriver();
                    ReadStateDataPacker readStateDataPacker = stackerDriver.getReadStateDataPacker();
                    hahaha(readStateDataPacker, ecsPlcConnect, wcsAgvTaskInfo, stackerDriver);

                    log.info("AGV任务" + wcsAgvTaskInfo.getTaskCode() + "已放货完成");
                } else {
                    // All other inbound state and type combinations are handed on, still under the
                    // lock.
                    qfTaskStatusFeedback(bo);
                }
            }
            // Outbound reports with states other than "2", and task types other than 1 or 2, end
            // here once the task row and history are written.
            return new TaskVo(true, "已接收");
        }
    }
}
