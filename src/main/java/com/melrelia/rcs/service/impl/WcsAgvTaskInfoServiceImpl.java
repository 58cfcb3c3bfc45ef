/*
 * Manages AGV transport tasks. It creates task rows through saveTask, saveOneTask and
 * divideAreaAndTunnel, and it answers the AGV scheduler's status and error callbacks. Those
 * callbacks become station unlocking, container and order status changes, stacker location
 * assignment, and follow-up put or exception tasks. Operator calls enter through callAgv2, which
 * checks and records the trays before handing them to AGVTask. After an AGV puts goods at a
 * stacker station, sendWalkTaskToStacker drives the stacker over S7 and feeds its barcode into
 * agvOrDdjScanCode, which validates the pallet and then either assigns stacker locations or routes
 * it to an area-5 station through createThrowTask. taskStatusFeedback, qfTaskStatusFeedback and
 * callAgv2 serialize on the shared lock monitor, and problems are reported through the static
 * warning map that getInAllInfo and getOutAllInfo read.
 */
package com.melrelia.rcs.service.impl;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.toolkit.support.SFunction;
import com.baomidou.mybatisplus.extension.conditions.query.LambdaQueryChainWrapper;
import com.baomidou.mybatisplus.extension.conditions.update.LambdaUpdateChainWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.melrelia.common.core.domain.Result;
import com.melrelia.common.exception.ServiceException;
import com.melrelia.common.mapper.KeyMapValueMapper;
import com.melrelia.common.utils.http.HttpUtils;
import com.melrelia.rcs.bo.SendTaskToAGVBo;
import com.melrelia.rcs.domain.WcsAgvTaskInfo;
import com.melrelia.rcs.domain.WcsBaseLocation;
import com.melrelia.rcs.enums.SignalTypeEnum;
import com.melrelia.rcs.enums.TaskStatusEnum;
import com.melrelia.rcs.mapper.WcsAgvTaskInfoMapper;
import com.melrelia.rcs.mapper.WcsBaseLocationMapper;
import com.melrelia.rcs.properties.AGVProperties;
import com.melrelia.rcs.properties.PlcProperties;
import com.melrelia.rcs.service.IWcsAgvTaskInfoHisService;
import com.melrelia.rcs.service.IWcsAgvTaskInfoService;
import com.melrelia.rcs.service.IWcsBaseLocationService;
import com.melrelia.rcs.utils.HttpClientUtil;
import com.melrelia.rcs.vo.GetAllVehicleStatusVo;
import com.melrelia.rcs.vo.TaskVo;
import com.melrelia.system.service.ISysDictDataService;
import com.melrelia.wcs.WarnInfo;
import com.melrelia.wcs.mapper.BaseContainerInfoMapper;
import com.melrelia.wcs.mapper.BaseStationMapper;
import com.melrelia.wcs.mapper.BaseWcsLocationMapper;
import com.melrelia.wcs.service.IBaseContainerInfoService;
import com.melrelia.wcs.service.IBaseLocationService;
import com.melrelia.wcs.service.IBaseStationService;
import com.melrelia.wcs.service.IEcsPlcConnectService;
import com.melrelia.wcs.service.IWcsBaseInTaskInfoService;
import com.melrelia.wcs.service.IWcsBaseOutTaskInfoService;
import com.melrelia.wms.enums.NumberPreEnum;
import com.melrelia.wms.mapper.BaseContainerMapper;
import com.melrelia.wms.mapper.StockLotMapper;
import com.melrelia.wms.service.IBaseContainerService;
import com.melrelia.wms.service.IBaseGoodsService;
import com.melrelia.wms.service.IBusinInOrderDService;
import com.melrelia.wms.service.IBusinInOrderSService;
import com.melrelia.wms.service.IBusinInReceivingDService;
import com.melrelia.wms.service.IBusinInReceivingSService;
import com.melrelia.wms.service.IStockLotService;
import com.melrelia.wms.service.ISysSeqManaService;
import com.melrelia.wms.unirset.WMSUnirestClient;
import java.io.IOException;
import java.rmi.ServerException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import lombok.RequiredArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;
import org.springframework.util.CollectionUtils;
import org.springframework.web.client.RestTemplate;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.melrelia.common.core.domain.AjaxResult;
import com.melrelia.common.utils.StringUtils;
import com.melrelia.common.utils.bean.BeanUtils;
import com.melrelia.rcs.bo.AgvOrDdjScanCode;
import com.melrelia.rcs.bo.AgvTaskFeedbackBo;
import com.melrelia.rcs.bo.DivideStationBo;
import com.melrelia.rcs.domain.WcsAgvTaskInfoHis;
import com.melrelia.rcs.enums.AgvTaskTypeEnum;
import com.melrelia.rcs.enums.TaskTypeEnum;
import com.melrelia.wcs.domain.BaseStation;
import com.melrelia.wcs.domain.EcsPlcConnect;
import com.melrelia.wcs.enums.wcsBaseLocation.LockFlagEnum;
import com.melrelia.wcs.enums.wcsBaseLocation.StationTypeEnum;
import com.melrelia.wcs.stacker.bean.plcpacker.srm.ReadStateDataPacker;
import com.melrelia.wcs.stacker.server.StackerDriver;
import com.melrelia.wcs.stacker.server.StackerProtocol;
import com.melrelia.wcs.stacker.server.StackerServer;
import java.util.ArrayList;
import java.util.Arrays;
import com.melrelia.wcs.domain.BaseLocation;
import com.melrelia.wcs.stacker.bean.plcpacker.srm.ForkTaskTypeEnum;
import com.melrelia.wcs.stacker.bean.plcpacker.srm.PLCPackWriter;
import java.util.concurrent.CompletableFuture;
import com.melrelia.wcs.domain.BaseContainerInfo;
import com.melrelia.wcs.domain.WcsBaseInTaskInfo;
import com.melrelia.wcs.enums.InOutContainerEnums;
import com.melrelia.wcs.enums.TaskInStatus;
import com.melrelia.wms.domain.BaseContainer;
import com.melrelia.wms.enums.ContainerStausEnum;
import java.util.Comparator;
import java.util.stream.Collectors;
import org.apache.commons.lang3.ObjectUtils;
import com.github.xingshuangs.iot.protocol.s7.enums.EPlcType;
import com.github.xingshuangs.iot.protocol.s7.serializer.S7Serializer;
import com.github.xingshuangs.iot.protocol.s7.service.S7PLC;
import com.melrelia.rcs.bo.SaveTaskBo;
import com.melrelia.rcs.domain.GetStashPlcSignal;
import java.util.Objects;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.melrelia.common.core.page.TableDataInfo;
import com.melrelia.rcs.bo.CallAgvTaskBo;
import com.melrelia.rcs.bo.FunctionalCommandBo;
import com.melrelia.rcs.bo.PageTaskBo;
import com.melrelia.rcs.bo.SendTaskBo;
import com.melrelia.rcs.bo.UpdateTaskBo;
import com.melrelia.wms.domain.StockLot;
import java.time.LocalDateTime;
import com.melrelia.common.config.WebIpConfig;
import com.melrelia.common.domain.BillingVo;
import com.melrelia.common.domain.KeyMapValue;
import com.melrelia.rcs.task.AGVTask;
import com.melrelia.wcs.controller.emptyContainer.domain.EmptyContainerOut;
import com.melrelia.wms.bo.BusinInOrderSdTransBo;
import com.melrelia.wms.bo.BusinInReceivingSdTransBo;
import com.melrelia.wms.domain.BaseGoods;
import com.melrelia.wms.domain.BusinInOrderD;
import com.melrelia.wms.domain.BusinInReceivingD;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.melrelia.rcs.bo.WcsAgvTaskInfoQueryBo;
import com.melrelia.rcs.enums.AGVStateEnum;
import com.melrelia.rcs.enums.AGVErrorCodeEnum;
import com.melrelia.wcs.domain.WcsBaseOutTaskInfo;
import com.melrelia.wms.enums.OderDStatusEnum;
import com.alibaba.fastjson.JSONObject;
import com.melrelia.common.utils.SecurityUtils;
import com.melrelia.wms.bo.BusinInOrderDetailTransBo;
import com.melrelia.wms.bo.WcsReserveInTaskBo;
import com.melrelia.wms.domain.BusinInShelfD;
import com.melrelia.wms.domain.SysBatch;
import com.melrelia.wms.unirset.WMSMethod;
import java.util.Calendar;
import cn.hutool.core.util.ObjectUtil;
import com.melrelia.common.core.domain.entity.SysDictData;
import com.melrelia.rcs.bo.InQueryBo;
import com.melrelia.rcs.vo.InResultVo;
import java.util.concurrent.ThreadLocalRandom;
import com.melrelia.rcs.vo.OutResultVo;
import com.melrelia.wms.bo.BusinInReceivingDetailTransBo;
import com.melrelia.wms.domain.BusinInOrderS;
import com.melrelia.wms.domain.BusinInReceivingS;
import com.melrelia.wms.enums.ReceivingStatusEnum;

/**
 * AGV task service implementation.
 */
@Service
@RequiredArgsConstructor
public class WcsAgvTaskInfoServiceImpl extends ServiceImpl<WcsAgvTaskInfoMapper, WcsAgvTaskInfo> implements IWcsAgvTaskInfoService {

    private static final Logger log = LoggerFactory.getLogger(WcsAgvTaskInfoServiceImpl.class);

    /**
     * Monitor for the synchronized blocks in taskStatusFeedback, qfTaskStatusFeedback and
     * callAgv2; the empty array serves only as a private object to lock on. Java monitors are
     * reentrant, so taskStatusFeedback can call qfTaskStatusFeedback while it holds this monitor.
     * cancelTask synchronizes on the service instance instead, so it never waits for this monitor.
     */
    private final Object lock = new Object[0];

    /**
     * Supplies the AGV scheduler base URL; each scheduler call appends a fixed API path to it.
     */
    private final AGVProperties agvProperties;

    private final WcsAgvTaskInfoMapper wcsAgvTaskInfoMapper;

    private final WcsBaseLocationMapper wcsBaseLocationMapper;

    /**
     * Supplies the IP of the S1200 PLC that the signal methods and isTakeOrPut open a fresh
     * connection to on every call.
     */
    private final PlcProperties plcProperties;

    private final IWcsBaseLocationService wcsBaseLocationService;

    private final IWcsBaseInTaskInfoService wcsBaseInTaskInfoService;

    private final IWcsBaseOutTaskInfoService wcsBaseOutTaskInfoService;

    private final IBaseStationService baseStationService;

    private final IBaseLocationService baseLocationService;

    private final IBusinInOrderSService businInOrderSService;

    private final IBusinInOrderDService businInOrderDService;

    private final IBusinInReceivingSService businInReceivingSService;

    private final IBusinInReceivingDService businInReceivingDService;

    private final BaseWcsLocationMapper baseLocationMapper;

    private final BaseStationMapper baseStationMapper;

    private final ISysSeqManaService sysSeqManaService;

    private final IWcsAgvTaskInfoHisService wcsAgvTaskInfoHisService;

    private final IBaseContainerService baseContainerService;

    private final IBaseContainerInfoService baseContainerInfoService;

    private final ISysDictDataService sysDictDataService;

    private final IBaseGoodsService baseGoodsService;

    private final BaseContainerMapper baseContainerMapper;

    /**
     * Used for the empty-pallet outbound calls, which post to the application's own web address
     * taken from WebIpConfig.
     */
    private final RestTemplate restTemplate;

    private final StockLotMapper stockLotMapper;

    private final BaseContainerInfoMapper baseContainerInfoMapper;

    private final KeyMapValueMapper keyMapValueMapper;

    /**
     * Posts the reserve-in task list to WMS in createParam; the reply's code must equal the
     * Integer 200 or createParam throws with the reply's msg.
     */
    private final WMSUnirestClient wmsUnirestClient;

    private final IStockLotService stockLotService;

    private final IEcsPlcConnectService ecsPlcConnectService;

    /**
     * sendWalkTaskToStacker writes a walk task only to a stacker whose connection IP equals this
     * value or BIP; for any other stacker the readiness check stays false and the first stage
     * keeps polling once a second.
     */
    private final String AIP = "10.11.19.41";

    private final String BIP = "10.11.19.31";

    /**
     * Same map object as WarnInfo.warnInfoMap, so warnings written here are what getInAllInfo and
     * getOutAllInfo show. Keys are tray codes, or AGV task codes when no task was found; each put
     * stores a fresh one-element list and so replaces any earlier warnings under that key.
     */
    Map<String, List<String>> warnInfoMap = WarnInfo.warnInfoMap;

    /**
     * Builds the task from the signal's start and end addresses, gives it a generated AGV task
     * code, and saves it. One transaction covers the location changes and the save.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Result sendTask(SendTaskToAGVBo bo) {
        //获取起始位置
        WcsAgvTaskInfo wcsagvtaskinfo = getStartAndEndAddressBySignal(bo.getSignalType());
        //获取任务号
        Result<String> goodNum = sysSeqManaService.generatorCodeV2(NumberPreEnum.AGV.getValue(), NumberPreEnum.AGV.getType(), 42L, "operator001");
        // The generated data becomes the AGV task code that the scheduler later sends back as
        // InterCode; the prefix, type and the other two arguments are passed to the sequence
        // service as given.
        String taskCode = goodNum.getData();
        // The setters add to the object returned above, so its start, end and status stay as
        // chosen there; task type 1 sends later feedback for this row into the inbound branches of
        // the feedback handlers.
        wcsagvtaskinfo.setTaskCode(taskCode)
                .setTrayCode(bo.getTrayCode())
                .setTaskType(1)
                .setCreateTime(new Date())
                .setUpdateTime(new Date())
                .setTrayCode(bo.getTrayCode());
        //生成任务
        this.save(wcsagvtaskinfo);
        // No scheduler call is made here; the saved row only carries status GENERATED or EXCEPTION
        // for later dispatch.
        return Result.ok();
    }

    /**
     * Picks the start row from the first location whose column equals the signal and the end row
     * from the first free station location, then applies signal-specific status changes. When
     * reached from sendTask through this, the updates run inside sendTask's transaction.
     */
    @Transactional(rollbackFor = Exception.class)
    public WcsAgvTaskInfo getStartAndEndAddressBySignal(Integer signalType) {
        // 初始化任务状态为已生成
        Integer code = TaskStatusEnum.GENERATED.getValue();
        // 查询起点地址
        WcsBaseLocation wcsBaseLocation = wcsBaseLocationService.lambdaQuery().eq(WcsBaseLocation::getLocationColumn, signalType).last("limit 1").one();
        // A signal value that matches no location column is rejected before any location is
        // touched.
        if (wcsBaseLocation == null) {
            throw new ServiceException("信号不合法");
        }
        String start = wcsBaseLocation.getLocationRow();
        // 查询空闲终点地址
        List<WcsBaseLocation> list = wcsBaseLocationService.lambdaQuery().eq(WcsBaseLocation::getStationFlag, 1).eq(WcsBaseLocation::getLocationStatus, 0).list();
        if (CollectionUtils.isEmpty(list)) {
            throw new ServiceException("没有空闲终点货位");
        }
        String end = list.get(0).getLocationRow();
        // 检查信号类型是否为入库
        if (signalType == SignalTypeEnum.ENTER_WAREHOUSE.getValue()) {
            // 更新任务状态为异常
            code = TaskStatusEnum.EXCEPTION.getValue();
            // 更新选定终点的货位状态为已占用
            wcsBaseLocationService.lambdaUpdate().eq(WcsBaseLocation::getId, list.get(0).getId()).set(WcsBaseLocation::getLocationStatus, 1).update();
        }
        // 如果信号类型为异常区1或异常区2，释放对应货位
        if (signalType == SignalTypeEnum.EXCEPTION_AREA1.getValue() || signalType == SignalTypeEnum.EXCEPTION_AREA2.getValue()) {
            // Sets status 0 on every location in the signal's column, which includes the start
            // location read above.
            wcsBaseLocationService.lambdaUpdate().eq(WcsBaseLocation::getLocationColumn, signalType).set(WcsBaseLocation::getLocationStatus, 0).update();
        }
        // 返回任务信息对象
        return new WcsAgvTaskInfo().setStart(start).setEnd(end).setTaskStatus(code);
    }

    /**
     * 根据信号获取货位地址。
     *
     * @param signalType 信号类型
     * @return 货位地址
     */
    public String queryAddressBySignal(Integer signalType) {
        // Delegates to the mapper's signal lookup; a null result is returned as is.
        return wcsBaseLocationMapper.queryAddressBySignal(signalType);
    }

    @Override
    public List<GetAllVehicleStatusVo> getAllVehicleStatus() {
        // Calls the scheduler's vehicle status endpoint with a GET and parses the body straight
        // into the list; no result or error field in the reply is checked.
        String response = HttpUtils.sendGet(agvProperties.getUrl() + "/api/Vehicle/GetAllVehicleStatus");
        return JSON.parseArray(response, GetAllVehicleStatusVo.class);
    }


    /**
     * Cancels one task at the AGV scheduler and marks it cancelled locally. Only tasks in
     * ISSUE_TO_AGV status reach the scheduler, and the local row changes only after the scheduler
     * confirms.
     */
    @Override
    public synchronized TaskVo cancelTask(Integer id) throws IOException {
        WcsAgvTaskInfo wcsAgvTaskInfo = this.lambdaQuery().eq(WcsAgvTaskInfo::getId, id).one();
        if (wcsAgvTaskInfo == null) {
            throw new ServiceException("任务不存在");
        }
        // The two state errors are java.rmi.ServerException, a checked IOException subtype, which
        // is why the method declares IOException; the missing-task case uses the unchecked
        // ServiceException.
        if (wcsAgvTaskInfo.getTaskStatus() == TaskStatusEnum.CANCEL_TASK.getValue()) {
            throw new ServerException("任务已经取消过了");
        }
        if (!wcsAgvTaskInfo.getTaskStatus().equals(TaskStatusEnum.ISSUE_TO_AGV.getValue())) {
            throw new ServerException("该任务没有被AGV执行，无需取消");
        }
        // The scheduler identifies the task by the InterCode field, which holds the task code
        // generated when the row was saved.
        Map<String, String> map = new HashMap<String, String>();
        map.put("InterCode", wcsAgvTaskInfo.getTaskCode());
        //只有取消任务成功才往后走，AGV拒绝取消时任务保持原状
        // The cancel request is sent once. The status update below runs only after a confirmed
        // cancel.
        String response = HttpClientUtil.doPost4Json(agvProperties.getUrl() + "/api/InterfaceTask/CancelTask", map);
        TaskVo taskVo = JSON.parseObject(response, TaskVo.class);
        if (!taskVo.getResult()) {
            throw new ServiceException("AGV取消任务失败：" + taskVo.getExplain());
        }

        wcsAgvTaskInfo.setTaskStatus(TaskStatusEnum.CANCEL_TASK.getValue());
        // Status CANCEL_TASK, the cancel error code and a null AGV state are written in one update
        // keyed by id; the TaskVo returned is the scheduler's own reply.
        this.lambdaUpdate().eq(WcsAgvTaskInfo::getId, wcsAgvTaskInfo.getId()).set(WcsAgvTaskInfo::getTaskStatus, TaskStatusEnum.CANCEL_TASK.getValue()).set(WcsAgvTaskInfo::getErrorCode, AGVErrorCodeEnum.cancel_task.getValue()).set(WcsAgvTaskInfo::getState, null).update();
        return taskVo;
    }

    @Override
    public WcsAgvTaskInfo queryTask() {
        // Delegates entirely to the mapper's queryTask.
        return wcsAgvTaskInfoMapper.queryTask();
    }



    /**
     * Handles the AGV scheduler's status callback: it records the state and AGV id with a history
     * row, moves the task status forward, and then runs the follow-up for the task type and state.
     * Every reply it returns has result true, including bad parameters and unknown task codes;
     * failures show only in the explain text, the log and warnInfoMap.
     */
    @Override
    public TaskVo taskStatusFeedback(AgvTaskFeedbackBo bo) {
        // The whole callback runs under the shared lock, so callbacks for different tasks,
        // qfTaskStatusFeedback and callAgv2 never interleave; the retry sleeps below also happen
        // while the lock is held.
        synchronized (lock) {
            if (bo == null) {
                return new TaskVo(true, "AGV反馈任务状态参数异常");
            } else if (StringUtils.isEmpty(bo.getState()) || StringUtils.isEmpty(bo.getInterCode()) || bo.getAgvId() == null) {
                return new TaskVo(true, "参数异常");
            }
            log.info("AGV反馈任务状态" + JSON.toJSONString(bo));
            // selectOne expects at most one row per task code; MyBatis-Plus raises an exception if
            // several rows share the code.
            WcsAgvTaskInfo wcsAgvTaskInfo = wcsAgvTaskInfoMapper.selectOne(new LambdaQueryWrapper<WcsAgvTaskInfo>().eq(WcsAgvTaskInfo::getTaskCode, bo.getInterCode()));
            if (wcsAgvTaskInfo == null) {
                log.error("AGV传输的任务号，未查询到" + bo.getInterCode());
                // Without a task there is no tray code, so the warning is stored under the AGV's
                // task code; the put replaces any earlier warning list under that key.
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
            BeanUtils.copyProperties(wcsAgvTaskInfo, wcsAgvTaskInfoHis);
            wcsAgvTaskInfoHisService.addHistory(wcsAgvTaskInfoHis);

            // Splitting "T1,T2" gives [T1, T2], and a single code gives a one-element list. A task
            // without trayCode, as sendTask stores it for a signal, gives [""].
            List<String> containerCodeList = Arrays.asList(StringUtils.defaultString(wcsAgvTaskInfo.getTrayCode()).split(","));
            //取送货类型为空时按取放货处理
            String getPutType = StringUtils.isNotEmpty(wcsAgvTaskInfo.getGetPutType()) ? wcsAgvTaskInfo.getGetPutType() : TaskTypeEnum.GET_OR_PUT_GOODS.getValue();
            //根据AGV反馈状态更新任务状态
            if (bo.getState() != null && AGVStateEnum.RECEIVE_TASK.getValue().equals(bo.getState())) {
                wcsAgvTaskInfo.setTaskStatus(TaskStatusEnum.ISSUE_TO_AGV.getValue());
            } else if (bo.getState() != null && (AGVStateEnum.LAY_DOWN_GOODS.getValue().equals(bo.getState()) || (AGVStateEnum.GET_GOODS_OK.getValue().equals(bo.getState()) && getPutType.equals(TaskTypeEnum.GET_GOODS_TASK.getValue())))) {
                wcsAgvTaskInfo.setTaskStatus(TaskStatusEnum.FINISHED_AGV.getValue());
            }
            //更新waksinfo的状态
            wcsAgvTaskInfoMapper.updateById(wcsAgvTaskInfo);
            //出库任务，agv取货完成，释放起点接驳口
            if (wcsAgvTaskInfo.getTaskType().equals(2)) {
                if (bo.getState().equals(AGVStateEnum.GET_GOODS_OK.getValue())) {
                    String stationNo = wcsAgvTaskInfo.getLocationStartCode();
                    // An empty start station code cannot be traced to a station group, so the
                    // release stops here with a warning under the tray code.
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
                        // Each station gets up to five updateById attempts, 150 ms apart, while
                        // the shared lock is held. A station that still reports 0 rows after the
                        // fifth try is left as it is, and the loop moves on without a warning.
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
                    LambdaUpdateWrapper<WcsBaseLocation> updateEq = new LambdaUpdateWrapper<WcsBaseLocation>().eq(WcsBaseLocation::getLocationLayer, wcsBaseLocation.getLocationLayer()).eq(WcsBaseLocation::getLocationColumn, wcsBaseLocation.getLocationColumn()).eq(WcsBaseLocation::getTunnel, wcsBaseLocation.getTunnel()).set(WcsBaseLocation::getLockFlag, 1);
                    // The update gets up to five attempts, 150 ms apart, and counts as done only
                    // when it touches at least one row. Otherwise the callback stops with a
                    // warning, and the station task codes below are not cleared.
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
                    if (!isSucceed) {
                        log.error("出库任务，AGV取货成功，正在释放立库接驳口对应的货位，货位释放失败！AGV任务号" + wcsAgvTaskInfo.getAgvCode());
                        warnInfoMap.put(wcsAgvTaskInfo.getTrayCode(), new ArrayList<String>() {{
                            add("出库任务，AGV取货成功，正在释放立库接驳口对应的货位，货位释放失败！AGV任务号" + wcsAgvTaskInfo.getAgvCode());
                        }});
                        return new TaskVo(true, "服务器错误");
                    }
                    //释放这些货位对应的所有接驳位
                    List<WcsBaseLocation> wcsBaseLocationList = wcsBaseLocationMapper.selectList(new LambdaQueryWrapper<WcsBaseLocation>().eq(WcsBaseLocation::getLocationLayer, wcsBaseLocation.getLocationLayer()).eq(WcsBaseLocation::getLocationColumn, wcsBaseLocation.getLocationColumn()).eq(WcsBaseLocation::getTunnel, wcsBaseLocation.getTunnel()));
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
                        // Raw column names station_code, task_code and lock_flag are used here
                        // instead of lambda getters, so the compiler does not check them against
                        // the entity.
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
                if (bo.getState() != null && AGVStateEnum.GET_GOODS_OK.getValue().equals(bo.getState())
                        && (getPutType.equals(TaskTypeEnum.GET_GOODS_TASK.getValue()) || getPutType.equals(TaskTypeEnum.PUT_GOODS_TASK.getValue()))) {
                    log.info("AGV任务" + wcsAgvTaskInfo.getTaskCode() + "已取货完成");
                } else if (bo.getState() != null && AGVStateEnum.LAY_DOWN_GOODS.getValue().equals(bo.getState()) && getPutType.equals(TaskTypeEnum.GET_GOODS_TASK.getValue())) {
                    log.info("AGV取货任务" + wcsAgvTaskInfo.getTaskCode() + "已完成");
                    //更新取货终点接驳口的锁定标志
                    BaseStation baseStation = baseStationMapper.selectOne(new LambdaQueryWrapper<BaseStation>().eq(BaseStation::getStationNo, wcsAgvTaskInfo.getLocationEndCode()));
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
                        // Flag 1 marks an AGV scan: the check validates the container and the
                        // order line or stacker task for the scanned tray, and records the AGV
                        // scan flag on it.
                        AgvOrDdjScanCode agvOrDdjScanCode = new AgvOrDdjScanCode();
                        agvOrDdjScanCode.setTaskCode(wcsAgvTaskInfo.getTaskCode());
                        agvOrDdjScanCode.setTrayCode(bo.getPalletCode());
                        agvOrDdjScanCode.setAgvDdjScanFlag(1);
                        agvOrDdjScanCode.setEndStationNo(wcsAgvTaskInfo.getLocationEndCode());
                        agvOrDdjScanCode.setPdaInType(wcsAgvTaskInfo.getPdaInType());
                        AjaxResult ajaxResult = agvOrDdjScanCode(agvOrDdjScanCode);
                        // Only a code equal to the Integer 200 leads on to the put task; any other
                        // code skips to the final reply with no new task.
                        if (ajaxResult.get("code").equals(200)) {

                            //扫码成功，拆分并下发放货任务
                            divideStationBo.setContainerCodeList(containerCodeList);
                            //添加其他参数
                            divideStationBo.setEndStationType(StationTypeEnum.INKU.getValue());
                            divideStationBo.setPdaInType(wcsAgvTaskInfo.getPdaInType());
                            divideStationBo.setWcsBaseTaskInfoId(wcsAgvTaskInfo.getWcsBaseTaskInfoId());
                            divideStationBo.setWcsBaseTaskInfoTaskCode(wcsAgvTaskInfo.getWcsBaseTaskInfoTaskCode());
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
                } else if (bo.getState() != null && AGVStateEnum.LAY_DOWN_GOODS.getValue().equals(bo.getState()) && getPutType.equals(TaskTypeEnum.PUT_GOODS_TASK.getValue())) {
                    Integer agvTaskType = wcsAgvTaskInfo.getAgvTaskType();
                    // Only pure handling and receiving-to-inspection tasks free their start
                    // station group here, in one batch update; the other AGV task types leave the
                    // start group's lock flags unchanged at this point.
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

                    // The stacker is found through the PLC connection of the task's tunnel, whose
                    // IP selects the live protocol and driver from StackerServer.
                    EcsPlcConnect ecsPlcConnect = ecsPlcConnectService.getByTunnel(wcsAgvTaskInfo.getTunnel());
                    StackerProtocol stackerProtocol = StackerServer.getStackerProtocol(ecsPlcConnect.getIp());
                    StackerDriver stackerDriver = stackerProtocol.getStackerDriver();
                    ReadStateDataPacker readStateDataPacker = stackerDriver.getReadStateDataPacker();
                    // The walk, completion and barcode steps run asynchronously, so the lock is
                    // released as soon as this callback returns while the stacker work goes on.
                    sendWalkTaskToStacker(readStateDataPacker, ecsPlcConnect, wcsAgvTaskInfo, stackerDriver);

                    log.info("AGV任务" + wcsAgvTaskInfo.getTaskCode() + "已放货完成");
                } else {
                    // The remaining inbound cases reach qfTaskStatusFeedback, which re-reads the
                    // task and re-enters the same monitor. For example, GET_GOODS_OK or
                    // LAY_DOWN_GOODS on a task whose get/put type is neither pure get nor pure put
                    // ends up there.
                    qfTaskStatusFeedback(bo);
                }
            }
            return new TaskVo(true, "已接收");
        }
    }

    /**
     * Drives one stacker through three chained stages on the common ForkJoin pool. The first waits
     * until fork 1 is idle and empty, then writes a move to the location of the AGV task's end
     * station. The second waits for fork task state 3, then writes the done type. The third polls
     * the PLC barcode and passes the first real reading to agvOrDdjScanCode with flag 2. Each
     * stage passes a boolean on, and false makes the later stages skip their work. The future is
     * not kept, so errors show only in the log.
     */
    private void sendWalkTaskToStacker(ReadStateDataPacker readStateDataPacker, EcsPlcConnect ecsPlcConnect, WcsAgvTaskInfo wcsAgvTaskInfo, StackerDriver stackerDriver) {
        //---------------------------------------------------- 发送行走任务线程 ----------------------------------------------------
        //利用CompletableFuture对象异步执行,并且设置返回的结果
        CompletableFuture.supplyAsync(() -> {
            log.info("行走任务主线程开始...");
            boolean isSentSuccessfully = false; // 是否发送成功

            // 循环直到发送成功
            while (!isSentSuccessfully) {
                try {
                    // Ready means fork 1 task state 1 with no goods on fork 1, and a connection IP
                    // equal to AIP or BIP; the values are read from the packer passed in, on every
                    // pass.
                    boolean isEmpty = (readStateDataPacker.getForkTaskState1() == 1 && !readStateDataPacker.getForkHaveStock1()) && (ecsPlcConnect.getIp().equals(AIP) || ecsPlcConnect.getIp().equals(BIP));

                    log.info("堆垛机状态{}", isEmpty);
                    // 判断是否允许发送
                    // 依据目标站台编号转化为目标地址
                    BaseStation baseStation = baseStationService.getOne(new LambdaQueryWrapper<BaseStation>().eq(BaseStation::getStationNo, wcsAgvTaskInfo.getLocationEndCode()).last("limit 1"));
                    // A missing station throws here; like a bad number below, it is logged and ends
                    // this stage with false.
                    BaseLocation baseLocation = baseLocationService.getInfoByLocation(baseStation.getLocationCode());
                    log.info("堆垛机行走任务目标点{}", baseLocation);
                    if (isEmpty) {
                        log.info("给堆垛机{}下发行走任务{}", ecsPlcConnect.getIp(), baseLocation);

                        PLCPackWriter plcPackWriter = new PLCPackWriter();
                        // X takes the column, Y the layer and Z the row, each parsed as a short.
                        // For example, row "2", column "15" and layer "3" give X=15, Y=3, Z=2.
                        // Text that is not a number throws NumberFormatException, which the catch
                        // below turns into false.
                        plcPackWriter.setTarget((short) 1)
                                .setForkTaskType1(ForkTaskTypeEnum.move.getType())
                                .setForkTaskGetX1(Short.valueOf(baseLocation.getLocationColumn()))
                                .setForkTaskGetY1(Short.valueOf(baseLocation.getLocationLayer()))
                                .setForkTaskGetZ1(Short.valueOf(baseLocation.getLocationRow()))
                                .setStackIndex1((short) 0)
                                .setForkTaskCode1(0)
                                .setTaskType1((short) 11)
                                .setTaskMessage("堆垛机行走任务已发送, 目的地 排：" + baseLocation.getLocationRow() + " 列：" + baseLocation.getLocationColumn() + " 层：" + baseLocation.getLocationLayer());
                        stackerDriver.getS7Serializer().write(plcPackWriter);

                        log.info("向堆垛机发送行走任务成功");
                        isSentSuccessfully = true; // 发送成功

                        return true;
                    } else {
                        log.info("向堆垛机发送行走任务失败，继续尝试...");
                    }
                } catch (RuntimeException e) {
                    log.info("向堆垛机发送行走任务失败");
                    log.info("异常信息{}", e.getMessage());
                    return false;
                }
                // One second passes between readiness checks, and there is no attempt limit, so a
                // check that never passes keeps this task on the pool.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return true;
        }).thenApply((sendPlcGoTaskFlag) -> {
            log.info("堆垛机行走任务已完成{}", sendPlcGoTaskFlag);
            if (sendPlcGoTaskFlag) {
                boolean isUpdate = false;
                // 循环直到更新成功
                while (!isUpdate) {
                    log.info("开始完结行走任务");
                    try {
                        // After each miss the state is checked again immediately, with no pause,
                        // until it reads 3 or a read throws.
                        if (readStateDataPacker.getForkTaskState1() == 3){
                            log.info("堆垛机行走任务反馈状态为完成");
                            // 修改PLC的行走任务状态为完结
                            stackerDriver.getS7Serializer().write(new PLCPackWriter().setForkTaskType1(ForkTaskTypeEnum.done.getType()).setTaskMessage("堆垛机行走任务已改为任务完成"));
                            isUpdate = true; // 修改成功
                            log.info("堆垛机行走任务已全部完成，结束发送线程");
                            return true;
                        } else {
                            log.info("堆垛机行走任务未完成，继续监听...");
                            continue;
                        }
                    } catch (Exception e) {
                        log.info("修改堆垛机行走任务为完成状态失败");
                        log.info("异常信息{}", e.getMessage());
                        return false;
                    }
                }
                try {
                    Thread.sleep(4000); // 线程休眠4秒
                } catch (InterruptedException e) {
                    log.info("堆垛机行走任务结束线程睡眠异常");
                    e.printStackTrace();
                }
            }
            return false;
        }).thenApply((updatePlcTaskStatus) -> {
            log.info("堆垛机行走任务已完结，监听反馈的盘具码{}", updatePlcTaskStatus);
            try {

                if (updatePlcTaskStatus) {
                    // 监听取货状态
                    boolean isGetGoods = false;
                    log.info("监听取货状态");

                    // The 10 s window starts when this stage begins, not when the walk task was
                    // written.
                    long startTime = System.currentTimeMillis();
                    long timeout = 10000; // 10秒超时

                    while (!isGetGoods) {
                        //  获取PLC反馈的扫码结果
                        Short barCode = (Short) readStateDataPacker.getFieldFromS7PLC(stackerDriver.getS7PLC(), ReadStateDataPacker::getBarCode);
                        log.info("扫码结果{}", barCode);
                        String trayCode = String.valueOf(barCode);

                        // 检查是否超过10秒
                        if (System.currentTimeMillis() - startTime > timeout) {
                            // trayCode 设置为默认值
                            if("99".equals(trayCode)){
                                trayCode = "1008611";
                            }
                        }

                        // 99 视为未收到扫码结果
                        if (!"99".equals(trayCode)) {
                            log.info("收到堆垛机行走任务反馈的扫码结果{}", trayCode);
                            AgvOrDdjScanCode agvOrDdjScanCode = new AgvOrDdjScanCode();
                            agvOrDdjScanCode.setTrayCode(trayCode);
                            agvOrDdjScanCode.setTaskCode(wcsAgvTaskInfo.getTaskCode());
                            agvOrDdjScanCode.setAgvDdjScanFlag(2);
                            agvOrDdjScanCode.setEndStationNo(wcsAgvTaskInfo.getLocationEndCode());
                            agvOrDdjScanCode.setPdaInType(wcsAgvTaskInfo.getPdaInType());

                            agvOrDdjScanCode(agvOrDdjScanCode);
                            return true;
                        } else {
                            log.info("未收到堆垛机行走任务反馈的扫码结果，继续监听...");
                            try {
                                Thread.sleep(1000); // 线程睡眠1秒
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    return false;
                } else {
                    log.info("堆垛机修改行走任务状态为完成失败");
                }
            } catch (Exception e) {
                e.printStackTrace();
                log.error("狗东西异常了", e);
                return false;
            }
            return false;
        });
    }

    /**
     * Handles the same callback as taskStatusFeedback under the same lock. When called from
     * taskStatusFeedback it only sees inbound tasks, because that caller reaches it only from its
     * task-type-1 branch; the outbound branch here runs only for direct callers. Unlike
     * taskStatusFeedback, it also frees outbound trays' containers and assigns stacker locations
     * after an inbound put.
     */
    @Override
    public TaskVo qfTaskStatusFeedback(AgvTaskFeedbackBo bo) {
        synchronized (lock) {
            //查询是否存在该任务
            WcsAgvTaskInfo wcsAgvTaskInfo = wcsAgvTaskInfoMapper.selectOne(new LambdaQueryWrapper<WcsAgvTaskInfo>()
                    .eq(WcsAgvTaskInfo::getTaskCode, bo.getInterCode()));
            if (wcsAgvTaskInfo == null) {
                log.error("AGV传输的任务号，未查询到" + bo.getInterCode());
                warnInfoMap.put(bo.getInterCode(), new ArrayList<String>() {{
                    add( "未查询到任务号" + bo.getInterCode());
                }});
                return new TaskVo(true, "未查询到任务号" + bo.getInterCode());
            }

            //出库任务
            if (wcsAgvTaskInfo.getTaskType().equals(2)) {
                //判断AGV的任务状态是不是：取货完成
                if (bo.getState().equals(AGVStateEnum.GET_GOODS_OK.getValue())) {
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
                        // Each station gets the same five tries, 150 ms apart, as in
                        // taskStatusFeedback.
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
                        // A false update only adds a warning; the method falls through to the
                        // final reply.
                        if (!update) {
                            log.error("出库任务，AGV取货成功，恢复容器状态为可用失败！AGV任务号" + wcsAgvTaskInfo.getAgvCode());
                            warnInfoMap.put(wcsAgvTaskInfo.getTrayCode(), new ArrayList<String>() {{
                                add( "出库任务，AGV取货成功，恢复容器状态为可用失败！AGV任务号" + wcsAgvTaskInfo.getAgvCode());
                            }});
                        }
                    }
                } else if (bo.getState()!= null && AGVStateEnum.LAY_DOWN_GOODS.getValue().equals(bo.getState())) {
                    log.info("AGV任务" + wcsAgvTaskInfo.getTaskCode() + "已放货完成");
                    //出库删除警告
                    warnInfoMap.remove(wcsAgvTaskInfo.getTrayCode());
                    return new TaskVo(true, "已接收");
                }
                //入库任务
            } else if (wcsAgvTaskInfo.getTaskType().equals(1)) {
                // Inbound GET_GOODS_OK frees the start station's whole group; each station gets up
                // to three update attempts with no pause between them.
                if (bo.getState()!= null && AGVStateEnum.GET_GOODS_OK.getValue().equals(bo.getState())) {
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
                } else if (bo.getState()!= null && AGVStateEnum.LAY_DOWN_GOODS.getValue().equals(bo.getState())) {
                    // Pure handling and receiving-to-inspection tasks free the start station group
                    // first, with the same three-try update, before the stacker task link is
                    // processed.
                    Integer agvTaskType = wcsAgvTaskInfo.getAgvTaskType();
                    //纯搬运、收货到质检任务释放接驳口
                    if (agvTaskType.intValue() == AgvTaskTypeEnum.PURE_HANDLING.getValue() ||
                            agvTaskType.intValue() == AgvTaskTypeEnum.RECEIVING_TO_INSPECTION.getValue()) {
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

                    // "1", null or an empty string means no stacker task is linked. The tray's
                    // warnings are cleared and nothing else is assigned.
                    if ("1".equals(wcsBaseTaskInfoId) || StringUtils.isEmpty(wcsBaseTaskInfoId)) {
                        warnInfoMap.remove(wcsAgvTaskInfo.getTrayCode());
                        return new TaskVo(true, "已接收");
                    }
                    //查询待执行的堆垛机入库任务
                    String[] wcsBaseTaskInfoIdArray = wcsBaseTaskInfoId.split(",");
                    List<String> wcsBaseTaskInfoIdList = Arrays.asList(wcsBaseTaskInfoIdArray);
                    List<Long> ddjIdList = wcsBaseTaskInfoIdList.stream().map(Long::valueOf).collect(Collectors.toList());
                    // Only stacker tasks still in NOPLAN status are taken, so a repeated callback
                    // after the tasks moved on finds none and reports the failure.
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
                    // The end station's bound location supplies the tunnel that goes to
                    // divideLocation together with the first task's code.
                    String endStationNo = wcsAgvTaskInfo.getLocationEndCode();
                    BaseStation endStation = baseStationService.getOne(new LambdaQueryWrapper<BaseStation>()
                            .eq(BaseStation::getStationNo,endStationNo)
                    );
                    BaseLocation endLocation = baseLocationService.getOne(new LambdaQueryWrapper<BaseLocation>()
                            .eq(BaseLocation::getLocationCode,endStation.getLocationCode()));

                    //分配堆垛机货位
                    AjaxResult<Map<WcsBaseInTaskInfo, BaseLocation>> divideLocation = wcsBaseInTaskInfoService.divideLocation(infoList.get(0).getTaskCode(),endLocation.getTunnel(),null,false);
                    log.info("AGV任务" + wcsAgvTaskInfo.getTaskCode() + "已分配目标货位");
                    // The code is compared through its text, so both an Integer and a String 200
                    // count as success.
                    if(Integer.parseInt(divideLocation.get("code").toString()) == 200 ) {

                        // The tasks get the locations bound to the stations of the end station's
                        // group, sorted by row in reverse order. The i-th task gets the i-th
                        // location, so the group needs at least as many bound locations as there
                        // are tasks. For example, locations in rows "1" and "2" give row 2 to the
                        // first task and row 1 to the second.
                        BaseStation baseStation = baseStationService.getOne(new LambdaQueryWrapper<BaseStation>()
                                .eq(BaseStation::getStationNo,wcsAgvTaskInfo.getLocationEndCode()));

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
                            wcsBaseInTaskInfo.setStatus(TaskInStatus.LOCATION.getValue());
                            log.info("堆垛机任务" + wcsBaseInTaskInfo.getTaskCode() + "已分配货位，堆垛机即将运输");
                            //修改库存状态
                            BaseContainerInfo baseContainerInfo = baseContainerInfoService.getOne(new LambdaQueryWrapper<BaseContainerInfo>()
                                    .eq(BaseContainerInfo::getTaskId, wcsBaseInTaskInfo.getId())
                            );

                            // The stock record linked to the stacker task moves to WAIT_IN at the
                            // assigned location and tunnel. A missing record throws after a
                            // warning. Stock records saved for earlier tasks in the loop are not
                            // undone by this method, and no task row is saved because the batch
                            // save comes after the loop.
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
                                throw new RuntimeException("该堆垛机任务不存在库存，更新失败----->");
                            }

                        }
                        // All task rows, now in LOCATION status with source, station, row, column
                        // and layer set, are written in one batch.
                        wcsBaseInTaskInfoService.saveOrUpdateBatch(infoList);
                        return new TaskVo(true, "已接收");
                    }else{
                        log.error("分配货位异常----->"+JSON.toJSONString(divideLocation));
                        warnInfoMap.put(wcsAgvTaskInfo.getTrayCode(), new ArrayList<String>() {{
                            add( "分配货位异常"+JSON.toJSONString(divideLocation));
                        }});
                        // A failed assignment throws after recording the whole result as a warning
                        // under the tray code.
                        throw new RuntimeException("分配货位异常"+JSON.toJSONString(divideLocation));
                    }
                }
            }
            return new TaskVo(true, "已接收");
        }
    }

    /**
     * AGV任务异常反馈，释放任务占用的接驳口
     */
    @Override
    public TaskVo taskErrorFeedback(AgvTaskFeedbackBo agvTaskFeedbackBo) {

        if (agvTaskFeedbackBo == null) {
            return new TaskVo(true, "AGV异常反馈参数异常");
        }
		if (StringUtils.isEmpty(agvTaskFeedbackBo.getErrorCode())  || StringUtils.isEmpty (agvTaskFeedbackBo.getInterCode())) {
			return new TaskVo(true, "AGV异常反馈参数异常");
		}

        log.info("AGV异常反馈任务状态，反馈信息为：{}", JSON.toJSONString(agvTaskFeedbackBo));

        // 根据任务号查询AGV任务信息，接驳口信息
        WcsAgvTaskInfo wcsAgvTaskInfo = wcsAgvTaskInfoMapper.selectOne(
                new LambdaQueryWrapper<WcsAgvTaskInfo>().
                        eq(WcsAgvTaskInfo::getTaskCode,agvTaskFeedbackBo.getInterCode()).
                        orderByDesc(WcsAgvTaskInfo::getId)
                        .last("limit 1")
        );
        if (wcsAgvTaskInfo == null) {
            log.error("AGV传输的任务号，未查询到" + agvTaskFeedbackBo.getInterCode());
            warnInfoMap.put(agvTaskFeedbackBo.getInterCode(), new ArrayList<String>() {{
                add("AGV任务异常反馈分配货位异常，未查询到AGV任务" + agvTaskFeedbackBo.getInterCode());
            }});
            return new TaskVo(true, "未查询到任务号"+agvTaskFeedbackBo.getInterCode());
        } else {
            // 为AGV任务反馈异常类型
            wcsAgvTaskInfo.setErrorCode(agvTaskFeedbackBo.getErrorCode());
            wcsAgvTaskInfoMapper.updateById(wcsAgvTaskInfo);

            log.info("AGV任务异常，正在准备释放接驳口：{}", agvTaskFeedbackBo.getInterCode());

            // The state checked is the one saved by the last status callback, not anything in the
            // error report. For example, a type 1 task that last reported GET_GOODS_OK gets both
            // groups unlocked, while a type 2 task only gets its error code.
            Integer type = wcsAgvTaskInfo.getTaskType();
            String state = wcsAgvTaskInfo.getState();
            // 任务类型为1且状态为1、2、3的任务才需要释放占用的接驳口
            if (type.equals(1) && (state.equals(AGVStateEnum.RECEIVE_TASK.getValue()) || state.equals(AGVStateEnum.GET_GOODS_OK.getValue()) || state.equals(AGVStateEnum.START_TRANSPORT.getValue()))) {
                log.info("符合条件，正在释放");
                // 释放起始点位
                BaseStation stationBaseStation = baseStationMapper.selectOne(
                        new LambdaQueryWrapper<BaseStation>()
                                .eq(BaseStation::getStationNo, wcsAgvTaskInfo.getLocationStartCode())
                                .orderByDesc(BaseStation::getId)
                                .last("limit 1")
                );
                //释放完成点位
                BaseStation endBaseStation = baseStationMapper.selectOne(
                        new LambdaQueryWrapper<BaseStation>()
                                .eq(BaseStation::getStationNo, wcsAgvTaskInfo.getLocationEndCode())
                                .orderByDesc(BaseStation::getId)
                                .last("limit 1")
                );
                // Both stations must be found; if either is missing, neither group is unlocked and
                // only the error code stays recorded.
                if (stationBaseStation != null && endBaseStation != null) {
                    int aUpdate = baseStationMapper.update(null,
                            new LambdaUpdateWrapper<BaseStation>()
                                    .eq(BaseStation::getStationCode, stationBaseStation.getStationCode())
                                    .set(BaseStation::getLockFlag, 0
                                    )
                    );

                    int bUpdate = baseStationMapper.update(null,
                            new LambdaUpdateWrapper<BaseStation>()
                                    .eq(BaseStation::getStationCode, endBaseStation.getStationCode())
                                    .set(BaseStation::getLockFlag, 0
                                    )
                    );


                    // The logged counts are the rows each group update touched; zero rows is not
                    // treated as a failure.
                    log.info("接驳口：{},aUpdate：{},接驳口：{},bUpdate：{},释放成功！",
                            stationBaseStation.getStationNo(),aUpdate,
                            endBaseStation.getStationNo(),bUpdate );
                }
            }
        }


        // Once the parameters pass, the reply has result true whatever happened above.
        return new TaskVo(true, "收到异常反馈");
    }

    /**
     * 根据任务号查询取货点位的PLC地址，并向对应的取货完成信号写入true
     *
     * @param interCode 任务号
     */
    private void sendToPlcGetGoodsSignal(String interCode) {
        //通过任务号，查询出此时任务的PLC地址
        String startAddress = wcsAgvTaskInfoMapper.getPlcAddress(interCode);
        //通过起点地址，查询出取货信号地址
        String getGoodsPlcAddress = wcsBaseLocationMapper.queryPlcAddress(startAddress);

        S7PLC s7PLC = new S7PLC(EPlcType.S1200, plcProperties.getIp());
        S7Serializer s7Serializer = S7Serializer.newInstance(s7PLC);
        GetStashPlcSignal bean = new GetStashPlcSignal();

        // Only the three known bit addresses set a flag; any other address writes the bean without
        // setting any of the three flags.
        switch (getGoodsPlcAddress) {
            case "DB801.DBX0.4":
                //信号DB801.DBX0.4，AGV1135，取货完成
                bean.setAgv1135PickUpCompleted(true);
                break;
            case "DB801.DBX0.6":
                //信号DB801.DBX0.6，AGV1145，取货完成
                bean.setAgv1145PickUpCompleted(true);
                break;
            case "DB801.DBX1.0":
                //信号DB801.DBX1.0，AGV1155，取货完成
                bean.setAgv1155PickUpCompleted(true);
                break;
            default:
                break;
        }
        // The connection is closed in finally, so a failed write does not leave it open.
        try {
            s7Serializer.write(bean);
        } finally {
            s7PLC.close();
        }
    }

    /**
     * AGV放货完成信号发送给PLC
     */
    public void sendToPlcPutGoodsSignal() {

        // Each call opens its own connection to the PLC from plcProperties, sets only the
        // release-completed flag and closes the connection in finally.
        S7PLC s7PLC = new S7PLC(EPlcType.S1200, plcProperties.getIp());
        S7Serializer s7Serializer = S7Serializer.newInstance(s7PLC);
        GetStashPlcSignal bean = new GetStashPlcSignal();
        //AGV1114，释放完成
        bean.setAgv1114ReleaseCompleted(true);
        try {
            s7Serializer.write(bean);
        } finally {
            s7PLC.close();
        }

    }

    /**
     * 新增AGV任务
     */
    @Override
    public String saveTask(SaveTaskBo saveTaskBo, AgvTaskTypeEnum agvTaskTypeEnum) {
        // The same-position check applies only when a start is given, so a task with no start
        // passes; the caller's AGV task type can still be replaced below.
        if (StringUtils.isNotEmpty(saveTaskBo.getStart()) && saveTaskBo.getStart().equals(saveTaskBo.getEnd())) {
            throw new ServiceException("起始和终点位置相同");
        }

        WcsAgvTaskInfo wcsAgvTaskInfo = new WcsAgvTaskInfo();
        // The sequence service is called with the AGV prefix and type, and its data becomes the
        // task code returned to the caller.
        Result<String> goodNum = sysSeqManaService.generatorCodeV2(NumberPreEnum.AGV.getValue(),
                NumberPreEnum.AGV.getType(), 42L, "zsq001");

        BaseStation startBaseStation =
				baseStationMapper.selectOne
						(new LambdaQueryWrapper<BaseStation>().eq(BaseStation::getStationNo,
								saveTaskBo.getLocationStartCode()));

        BaseStation endBaseStation =
				baseStationMapper.selectOne
						(new LambdaQueryWrapper<BaseStation>().eq(BaseStation::getStationNo,
								saveTaskBo.getLocationEndCode()));

        // When both stations exist and share a level, the task becomes PURE_HANDLING whatever type
        // was passed; when the levels differ, the start group is locked. If either station is
        // missing, the passed type is kept and nothing is locked.
        if(startBaseStation != null && endBaseStation != null){
            String startLevel = startBaseStation.getLevel();
            String endLevel = endBaseStation.getLevel();
            if(Objects.equals(startLevel, endLevel)){
                agvTaskTypeEnum = AgvTaskTypeEnum.PURE_HANDLING;
                log.info("设置AGV任务为：地面两点搬运");
            }else {
                BaseStation startBS = new BaseStation();
                startBS.setLockFlag(1);
                // The update sets lock_flag 1 only on rows of the start group whose lock_flag is
                // 0, since MyBatis-Plus writes only the entity's non-null fields. For example, a
                // group of two unlocked stations updates 2 rows and passes, and a group with one
                // locked and one unlocked station updates 1 row and also passes. A group where
                // both are already 1 updates 0 rows and fails.
                int startStationUpdateNum =  baseStationMapper.update(
                        startBS,
                        new UpdateWrapper<BaseStation>().eq("station_code",startBaseStation.getStationCode())
                                .eq("lock_flag", 0)
                );
                // On failure the whole start group is set to FORBID and the request ends with an
                // exception.
                if (startStationUpdateNum < 1) {
                    log.info("入库锁起始接驳口锁失败，接驳口编号：{}",startBaseStation.getStationCode());
                    baseStationService.update(new LambdaUpdateWrapper<BaseStation>()
                            .eq(BaseStation::getStationCode, startBaseStation.getStationCode())
                            .set(BaseStation::getLockFlag,LockFlagEnum.FORBID.getValue()));
                    log.info("更新失败，已手动还原，成功条数：{}",startStationUpdateNum);
                    throw new RuntimeException("入库任务占用起始接驳口失败！接驳口编码：" + startBaseStation.getStationNo());
                }
            }
        }

        String taskCode = goodNum.getData();
        //任务类型
        wcsAgvTaskInfo.setTaskType(1).setIsExecute(0).setState(AGVStateEnum.RECEIVE_TASK.getValue())
                //AGV任务类型
                .setAgvTaskType(agvTaskTypeEnum.getValue())
                .setTaskCode(taskCode).setAgvCode(saveTaskBo.getAgvCode())
                .setTrayCode(saveTaskBo.getTrayCode()).setStart(saveTaskBo.getStart())
                .setStartLevel(saveTaskBo.getStartLevel())
                .setLocationStartCode(saveTaskBo.getLocationStartCode())
                .setEnd(saveTaskBo.getEnd()).setEndLevel(saveTaskBo.getEndLevel())
                .setLocationEndCode(saveTaskBo.getLocationEndCode())
                //未发送状态
                .setTaskStatus(TaskStatusEnum.GENERATED.getValue())
                //设置任务控制信息
                .setWcsBaseTaskInfoId(saveTaskBo.getWcsBaseTaskInfoId())
                .setWcsBaseTaskInfoTaskCode(saveTaskBo.getWcsBaseTaskInfoTaskCode())
                .setGetPutType(saveTaskBo.getTaskType())
                //设置巷道信息
                .setTunnel(saveTaskBo.getTunnel())
                //获取输送线入库类型
                .setPdaInType(saveTaskBo.getPdaInType())
                //设置创建时间
                .setCreateTime(new Date())
                .setUpdateTime(new Date());
        // Priority is copied from the start station when it exists and is left unset otherwise.
        if(startBaseStation != null){
            wcsAgvTaskInfo.setPriority(startBaseStation.getPriority());
        }

        this.save(wcsAgvTaskInfo);
        return taskCode;
    }

    /**
     * Builds a task like saveTask, but only the end station must exist, and the get/put type and
     * AGV id come from the arguments. A same-position request is also recorded as a warning under
     * its tray code. divideAreaAndTunnel creates its tasks through this method.
     */
    @Override
    public String saveOneTask(SaveTaskBo saveTaskBo, AgvTaskTypeEnum agvTaskTypeEnum, String getPutType,String agvId) {
        if (StringUtils.isNotEmpty(saveTaskBo.getStart()) && saveTaskBo.getStart().equals(saveTaskBo.getEnd())) {
            warnInfoMap.put(saveTaskBo.getTrayCode(), new ArrayList<String>() {{
                add("起始和终点位置相同" + JSON.toJSONString(saveTaskBo));
            }});
            throw new ServiceException("起始和终点位置相同");
        }

        WcsAgvTaskInfo wcsAgvTaskInfo = new WcsAgvTaskInfo();
        Result<String> goodNum = sysSeqManaService.generatorCodeV2(NumberPreEnum.AGV.getValue(),
                NumberPreEnum.AGV.getType(), 42L, "zsq001");

        BaseStation startBaseStation =
				baseStationMapper.selectOne
						(new LambdaQueryWrapper<BaseStation>().eq(BaseStation::getStationNo,
								saveTaskBo.getLocationStartCode()));

        BaseStation endBaseStation =
				baseStationMapper.selectOne
						(new LambdaQueryWrapper<BaseStation>().eq(BaseStation::getStationNo,
								saveTaskBo.getLocationEndCode()));

        // A missing start station counts as level null, so an end station whose level is also null
        // matches it. For example, with the start unknown, an end level of null gives
        // PURE_HANDLING, while an end level of "2" falls through to the next checks.
        if(endBaseStation != null ){
            String startLevel =null;
            if(startBaseStation != null){
                startLevel = startBaseStation.getLevel();
            }
            String endLevel = endBaseStation.getLevel();
            if(Objects.equals(startLevel, endLevel)){
                agvTaskTypeEnum = AgvTaskTypeEnum.PURE_HANDLING;
                log.info("设置AGV任务为：地面两点搬运");
            }else if("5".equals(endBaseStation.getStationArea())){
                log.info("去往异常接驳位，起始接驳位锁定，接驳口编号：{}",startBaseStation.getStationCode());
                boolean update = baseStationService.update(new LambdaUpdateWrapper<BaseStation>()
                        .eq(BaseStation::getStationCode, startBaseStation.getStationCode())
                        .set(BaseStation::getLockFlag,LockFlagEnum.NORMAL.getValue()));
                if (!update) {
                    warnInfoMap.put(saveTaskBo.getTrayCode(), new ArrayList<String>() {{
                        add("去往异常接驳位，起始接驳口解锁失败，接驳口编号：{}" + startBaseStation.getStationCode());
                    }});
                    throw new RuntimeException("去往异常接驳位，起始接驳口解锁失败，接驳口编号：{}" + startBaseStation.getStationCode());
                }
            }else {
                BaseStation endBS = new BaseStation();
                endBS.setLockFlag(1);
                // Otherwise the end group is locked with the same conditional update as saveTask's
                // start group: only rows with lock_flag 0 change. Zero changed rows sets the group
                // to FORBID, records a warning and fails.
                int endStationUpdateNum =  baseStationMapper.update(
                        endBS,
                        new UpdateWrapper<BaseStation>().eq("station_code",endBaseStation.getStationCode())
                                .eq("lock_flag", 0)
                );
                if (endStationUpdateNum < 1) {
                    log.info("入库锁终点接驳口锁失败，接驳口编号：{}",endBaseStation.getStationCode());
                    baseStationService.update(new LambdaUpdateWrapper<BaseStation>()
                            .eq(BaseStation::getStationCode, endBaseStation.getStationCode())
                            .set(BaseStation::getLockFlag,LockFlagEnum.FORBID.getValue()));
                    log.info("更新失败，已手动还原，成功条数：{}",endStationUpdateNum);
                    warnInfoMap.put(saveTaskBo.getTrayCode(), new ArrayList<String>() {{
                        add("入库任务占用目标接驳口失败！接驳口编码：" + endBaseStation.getStationNo());
                    }});
                    throw new RuntimeException("入库任务占用目标接驳口失败！接驳口编码：" + endBaseStation.getStationNo());
                }
            }
        }

        String taskCode = goodNum.getData();
        //任务类型
        wcsAgvTaskInfo.setTaskType(1).setIsExecute(0).setState(AGVStateEnum.RECEIVE_TASK.getValue())
                //AGV任务类型
                .setAgvTaskType(agvTaskTypeEnum.getValue())
                .setTaskCode(taskCode).setAgvCode(saveTaskBo.getAgvCode())
                .setTrayCode(saveTaskBo.getTrayCode()).setStart(saveTaskBo.getStart())
                .setStartLevel(saveTaskBo.getStartLevel())
                .setLocationStartCode(saveTaskBo.getLocationStartCode())
                .setEnd(saveTaskBo.getEnd()).setEndLevel(saveTaskBo.getEndLevel())
                .setLocationEndCode(saveTaskBo.getLocationEndCode())
                //未发送状态
                .setTaskStatus(TaskStatusEnum.GENERATED.getValue())
                //设置任务控制信息
                .setWcsBaseTaskInfoId(saveTaskBo.getWcsBaseTaskInfoId())
                .setWcsBaseTaskInfoTaskCode(saveTaskBo.getWcsBaseTaskInfoTaskCode())
                //设置创建时间
                .setCreateTime(new Date())
                .setUpdateTime(new Date())
                //设置取放类型
                .setGetPutType(getPutType)
                //设置请求信息
                .setMsg(saveTaskBo.getMsg())
                //获取输送线入库类型
                .setPdaInType(saveTaskBo.getPdaInType())
                //未传agvId时默认为0
                .setAgvId(StringUtils.isEmpty(agvId)?"0":agvId)
                ;
        if(startBaseStation != null){
            wcsAgvTaskInfo.setPriority(startBaseStation.getPriority());
        }
        this.save(wcsAgvTaskInfo);
        return taskCode;
    }

    /**
     * Cancels at the scheduler only the listed tasks in ISSUE_TO_AGV status, then deletes every
     * listed row. A failed cancel throws and the transaction rolls back the deletes. Cancels the
     * scheduler already accepted for earlier ids are outside the database and are not undone by
     * the rollback.
     */
    @Override
    @Transactional(rollbackFor = {Exception.class})
    public Result removeTask(List<Integer> ids) throws IOException {
        // Ids with no row are missing from this list; removeByIds below still receives the full id
        // list.
        List<WcsAgvTaskInfo> wcsAgvTaskInfos = wcsAgvTaskInfoMapper.selectBatchIds(ids);
        List<Integer> taskCodeList = wcsAgvTaskInfos.stream().filter(wcsAgvTaskInfo ->
                wcsAgvTaskInfo.getTaskStatus().intValue() == TaskStatusEnum.ISSUE_TO_AGV.getValue()
        ).map(wcsAgvTaskInfo -> wcsAgvTaskInfo.getId())
                .collect(Collectors.toList());
        for (Integer id:taskCodeList){
            cancelTask(id);
        }
        removeByIds(ids);
        return Result.ok().msg("操作成功");
    }

    /**
     * Only non-empty start, end and tray code are written, and updateTime is always refreshed. The
     * equality check runs only when both start and end are given. An id with no row updates
     * nothing and still reports success.
     */
    @Override
    public Result updateTask(UpdateTaskBo bo) {
        if (StringUtils.isNotEmpty(bo.getStart()) && StringUtils.isNotEmpty(bo.getEnd())) {
            if (bo.getStart().equals(bo.getEnd())) {
                throw new ServiceException("起始和终点位置相同");
            }
        }
        lambdaUpdate()
                .eq(WcsAgvTaskInfo::getId, bo.getId())
                .set(StringUtils.isNotEmpty(bo.getStart()), WcsAgvTaskInfo::getStart, bo.getStart())
                .set(StringUtils.isNotEmpty(bo.getEnd()), WcsAgvTaskInfo::getEnd, bo.getEnd())
                .set(StringUtils.isNotEmpty(bo.getTrayCode()), WcsAgvTaskInfo::getTrayCode, bo.getTrayCode())
                .set(WcsAgvTaskInfo::getUpdateTime, LocalDateTime.now()).update();
        return Result.ok().msg("操作成功");
    }

    @Override
    public TableDataInfo pageTask(PageTaskBo page) {
        // Each filter is added only when its value is present: state and error code, task type and
        // task status match exactly, while task code, tray code and AGV code match as substrings.
        // An empty page returns null rows with total 0.
        Page<WcsAgvTaskInfo> queryPage = lambdaQuery().eq(StringUtils.isNotEmpty(page.getState()), WcsAgvTaskInfo::getState, page.getState())
                .eq(StringUtils.isNotEmpty(page.getErrorCode()), WcsAgvTaskInfo::getErrorCode, page.getErrorCode())
                .like(StringUtils.isNotEmpty(page.getTaskCode()), WcsAgvTaskInfo::getTaskCode, page.getTaskCode())
                .eq(page.getTaskType() != null, WcsAgvTaskInfo::getTaskType, page.getTaskType())
                .eq(page.getTaskStatus() != null, WcsAgvTaskInfo::getTaskStatus, page.getTaskStatus())
                .like(StringUtils.isNotEmpty(page.getTrayCode()), WcsAgvTaskInfo::getTrayCode, page.getTrayCode())
                .like(StringUtils.isNotEmpty(page.getAgvCode()), WcsAgvTaskInfo::getAgvCode, page.getAgvCode())
                .page(page.toMpPageDefaultSortByCreateTimeDesc());
        if (CollectionUtils.isEmpty(queryPage.getRecords())) {
            return new TableDataInfo(null, 0);
        }
        return new TableDataInfo(queryPage.getRecords(), (int) queryPage.getTotal());
    }

    /**
     * Looks up the PLC allow bit for an address, reads the whole signal bean from the PLC, and
     * returns the flag for that bit. Only the four bit addresses in the switch are known; an empty
     * lookup or any other address raises ServiceException.
     */
    @Override
    public AjaxResult isTakeOrPut(String address) {
        String plcAddress = wcsBaseLocationMapper.queryAllowPlcAddress(address);
        if (StringUtils.isEmpty(plcAddress)) {
            throw new ServiceException("地址有误");
        }
        boolean isAllow = false;
        S7PLC s7PLC = null;
        try {
            // A fresh connection is opened for each call and closed in finally whether the read
            // succeeded or not; only ServiceException is caught, and it is rethrown.
            s7PLC = new S7PLC(EPlcType.S1200, plcProperties.getIp());
            S7Serializer s7Serializer = S7Serializer.newInstance(s7PLC);
            GetStashPlcSignal getPlcSignal = s7Serializer.read(GetStashPlcSignal.class);
            switch (plcAddress) {
                case "DB90.DBX0.1":
                    isAllow = getPlcSignal.getSsx1114Allow();
                    break;
                case "DB101.DBX0.3":
                    isAllow = getPlcSignal.getSsx1135Allow();
                    break;
                case "DB101.DBX0.5":
                    isAllow = getPlcSignal.getSsx1145Allow();
                    break;
                case "DB101.DBX0.7":
                    isAllow = getPlcSignal.getSsx1155Allow();
                    break;
                default:
                    throw new ServiceException("plc地址有误");
            }
        } catch (ServiceException e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (s7PLC != null) {
                s7PLC.close();
            }
        }
        return AjaxResult.success(isAllow);
    }

    @Override
    public TaskVo jsFunctionalCommand(FunctionalCommandBo bo) {
        // Forwards the four command fields to the scheduler's FunctionalCommand endpoint as JSON
        // and returns the parsed reply; an I/O failure becomes an unchecked exception.
        String url = agvProperties.getUrl() + "/api/Vehicle/FunctionalCommand";
        Map<String,String> map = new HashMap<>();
        map.put("FunctionCode",bo.getFunctionCode());
        map.put("SalverType",bo.getSalverType());
        map.put("AreaCode",bo.getAreaCode());
        map.put("Properties",bo.getProperties());
        String response;
        try {
            response = HttpClientUtil.doPost4Json(url, map);
        } catch (IOException e) {
            log.error("请求地址失败...");
            throw new RuntimeException("请求地址失败...");
        }
        return JSON.parseObject(response, TaskVo.class);
    }

    @Override
    public TaskVo jsSendTask(SendTaskBo bo) {
        // Only validates and describes a task: it checks that the code is new and that the
        // locations are available, then returns a text description. No row is saved and nothing is
        // sent.
        TaskVo taskVo = new TaskVo();
        // The duplicate check loads every task row and compares the codes in memory.
        List<WcsAgvTaskInfo> taskInfoList = this.list();
        List<String> taskCodeList = taskInfoList.stream().map(WcsAgvTaskInfo::getTaskCode).collect(Collectors.toList());
        if (taskCodeList.contains(bo.getInterCode())) {
            log.error("任务号重复...");
            throw new RuntimeException("任务号重复...");
        }

        //起点位置，是个体
        WcsBaseLocation startLocation = wcsBaseLocationService.lambdaQuery().eq(WcsBaseLocation::getLocationColumn, bo.getBeginLoc()).last("limit 1").one();
        //终点位置，是个列表
        List<WcsBaseLocation> wcsBaseLocationList = wcsBaseLocationService.lambdaQuery()
                .eq(WcsBaseLocation::getLocationColumn, bo.getEndLoc())
                .eq(WcsBaseLocation::getLocationStatus, 0)
                .list();
        // Task types needing only an end fail when no free end location exists; types needing both
        // also fail when the start is missing. Other types skip both checks.
        switch (TaskTypeEnum.findByDesc(bo.getTaskType())){
            //只有终点
            case CHARGE:
            case TAKE_GOODS_WALKING:
            case GET_GOODS_TASK:
            case PUT_GOODS_TASK:
            case PUT_GOODS_WAITING:
                if (ObjectUtils.isEmpty(wcsBaseLocationList)){
                    log.error("没有空闲终点货位...");
                    throw new ServiceException("没有空闲终点货位...");
                }
                break;
            //都需要
            case GET_OR_PUT_GOODS:
            case GET_GOODS_WALKING:
            case GET_PUT_GOODS_WAITING:
                if (ObjectUtils.isEmpty(startLocation) || ObjectUtils.isEmpty(wcsBaseLocationList)){
                    log.error("没有起点货位或空闲终点货位...");
                    throw new ServiceException("没有起点货位或空闲终点货位...");
                }
                break;
            default:break;
        }
        // The start text parts stay empty when the start location or the field is missing.
        String startRow = "";
        if (startLocation != null && StringUtils.isNotEmpty(startLocation.getLocationRow())){
            startRow = "起点货位为：" + startLocation.getLocationRow() + "排";
        }
        String startColumn = "";
        if (startLocation != null && StringUtils.isNotEmpty(startLocation.getLocationColumn())){
            startColumn = startLocation.getLocationColumn() + "列";
        }
        String startLayer = "";
        if (startLocation != null && StringUtils.isNotEmpty(startLocation.getLocationLayer())){
            startLayer = startLocation.getLocationLayer() + "层";
        }
        //选一个合适的终点货位
        WcsBaseLocation endLocation = wcsBaseLocationList.get(0);
        taskVo.setResult(true);
        taskVo.setExplain("给AGV下发任务：" + startRow + startColumn + startLayer + "终点货位为：" +
                endLocation.getLocationRow() + "排" + endLocation.getLocationColumn() + "列" + endLocation.getLocationLayer() + "层");
        return taskVo;
    }

    /**
     * Removes stale inventory for the trays of a call before callAgv2's stock checks. A WCS
     * container record counts only if it was created more than an hour ago; a newer one is treated
     * as absent. For example, a tray with WMS stock and a WCS record created ten minutes ago falls
     * into the first case: its WMS stock lot is deleted and the WCS record stays.
     */
    public void cleanRubbishData(List<CallAgvTaskBo> callAgvTaskBoList) {

        // Null and empty tray codes are dropped and duplicates removed, so each tray is examined
        // once.
        List<String> boxList = callAgvTaskBoList.stream()
                .map(CallAgvTaskBo::getTrayCode).filter(e -> !(e == null || e.isEmpty())).distinct().collect(Collectors.toList());
        for (String trayCode : boxList) {


            StockLot stockLot = stockLotMapper.queryBoxIdIsExistWMS(trayCode);
            BaseContainerInfo baseContainerInfo = baseContainerInfoMapper.selectOne(new LambdaQueryWrapper<BaseContainerInfo>()
                    .eq(BaseContainerInfo::getBoxId, trayCode)
                    .lt(BaseContainerInfo::getCreateTime, LocalDateTime.now().minusHours(1))
                    .orderByDesc(BaseContainerInfo::getId)
                    .last("limit 1"));
            if (stockLot != null && baseContainerInfo == null) {
                int i = stockLotMapper.deleteById(stockLot);
                //有wms库存没有mcs库存
                log.error("1、容器号：{}，库存状态为有wms库存预占，已经删除预占库存，i：{}",trayCode,i);
            }

            // With both records present, the stock lot and WCS record are removed only when the
            // record's location is 1. Any other location throws, which stops the remaining trays;
            // callAgv2 logs the exception and goes on.
            if (stockLot != null && baseContainerInfo != null) {
                //有wms库存，并且有mcs库存
                if (baseContainerInfo.getLocation() != 1){
                    throw new RuntimeException("容器号状态为在库内，自动清除错误！");
                }
                int i = stockLotMapper.deleteById(stockLot);
                int j = baseContainerInfoMapper.deleteById(baseContainerInfo);
                log.error("2、容器号：{}，库存状态为库外，已经删除原有库存，i：{},j：{}",trayCode,i,j);
            }

            // A WCS record without WMS stock is removed, so the tray can pass callAgv2's WCS
            // check.
            if (stockLot == null && baseContainerInfo != null) {
                //有MCS库存,没有wms库存，已自动清理
                int i = stockLotMapper.deleteById(stockLot);
                int j = baseContainerInfoMapper.deleteById(baseContainerInfo);
                log.error("3、容器号：{}，有MCS库存,没有WMS库存，已自动清理，已经删除原有库存，i：{},j：{}",trayCode,i,j);
            }
        }
    }


    /**
     * 给AGV发送接驳口
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public AjaxResult callAgv2(List<CallAgvTaskBo> callAgvTaskBoList) {

        // The whole call holds the shared lock. Validation failures return an error result without
        // throwing. The main work runs in the try block, where any exception is wrapped in a
        // RuntimeException so the transaction, declared to roll back on any exception, is undone.
        synchronized (lock) {
            if (callAgvTaskBoList.isEmpty()) {
                log.info("传值为空，请重新扫码");
                return AjaxResult.error("传值为空，请重新扫码");
            }

            log.info("callAgv2接收到参数：{}", JSON.toJSONString(callAgvTaskBoList));

            // The last item with a non-empty start station supplies it for all items. For example,
            // items with "", "S1" and "S2" all end up with "S2"; if none has one, all get the
            // empty string.
            String startStationNoT = "";
            for (CallAgvTaskBo task : callAgvTaskBoList) {
                if (task.getStartStationNo() != null && !task.getStartStationNo().isEmpty()) {
                    startStationNoT = task.getStartStationNo();
                }
            }

            for (int i = 0; i < callAgvTaskBoList.size(); i++) {
                callAgvTaskBoList.get(i).setStartStationNo(startStationNoT);
            }

            CallAgvTaskBo callAgvTaskBo = callAgvTaskBoList.get(0);

            BaseStation startStation = baseStationMapper.selectOne(new LambdaQueryWrapper<BaseStation>().eq(BaseStation::getStationNo, callAgvTaskBo.getStartStationNo()));

            if (startStation == null) {
                log.error("接驳口不存在：" + callAgvTaskBo.getStartStationNo());
                return AjaxResult.error("接驳口不存在！" + callAgvTaskBo.getStartStationNo());
            }

            // Only a lock flag equal to 1 is rejected; other values pass.
            if (startStation.getLockFlag() == 1) {
                log.error("您所在工位状态为锁定，可能有正在执行的任务！{}", JSON.toJSONString(startStation));
                return AjaxResult.error("您所在工位状态为锁定，可能有正在执行的任务！");
            }

            // Cleanup failures are logged and ignored, so the checks below see whatever cleanup
            // finished before the failure.
            try {
                //清理无效数据
                cleanRubbishData(callAgvTaskBoList);
            }catch (Exception e) {
                log.error(e.getMessage(), e);
            }

            //判断盘具号不能重复
            List<CallAgvTaskBo> uniqueList = new ArrayList<>();
            // The first item for each tray code is kept and later duplicates are dropped before
            // the two-tray limit is checked. For example, A, B, A becomes A, B and passes.
            Set<String> seenTrayCodes = new LinkedHashSet<>();

            // 遍历列表，将新对象添加到 uniqueList 中
            for (CallAgvTaskBo task : callAgvTaskBoList) {
                if (!seenTrayCodes.contains(task.getTrayCode())) {
                    uniqueList.add(task);
                    seenTrayCodes.add(task.getTrayCode());
                }
            }
            callAgvTaskBoList = uniqueList;


            // 调用传的盘具号最大不能超过两个
            if (callAgvTaskBoList.size() > 2) {
                log.error("错误，最多传输两个盘具编码，多个盘具编码：{}", JSON.toJSONString(callAgvTaskBoList));
                return AjaxResult.error("错误，最多传输两个盘具编码，多个盘具编码：" + JSON.toJSONString(callAgvTaskBoList.stream().map(CallAgvTaskBo::getTrayCode).collect(Collectors.toList())));
            }


            // 调用传盘具号在WMS、WCS中是否存在
            for (CallAgvTaskBo c : callAgvTaskBoList) {

                String trayCode = c.getTrayCode();

                if (trayCode == null) {
                    return AjaxResult.error("操作失败，托盘号为空！");
                }

                //判断是否在WMS库存中是否存在
                StockLot stockLot = stockLotMapper.queryBoxIdIsExistWMS(trayCode);
                if (stockLot != null) {
                    return AjaxResult.error("盘具号为：" + trayCode + " 已有WMS库存，请联系管理员");
                }

                //判断是否在WCS库存中是否存在

                List<BaseContainerInfo> baseContainerInfoList = baseContainerInfoMapper.selectList(new LambdaQueryWrapper<BaseContainerInfo>()
                        .eq(BaseContainerInfo::getBoxId, trayCode));
                if (!baseContainerInfoList.isEmpty()) {
                    return AjaxResult.error("盘具号为：" + trayCode + " 已有WCS库存:" + baseContainerInfoList.size() + "条 ，请联系管理员");
                }
            }


            //空托盘规格及对应的数量
            Map<String, Integer> specificationMap = new HashMap<>();

            AgvTaskTypeEnum agvTaskTypeEnum = AgvTaskTypeEnum.INBOUND_RECEIVING;//发给AGV的任务类型


            try {
                //盘具做为容器号进行验证
                List<String> trayCodeList = callAgvTaskBoList.stream().map(CallAgvTaskBo::getTrayCode).filter(Objects::nonNull).collect(Collectors.toList());

                Map<String, Long> trayCodeMap = callAgvTaskBoList.stream()
                        .collect(Collectors.groupingBy(CallAgvTaskBo::getTrayCode, Collectors.counting()));
                if (trayCodeList.size() != 1 && trayCodeMap.size() == 1) {
                    log.error("容器号重复！" + trayCodeList.get(0));
                    return AjaxResult.error("容器号重复！" + trayCodeList.get(0));
                }

                List<String> startStationNoList = callAgvTaskBoList.stream().map(CallAgvTaskBo::getStartStationNo).filter(Objects::nonNull).collect(Collectors.toList());

                // 查询起点站点及同编码第2排的站点
                BaseStation startBaseStation = baseStationService.getOne(new LambdaQueryWrapper<BaseStation>()
                        .eq(BaseStation::getStationNo, startStationNoList.get(0))
                        .last("limit 1")
                );

                BaseStation baseStation2 = baseStationService.getOne(new LambdaQueryWrapper<BaseStation>()
                        .eq(BaseStation::getStationCode, startBaseStation.getStationCode())
                        .eq(BaseStation::getStationRow, "2")
                        .last("limit 1")
                );


                if ("1".equals(startBaseStation.getStationRow())) {
                    startStationNoList.set(0, startBaseStation.getStationNo());
                    if (startStationNoList.size() != 1 && baseStation2 != null) {
                        startStationNoList.set(1, baseStation2.getStationNo());
                    }
                } else {
                    if (baseStation2 != null) {
                        startStationNoList.set(0, baseStation2.getStationNo());
                    }
                    if (startStationNoList.size() != 1) {
                        startStationNoList.set(1, startBaseStation.getStationNo());
                    }
                }


                // In-type 2 is the default handed to AGVTask; only the empty-container branch
                // changes it, to 1.
                Integer pdaInType = 2;

                // Maps the list of stacker task ids to the stacker task code returned by the
                // branch service; it stays empty in the pure handling branch.
                Map<List<String>, String> ddjIdListAndCode = new HashMap<>();
                List<String> ddjIdList = new ArrayList<>();
                Long goodId = null;
                //取出容器号
                List<String> containerCodeList = callAgvTaskBoList.stream().map(CallAgvTaskBo::getContainerCode).filter(Objects::nonNull).collect(Collectors.toList());

                //取出人工收货对象
                List<BusinInOrderSdTransBo> businInOrderSdTransBoList = callAgvTaskBoList.stream().map(CallAgvTaskBo::getBusinInOrderSdTransBo).filter(Objects::nonNull).collect(Collectors.toList());

                // 取出入库收货
                List<BusinInReceivingSdTransBo> businInReceivingSdTransBoList = callAgvTaskBoList.stream().map(CallAgvTaskBo::getBusinInReceivingSdTransBo).filter(Objects::nonNull).collect(Collectors.toList());

                //取出站点区域
                List<String> stationAreaList = callAgvTaskBoList.stream().map(CallAgvTaskBo::getStationArea).filter(Objects::nonNull).collect(Collectors.toList());

                //取出车轮号
                List<String> wheelCodeList = callAgvTaskBoList.stream().map(CallAgvTaskBo::getWheelCode).collect(Collectors.toList());


                //纯空托盘：容器号不为空，站点区域为空
                if (containerCodeList != null && containerCodeList.size() != 0 && (stationAreaList == null || stationAreaList.size() == 0)) {
                    agvTaskTypeEnum = AgvTaskTypeEnum.INBOUND_RECEIVING;
                    // Only the first key of the returned map is used as the stacker task id, with
                    // its value as the code; the check after the branches screens these ids for
                    // Chinese text.
                    Map<String, String> ddjIdAndCode = businInOrderSService.inEmptyContainer(containerCodeList);
                    ddjIdList.add(ddjIdAndCode.keySet().iterator().next());
                    String ddjCode = ddjIdAndCode.get(ddjIdAndCode.keySet().iterator().next());
                    ddjIdListAndCode.put(ddjIdList, ddjCode);

                    BaseContainer baseContainer = baseContainerService.getOne(new LambdaQueryWrapper<BaseContainer>()
                            .in(BaseContainer::getContainerCode, containerCodeList.get(0)).last("limit 1"));
                    if (ObjectUtils.isEmpty(baseContainer)) {
                        log.error("该容器不存在：" + containerCodeList.get(0));
                        throw new RuntimeException("该容器不存在：" + containerCodeList.get(0));
                    }

                    // The container's extend1 value is looked up under the coil_specifications
                    // dictionary type, and the first goods row whose specification equals the
                    // label supplies goodId.
                    String specifications = sysDictDataService.selectDictLabel("coil_specifications", baseContainer.getExtend1());
                    if (StringUtils.isEmpty(specifications)) {
                        log.error("字典中无此线圈规格：" + specifications);
                        throw new RuntimeException("字典中无此线圈规格：" + specifications);
                    }

                    BaseGoods baseGood = baseGoodsService.getOne(new LambdaQueryWrapper<BaseGoods>()
                            .eq(BaseGoods::getSpecifications, specifications).last("limit 1"));
                    if (ObjectUtils.isEmpty(baseGood)) {
                        log.error("不存在此物料：" + specifications);
                        throw new RuntimeException("不存在此物料：" + specifications);
                    }
                    goodId = baseGood.getId();

                    pdaInType = 1;
                } else if (businInOrderSdTransBoList != null && businInOrderSdTransBoList.size() != 0 && (stationAreaList == null || stationAreaList.size() == 0)) {//收货
                    agvTaskTypeEnum = AgvTaskTypeEnum.INBOUND_RECEIVING;

                    // The trays are reversed and every derived list is rebuilt from the reversed
                    // order, which is also the order that AGVTask, the call record and the
                    // first-item reads below see. For example, A, B becomes B, A.
                    Collections.reverse(callAgvTaskBoList);

                    ddjIdListAndCode = new HashMap<>();
                    ddjIdList = new ArrayList<>();

                    //取出容器号
                    containerCodeList = callAgvTaskBoList.stream().map(CallAgvTaskBo::getContainerCode).filter(Objects::nonNull).collect(Collectors.toList());

                    //取出人工收货对象
                    businInOrderSdTransBoList = callAgvTaskBoList.stream().map(CallAgvTaskBo::getBusinInOrderSdTransBo).filter(Objects::nonNull).collect(Collectors.toList());

                    // 取出入库收货
                    businInReceivingSdTransBoList = callAgvTaskBoList.stream().map(CallAgvTaskBo::getBusinInReceivingSdTransBo).filter(Objects::nonNull).collect(Collectors.toList());

                    //取出站点区域
                    stationAreaList = callAgvTaskBoList.stream().map(CallAgvTaskBo::getStationArea).filter(Objects::nonNull).collect(Collectors.toList());
                    //取出车轮号
                    wheelCodeList = callAgvTaskBoList.stream().map(CallAgvTaskBo::getWheelCode).collect(Collectors.toList());

                    List<BillingVo> billingVosList = new ArrayList<>();

                    //从订单明细中取出计费状态和原因
                    for (CallAgvTaskBo c : callAgvTaskBoList) {
                        if (c.getBusinInOrderSdTransBo() != null && c.getBusinInOrderSdTransBo().getBusinInOrderDetailTransBo() != null) {
                            c.setBillingStatus(c.getBusinInOrderSdTransBo().getBusinInOrderDetailTransBo().getBillingStatus());
                        }
                        if (c.getBusinInOrderSdTransBo() != null && c.getBusinInOrderSdTransBo().getBusinInOrderDetailTransBo() != null) {
                            c.setReason(c.getBusinInOrderSdTransBo().getBusinInOrderDetailTransBo().getReason());
                        }
                    }

                    for (CallAgvTaskBo c : callAgvTaskBoList) {
                        BillingVo billingVo = new BillingVo();
                        billingVo.setPeopleChooseIsCheck(c.getPeopleChooseIsCheck());
                        billingVo.setBillingStatus(c.getBillingStatus());
                        billingVo.setReason(c.getReason());
                        billingVosList.add(billingVo);
                    }
                    log.info("收货列表反转完成: " + callAgvTaskBoList);


                    //确认收货
                    Map<String, String> ddjIdAndCode = businInOrderSService.confirmReceivingNew(businInOrderSdTransBoList, callAgvTaskBoList.get(0).getPeopleChooseIsCheck(), callAgvTaskBoList.get(0).getSendBack(), wheelCodeList, billingVosList);
                    ddjIdList.add(ddjIdAndCode.keySet().iterator().next());
                    String ddjCode = ddjIdAndCode.get(ddjIdAndCode.keySet().iterator().next());
                    ddjIdListAndCode.put(ddjIdList, ddjCode);


                    // The goods of the first order line, after reversal, decide the tunnel when
                    // the pallets go to the stacker.
                    Long orderDetailId = businInOrderSdTransBoList.get(0).getBusinInOrderDetailTransBo().getId();

                    if (ObjectUtils.isEmpty(orderDetailId)) {
                        log.error("不存在此订单明细，id为：" + orderDetailId);
                        throw new RuntimeException("不存在此订单明细，id为：" + orderDetailId);
                    }
                    BusinInOrderD businInOrderD = businInOrderDService.getOne(new LambdaQueryWrapper<BusinInOrderD>()
                            .eq(BusinInOrderD::getId, orderDetailId).last("limit 1"));
                    if (ObjectUtils.isEmpty(businInOrderD)) {
                        log.error("不存在此订单：" + businInOrderD);
                        throw new RuntimeException("不存在此订单：" + businInOrderD);
                    }

                    goodId = businInOrderD.getGoodId();


                    // 需要自动出空托盘的盘具，按规格累计数量
                    for (CallAgvTaskBo c : callAgvTaskBoList){
                        if (c.getVoluntarilyOut() != null && c.getVoluntarilyOut()) {
                            String trayCode = c.getTrayCode();
                            String specification = baseContainerMapper.queryBoxIdMapSpecification(trayCode);
                            if (specification != null) {
                                // 检查map中是否已经包含了对应的key
                                if (specificationMap.containsKey(specification)) {
                                    // 获取当前key的值，并将其加1
                                    int count = specificationMap.get(specification);
                                    specificationMap.put(specification, count + 1);
                                } else {
                                    // 如果map中不包含该key，则添加一个新的key-value数据
                                    specificationMap.put(specification, 1);
                                }
                            }
                        }
                    }

                } else if (businInReceivingSdTransBoList != null && businInReceivingSdTransBoList.size() != 0 && (stationAreaList == null || stationAreaList.size() == 0)) {
                    //完结入库，确认计费
                    Map<String, String> ddjIdAndCode = businInReceivingSService.confirmBillingNew(businInReceivingSdTransBoList);
                    ddjIdList.add(ddjIdAndCode.keySet().iterator().next());
                    String ddjCode = ddjIdAndCode.get(ddjIdAndCode.keySet().iterator().next());
                    ddjIdListAndCode.put(ddjIdList, ddjCode);


                    Long receivingDetailId = businInReceivingSdTransBoList.get(0).getBusinInReceivingDetailTransBo().getId();
                    if (ObjectUtils.isEmpty(receivingDetailId)) {
                        log.error("不存在此收货明细，id为：" + receivingDetailId);
                        throw new RuntimeException("不存在此收货明细，id为：" + receivingDetailId);
                    }
                    BusinInReceivingD businInReceivingD = businInReceivingDService.getOne(new LambdaQueryWrapper<BusinInReceivingD>()
                            .eq(BusinInReceivingD::getId, receivingDetailId).last("limit 1"));
                    if (ObjectUtils.isEmpty(businInReceivingD)) {
                        log.error("不存在此收货信息：" + businInReceivingD);
                        throw new RuntimeException("不存在此收货信息：" + businInReceivingD);
                    }
                    goodId = businInReceivingD.getGoodId();
                } else if ((containerCodeList != null && containerCodeList.size() != 0 || trayCodeList != null && trayCodeList.size() != 0) && (stationAreaList != null && stationAreaList.size() != 0)) {
                    //纯搬运

                    agvTaskTypeEnum = AgvTaskTypeEnum.PURE_HANDLING;

                    BaseStation baseStation = new BaseStation();

                    //处理区域编号
                    String stationNum = callAgvTaskBoList.get(0).getStationNum();
                    if (stationNum != null && !stationNum.equals("")) {
                        baseStation.setStationNum(stationNum);
                    }
                    //处理中文地点
                    baseStation.setStationArea(callAgvTaskBoList.get(0).getStationArea());
                    List<BaseStation> baseStationList = baseStationService.selectBaseStationList(baseStation);
                    if (baseStationList.isEmpty()) {
                        log.error("纯搬运" + baseStation.getStationArea() + "无可用接驳位");
                        throw new RuntimeException("纯搬运" + baseStation.getStationArea() + "无可用接驳位");
                    }
                }


                //检查ddjIdList数据中是否存在中文字符，如果出现了，直接退下去
                //定义一个正则表达式，用于匹配中文字符
                Pattern pattern = Pattern.compile(".*[\\u4e00-\\u9fa5]+.*");
                //检查列表中每个元素是否包含中文字符
                List<String> elementsWithChinese = ddjIdList.stream().filter(element -> pattern.matcher(element).matches()).collect(Collectors.toList());

                if (elementsWithChinese.size() != 0) {
                    return AjaxResult.error(elementsWithChinese.toString());
                }


                //根据物料id，查询物料
                BaseGoods baseGoods = baseGoodsService.getOne(new LambdaQueryWrapper<BaseGoods>()
                        .eq(BaseGoods::getId, goodId).last("limit 1"));

                // Station type: an explicit choice of "0" gives BILLING, and any other non-empty
                // choice keeps INKU. Without a choice, receiving orders whose goods have
                // isCheckAccept 0 go to BILLING, billing requests go to INKU, and everything else
                // goes to RECEIVING as a PURE_HANDLING task. For example, an empty-container call
                // without a choice has no orders or receiving records, so it becomes RECEIVING and
                // PURE_HANDLING.
                Integer stationType = StationTypeEnum.INKU.getValue();
                String peopleChooseIsCheck = callAgvTaskBoList.get(0).getPeopleChooseIsCheck();
                if (peopleChooseIsCheck != null && !peopleChooseIsCheck.isEmpty()) {
                    switch (peopleChooseIsCheck) {
                        case "0":
                            stationType = StationTypeEnum.BILLING.getValue();
                            break;
                        case "1":
                            stationType = StationTypeEnum.INKU.getValue();
                            break;

                    }
                } else {
                    Integer isCheck = baseGoods == null ? 1 : baseGoods.getIsCheckAccept();
                    if (businInOrderSdTransBoList != null && businInOrderSdTransBoList.size() != 0 && 0 == isCheck) {//需要人工收货判断
                        stationType = StationTypeEnum.BILLING.getValue();
                    } else if (businInReceivingSdTransBoList != null && businInReceivingSdTransBoList.size() != 0) {//需要计费和判断
                        stationType = StationTypeEnum.INKU.getValue();
                    } else {//不需要人工收货判断
                        stationType = StationTypeEnum.RECEIVING.getValue();

                        agvTaskTypeEnum = AgvTaskTypeEnum.PURE_HANDLING;
                    }
                }

                if (businInOrderSdTransBoList != null && businInOrderSdTransBoList.size() != 0) {

                }

                //去立库时需要分配巷道号
                String tunnel = null;

                // Only INKU needs a tunnel; other station types pass an empty tunnel.
                if (!Objects.equals(stationType, StationTypeEnum.INKU.getValue())) {
                    log.info("呼叫AGV，不去立库");
                    tunnel = "";
                } else {

                    if (goodId == null) {
                        log.error("呼叫AGV，目标区域为立库，但该入库任务的物料不存在本系统中");
                        return AjaxResult.error("呼叫AGV，目标区域为立库，但该入库任务的物料不存在本系统中");
                    }
                    AjaxResult<String> ajaxResult = wcsBaseInTaskInfoService.divideTunnelXin(goodId, trayCodeList);

                    // The tunnel service must report code as the Integer 200. Its msg then carries
                    // the tunnel on success and the error text otherwise. The error undoes what
                    // this call already confirmed.
                    if (!ajaxResult.get("code").equals(200)) {
                        TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
                        return AjaxResult.error((String) ajaxResult.get("msg"));
                    }

                    tunnel = (String) ajaxResult.get("msg");
                    log.info("------------------>呼叫AGV，分配巷道为：{}", tunnel);

                }

                //发送给AGV
                AGVTask.sendTaskToAgvNew(callAgvTaskBoList, ddjIdListAndCode, tunnel, stationType, agvTaskTypeEnum, pdaInType);


                //记录本次呼叫的盘具号和参数
                KeyMapValue keyMapValue = new KeyMapValue();
                keyMapValue.setKeyWord(JSON.toJSONString(callAgvTaskBoList.stream().map(CallAgvTaskBo::getTrayCode).collect(Collectors.toList())));
                keyMapValue.setValueText(JSON.toJSONString(callAgvTaskBoList));
                keyMapValue.setCreateTime(new Date());
                keyMapValueMapper.insert(keyMapValue);


            } catch (Exception e) {
                log.error(e.getMessage(), e);
                throw new RuntimeException(e);
            }

            // 呼叫需要的空托盘出库
            List<Long> ids = new ArrayList<>();

            // Empty pallets are requested after the try block, with one POST per specification to
            // the application's own /emptyContainer/outWarehouse endpoint, using the request's
            // start station. A non-200 reply returns a success result carrying the failure text
            // and skips the remaining specifications; the transaction still commits the AGV call.
            if (!specificationMap.isEmpty()) {
                log.info("进行呼叫空托盘，规格：{}", specificationMap);

                // 循环来调用空托盘
                for (Map.Entry<String, Integer> entry : specificationMap.entrySet()) {
                    // 从entry中获取键和值
                    String specification = entry.getKey();
                    Integer num = entry.getValue();

                    EmptyContainerOut emptyContainerOut = new EmptyContainerOut();
                    emptyContainerOut.setEmptyContainerType(specification);
                    emptyContainerOut.setNum(num);
                    // 这里将接驳口进行传递过来
                    emptyContainerOut.setStationNo(callAgvTaskBoList.get(0).getStartStationNo());

                    HttpHeaders headers = new HttpHeaders();
                    headers.setContentType(MediaType.APPLICATION_JSON);
                    HttpEntity<EmptyContainerOut> request = new HttpEntity<>(emptyContainerOut, headers);
                    ResponseEntity<AjaxResult> response = restTemplate.exchange(WebIpConfig.ipAndPort + "/emptyContainer/outWarehouse", HttpMethod.POST, request, AjaxResult.class);
                    log.info("空托盘出库接口，返回值：{}", response.getBody());

                    if (response.getBody().get("code").equals(200)) {
                        List<Long> idList = (List<Long>) response.getBody().get("data");
                        ids.addAll(idList);//空托盘的id集合
                    } else {
                        return AjaxResult.success("呼叫AGV成功，但是空托盘出库失败，错误原因：" + response.getBody().get("msg"));
                    }
                }
            } else {
                log.info("不进行呼叫空托盘！");
            }


            if (!specificationMap.isEmpty()) {
                return AjaxResult.success("发送任务成功，等待AGV执行任务，空托盘已自动配送");
            } else {
                return AjaxResult.success("发送任务成功，等待AGV执行任务！");
            }
        }
    }


    /**
     * Pages the history table with optional filters: error code, state, task type and status match
     * exactly, task code and tray code match as substrings, and rows come newest first. Page
     * number and size come straight from the bo, and an empty page returns null rows with total 0.
     */
    @Override
    public TableDataInfo queryPage(WcsAgvTaskInfoQueryBo bo) {
        // 分页查询
        Page<WcsAgvTaskInfoHis> page = new Page<>();
        page.setCurrent(bo.getPageNum());
        page.setSize(bo.getPageSize());
        LambdaQueryWrapper<WcsAgvTaskInfoHis> query = Wrappers.lambdaQuery();
        if (StringUtils.isNotBlank(bo.getErrorCode())) {
            query.eq(StringUtils.isNotBlank(bo.getErrorCode()), WcsAgvTaskInfo::getErrorCode, bo.getErrorCode());
        }
        if (StringUtils.isNotBlank(bo.getState())) {
            query.eq(StringUtils.isNotBlank(bo.getState()), WcsAgvTaskInfo::getState, bo.getState());
        }
        // 查询 任务编号
        if (StringUtils.isNotBlank(bo.getTaskCode())) {
            query.like(StringUtils.isNotBlank(bo.getTaskCode()), WcsAgvTaskInfo::getTaskCode, bo.getTaskCode());
        }
        // 查询 任务类型
        if (StringUtils.isNotBlank(bo.getTaskType())) {
            query.eq(StringUtils.isNotBlank(bo.getTaskType()), WcsAgvTaskInfo::getTaskType, bo.getTaskType());
        }
        // 查询 任务状态
        if (StringUtils.isNotBlank(bo.getTaskStatus())) {
            query.eq(StringUtils.isNotBlank(bo.getTaskStatus()), WcsAgvTaskInfo::getTaskStatus, bo.getTaskStatus());
        }
        // 托盘号
        if (StringUtils.isNotBlank(bo.getTrayCode())) {
            query.like(StringUtils.isNotBlank(bo.getTrayCode()), WcsAgvTaskInfo::getTrayCode, bo.getTrayCode());
        }
        query.orderByDesc(WcsAgvTaskInfo::getCreateTime);
        Page<WcsAgvTaskInfoHis> wcsAgvTaskInfoPage = wcsAgvTaskInfoHisService.page(page, query);
        if (CollectionUtils.isEmpty(wcsAgvTaskInfoPage.getRecords())) {
            return new TableDataInfo(null, 0);
        }
        return new TableDataInfo(wcsAgvTaskInfoPage.getRecords(), (int) wcsAgvTaskInfoPage.getTotal());
    }

    /**
     * Lists live inbound and outbound tasks for the tracking page and swaps codes for display
     * values. Unless filters say otherwise, it shows tasks created in the last 120 minutes that
     * are not in LAY_DOWN_GOODS state, have status GENERATED or ISSUE_TO_AGV, and have task type 1
     * or 2.
     */
    @Override
    public TableDataInfo realTimeListQueryPage(WcsAgvTaskInfoQueryBo bo) {
        // 分页查询
        Page<WcsAgvTaskInfo> page = new Page<>();
        page.setCurrent(bo.getPageNum());
        page.setSize(bo.getPageSize());
        LambdaQueryWrapper<WcsAgvTaskInfo> query = Wrappers.lambdaQuery();
        if (StringUtils.isNotBlank(bo.getTaskCode())) {
            query.like(StringUtils.isNotBlank(bo.getTaskCode()), WcsAgvTaskInfo::getTaskCode, bo.getTaskCode());
        }
        if (StringUtils.isNotBlank(bo.getAgvCode())) {
            query.eq(StringUtils.isNotBlank(bo.getAgvCode()), WcsAgvTaskInfo::getAgvCode, bo.getAgvCode());
        }
        if (StringUtils.isNotBlank(bo.getAgvTaskType())) {
            query.eq(StringUtils.isNotBlank(bo.getAgvTaskType()), WcsAgvTaskInfo::getAgvTaskType, bo.getAgvTaskType());
        }

        // 创建人
        if (StringUtils.isNotBlank(bo.getCreateBy())) {
            query.like(StringUtils.isNotBlank(bo.getCreateBy()), WcsAgvTaskInfo::getCreateBy, bo.getCreateBy());
        }
        // 查询 任务编号
        if (StringUtils.isNotBlank(bo.getTaskCode())) {
            query.like(StringUtils.isNotBlank(bo.getTaskCode()), WcsAgvTaskInfo::getTaskCode, bo.getTaskCode());
        }
        // 未指定状态时排除放下货物状态
        if (StringUtils.isNotBlank(bo.getState())) {
            query.eq(WcsAgvTaskInfo::getState, bo.getState());
        } else {
            query.ne(WcsAgvTaskInfo::getState, AGVStateEnum.LAY_DOWN_GOODS.getValue());
        }
        // 已生成、已下发状态
        if (StringUtils.isNotBlank(bo.getTaskStatus())) {
            query.eq(WcsAgvTaskInfo::getTaskStatus, bo.getTaskStatus());
        } else {
            query.in(WcsAgvTaskInfo::getTaskStatus, TaskStatusEnum.GENERATED.getValue(), TaskStatusEnum.ISSUE_TO_AGV.getValue());
        }
        if (StringUtils.isNotBlank(bo.getTaskStatus())) {
            query.eq(StringUtils.isNotBlank(bo.getTaskStatus()), WcsAgvTaskInfo::getTaskStatus, bo.getTaskStatus());
        }

        // 增加条件：仅查询时间差不超过2小时的记录
        query.apply("TIMESTAMPDIFF(MINUTE, create_time, NOW()) <= 120");

        // （taskType=1 或 taskType=2）
        query.and(q -> q.nested(qw -> qw.eq(WcsAgvTaskInfo::getTaskType, 1)).or().eq(WcsAgvTaskInfo::getTaskType, 2));
        query.orderByDesc(WcsAgvTaskInfo::getCreateTime);
        Page<WcsAgvTaskInfo> wcsAgvTaskInfoPage = this.page(page, query);

        // 增加目标工作站以及货物名称
        List<WcsAgvTaskInfo> records = wcsAgvTaskInfoPage.getRecords();
        if (CollectionUtils.isEmpty(records)) {
            return new TableDataInfo(null, 0);
        }

        records.forEach(r -> {
            String trayCode = r.getTrayCode();

            // For inbound rows, each tray's goods name fills goodName1 first and then goodName2.
            // For example, trays "A,B" give goodName1 from A and goodName2 from B. A third tray
            // would overwrite goodName2, and a blank name for A leaves goodName1 for B.
            if (StringUtils.isNotBlank(trayCode) && r.getTaskType() == 1) {
                List<String> boxIds = Arrays.asList(trayCode.split(","));
                boxIds.forEach(c -> {
                    String goodName = baseContainerMapper.selectGoodNameByContainerCode(c);
                    if (StringUtils.isBlank(r.getGoodName1())) {
                        r.setGoodName1(goodName);
                    } else {
                        r.setGoodName2(goodName);
                    }
                });
                // 创建人
                String wcsBaseTaskInfoId = r.getWcsBaseTaskInfoId();
                if (StringUtils.isNotBlank(wcsBaseTaskInfoId)) {
                    List<String> baseTaskInfoIds = Arrays.asList(wcsBaseTaskInfoId.split(","));
                    List<WcsBaseInTaskInfo> inTaskInfos = wcsBaseInTaskInfoService
                            .list(new LambdaQueryWrapper<WcsBaseInTaskInfo>()
                                    .in(WcsBaseInTaskInfo::getId, baseTaskInfoIds));
                    baseTaskInfoIds.forEach(b -> {
                        WcsBaseInTaskInfo inTaskInfo = inTaskInfos.stream()
                                .filter(o -> Long.valueOf(b).equals(o.getId())).findFirst().orElse(null);
                        if (inTaskInfo != null) {
                            r.setCreateBy(inTaskInfo.getCreateBy());
                        }
                    });
                }
            } else if (r.getTaskType() == 2) {

                String wcsBaseTaskInfoId = r.getWcsBaseTaskInfoId();
                if (StringUtils.isNotBlank(wcsBaseTaskInfoId)) {
                    List<String> baseTaskInfoIds = Arrays.asList(wcsBaseTaskInfoId.split(","));
                    List<WcsBaseOutTaskInfo> outTaskInfos = wcsBaseOutTaskInfoService
                            .list(new LambdaQueryWrapper<WcsBaseOutTaskInfo>()
                                    .in(WcsBaseOutTaskInfo::getId, baseTaskInfoIds));
                    baseTaskInfoIds.forEach(b -> {
                        WcsBaseOutTaskInfo wcsBaseOutTaskInfo = outTaskInfos.stream()
                                .filter(o -> Long.valueOf(b).equals(o.getId())).findFirst().orElse(null);
                        if (wcsBaseOutTaskInfo != null) {
                            if (StringUtils.isBlank(r.getGoodName1())) {
                                r.setGoodName1(wcsBaseOutTaskInfo.getProductName());
                            } else {
                                r.setGoodName2(wcsBaseOutTaskInfo.getProductName());
                            }
                            r.setCreateBy(wcsBaseOutTaskInfo.getCreateBy());
                        }
                    });
                }
            }


            // Start and end are cleared first, then replaced by the remark of a station whose code
            // is the part between the first two hyphens; a code with no matching station leaves
            // the field null.
            String startCode = r.getStart();
            String endCode = r.getEnd();
            r.setStart(null);
            r.setEnd(null);
            if (StringUtils.isNotBlank(startCode)) {
                List<BaseStation> baseStations = getStartAndEndStation(startCode);
                if (!CollectionUtils.isEmpty(baseStations)) {
                    r.setStart(baseStations.get(0).getRemark());
                }
            }
            if (StringUtils.isNotBlank(endCode)) {
                List<BaseStation> baseStations = getStartAndEndStation(endCode);
                if (!CollectionUtils.isEmpty(baseStations)) {
                    r.setEnd(baseStations.get(0).getRemark());
                }
            }
        });

        return new TableDataInfo(records, (int) wcsAgvTaskInfoPage.getTotal());
    }

    /**
     * Checks a scanned pallet from one of three sources, told apart by agvDdjScanFlag: 0 is a PDA
     * check that only validates, 1 is an AGV scan after pickup, and 2 is a stacker scan after the
     * walk. For flags 1 and 2, failed checks do not throw; they create an exception task to an
     * area-5 station and return success, so the success result covers both outcomes.
     */
    @Override
    @Transactional
    public AjaxResult agvOrDdjScanCode(AgvOrDdjScanCode agvOrDdjScanCode) {
        String trayCode = agvOrDdjScanCode.getTrayCode();
        List<String> containerCodeList = agvOrDdjScanCode.getContainerCodeList();
        Integer agvDdjScanFlag = agvOrDdjScanCode.getAgvDdjScanFlag();
        String endStationNo = agvOrDdjScanCode.getEndStationNo();
        String startStationNo = agvOrDdjScanCode.getStartStationNo();
        String taskCode = agvOrDdjScanCode.getTaskCode();
        Integer pdaInType = agvOrDdjScanCode.getPdaInType(); //PDA入库类型

        log.info("AGV或堆垛机扫描二维码校验传参");
        if (ObjectUtils.isEmpty(agvOrDdjScanCode)) {
            throw new RuntimeException("传值为空，请重新扫码");
        }
        //AGV扫码时托盘码不能为空
        if (agvDdjScanFlag == 1 && StringUtils.isEmpty(trayCode)) {
            throw new RuntimeException("扫描托盘码为空，请重新扫码");
        }
        log.info("AGV或堆垛机扫描二维码校验传参通过!", JSON.toJSONString(agvOrDdjScanCode));

        // 校验容器状态以及库存
        List<String> boxIdList = new ArrayList<>();
        // Container codes and the tray code are merged into one list, with blanks removed, for
        // checkContainerCode.
        if (containerCodeList != null) {
            containerCodeList.stream()
                    .filter(code -> code != null && !code.trim().isEmpty())
                    .forEach(boxIdList::add);
        }
        if (trayCode != null && !trayCode.trim().isEmpty()) {
            boxIdList.add(trayCode);
        }

        List<String> filteredList = boxIdList.stream().filter(s -> StringUtils.isNotEmpty(s)).collect(Collectors.toList());
        BusinInOrderD businInOrderD;
        // For flag 0 a failed check is reported to the PDA as an error. For other flags the pallet
        // is sent to the exception area, with the put type for AGV scans and the get-or-put type
        // otherwise.
        try {
            businInOrderD = checkContainerCode(filteredList, agvDdjScanFlag, pdaInType);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            //pad校验失败这边直接提示
            if (agvDdjScanFlag == 0) {
                throw new RuntimeException("托盘码的状态及库存未通过" + filteredList);
            } else {
                String getPutType = agvDdjScanFlag == 1 ? TaskTypeEnum.PUT_GOODS_TASK.getValue() : TaskTypeEnum.GET_OR_PUT_GOODS.getValue();
                String msg = "AGV校验异常，需要根据taskCode查询AGV任务，堆垛机校验异常，需要根据立库位置查询AGV任务";
                createThrowTask(agvDdjScanFlag, endStationNo, getPutType, pdaInType, msg);
                return AjaxResult.success();
            }
        }

        WcsAgvTaskInfo wcsAgvTaskInfo;
        //pad校验成功这边直接提示
        if (agvDdjScanFlag == 0) {
            return AjaxResult.success("校验成功，可进行下一步操作！");
        } else {
            log.info("扫描成功，校验扫描的盘具码与订单中是否一致");
            //agv扫描的标签匹配
            String scanType = agvOrDdjScanCode.getAgvDdjScanFlag() == 1 ? "AGV扫码" : "堆垛机扫码";
            try {
                // checkTrayCode finds the AGV task by its code, or without a code by the newest
                // finished put task at the end station that holds the tray, and checks that the
                // tray belongs to it.
                wcsAgvTaskInfo = checkTrayCode(taskCode, trayCode, endStationNo, pdaInType);
            } catch (Exception e) {
                String value = agvOrDdjScanCode.getAgvDdjScanFlag() == 1 ? TaskTypeEnum.PUT_GOODS_TASK.getDesc() : TaskTypeEnum.GET_OR_PUT_GOODS.getDesc();
                log.info(scanType + "失败，下发" + value + "的AGV任务拉到异常处理区");
                String getPutType = agvOrDdjScanCode.getAgvDdjScanFlag() == 1 ? TaskTypeEnum.PUT_GOODS_TASK.getValue() : TaskTypeEnum.GET_OR_PUT_GOODS.getValue();
                createThrowTask(agvDdjScanFlag, endStationNo, getPutType, pdaInType, e.toString());
                return AjaxResult.success();
            }
            log.info(scanType + "比对成功！");
            // Unless the in-type is 1, an AGV scan marks the order line returned by
            // checkContainerCode, which is the line found for the last code checked.
            if (agvDdjScanFlag == 1 && pdaInType != 1) {
                if (ObjectUtils.isEmpty(businInOrderD)) {
                    throw new RuntimeException("AGV扫描未返回订单");
                }
                businInOrderD.setAgvScanFlag(1);
                boolean updateById = businInOrderDService.updateById(businInOrderD);
                if (!updateById) {
                    throw new RuntimeException("AGV扫描未更新订单" + trayCode);
                }
                log.info("AGV扫码完成已更新该订单的扫码标识" + trayCode);
            } else if (agvDdjScanFlag == 1 && pdaInType == 1) {
                //更新空托入库时堆垛机任务的扫码标识
                WcsBaseInTaskInfo wcsBaseInTaskInfo = wcsBaseInTaskInfoService.getOne(new LambdaQueryWrapper<WcsBaseInTaskInfo>()
                        .eq(WcsBaseInTaskInfo::getBoxId, trayCode)
                        .eq(WcsBaseInTaskInfo::getStatus, Long.valueOf(TaskInStatus.NOPLAN.getValue()))
                        .last("limit 1"));
                if (ObjectUtils.isEmpty(wcsBaseInTaskInfo)) {
                    throw new RuntimeException("该PDA扫码空托入库订单没有对应的堆垛机入库任务" + trayCode);
                }
                wcsBaseInTaskInfo.setAgvScanFlag(1);
                boolean updateById = wcsBaseInTaskInfoService.updateById(wcsBaseInTaskInfo);
                if (!updateById) {
                    throw new RuntimeException("AGV扫描未更新堆垛机入库任务扫码标识" + trayCode);
                }

                log.info("AGV扫码完成已更新该空托入库堆垛机任务的的扫码标识", trayCode);
            } else if (agvDdjScanFlag == 2) {
                String startLocationCode = wcsAgvTaskInfo.getLocationStartCode();
                String endLocationCode = wcsAgvTaskInfo.getLocationEndCode();
                AjaxResult ajaxResult;
                if (pdaInType == 0) {
                    List<String> agvTrayCodeList = Arrays.asList(wcsAgvTaskInfo.getTrayCode().split(","));
                    List<String> uniqueAgvTrayCodeList = agvTrayCodeList.stream().distinct().collect(Collectors.toList());
                    ajaxResult = createAndChange(uniqueAgvTrayCodeList, startLocationCode, endLocationCode, wcsAgvTaskInfo);
                } else {
                    ajaxResult = divideLocationByTaskCode(wcsAgvTaskInfo.getWcsBaseTaskInfoTaskCode(), wcsAgvTaskInfo, endLocationCode);
                }
                if (!ajaxResult.get("code").equals(200)) {
                    String value = TaskTypeEnum.PUT_GOODS_TASK.getValue();
                    createThrowTask(agvDdjScanFlag, endStationNo, value, pdaInType, ajaxResult.get("msg").toString());
                }
            }
        }

        // For a two-tray AGV task whose scanned tray is not listed first, the oldest stacker task
        // under the task code is copied under a new id and the old row is deleted, with its stock
        // record re-pointed. For example, with tasks 10 for A and 11 for B, trays "A,B" and a scan
        // of B, task 10 becomes 12, so id order is now B then A.
        if (agvDdjScanFlag == 1 && pdaInType != 0) {
            List<String> agvTrayCodeList = Arrays.asList(wcsAgvTaskInfo.getTrayCode().split(","));
            if (agvTrayCodeList.size() == 2 && !agvTrayCodeList.get(0).equals(trayCode)) {
                // 扫到的托盘不是任务中的第一个时，将最早的入库任务复制为新记录后删除原记录
                WcsBaseInTaskInfo oldFirst = wcsBaseInTaskInfoService.getOne(new LambdaQueryWrapper<WcsBaseInTaskInfo>()
                        .eq(WcsBaseInTaskInfo::getTaskCode, wcsAgvTaskInfo.getWcsBaseTaskInfoTaskCode())
                        .orderByAsc(WcsBaseInTaskInfo::getId)
                        .last("limit 1"));

                WcsBaseInTaskInfo newInfo = new WcsBaseInTaskInfo();
                BeanUtils.copyProperties(oldFirst, newInfo, "id");

                wcsBaseInTaskInfoService.save(newInfo);
                wcsBaseInTaskInfoService.removeById(oldFirst.getId());
                baseContainerInfoService.update(new LambdaUpdateWrapper<BaseContainerInfo>()
                        .eq(BaseContainerInfo::getTaskId, oldFirst.getId()).set(BaseContainerInfo::getTaskId, newInfo.getId()));
            }
        }

        return AjaxResult.success();
    }


    /**
     * @param taskCode        任务号
     * @param wcsAgvTaskInfo  agv任务
     * @param endLocationCode AGV任务终点站
     */
    private AjaxResult divideLocationByTaskCode(String taskCode, WcsAgvTaskInfo wcsAgvTaskInfo, String endLocationCode) {
        //分配货位
        AjaxResult<Map<WcsBaseInTaskInfo, BaseLocation>> divideLocation =
                wcsBaseInTaskInfoService.divideLocation(taskCode, wcsAgvTaskInfo.getTunnel(), null, false);
        // divideLocation is asked to place the stacker tasks of this code in the AGV task's
        // tunnel. On success all tasks with this code get the locations bound to the AGV end
        // station's group; on failure it throws with the whole result as text.
        log.info("堆垛机扫描后已分配目标货位" + taskCode);
        //分配成功
        if (Integer.parseInt(divideLocation.get("code").toString()) == 200) {
            List<WcsBaseInTaskInfo> wcsBaseInTaskInfoList =
                    wcsBaseInTaskInfoService.list(new LambdaQueryWrapper<WcsBaseInTaskInfo>().eq(WcsBaseInTaskInfo::getTaskCode, taskCode));
            //分配成功后 修改相关信息状态
            this.divideLocationAndChangeStatus(wcsBaseInTaskInfoList, endLocationCode);
        } else {
            throw new RuntimeException("分配货位失败" + JSON.toJSONString(divideLocation));
        }
        return AjaxResult.success();
    }

    /**
     * wcs生成AGV拉空任务
     */
    @Override
    public AjaxResult createThrowTask(Integer agvDdjScanFlag, String endStationNo, String sendGetPutType, Integer pdaInType, String msg) {
        //判断是取货还是放货
        String getPutType = agvDdjScanFlag == 1 ?
                TaskTypeEnum.GET_GOODS_TASK.getValue() : TaskTypeEnum.PUT_GOODS_TASK.getValue();
        // The template is the newest FINISHED_AGV task ending at endStationNo whose get/put type
        // is get for flag 1 and put otherwise; one must exist, because its trays and AGV id are
        // reused. The new task runs from endStationNo to the first station found in area "5", with
        // the caller's get/put type and message.
        LambdaQueryWrapper<WcsAgvTaskInfo> queryWrapper = new LambdaQueryWrapper<>();
        //取货或者放货最后一个完成的任务
        queryWrapper.eq(WcsAgvTaskInfo::getTaskStatus, TaskStatusEnum.FINISHED_AGV.getValue())
                .eq(WcsAgvTaskInfo::getGetPutType, getPutType);
        queryWrapper.eq(WcsAgvTaskInfo::getLocationEndCode, endStationNo);
        queryWrapper.orderByDesc(WcsAgvTaskInfo::getCreateTime).last("limit 1");
        WcsAgvTaskInfo wcsAgvTaskInfo = this.getOne(queryWrapper);

        //取货任务取终点站，放货任务取起点站
        String stationNo = getPutType.equals(TaskTypeEnum.GET_GOODS_TASK.getValue()) ? wcsAgvTaskInfo.getLocationEndCode() : wcsAgvTaskInfo.getLocationStartCode();
        //获取此次拉空任务的容器码
        List<String> codeList = Arrays.asList(wcsAgvTaskInfo.getTrayCode().split(","));
        //调用创建AGV任务接口
        DivideStationBo divideStationBo = new DivideStationBo();
        // Any area-5 station is taken, since the query has no ordering or free check, and
        // saveOneTask does not lock an area-5 end.
        BaseStation baseStation = baseStationService.getOne(new LambdaQueryWrapper<BaseStation>()
                .eq(BaseStation::getStationArea, "5")
                .last("limit 1"));

        divideStationBo.setContainerCodeList(codeList);
        divideStationBo.setStartStationNo(endStationNo);
        divideStationBo.setGetPutType(sendGetPutType);
        divideStationBo.setAgvId(String.valueOf(wcsAgvTaskInfo.getAgvId()));

        //目标站点为区域5的站点
        divideStationBo.setEndStationNo(baseStation.getStationNo());
        divideStationBo.setMsg(msg);
        AjaxResult<WcsAgvTaskInfo> wcsAgvTaskInfoAjaxResult = this.divideAreaAndTunnel(divideStationBo);
        if (!wcsAgvTaskInfoAjaxResult.get("code").equals(200)) {
            throw new RuntimeException(wcsAgvTaskInfoAjaxResult.get("msg").toString());
        }
        log.info("生成AGV任务拉到异常处理区");
        //修改订单明细状态为生成发票
        if (pdaInType != 1) {
            boolean updateOrder;
            if (pdaInType == 0) {
                //根据点位更新未开单的订单明细
                updateOrder = businInOrderDService.update(new LambdaUpdateWrapper<BusinInOrderD>()
                        .eq(BusinInOrderD::getMachineCode, stationNo)
                        .in(BusinInOrderD::getLineStatus, OderDStatusEnum.TAKE_PART_GOODS.getValue(), OderDStatusEnum.ORDER_CLEAN.getValue())
                        .set(BusinInOrderD::getLineStatus, OderDStatusEnum.MAKE_INVOICE.getValue())
                        .set(BusinInOrderD::getMachineCode, baseStation.getStationNo())
                        .set(BusinInOrderD::getThrowFlag, 1));
            } else {
                //根据wcsBaseTaskInfoTaskCode查询堆垛机任务
                List<WcsBaseInTaskInfo> wcsBaseInTaskInfoList = wcsBaseInTaskInfoService.list(new LambdaQueryWrapper<WcsBaseInTaskInfo>()
                        .eq(WcsBaseInTaskInfo::getTaskCode, wcsAgvTaskInfo.getWcsBaseTaskInfoTaskCode())
                        .eq(WcsBaseInTaskInfo::getStatus, TaskInStatus.NOPLAN.getValue())
                );
                if (wcsBaseInTaskInfoList.size() < 1) {
                    throw new RuntimeException("该PDA扫码入库订单没有对应的堆垛机入库任务" + wcsAgvTaskInfo.getWcsBaseTaskInfoTaskCode());
                }
                //获取订单号 订单行id
                List<String> orderNoList = wcsBaseInTaskInfoList.stream()
                        .map(WcsBaseInTaskInfo::getUpperOrderNo)
                        .collect(Collectors.toList());
                List<String> lineIdList = wcsBaseInTaskInfoList.stream()
                        .map(WcsBaseInTaskInfo::getUpperOrderLineId)
                        .collect(Collectors.toList());
                List<BusinInReceivingD> businInReceivingDList = businInReceivingDService.list(new LambdaQueryWrapper<BusinInReceivingD>()
                        .in(BusinInReceivingD::getOrderNo, orderNoList)
                        .in(BusinInReceivingD::getLineId, lineIdList)
                );
                if (businInReceivingDList.size() < 1) {
                    throw new RuntimeException("该PDA扫码入库订单没有对应的收货记录" + wcsAgvTaskInfo.getWcsBaseTaskInfoTaskCode());
                }
                //获取订单号 订单行id
                List<String> orderNoListD = businInReceivingDList.stream()
                        .map(BusinInReceivingD::getUpperOrderNo)
                        .collect(Collectors.toList());
                List<String> orderDIdListD = businInReceivingDList.stream()
                        .map(BusinInReceivingD::getUpperLineId)
                        .collect(Collectors.toList());
                //更新PDA扫码入库订单
                updateOrder = businInOrderDService.update(new LambdaUpdateWrapper<BusinInOrderD>()
                        .in(BusinInOrderD::getOrderNo, orderNoListD)
                        .in(BusinInOrderD::getId, orderDIdListD)
                        .eq(BusinInOrderD::getLineStatus, OderDStatusEnum.ORDER_FINISHED.getValue())
                        .set(BusinInOrderD::getLineStatus, OderDStatusEnum.MAKE_INVOICE.getValue())
                        .set(BusinInOrderD::getMachineCode, baseStation.getStationNo())
                        .set(BusinInOrderD::getThrowFlag, 1));
            }
            // If no line was updated the method throws, as it does when freeing the trays'
            // containers below fails.
            if (!updateOrder) {
                throw new RuntimeException("更新订单状态失败");
            }
            log.info("拉到异常处理区，订单状态改为异常");
        }
        //更新容器状态为空闲
        boolean updateContainer = baseContainerService.update(
                new LambdaUpdateWrapper<BaseContainer>()
                        .in(BaseContainer::getContainerCode, codeList)
                        .set(BaseContainer::getStatus, ContainerStausEnum.FREE.getValue()));
        if (!updateContainer) {
            throw new RuntimeException("更新容器状态失败");
        }
        log.info("拉到异常处理区，容器改为空闲");
        return AjaxResult.success();
    }

    /**
     * Finds the AGV task for a scan and checks that the scanned tray belongs to it and has a
     * matching order line or stacker task. Every failure is rethrown wrapped in another
     * RuntimeException, so the caller's e.toString() reads "java.lang.RuntimeException:
     * java.lang.RuntimeException: " followed by the message.
     */
    @Transactional
    public WcsAgvTaskInfo checkTrayCode(String taskCode, String trayCode,String endStationNo, Integer pdaInType) {
        try {
            WcsAgvTaskInfo wcsAgvTaskInfo;
            if (StringUtils.isNotEmpty(taskCode)){
                wcsAgvTaskInfo = this.getOne(new LambdaQueryWrapper<WcsAgvTaskInfo>()
                        .eq(WcsAgvTaskInfo::getTaskCode, taskCode)
                        .last("limit 1")
                );
            }else {
                //查询最近完成的包含该盘具码的放货AGV任务
                wcsAgvTaskInfo = this.getOne(new LambdaQueryWrapper<WcsAgvTaskInfo>()
                        .eq(WcsAgvTaskInfo::getTaskStatus, TaskStatusEnum.FINISHED_AGV.getValue())
                        .eq(WcsAgvTaskInfo::getGetPutType, TaskTypeEnum.PUT_GOODS_TASK.getValue())
                        .like(WcsAgvTaskInfo::getTrayCode, trayCode)
                        .eq(WcsAgvTaskInfo::getLocationEndCode, endStationNo)
                        .orderByDesc(WcsAgvTaskInfo::getCreateTime)
                        .last("limit 1")
                );
            }
            // Without a task code the tray is matched with LIKE, a substring match, and the newest
            // such finished put task at the station is taken; the exact membership check below
            // then runs on its split tray list.
            log.info("校验扫描的盘具码的任务是否存在");
            if (wcsAgvTaskInfo == null) {
                throw new RuntimeException("AGV任务不存在，请检查" + taskCode);
            }
            List<String> agvTrayCodeList = Arrays.asList(wcsAgvTaskInfo.getTrayCode().split(","));
            log.info("校验扫描的盘具码是否在AGV任务中");
            if (!agvTrayCodeList.contains(trayCode)) {
                throw new RuntimeException("扫描的盘具码与AGV任务不符，请人工处理");
            }
            //校验堆垛机订单信息,更改订单信息
            if (pdaInType != 1) {
                BusinInOrderD businInOrderD = null;
                if (pdaInType == 0) {
                    businInOrderD = businInOrderDService.getOne(new LambdaQueryWrapper<BusinInOrderD>()
                            .eq(BusinInOrderD::getBoxId, trayCode)
                            .in(BusinInOrderD::getLineStatus,
                                    OderDStatusEnum.TAKE_PART_GOODS.getValue(),
                                    OderDStatusEnum.ORDER_CLEAN.getValue())
                            .orderByDesc(BusinInOrderD::getCreateTime)
                            .last("limit 1")
                    );
                } else if (pdaInType == 2) {
                    businInOrderD = this.pdaGetOrderD(trayCode);
                }
                if (ObjectUtils.isEmpty(businInOrderD)) {
                    throw new RuntimeException("该盘具码不存在订单任务");
                }
                // When no task code is given, a two-tray order is rejected if the tray's order
                // line already carries the AGV scan flag.
                if (agvTrayCodeList.size() == 2 && StringUtils.isEmpty(taskCode) && businInOrderD.getAgvScanFlag() == 1) {
                    throw new RuntimeException("本次订单为2盘货物，AGV与堆垛机扫描盘具码一致，异常");
                }
                // For in-type 0 the matched line moves to ORDER_CLEAN.
                if (pdaInType == 0) {
                    businInOrderD.setLineStatus(OderDStatusEnum.ORDER_CLEAN.getValue());
                    boolean updateBusinInOrderD = businInOrderDService.updateById(businInOrderD);
                    log.info("开始更新AGV订单明细状态");
                    if (!updateBusinInOrderD) {
                        throw new RuntimeException("更新AGV订单明细状态失败");
                    }
                    log.info("更新AGV订单明细状态成功！");
                }
            } else {
                //根据盘具码查询未执行的堆垛机入库任务
                WcsBaseInTaskInfo wcsBaseInTaskInfo = wcsBaseInTaskInfoService.getOne(new LambdaQueryWrapper<WcsBaseInTaskInfo>()
                        .eq(WcsBaseInTaskInfo::getBoxId, trayCode)
                        .eq(WcsBaseInTaskInfo::getStatus, TaskInStatus.NOPLAN.getValue())
                        .last("limit 1")
                );
                if (ObjectUtils.isEmpty(wcsBaseInTaskInfo)) {
                    throw new RuntimeException("该PDA扫码空托入库订单没有对应的堆垛机入库任务" + trayCode);
                }
                // The same rule applies through the NOPLAN stacker task when the in-type is 1.
                if (agvTrayCodeList.size() == 2 && StringUtils.isEmpty(taskCode) && wcsBaseInTaskInfo.getAgvScanFlag() == 1) {
                    throw new RuntimeException("本次订单为2盘货物，AGV与堆垛机扫描盘具码一致，异常");
                }
            }
            return wcsAgvTaskInfo;
        } catch (RuntimeException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Serves in-type 0 stacker scans. createParam reserves the trays in WMS and returns the
     * stacker task ids with the order group; the group's order lines then become ORDER_FINISHED,
     * the stacker tasks get locations, and the AGV task stores the stacker task code.
     */
    @Transactional
    public AjaxResult createAndChange(List<String> containerCodeList, String startLocationCode, String endLocationCode, WcsAgvTaskInfo wcsAgvTaskInfo) {
        //构造查询参数
        log.info("开始构建参数");
        Map<Map<String, String>, String> map = this.createParam(containerCodeList, startLocationCode);
        //获取批次码
        String groupCode = map.entrySet().iterator().next().getValue();
        //更新该批次订单明细状态为完成
        boolean update = businInOrderDService.update(new LambdaUpdateWrapper<BusinInOrderD>()
                .eq(BusinInOrderD::getGroupCode, groupCode)
                .set(BusinInOrderD::getLineStatus, OderDStatusEnum.ORDER_FINISHED.getValue())
        );
        // An update that touches no line throws before any location is assigned.
        if (!update) {
            throw new RuntimeException("堆垛机扫描完成后，更新订单明细状态失败");
        }
        Map<String, String> ddjIdAndCode = map.entrySet().iterator().next().getKey();
        //获取堆垛机任务号
        String taskCode = ddjIdAndCode.entrySet().iterator().next().getValue();
        //分配货位
        AjaxResult<Map<WcsBaseInTaskInfo, BaseLocation>> divideLocation =
                wcsBaseInTaskInfoService.divideLocation(taskCode, wcsAgvTaskInfo.getTunnel(), null, false);
        log.info("堆垛机扫描后已分配目标货位" + taskCode);
        //分配成功
        if (Integer.parseInt(divideLocation.get("code").toString()) == 200) {
            // As in divideLocationByTaskCode, the tasks are read by task code after the assignment.
            List<WcsBaseInTaskInfo> infoList = wcsBaseInTaskInfoService.list(new LambdaQueryWrapper<WcsBaseInTaskInfo>().eq(WcsBaseInTaskInfo::getTaskCode, taskCode));
            divideLocationAndChangeStatus(infoList, endLocationCode);
            //更新AGV任务关联的堆垛机任务号wcsBaseTaskInfoTaskCode
            wcsAgvTaskInfo.setWcsBaseTaskInfoTaskCode(taskCode);
            boolean updateById = this.updateById(wcsAgvTaskInfo);
            if (!updateById){
                throw new RuntimeException("更新AGV任务状态失败");
            }
        } else {
            //分配失败
            throw new RuntimeException("分配货位失败" + JSON.toJSONString(divideLocation));
        }
        return AjaxResult.success();
    }

    /**
     * Assigns the locations of the station's group to the in-bound tasks and updates the task and stock status.
     */
    @Transactional
    public AjaxResult divideLocationAndChangeStatus(List<WcsBaseInTaskInfo> infoList, String stationNo) {
        // The station's group supplies the candidate locations, sorted by row in reverse order,
        // and the i-th task gets the i-th location. The group must have at least as many bound
        // locations as tasks, and row, column and layer must be numeric text. For example, rows
        // "1" and "2" give row 2 to the first task.
        BaseStation baseStation = baseStationService.getOne(Wrappers.<BaseStation>lambdaQuery().eq(BaseStation::getStationNo, stationNo).last("limit 1"));
        List<BaseStation> baseStationList = baseStationService.list(Wrappers.<BaseStation>lambdaQuery()
                .eq(BaseStation::getStationCode, baseStation.getStationCode()));
        // 获取所有的locationCode
        List<String> locationCodeList = baseStationList.stream().map(BaseStation::getLocationCode).collect(Collectors.toList());
        List<BaseLocation> baseLocationList_noSort = baseLocationMapper.selectList(Wrappers.<BaseLocation>lambdaQuery().in(BaseLocation::getLocationCode, locationCodeList));
        List<BaseLocation> baseLocationList = baseLocationList_noSort.stream()
                .sorted(Comparator.comparing(BaseLocation::getLocationRow, Comparator.reverseOrder()))
                .collect(Collectors.toList());
        int i = 0;
        for (WcsBaseInTaskInfo wcsBaseInTaskInfo : infoList) {
            BaseLocation baseLocation = baseLocationList.get(i++);
            wcsBaseInTaskInfo.setSouce(baseLocation.getLocationCode());
            BaseStation one = baseStationService.getOne(Wrappers.<BaseStation>lambdaQuery()
                    .eq(BaseStation::getLocationCode, baseLocation.getLocationCode()).last("limit 1"));
            wcsBaseInTaskInfo.setStationNo(one.getStationNo());
            wcsBaseInTaskInfo.setFromRow(Integer.valueOf(baseLocation.getLocationRow()));
            wcsBaseInTaskInfo.setFormColumn(Integer.valueOf(baseLocation.getLocationColumn()));
            wcsBaseInTaskInfo.setFormLayer(Integer.valueOf(baseLocation.getLocationLayer()));
            wcsBaseInTaskInfo.setTargetAreaNo(baseLocation.getTunnel());
            // 配分完成，状态修改
            wcsBaseInTaskInfo.setStatus(TaskInStatus.LOCATION.getValue());
            log.info("堆垛机任务" + wcsBaseInTaskInfo.getTaskCode() + "已分配货位，堆垛机即将运输");
            // 对应修改WCS库存状态，待入库
            BaseContainerInfo baseContainerInfo = baseContainerInfoService.getOne(Wrappers.<BaseContainerInfo>lambdaQuery()
                    .eq(BaseContainerInfo::getTaskId, wcsBaseInTaskInfo.getId()).last("limit 1"));
            // A stacker task without a stock record throws; unlike qfTaskStatusFeedback, no
            // warning is recorded.
            if (ObjectUtils.isNotEmpty(baseContainerInfo)) {
                baseContainerInfo.setStartPosition(baseLocation.getLocationCode());
                baseContainerInfo.setTunnel(baseLocation.getTunnel());
                baseContainerInfo.setInOutState(InOutContainerEnums.WAIT_IN.getValue());
                baseContainerInfoService.saveOrUpdate(baseContainerInfo);
                log.info(wcsBaseInTaskInfo.getTaskCode() + "的库存状态为待入库----->");
            } else {
                throw new RuntimeException("堆垛机任务" + wcsBaseInTaskInfo.getTaskCode() + "的库存不存在，更新失败");
            }
        }
        // The task rows are saved together only after every stock record has been updated.
        wcsBaseInTaskInfoService.saveOrUpdateBatch(infoList);
        return AjaxResult.success();
    }

    /**
     * Builds and sends the WMS reserve-in tasks for the scanned containers and calls for empty pallets.
     *
     * @return the WMS result data mapped to the group code
     */
    @Transactional
    public Map<Map<String, String>, String> createParam(List<String> containerCodeList, String startLocationCode) {
        //根据盘子箱码拿出订单明细
        List<BusinInOrderD> businInOrderDList = businInOrderDService.list(Wrappers.lambdaQuery(BusinInOrderD.class)
                .in(BusinInOrderD::getBoxId, containerCodeList)
                .eq(BusinInOrderD::getMachineCode, startLocationCode)
                .in(BusinInOrderD::getLineStatus, OderDStatusEnum.TAKE_PART_GOODS.getValue(), OderDStatusEnum.ORDER_CLEAN.getValue())
        );
        //校验订单明细与物料校验情况
        if (containerCodeList.size() != businInOrderDList.size()) {
            // The number of open order lines at the start station in TAKE_PART_GOODS or
            // ORDER_CLEAN must equal the number of container codes. For example, two codes with
            // only one matching line fail here.
            throw new RuntimeException("订单明细数量与扫描数量不一致，请重新扫描！");
        }
        //按AGV扫码标记倒序排列
        List<BusinInOrderD> sortedList = businInOrderDList.stream()
                .sorted(Comparator.comparingInt(BusinInOrderD::getAgvScanFlag).reversed())
                .collect(Collectors.toList());
        // Lines are processed with AGV-scanned lines (flag 1) first, so the group code kept below
        // belongs to the last line in that order. For example, flags 0 and 1 put the flag-1 line
        // first.
        List<WcsReserveInTaskBo> wcsReserveInTaskBos = new ArrayList<>();
        String groupCode = null;
        //定义一个map表盘具规格类型
        //key 规格 value 数量
        Map<String, Integer> specificationMap = new HashMap<>();
        for (BusinInOrderD businInOrderD :
                sortedList) {
            groupCode = businInOrderD.getGroupCode();
            String baseContainerCode = businInOrderD.getBoxId();
            BaseGoods baseGoods = baseGoodsService.getById(businInOrderD.getGoodId());
            log.info("校验订单明细{}的物料{}", businInOrderD.getOrderNo(), businInOrderD.getGoodId());
            if (baseGoods == null) {
                throw new RuntimeException("订单明细" + businInOrderD.getOrderNo() + "的物料" + businInOrderD.getGoodId() + "不存在，请重新扫描！");
            }
            BaseContainer baseContainer = baseContainerService.queryContainerByCode(baseContainerCode);
            // Goods whose name contains the empty-coil text form the empty-goods list. An order
            // line with one of these goods is reserved as an empty-coil task with an expiry three
            // years ahead and gets stock created; other lines go through the normal reserve path.
            List<BaseGoods> goodsList = baseGoodsService.list(Wrappers.<BaseGoods>lambdaQuery().like(BaseGoods::getGoodName, "空线圈"));
            List<String> goodNoList = goodsList.stream().map(BaseGoods::getGoodNo).collect(Collectors.toList());
            WcsReserveInTaskBo wcsReserveInTaskBo;
            if (goodNoList.contains(baseGoods.getGoodNo())) {
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.YEAR, 3);
                wcsReserveInTaskBo = businInOrderSService.toLTKKTD(baseGoods, "LTK", "LTK", calendar.getTime(), baseContainerCode);
                businInOrderSService.createStock(baseContainer, baseGoods);
            } else {
                BusinInOrderDetailTransBo bo = new BusinInOrderDetailTransBo();
                BeanUtils.copyProperties(businInOrderD, bo);
                bo.setContainerCode(businInOrderD.getBoxId());
                BusinInReceivingD businInReceivingD = new BusinInReceivingD();
                BeanUtils.copyProperties(businInOrderD, businInReceivingD);
                wcsReserveInTaskBo = businInOrderSService.toLTK(baseGoods, bo, businInReceivingD, "0", "LTK");
                wcsReserveInTaskBo.setQualityStatus(businInOrderD.getQualityStatus());
                BusinInShelfD businInShelfD = new BusinInShelfD();
                BeanUtils.copyProperties(businInOrderD, businInShelfD);
                // The batch is resolved from the first eight characters of the order line's batch
                // number, so a shorter batch number throws; WMS stock is then pre-occupied for the
                // shelf line.
                SysBatch sysBatch = businInReceivingDService.getBatchV2(businInOrderD.getBatchNo().substring(0, 8), businInOrderD.getProductionDate(), businInOrderD.getExpiredDate(), SecurityUtils.getCurrentBranchId(), businInOrderD.getGoodId(), businInOrderD.getConsignorId());
                businInShelfD.setBatchId(sysBatch.getId());
                businInShelfD.setContainerId(baseContainer.getId());
                // 在WMS预占库存
                stockLotService.preOccupiedStockMergeBox(271L, businInShelfD, false);
                // Only normal lines count their container specification for the empty-pallet calls
                // below.
                String specification = baseContainerMapper.queryBoxIdMapSpecification(baseContainerCode);
                if (specification != null) {
                    if (specificationMap.containsKey(specification)) {
                        Integer count = specificationMap.get(specification);
                        specificationMap.put(specification, count + 1);
                    } else {
                        specificationMap.put(specification, 1);
                    }
                }
            }
            wcsReserveInTaskBos.add(wcsReserveInTaskBo);
        }
        //初始化参数
        Map<String, String> ddjIdAndCode = new HashMap<>();
        // The reserve-in list goes to WMS in one POST, and a code other than the Integer 200
        // throws with WMS's msg; with no lines at all the placeholder {"1": "1"} is used.
        if (wcsReserveInTaskBos.size() > 0) {
            log.info("入库任务====================>" + JSONObject.toJSONString(wcsReserveInTaskBos));
            JSONObject jsonObject = wmsUnirestClient.doPost(WMSMethod.RESERVEINTASK.getPath(), JSONObject.toJSONString(wcsReserveInTaskBos));
            if (!jsonObject.get("code").equals(200)) {
                throw new RuntimeException(jsonObject.get("msg").toString());
            }
            log.info("====================>" + jsonObject);
            ddjIdAndCode = (Map<String, String>) jsonObject.get("data");
        } else {
            ddjIdAndCode.put("1", "1");
        }
        //判断一下map有没有值，没有值的话不去调接口，有值的话再去遍历
        if (!specificationMap.isEmpty()) {
            log.info("进行呼叫空托盘，规格：{}", specificationMap);
            // map有值，遍历调接口
            for (Map.Entry<String, Integer> entry : specificationMap.entrySet()) {
                String specification = entry.getKey();
                Integer num = entry.getValue();
                EmptyContainerOut emptyContainerOut = new EmptyContainerOut();
                emptyContainerOut.setEmptyContainerType(specification);
                emptyContainerOut.setNum(num);
                emptyContainerOut.setStationNo(startLocationCode);
                // 使用 RestTemplate 发送 POST 请求
                HttpHeaders headers = new HttpHeaders();
                headers.setContentType(MediaType.APPLICATION_JSON);
                HttpEntity<EmptyContainerOut> request = new HttpEntity<>(emptyContainerOut, headers);
                ResponseEntity<AjaxResult> response = restTemplate.exchange(
                        WebIpConfig.ipAndPort + "/emptyContainer/outWarehouse",
                        HttpMethod.POST, request, AjaxResult.class);

                // 获取响应体
                log.info("空托盘出库接口，返回值：{}", response.getBody());
                //返回非200则记录失败原因
                if (!response.getBody().get("code").equals(200)) {
                    log.info("堆垛机任务成功，但是空托盘出库失败，错误原因：" + response.getBody().get("msg"));
                }
            }
        } else {
            log.info("不进行呼叫空托盘！");
        }

        if (!specificationMap.isEmpty()) {
            log.info("发送任务成功，等待AGV执行任务，空托盘已自动配送");
        }
        Map<Map<String, String>, String> map = new HashMap<>();
        map.put(ddjIdAndCode, groupCode);
        return map;
    }


    /**
     * Validates the scanned pallet codes.
     *
     * @return the order line found when agvDdjScanFlag is 1, otherwise null
     **/
    @Transactional
    public BusinInOrderD checkContainerCode(List<String> containerCodeList, Integer agvDdjScanFlag, Integer pdaInType) {
        //校验一下数据的合理性，如果存在不合理的直接返回
        BusinInOrderD businInOrderD = null;
        // Each code is checked in turn: the container must exist, and for flags other than 0 and
        // in-types other than 1 an order line must exist. A PDA check (flag 0) rejects containers
        // marked NO_FREE, in-type 0 rejects WMS stock, and any WCS stock record rejects the code.
        // For example, an AGV scan with in-type 1 only checks existence and WCS stock.
        try {
            for (String containerCode : containerCodeList) {
                BaseContainer baseContainer = baseContainerService.queryContainerByCode(containerCode);
                if (ObjectUtils.isEmpty(baseContainer)) {
                    throw new RuntimeException("不存在该盘具号！");
                }
                if (!(agvDdjScanFlag == 0 || pdaInType == 1)) {
                    //根据pdaInType查询订单明细
                    switch (pdaInType) {
                        //箱码校验验证一下箱码是否正确
                        case 0:
                            businInOrderD = businInOrderDService.getOne(Wrappers.lambdaQuery(BusinInOrderD.class)
                                    .eq(BusinInOrderD::getBoxId, containerCode)
                                    .isNull(BusinInOrderD::getThrowFlag)
                                    .in(BusinInOrderD::getLineStatus, OderDStatusEnum.TAKE_PART_GOODS.getValue(), OderDStatusEnum.ORDER_CLEAN.getValue())
                                    .last("limit 1"));
                            break;
                        case 2:
                            businInOrderD = pdaGetOrderD(containerCode);
                            break;
                        // Other in-types leave the line from the previous code, or null, in place,
                        // which the check below then judges.
                        default:
                            break;
                    }
                    if (ObjectUtils.isEmpty(businInOrderD)) {
                        throw new RuntimeException("该订单不存在");
                    }
                }
                //agvDdjScanFlag为0时判断盘具是否已被占用
                if (agvDdjScanFlag == 0) {
                    if (baseContainer.getStatus().equals(ContainerStausEnum.NO_FREE.getValue())) {
                        throw new RuntimeException("该盘具已被占用！");
                    }
                }
                //pdaInType为0时检验盘具是否已有WMS库存
                if (pdaInType == 0) {
                    StockLot stockLot = stockLotMapper.queryBoxIdIsExistWMS(containerCode);
                    if (stockLot != null) {
                        throw new RuntimeException("盘具号为：" + containerCode + " 已有WMS库存，请联系管理员");
                    }
                }
                //检验盘具是否已有WCS库存
                List<BaseContainerInfo> baseContainerInfoList = baseContainerInfoMapper.selectList(Wrappers.lambdaQuery(BaseContainerInfo.class)
                        .eq(BaseContainerInfo::getBoxId, containerCode));
                if (!baseContainerInfoList.isEmpty()) {
                    throw new RuntimeException("盘具号为：" + containerCode + " 已有WCS库存:" + baseContainerInfoList.size() + "条 ，请联系管理员");
                }
            }
        } catch (RuntimeException e) {
            throw new RuntimeException(e);
        }
        // Only an AGV scan gets the order line back, and it is the one found for the last code.
        if (agvDdjScanFlag == 1) {
            return businInOrderD;
        } else {
            return null;
        }
    }

    //根据托盘码查询订单明细对象
    private BusinInOrderD pdaGetOrderD(String trayCode) {
        // Follows the chain from the tray's NOPLAN stacker task to the receiving line by order
        // number and line id, then to the order line by the receiving line's upper order number
        // and id. The first two steps throw when missing; the last may return null, which callers
        // check.
        WcsBaseInTaskInfo wcsBaseInTaskInfo = wcsBaseInTaskInfoService.getOne(Wrappers.lambdaQuery(WcsBaseInTaskInfo.class)
                .eq(WcsBaseInTaskInfo::getBoxId, trayCode)
                .eq(WcsBaseInTaskInfo::getStatus, Long.valueOf(TaskInStatus.NOPLAN.getValue()))
                .last("limit 1"));
        if (ObjectUtils.isEmpty(wcsBaseInTaskInfo)) {
            throw new RuntimeException("该PDA扫码入库订单没有对应的堆垛机入库任务" + trayCode);
        }
        BusinInReceivingD businInReceivingD = businInReceivingDService.getOne(Wrappers.lambdaQuery(BusinInReceivingD.class)
                .eq(BusinInReceivingD::getOrderNo, wcsBaseInTaskInfo.getUpperOrderNo())
                .eq(BusinInReceivingD::getLineId, wcsBaseInTaskInfo.getUpperOrderLineId())
                .last("limit 1"));
        if (ObjectUtils.isEmpty(businInReceivingD)) {
            throw new RuntimeException("该PDA扫码入库订单没有对应的收货记录" + trayCode + wcsBaseInTaskInfo.getTaskCode());
        }
        BusinInOrderD businInOrderD = businInOrderDService.getOne(Wrappers.lambdaQuery(BusinInOrderD.class)
                .eq(BusinInOrderD::getOrderNo, businInReceivingD.getUpperOrderNo())
                .eq(BusinInOrderD::getId, businInReceivingD.getUpperLineId())
                .last("limit 1"));
        return businInOrderD;

    }



    /**
     * Creates one AGV task for a list of containers. End station type INKU also picks a tunnel
     * from the goods of the first container, and the goods lookup depends on the in-type. Lookup
     * failures return an error result instead of throwing, so callers check code 200.
     */
    @Override
    @Transactional
    public AjaxResult<WcsAgvTaskInfo> divideAreaAndTunnel(DivideStationBo bo) {
        List<String> containerCodeList = bo.getContainerCodeList();
        String startStationNo = bo.getStartStationNo();
        String endStationNo = bo.getEndStationNo();
        Integer endStationType = bo.getEndStationType();
        String groupCode = bo.getGroupCode();
        String getPutType = bo.getGetPutType();
        String agvId = bo.getAgvId();
        Integer pdaInType = bo.getPdaInType();
        // Containers are required, together with either an end station or an end station type.
        if (CollectionUtils.isEmpty(containerCodeList) || (StringUtils.isEmpty(endStationNo) && ObjectUtils.isEmpty(endStationType))){
            throw new RuntimeException("分配目标接驳位，并生成AGV搬运任务，传值为空");
        }
        log.info("分配目标接驳位，并生成AGV搬运任务，参数通过校验");
        if (StringUtils.isNotEmpty(startStationNo)) {
            BaseStation startStation = baseStationService.getOne(new LambdaQueryWrapper<BaseStation>().eq(BaseStation::getStationNo, startStationNo).last("limit 1"));
            if (ObjectUtils.isEmpty(startStation)){
                throw new RuntimeException("不存在该起始接驳位");
            }
            log.info("起始接驳位通过校验");
        }
        String tunnel="";
        if (endStationType == StationTypeEnum.INKU.getValue()){
            BaseGoods baseGoods = null;
            BusinInOrderD businInOrderD;
            WcsBaseInTaskInfo wcsBaseInTaskInfo;
            // A null in-type is mapped to -1 so the switch does not unbox null; it then matches no
            // case and finds no goods.
            switch (pdaInType == null ? -1 : pdaInType){
                case 0:
                    businInOrderD = businInOrderDService.getOne(new LambdaQueryWrapper<BusinInOrderD>().eq(BusinInOrderD::getBoxId, containerCodeList.get(0)).in(BusinInOrderD::getLineStatus, OderDStatusEnum.MAKE_INVOICE.getValue(), OderDStatusEnum.TAKE_PART_GOODS.getValue()).last("limit 1"));
                    if (ObjectUtils.isEmpty(businInOrderD)){
                        return AjaxResult.error("该入库订单不存在本系统中");
                    }
                    baseGoods = baseGoodsService.getOne(new LambdaQueryWrapper<BaseGoods>().eq(BaseGoods::getId, businInOrderD.getGoodId()).last("limit 1"));
                    if (ObjectUtils.isEmpty(baseGoods)){
                        return AjaxResult.error("该入库任务的物料不存在本系统中");
                    }
                    break;
                case 1:
                    wcsBaseInTaskInfo = wcsBaseInTaskInfoService.getOne(new LambdaQueryWrapper<WcsBaseInTaskInfo>().eq(WcsBaseInTaskInfo::getBoxId, containerCodeList.get(0)).eq(WcsBaseInTaskInfo::getStatus, Long.valueOf(TaskInStatus.NOPLAN.getValue())).last("limit 1"));
                    if (ObjectUtils.isEmpty(wcsBaseInTaskInfo)){
                        return AjaxResult.error("该入库订单不存在本系统中");
                    }
                    baseGoods = baseGoodsService.getOne(new LambdaQueryWrapper<BaseGoods>().eq(BaseGoods::getGoodNo, wcsBaseInTaskInfo.getProductCode()).last("limit 1"));
                    break;
                case 2:
                    // pdaGetOrderD throws when the stacker task or receiving line is missing; that
                    // exception is not turned into an error result.
                    businInOrderD = pdaGetOrderD(containerCodeList.get(0));
                    if (ObjectUtils.isEmpty(businInOrderD)){
                        return AjaxResult.error("该入库订单不存在本系统中");
                    }
                    baseGoods = baseGoodsService.getOne(new LambdaQueryWrapper<BaseGoods>().eq(BaseGoods::getId, businInOrderD.getGoodId()).last("limit 1"));
                    break;
            }
            if (ObjectUtils.isEmpty(baseGoods)){
                return AjaxResult.error("该入库任务的物料不存在本系统中");
            }
            log.info("物料为：{}",baseGoods.getGoodName()+baseGoods.getGoodNo());
            // The tunnel service's msg holds the tunnel on success and the error text otherwise.
            AjaxResult<String> ajaxResult = wcsBaseInTaskInfoService.divideTunnelXin(baseGoods.getId(), containerCodeList);
            if (!ajaxResult.get("code").equals(200)){
                return AjaxResult.error((String) ajaxResult.get("msg"));
            }
            tunnel = (String) ajaxResult.get("msg");
            log.info("分配巷道为：{}",tunnel);
        }
        // AGVTask builds the request from the containers, tunnel, end station type, stations and
        // group code; the in-type, message and stacker task link are added here.
        SaveTaskBo saveTaskBo = AGVTask.createAgvInfoNew(containerCodeList, tunnel, endStationType, startStationNo, endStationNo, groupCode);
        AgvTaskTypeEnum agvTaskTypeEnum = AgvTaskTypeEnum.INBOUND_RECEIVING;
        saveTaskBo.setPdaInType(pdaInType);
        saveTaskBo.setMsg(bo.getMsg());
        saveTaskBo.setWcsBaseTaskInfoId(bo.getWcsBaseTaskInfoId());
        saveTaskBo.setWcsBaseTaskInfoTaskCode(bo.getWcsBaseTaskInfoTaskCode());
        log.info("任务类型为：{}",agvTaskTypeEnum.getDesc());
        // saveOneTask can change INBOUND_RECEIVING to PURE_HANDLING when start and end share a
        // level. It also locks the end station group, or for an area-5 end sets the start group's
        // lock flag.
        String taskCode = saveOneTask(saveTaskBo, agvTaskTypeEnum,getPutType,agvId);
        log.info("AGV任务号为：{}",taskCode);
        // The new row is read back by its code to store the tunnel, then returned as the result's
        // data.
        WcsAgvTaskInfo wcsAgvTaskInfo = this.getOne(new LambdaQueryWrapper<WcsAgvTaskInfo>().eq(WcsAgvTaskInfo::getTaskCode, taskCode).last("limit 1"));
        wcsAgvTaskInfo.setTunnel(tunnel);
        boolean update = this.updateById(wcsAgvTaskInfo);
        if (!update){
            throw new RuntimeException("更新agv任务失败");
        }
        log.info("已生成AGV任务,等待任务执行----->{}", JSON.toJSON(wcsAgvTaskInfo));
        return AjaxResult.success("已生成AGV任务", wcsAgvTaskInfo);
    }


    /**
     * Validates the stations of a pickup request. When checkStationFlag is 1, it then does one of
     * three things: creates a get-goods AGV task that goes to the start station, joins the trays
     * to an open pickup there, or parks a single tray to wait for a second. Order lines,
     * containers and the station group are updated once a task exists.
     */
    @Transactional
    @Override
    public AjaxResult checkStationCallAgv(AgvOrDdjScanCode agvOrDdjScanCode) {
        List<String> stationNoList = new ArrayList<>();
        List<String> containerCodeList = agvOrDdjScanCode.getContainerCodeList();
        String startStationNo = agvOrDdjScanCode.getStartStationNo();
        String endStationNo = agvOrDdjScanCode.getEndStationNo();
        stationNoList.add(startStationNo);
        stationNoList.add(endStationNo);
        Integer checkStationFlag = agvOrDdjScanCode.getCheckStationFlag();
        Integer endStationType = agvOrDdjScanCode.getEndStationType();
        log.info("开始校验接驳位参数");
        if (CollectionUtils.isEmpty(stationNoList)) {
            throw new RuntimeException("校验接驳位，传参为空");
        }
        if (checkStationFlag == 1 && StringUtils.isEmpty(endStationNo) && ObjectUtils.isEmpty(endStationType)) {
            throw new RuntimeException("根据接驳位所处工序，校验是否呼叫AGV到接驳位，传参为空");
        }
        log.info("根据接驳位所处工序，校验是否呼叫AGV到接驳位，校验参数通过");
        BaseStation startStation = null;

        List<String> filteredList = stationNoList.stream()
                .filter(StringUtils::isNotEmpty)
                .collect(Collectors.toList());

        //首先校验接驳口正确性
        for (String stationNo : filteredList) {
            // Each non-empty station number must exist, and the start station object is kept for
            // the waiting rules.
            BaseStation station = baseStationMapper.selectOne(new LambdaQueryWrapper<BaseStation>().eq(BaseStation::getStationNo, stationNo));
            log.info("开始校验接驳口" + JSON.toJSONString(station));
            if (station == null) {
                return AjaxResult.error("接驳口不存在！" + stationNo);
            }
            log.info("接驳位校验完毕" + stationNo);
            if (stationNo.equals(startStationNo)) {
                startStation = station;
            }
        }
        log.info("接驳口校验通过" + JSON.toJSONString(filteredList));
        // Flag 0 only validates the stations.
        if (checkStationFlag == 0) {
            return AjaxResult.success();
        }
        List<BusinInOrderD> businInOrderDList = new ArrayList<>();
        //进入等待状态的订单
        BusinInOrderD waitOrderD = null;
        // A random eight-digit group code from 10000000 to 99999999 is made for this request; it
        // is used when no earlier group is joined.
        String groupCode = Integer.toString(ThreadLocalRandom.current().nextInt(10000000, 100000000));
        //查询字典表，看哪些工位需要等待
        SysDictData dictData = new SysDictData();
        dictData.setDictType("station_wait_time");
        List<SysDictData> sysDictDataList = sysDictDataService.selectDictDataList(dictData);

        // Waiting is possible only when the station_wait_time dictionary has entries, and only at
        // stations whose area is one of their labels.
        boolean isWait = false;
        if (!CollectionUtils.isEmpty(sysDictDataList)) {
            isWait = true;
        }
        List<String> dictLabelList = sysDictDataList.stream().map(SysDictData::getDictLabel).collect(Collectors.toList());

        //如果点位是下料口，属于需要等待状态的点位,且只有1盘，走这个逻辑
        if (startStation.getStationType() == StationTypeEnum.RECEIVING.getValue() && dictLabelList.contains(startStation.getStationArea()) && isWait && containerCodeList.size() == 1) {
            waitOrderD = businInOrderDService.getOne(new LambdaQueryWrapper<BusinInOrderD>().eq(BusinInOrderD::getMachineCode, startStationNo)
                    .eq(BusinInOrderD::getLineStatus, OderDStatusEnum.MAKE_INVOICE.getValue()).eq(BusinInOrderD::getExtend1, "1")
                    .isNull(BusinInOrderD::getThrowFlag).last("limit 1"));
            log.info("校验该接驳位是否有等待的盘具，本订单盘数");
            //如果这个等待位有等待中的盘，且本次要呼叫的盘是2个，则继续生成AGV任务
            if (ObjectUtils.isNotEmpty(waitOrderD) && containerCodeList.size() == 2) {
                log.info("该接驳位有等待的盘{}，本次盘数为2{}，继续生成AGV任务", waitOrderD.getBoxId(), containerCodeList);
            } else if (ObjectUtils.isNotEmpty(waitOrderD)) {
                businInOrderDList.add(waitOrderD);
            }
            // When a waiting line is found, the current tray's lines are first offered to the
            // newest open pickup at this station; if that join succeeds, the waiting tray stays
            // waiting.
            if (!CollectionUtils.isEmpty(businInOrderDList) && containerCodeList.size() == 1 && businInOrderDList.size() > 0) {
                //尝试拼到该点位上一个未取货完成的取货任务上：拼的是本次盘具及其订单，等待的盘继续等待
                List<BusinInOrderD> currentOrderDList = businInOrderDService.list(new LambdaQueryWrapper<BusinInOrderD>().eq(BusinInOrderD::getMachineCode, startStationNo)
                        .in(BusinInOrderD::getBoxId, containerCodeList).eq(BusinInOrderD::getLineStatus, OderDStatusEnum.MAKE_INVOICE.getValue()));
                boolean flag = !currentOrderDList.isEmpty() && splitTrayCode(currentOrderDList, containerCodeList);
                if (flag) {
                    return AjaxResult.success("该任务已添加到AGV任务中");
                }
            }
            //没有等待的单据，把当前盘具单据标记为等待
            if (ObjectUtils.isEmpty(waitOrderD)) {
                boolean result = businInOrderDService.update(new LambdaUpdateWrapper<BusinInOrderD>().eq(BusinInOrderD::getMachineCode, startStationNo)
                        .eq(BusinInOrderD::getBoxId, containerCodeList.get(0))
                        .eq(BusinInOrderD::getLineStatus, OderDStatusEnum.MAKE_INVOICE.getValue())
                        .set(BusinInOrderD::getExtend1, "1")
                        .set(BusinInOrderD::getGroupCode, groupCode));
                if (!result) {
                    throw new RuntimeException("更新等待生成AGV任务的状态失败");
                }
                return AjaxResult.success("该任务在等待呼叫AGV");
            }
        }

        // The current trays' MAKE_INVOICE lines at this station are added, newest first.
        List<BusinInOrderD> dList = businInOrderDService.list(new LambdaQueryWrapper<BusinInOrderD>().eq(BusinInOrderD::getMachineCode, startStationNo)
                .in(BusinInOrderD::getBoxId, containerCodeList)
                .eq(BusinInOrderD::getLineStatus, OderDStatusEnum.MAKE_INVOICE.getValue()).orderByDesc(BusinInOrderD::getCreateTime));
        businInOrderDList.addAll(dList);

        // The waiting tray is appended to the request's own container list, so the task and the
        // container update below include it.
        if (ObjectUtils.isNotEmpty(waitOrderD)) {
            containerCodeList.add(waitOrderD.getBoxId());
        }

        // Outside the waiting rules, a single tray also tries first to join the newest open pickup
        // at this station.
        if (containerCodeList.size() == 1 && !businInOrderDList.isEmpty()) {
            //尝试拼到该点位上一个未取货完成的取货任务上
            boolean flag = splitTrayCode(businInOrderDList, containerCodeList);
            if (flag) {
                return AjaxResult.success("该任务已添加到AGV任务中");
            }
        }
        // The pickup task has the start station as its end, the get-goods type, in-type 0 and no
        // end station type, so no tunnel is chosen.
        DivideStationBo bo = new DivideStationBo();
        bo.setContainerCodeList(containerCodeList);
        bo.setEndStationNo(startStationNo);
        bo.setGroupCode(groupCode);
        bo.setGetPutType(TaskTypeEnum.GET_GOODS_TASK.getValue());
        bo.setPdaInType(0);
        AjaxResult ajaxResult = this.divideAreaAndTunnel(bo);
        //处理 ajaxResult 返回错误
        if (!ajaxResult.get("code").equals(200)) {
            throw new RuntimeException("错误：" + ajaxResult.get("msg"));
        }
        WcsAgvTaskInfo wcsAgvTaskInfo = (WcsAgvTaskInfo) ajaxResult.get("data");
        //任务生成了，更新订单状态
        if (!businInOrderDList.isEmpty()) {
            BusinInOrderD finalWaitOrderD = waitOrderD;
            // Lines join the waiting tray's group when there is one, or the new group otherwise;
            // they are marked as sent in extend1 and get status TAKE_PART_GOODS.
            businInOrderDList.stream().forEach(item -> {
                item.setGroupCode(ObjectUtils.isNotEmpty(finalWaitOrderD) ? finalWaitOrderD.getGroupCode() : groupCode);
                item.setExtend1("已发");
                item.setLineStatus(OderDStatusEnum.TAKE_PART_GOODS.getValue());
                item.setUpdateTime(new Date());
            });
            boolean update = businInOrderDService.saveOrUpdateBatch(businInOrderDList);
            if (!update) {
                throw new RuntimeException("已生成AGV任务，订单更新状态失败");
            }
        }
        //更新容器状态
        log.info("更新容器状态" + containerCodeList);
        // The trays' containers are marked NO_FREE, and every station of the start group gets the
        // NORMAL lock flag.
        boolean update = baseContainerService.update(new LambdaUpdateWrapper<BaseContainer>().in(BaseContainer::getContainerCode, containerCodeList).set(BaseContainer::getStatus, ContainerStausEnum.NO_FREE.getValue())
                .set(BaseContainer::getUpdateTime, new Date()));
        if (!update) {
            throw new RuntimeException("更新容器状态失败" + containerCodeList);
        }
        //更新接驳位状态
        BaseStation baseStation = baseStationService.getOne(new LambdaQueryWrapper<BaseStation>().eq(BaseStation::getStationNo, startStationNo).last("limit 1"));
        boolean updateBatchById = baseStationService.update(new LambdaUpdateWrapper<BaseStation>().eq(BaseStation::getStationCode, baseStation.getStationCode()).set(BaseStation::getLockFlag, LockFlagEnum.NORMAL.getValue()));
        if (!updateBatchById) {
            throw new RuntimeException("生成AGV任务占用接驳位失败");
        }
        // The call is recorded with the tray list as key and the order lines as value.
        KeyMapValue keyMapValue = new KeyMapValue();
        keyMapValue.setKeyWord(JSON.toJSONString(containerCodeList));
        keyMapValue.setValueText(JSON.toJSONString(businInOrderDList));
        keyMapValue.setCreateTime(new Date());
        keyMapValueMapper.insert(keyMapValue);
        return AjaxResult.success("已生成AGV搬运任务", wcsAgvTaskInfo);
    }

    /**
     * Tries to add trays to the newest pickup at the order lines' station that is GENERATED or
     * ISSUE_TO_AGV, still in state RECEIVE_TASK and of get-goods type. It succeeds only when that
     * task holds a single tray whose order line at the station is in TAKE_PART_GOODS. The lines
     * then join that task's group, the containers become NO_FREE, the station group gets NORMAL,
     * and the task's tray code grows.
     */
    private boolean splitTrayCode(List<BusinInOrderD> businInOrderDList, List<String> containerCodeList) {
        WcsAgvTaskInfo wcsAgvTaskInfo = this.getOne(new LambdaQueryWrapper<WcsAgvTaskInfo>().in(WcsAgvTaskInfo::getTaskStatus, TaskStatusEnum.GENERATED.getValue(), TaskStatusEnum.ISSUE_TO_AGV.getValue())
                .eq(WcsAgvTaskInfo::getState, AGVStateEnum.RECEIVE_TASK.getValue())
                .eq(WcsAgvTaskInfo::getGetPutType, TaskTypeEnum.GET_GOODS_TASK.getValue())
                .eq(WcsAgvTaskInfo::getLocationEndCode, businInOrderDList.get(0).getMachineCode())
                .orderByDesc(WcsAgvTaskInfo::getCreateTime).last("limit 1"));
        if (ObjectUtil.isEmpty(wcsAgvTaskInfo)) {
            return false;
        }
        //上一个取货任务只有一个盘时才可以拼盘
        if (!wcsAgvTaskInfo.getTrayCode().contains(",")) {
            // getOne without a limit raises an exception in MyBatis-Plus when more than one line
            // matches.
            BusinInOrderD businInOrderD = businInOrderDService.getOne(new LambdaQueryWrapper<BusinInOrderD>().eq(BusinInOrderD::getBoxId, wcsAgvTaskInfo.getTrayCode()).
                    eq(BusinInOrderD::getLineStatus, OderDStatusEnum.TAKE_PART_GOODS.getValue()).
                    eq(BusinInOrderD::getMachineCode, businInOrderDList.get(0).getMachineCode()));
            if (ObjectUtil.isEmpty(businInOrderD)) {
                //上个盘没有取货中的订单，不需要合并盘
                return false;
            }
            log.info("看该点位上一个取货任务由几个盘具，是否已取货完成，一个盘且没取货完成的话，可以拼上去");
            businInOrderDList.stream().forEach(item -> {
                item.setGroupCode(businInOrderD.getGroupCode());
                item.setExtend1("已发");
                item.setLineStatus(OderDStatusEnum.TAKE_PART_GOODS.getValue());
                item.setUpdateTime(new Date());
            });
            boolean update = businInOrderDService.saveOrUpdateBatch(businInOrderDList);
            if (!update) {
                throw new RuntimeException("订单更新状态失败");
            }
            log.info("更新容器状态{}", containerCodeList);
            boolean updateContainer = baseContainerService.update(new LambdaUpdateWrapper<BaseContainer>().in(BaseContainer::getContainerCode, containerCodeList).set(BaseContainer::getStatus, ContainerStausEnum.NO_FREE.getValue())
                    .set(BaseContainer::getUpdateTime, new Date()));
            if (!updateContainer) {
                throw new RuntimeException("更新容器状态失败" + containerCodeList);
            }
            log.info("更新容器状态{}", containerCodeList);
            //更新接驳位状态
            BaseStation baseStation = baseStationService.getOne(new LambdaQueryWrapper<BaseStation>().eq(BaseStation::getStationNo, businInOrderDList.get(0).getMachineCode()).last("limit 1"));
            boolean updateStation = baseStationService.update(new LambdaUpdateWrapper<BaseStation>().eq(BaseStation::getStationCode, baseStation.getStationCode()).set(BaseStation::getLockFlag, LockFlagEnum.NORMAL.getValue()));
            if (!updateStation) {
                throw new RuntimeException("生成AGV任务占用接驳位失败");
            }
            log.info("更新接驳位状态{}", baseStation);
            // The task's tray code becomes the new trays followed by the old one, joined with ",".
            // For example ["B"] plus "A" gives "B,A". The comma check above then rejects further
            // joins.
            containerCodeList.add(wcsAgvTaskInfo.getTrayCode());
            wcsAgvTaskInfo.setTrayCode(containerCodeList.stream().collect(Collectors.joining(",")));
            boolean updateWcsAgvTaskInfo = this.updateById(wcsAgvTaskInfo);
            if (!updateWcsAgvTaskInfo) {
                throw new RuntimeException("修改拼接AGV任务的托盘码失败");
            }
            log.info("该任务已添加到AGV任务{}中", wcsAgvTaskInfo);
            return true;
        }
        return false;
    }

    /**
     * 进库实时跟踪页面
     */
    @Override
    public List<InResultVo> getInAllInfo(InQueryBo bo) {
        List<InResultVo> resultVoList = wcsAgvTaskInfoMapper.getInAllInfo(bo);
        // Same map as the warnInfoMap field. For each row, the first key in map iteration order
        // that contains the tray code as a substring is used, and its last warning is shown. For
        // example, key "T1,T2" matches tray T1, and so would key "T10".
        Map<String, List<String>> warnInfoMap = WarnInfo.warnInfoMap;
        //遍历resultVoList，找到key包含托盘码的告警信息，不为空时展示最后一条
        for (InResultVo inResultVo : resultVoList) {
            // key 包含托盘码即匹配，所以循环对比而不是直接 get
            for (Map.Entry<String, List<String>> entry : warnInfoMap.entrySet()) {
                // 检查 Key 是否包含特定字符串
                if (entry.getKey().contains(inResultVo.getTrayCode())) {
                    List<String> warnInfoList = entry.getValue();
                    if (ObjectUtil.isNotEmpty(warnInfoList)) {
                        inResultVo.setWarnInfo(warnInfoList.get(warnInfoList.size() - 1));
                    }
                    break; // 找到后直接跳出循环
                }
            }
        }
        return resultVoList;
    }

    @Override
    public List<OutResultVo> getOutAllInfo(InQueryBo bo) {
        List<OutResultVo> outResultVoList = new ArrayList<>();
        List<OutResultVo> resultVoList = wcsAgvTaskInfoMapper.getOutAllInfo(bo);
        // Uses the same rule as getInAllInfo with the box id; the rows from the mapper are
        // returned with their warnings set.
        Map<String,List<String>> warnInfoMap = WarnInfo.warnInfoMap;

        for (OutResultVo outResultVo : resultVoList) {
            for (Map.Entry<String, List<String>> entry : warnInfoMap.entrySet()) {
                // 检查key中是否包含boxId
                if (entry.getKey().contains(outResultVo.getBoxId())) {
                    List<String> warnInfoList = entry.getValue();
                    if (ObjectUtil.isNotEmpty(warnInfoList)) {
                        // 设置warnInfo为最新的warnInfo
                        outResultVo.setWarnInfo(warnInfoList.get(warnInfoList.size() - 1));
                    }
                    // 找到匹配项后即可退出循环
                    break;
                }
            }

        }
        return resultVoList;
    }

    /**
     * 按站点编码中两个连字符之间的部分查询站点
     */
    private List<BaseStation> getStartAndEndStation(String stationCode) {
        // Example: "X-AB-3" has hyphens at index 1 and 4, which gives "AB". A code with fewer than
        // two hyphens makes indexOf return -1 for the second hyphen, and substring then throws.
        int firstDashIndex = stationCode.indexOf('-');
        // 从第一个连字符后查找第二个连字符
        int secondDashIndex = stationCode.indexOf('-', firstDashIndex + 1);
        // 提取两个连字符之间的字符串
        String code = stationCode.substring(firstDashIndex + 1, secondDashIndex);
        return baseStationMapper.selectList(new LambdaQueryWrapper<BaseStation>().eq(BaseStation::getStationCode, code));
    }

    /**
     * Calls AGVs again for trays that already have outbound stacker tasks, then marks their
     * receiving documents done. Nothing happens unless every tray has a task. For example, trays A
     * and B with a task only for A give one task for two trays, so no call is made and success is
     * still returned.
     */
    public AjaxResult m(List<CallAgvTaskBo> callAgvTaskBoList, List<String> startStationNoList, List<String> trayCodeList, List<String> wheelCodeList) {
        // The newest outbound task of each tray, in tray order.
        List<WcsBaseOutTaskInfo> wcsBaseOutTaskInfoList = trayCodeList.stream().map(trayCode -> wcsBaseOutTaskInfoService.getOne(new LambdaQueryWrapper<WcsBaseOutTaskInfo>()
                .eq(WcsBaseOutTaskInfo::getBoxId, trayCode).orderByDesc(WcsBaseOutTaskInfo::getId).last("limit 1"))).filter(Objects::nonNull).collect(Collectors.toList());
        //托盘数量与任务数量一致
        if (trayCodeList.size() == wcsBaseOutTaskInfoList.size()) {
            //创建移库与出库
            createMoveWork(wcsBaseOutTaskInfoList, startStationNoList, trayCodeList, wheelCodeList);
            //更新单据的状态
            // 挑出订单bo
            List<BusinInOrderSdTransBo> businInOrderSdTransBoList = callAgvTaskBoList.stream().map(CallAgvTaskBo::getBusinInOrderSdTransBo).filter(Objects::nonNull).collect(Collectors.toList());
            // 挑出收货计划bo
            List<BusinInReceivingSdTransBo> businInReceivingSdTransBoList = callAgvTaskBoList.stream().map(CallAgvTaskBo::getBusinInReceivingSdTransBo).filter(Objects::nonNull).collect(Collectors.toList());
            // Order documents take precedence; receiving documents are updated only when the call
            // carries no order.
            if (businInOrderSdTransBoList != null && businInOrderSdTransBoList.size() != 0) {
                recevingChange(businInOrderSdTransBoList);
            } else if (businInReceivingSdTransBoList != null && businInReceivingSdTransBoList.size() != 0) {
                billingChange(businInReceivingSdTransBoList);
            }

        }
        return AjaxResult.success();
    }


    /**
     * Builds one call item per outbound task, reading tray, start station and wheel code by
     * position, so those lists must be at least as long as the task list. With the station area
     * set, callAgv2 takes its pure handling branch. With no order, receiving or manual choice, it
     * also picks station type RECEIVING, so no tunnel is requested. voluntarilyOut false keeps
     * these trays out of the empty-pallet count, and callAgv2's result is not checked.
     */
    private AjaxResult createMoveWork(List<WcsBaseOutTaskInfo> wcsBaseOutTaskInfoList, List<String> startStationNoList, List<String> trayCodeList, List<String> wheelCodeList) {
        List<CallAgvTaskBo> againTaskList = new ArrayList<>();
        int i = 0;
        for (WcsBaseOutTaskInfo wcsBaseOutTaskInfo : wcsBaseOutTaskInfoList) {
            CallAgvTaskBo bo = new CallAgvTaskBo();
            bo.setTrayCode(trayCodeList.get(i));//托盘码
            bo.setStartStationNo(startStationNoList.get(i));
            BaseStation endStation = baseStationService.getOne(new LambdaQueryWrapper<BaseStation>().eq(BaseStation::getStationNo, wcsBaseOutTaskInfo.getStationNo()).last("limit 1"));
            bo.setStationArea(endStation.getStationArea());
            bo.setStationNum(endStation.getStationNum());
            bo.setWheelCode(wheelCodeList.get(i));
            bo.setVoluntarilyOut(false);//自主出库为false
            againTaskList.add(bo);
            i++;
        }
        callAgv2(againTaskList);
        return AjaxResult.success();
    }

    /**
     * 订单状态修改
     */
    private AjaxResult recevingChange(List<BusinInOrderSdTransBo> businInOrderSdTransBoList) {
        //首先查询订单汇总
        BusinInOrderS businInOrderS = businInOrderSService.getById(businInOrderSdTransBoList.get(0).getId());
        // The header id is taken from the first item, so all items are expected to share it; a
        // missing header returns an error result, which m does not inspect.
        if (businInOrderS == null) {
            return AjaxResult.error("未查询到此订单，订单汇总ID为" + businInOrderSdTransBoList.get(0).getId());
        }
        List<BusinInOrderDetailTransBo> businInOrderDetailTransBoList = businInOrderSdTransBoList.stream().map(BusinInOrderSdTransBo::getBusinInOrderDetailTransBo).collect(Collectors.toList());
        List<Long> orderDList = businInOrderDetailTransBoList.stream().map(BusinInOrderDetailTransBo::getId).collect(Collectors.toList());
        List<BusinInOrderD> businInOrderDList = businInOrderDService.list(new LambdaQueryWrapper<BusinInOrderD>().in(BusinInOrderD::getId, orderDList));
        // The lines to finish are those with the detail ids of all items; if none is found, an
        // error is returned before anything changes.
        if (businInOrderDList.size() == 0) {
            return AjaxResult.error("未查询到子订单，订单子明细ID为" + orderDList);
        }
        // This update runs before the counts below are taken, so the query below counts these
        // lines among the finished ones.
        businInOrderDService.update(new LambdaUpdateWrapper<BusinInOrderD>().
                in(BusinInOrderD::getId, orderDList).
                set(BusinInOrderD::getLineStatus, ReceivingStatusEnum.FINISHED_RECEIVING.getValue()).
                set(BusinInOrderD::getRemark, "工序流转"));
        //查询关联的部分收货及已收货明细
        List<BusinInOrderD> businInOrderDListPART = businInOrderDService.list(new LambdaQueryWrapper<BusinInOrderD>().
                eq(BusinInOrderD::getSId, businInOrderSdTransBoList.get(0).getId()).
                in(BusinInOrderD::getLineStatus, ReceivingStatusEnum.PART_RECEIVING.getValue(), ReceivingStatusEnum.FINISHED_RECEIVING.getValue()));
        int orderDCountSize = businInOrderDService.list(new LambdaQueryWrapper<BusinInOrderD>().eq(BusinInOrderD::getSId, businInOrderSdTransBoList.get(0).getId())).size();
        // The header is marked finished when part-received and finished lines, those finished here
        // or in earlier calls, cover all lines of the header. For example, 5 lines with 2 finished
        // here, 1 finished earlier and 2 part-received gives 5, so the header is finished.
        if (businInOrderDListPART.size() == orderDCountSize) {
            businInOrderSService.update(new LambdaUpdateWrapper<BusinInOrderS>().eq(BusinInOrderS::getId, businInOrderSdTransBoList.get(0).getId()).set(BusinInOrderS::getOrderStatus, ReceivingStatusEnum.FINISHED_RECEIVING.getValue()));
        }
        return AjaxResult.success();
    }



    /**
     * 收货单状态修改
     */
    private AjaxResult billingChange(List<BusinInReceivingSdTransBo> businInReceivingSdTransBoList) {
        // Mirrors recevingChange for receiving documents: the header comes from the first item,
        // and the lines, found by detail id, are set to FINISHED_RECEIVING with the remark. The
        // header is then finished when every one of its lines is part-received or finished.
        BusinInReceivingS businInReceivingS = businInReceivingSService.getById(businInReceivingSdTransBoList.get(0).getId());
        if (businInReceivingS == null) {
            return AjaxResult.error("未查询到此订单，收货汇总ID为" + businInReceivingSdTransBoList.get(0).getId());
        }
        List<BusinInReceivingDetailTransBo> businInReceivingDetailTransBoList = businInReceivingSdTransBoList.stream().map(BusinInReceivingSdTransBo::getBusinInReceivingDetailTransBo).collect(Collectors.toList());
        List<Long> recevingDList = businInReceivingDetailTransBoList.stream().map(BusinInReceivingDetailTransBo::getId).collect(Collectors.toList());
        List<BusinInReceivingD> businInReceivingDList = businInReceivingDService.list(new LambdaQueryWrapper<BusinInReceivingD>().in(BusinInReceivingD::getId, recevingDList));
        if (businInReceivingDList.size() == 0) {
            return AjaxResult.error("未查询到子订单，收货子明细ID为" + recevingDList);
        }
        //首先更新当前明细的状态
        businInReceivingDService.update(new LambdaUpdateWrapper<BusinInReceivingD>().
                in(BusinInReceivingD::getId, recevingDList).
                set(BusinInReceivingD::getLineStatus, ReceivingStatusEnum.FINISHED_RECEIVING.getValue()).
                set(BusinInReceivingD::getRemark, "工序流转"));
        //查询关联的部分收货及已收货明细
        List<BusinInReceivingD> businInReceivingDListPART = businInReceivingDService.list(new LambdaQueryWrapper<BusinInReceivingD>().
                eq(BusinInReceivingD::getSId, businInReceivingSdTransBoList.get(0).getId()).
                in(BusinInReceivingD::getLineStatus, ReceivingStatusEnum.PART_RECEIVING.getValue(), ReceivingStatusEnum.FINISHED_RECEIVING.getValue()));
        int recevingDCountSize = businInReceivingDService.list(new LambdaQueryWrapper<BusinInReceivingD>().eq(BusinInReceivingD::getSId, businInReceivingSdTransBoList.get(0).getId())).size();
        // This uses the same rule as for orders. For example, 4 lines with 1 finished here, 1
        // finished earlier and 2 part-received gives 4, so the receiving header is finished.
        if (businInReceivingDListPART.size() == recevingDCountSize) {
            businInReceivingSService.update(new LambdaUpdateWrapper<BusinInReceivingS>().eq(BusinInReceivingS::getId, businInReceivingSdTransBoList.get(0).getId()).set(BusinInReceivingS::getOrderStatus, ReceivingStatusEnum.FINISHED_RECEIVING.getValue()));
        }
        return AjaxResult.success();
    }
}
