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
import org.springframework.util.CollectionUtils;
import org.springframework.web.client.RestTemplate;

/**
 * AGV task service implementation.
 */
@Service
@RequiredArgsConstructor
public class WcsAgvTaskInfoServiceImpl extends ServiceImpl<WcsAgvTaskInfoMapper, WcsAgvTaskInfo> implements IWcsAgvTaskInfoService {

    private static final Logger log = LoggerFactory.getLogger(WcsAgvTaskInfoServiceImpl.class);

    private final Object $lock = new Object[0];

    private final AGVProperties agvProperties;

    private final WcsAgvTaskInfoMapper wcsAgvTaskInfoMapper;

    private final WcsBaseLocationMapper wcsBaseLocationMapper;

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

    private final RestTemplate restTemplate;

    private final StockLotMapper stockLotMapper;

    private final BaseContainerInfoMapper baseContainerInfoMapper;

    private final KeyMapValueMapper keyMapValueMapper;

    private final WMSUnirestClient wmsUnirestClient;

    private final IStockLotService stockLotService;

    private final IEcsPlcConnectService ecsPlcConnectService;

    private final String AIP = "10.11.19.41";

    private final String BIP = "10.11.19.31";

    Map<String, List<String>> warnInfoMap = WarnInfo.warnInfoMap;

    /**
     * Builds the task from the signal's start and end addresses, gives it a generated AGV task
     * code, and saves it.
     */
    @Override
    public Result sendTask(SendTaskToAGVBo bo) {
        //获取起始位置
        WcsAgvTaskInfo wcsagvtaskinfo = getStartAndEndAddressBySignal(bo.getSignalType());
        //获取任务号
        Result<String> goodNum = sysSeqManaService.generatorCodeV2(NumberPreEnum.AGV.getValue(), NumberPreEnum.AGV.getType(), 42L, "operator001");
        // The task code is the data of the sequence-generator result, using the AGV prefix and
        // type.
        String taskCode = goodNum.getData();
        wcsagvtaskinfo.setTaskCode(taskCode)
                .setTrayCode(bo.getTrayCode())
                .setTaskType(1)
                .setCreateTime(new Date())
                .setUpdateTime(new Date())
                .setTrayCode(bo.getTrayCode());
        //生成任务
        this.save(wcsagvtaskinfo);
        return Result.ok();
    }

    /**
     * Picks the start and end locations for a signal and sets the initial status. An entry signal
     * marks the chosen end location as occupied, and an exception-area signal frees its start
     * location.
     */
    @Transactional(rollbackFor = Exception.class)
    public WcsAgvTaskInfo getStartAndEndAddressBySignal(Integer signalType) {
        // 初始化任务状态为已生成
        Integer code = TaskStatusEnum.GENERATED.getValue();
        // 查询起点地址
        WcsBaseLocation wcsBaseLocation = wcsBaseLocationService.lambdaQuery().eq(WcsBaseLocation::getLocationColumn, signalType).one();
        // The signal type is matched against the location column, so a signal with no matching
        // location is treated as invalid.
        if (wcsBaseLocation == null) {
            throw new ServiceException("信号不合法");
        }
        // The start address is the row of the location whose column equals the signal type.
        String start = wcsBaseLocation.getLocationRow();
        // 查询空闲终点地址
        List<WcsBaseLocation> list = wcsBaseLocationService.lambdaQuery().eq(WcsBaseLocation::getStationFlag, 1).eq(WcsBaseLocation::getLocationStatus, 0).list();
        // With no free station location (flag 1, status 0) the method throws before any location
        // status is changed.
        if (CollectionUtils.isEmpty(list)) {
            throw new ServiceException("没有空闲终点货位");
        }
        // Takes the first free station location in the order the query returns it, and uses its
        // row as the end address.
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
            // Releases the location for this signal by setting its status back to 0.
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
        return wcsBaseLocationMapper.queryAddressBySignal(signalType);
    }

    @Override
    public List<GetAllVehicleStatusVo> getAllVehicleStatus() {
        String response = HttpUtils.sendGet("http://10.11.21.141:8002/api/Vehicle/GetAllVehicleStatus");
        // The vehicle service answers with a JSON array, and each element maps to one vehicle
        // status.
        return JSON.parseArray(response, GetAllVehicleStatusVo.class);
    }


    /**
     * Synchronized on this instance, so cancels handled by this bean run one at a time.
     */
    @Override
    public synchronized TaskVo cancelTask(Integer id) throws IOException {
        WcsAgvTaskInfo wcsAgvTaskInfo = this.lambdaQuery().eq(WcsAgvTaskInfo::getId, id).one();
        if (wcsAgvTaskInfo == null) {
            throw new ServiceException("任务不存在");
        }
        // An already cancelled task is rejected first so it gets its own message instead of the
        // not-issued one.
        if (wcsAgvTaskInfo.getTaskStatus() == TaskStatusEnum.CANCEL_TASK.getValue()) {
            throw new ServerException("任务已经取消过了");
        }
        // Only tasks in ISSUE_TO_AGV status are cancelled. Any other status, including a freshly
        // generated task, is rejected here.
        if (!wcsAgvTaskInfo.getTaskStatus().equals(TaskStatusEnum.ISSUE_TO_AGV.getValue())) {
            throw new ServerException("该任务没有被AGV执行，无需取消");
        }
        Map<String, String> map = new HashMap<String, String>();
        // The AGV cancel endpoint identifies the task by InterCode, which is our task code.
        map.put("InterCode", wcsAgvTaskInfo.getTaskCode());
        String response;
        TaskVo taskVo;
        //TODO 只要取消任务成功才往后走，如果没有成功一直取消（不知道有没有这个必要）
        do {
            // The cancel request is re-sent until the returned result flag is true. The status
            // update below runs only after a confirmed cancel.
            response = HttpClientUtil.doPost4Json("http://10.11.21.141:8002/api/InterfaceTask/CancelTask", map);
            taskVo = JSON.parseObject(response, TaskVo.class);
        } while (!taskVo.getResult());

        // This only changes the in-memory object. The update on the next line is what persists the
        // change.
        wcsAgvTaskInfo.setTaskStatus(TaskStatusEnum.CANCEL_TASK.getValue());
        // Sets the cancel status and error code "1" and clears State in a single update.
        this.lambdaUpdate().eq(WcsAgvTaskInfo::getId, wcsAgvTaskInfo.getId()).set(WcsAgvTaskInfo::getTaskStatus, TaskStatusEnum.CANCEL_TASK.getValue()).set(WcsAgvTaskInfo::getErrorCode, "1").set(WcsAgvTaskInfo::getState, null).update();
        return taskVo;
    }

    @Override
    public WcsAgvTaskInfo queryTask() {
        return wcsAgvTaskInfoMapper.queryTask();
    }


}
