package com.melrelia.rcs.service.impl;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.github.xingshuangs.iot.protocol.s7.enums.EPlcType;
import com.github.xingshuangs.iot.protocol.s7.serializer.S7Serializer;
import com.github.xingshuangs.iot.protocol.s7.service.S7PLC;
import com.melrelia.common.core.domain.AjaxResult;
import com.melrelia.common.core.domain.Result;
import com.melrelia.common.core.page.TableDataInfo;
import com.melrelia.common.exception.ServiceException;
import com.melrelia.common.utils.StringUtils;
import com.melrelia.rcs.bo.CallAgvTaskBo;
import com.melrelia.rcs.bo.FunctionalCommandBo;
import com.melrelia.rcs.bo.PageTaskBo;
import com.melrelia.rcs.bo.SendTaskBo;
import com.melrelia.rcs.bo.UpdateTaskBo;
import com.melrelia.rcs.domain.GetStashPlcSignal;
import com.melrelia.rcs.domain.WcsAgvTaskInfo;
import com.melrelia.rcs.domain.WcsBaseLocation;
import com.melrelia.rcs.enums.TaskTypeEnum;
import com.melrelia.rcs.mapper.WcsAgvTaskInfoMapper;
import com.melrelia.rcs.mapper.WcsBaseLocationMapper;
import com.melrelia.rcs.properties.PlcProperties;
import com.melrelia.rcs.service.IWcsAgvTaskInfoService;
import com.melrelia.rcs.service.IWcsBaseLocationService;
import com.melrelia.rcs.utils.HttpClientUtil;
import com.melrelia.rcs.vo.TaskVo;
import com.melrelia.wcs.domain.BaseContainerInfo;
import com.melrelia.wcs.mapper.BaseContainerInfoMapper;
import com.melrelia.wms.domain.StockLot;
import com.melrelia.wms.mapper.StockLotMapper;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class WcsAgvTaskInfoServiceImpl extends ServiceImpl<WcsAgvTaskInfoMapper, WcsAgvTaskInfo> implements IWcsAgvTaskInfoService {

    private static final Logger log = LoggerFactory.getLogger(WcsAgvTaskInfoServiceImpl.class);
    private final WcsBaseLocationMapper wcsBaseLocationMapper;
    private final PlcProperties plcProperties;
    private final IWcsBaseLocationService wcsBaseLocationService;
    private final StockLotMapper stockLotMapper;
    private final BaseContainerInfoMapper baseContainerInfoMapper;

    @Override
    public Result updateTask(UpdateTaskBo bo) {
        // The start and end are compared only when both are given. A request that changes just one
        // side is not checked against the value already stored.
        if (StringUtils.isNotEmpty(bo.getStart()) && StringUtils.isNotEmpty(bo.getEnd())) {
            if (bo.getStart().equals(bo.getEnd())) {
                throw new ServiceException("起始和终点位置相同");
            }
        }
        // Only non-empty fields are written, so an empty start, end or tray code leaves the stored
        // value unchanged. The update time is refreshed on every call.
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
        Page<WcsAgvTaskInfo> queryPage = lambdaQuery().eq(StringUtils.isNotEmpty(page.getState()), WcsAgvTaskInfo::getState, page.getState())
                .eq(StringUtils.isNotEmpty(page.getErrorCode()), WcsAgvTaskInfo::getErrorCode, page.getErrorCode())
                .like(StringUtils.isNotEmpty(page.getTaskCode()), WcsAgvTaskInfo::getTaskCode, page.getTaskCode())
                .eq(page.getTaskType() != null, WcsAgvTaskInfo::getTaskType, page.getTaskType())
                .eq(page.getTaskStatus() != null, WcsAgvTaskInfo::getTaskStatus, page.getTaskStatus())
                .like(StringUtils.isNotEmpty(page.getTrayCode()), WcsAgvTaskInfo::getTrayCode, page.getTrayCode())
                .like(StringUtils.isNotEmpty(page.getAgvCode()), WcsAgvTaskInfo::getAgvCode, page.getAgvCode())
                .page(page.toMpPageDefaultSortByCreateTimeDesc());
        // An empty page returns null rows with a total of 0, not an empty list.
        if (CollectionUtils.isEmpty(queryPage.getRecords())) {
            return new TableDataInfo(null, 0);
        }
        // The total is narrowed to int for TableDataInfo.
        return new TableDataInfo(queryPage.getRecords(), (int) queryPage.getTotal());
    }

    @Override
    public AjaxResult isTakeOrPut(String address) {
        // The mapper turns the location address into a PLC bit address. An empty result means the
        // location has no allow signal.
        String plcAddress = wcsBaseLocationMapper.queryAllowPlcAddress(address);
        if (StringUtils.isEmpty(plcAddress)) {
            throw new ServiceException("地址有误");
        }
        boolean isAllow = false;
        S7PLC s7PLC = null;
        try {
            // A new S1200 connection is opened on each call and closed in the finally block, even
            // when the read or the switch throws.
            s7PLC = new S7PLC(EPlcType.S1200, plcProperties.getIp());
            S7Serializer s7Serializer = S7Serializer.newInstance(s7PLC);
            // The whole signal block is read at once, and then the field matching the bit address
            // is chosen.
            GetStashPlcSignal getPlcSignal = s7Serializer.read(GetStashPlcSignal.class);
            // Each case must match the exact bit-address string returned by the mapper. Any other
            // address reaches the default branch.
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
        } finally {
            if (s7PLC != null) {
                s7PLC.close();
            }
        }
        return AjaxResult.success(isAllow);
    }

    @Override
    public TaskVo jsFunctionalCommand(FunctionalCommandBo bo) {
        String url = "http://10.11.21.141:8002/api/Vehicle/FunctionalCommand";
        Map<String,String> map = new HashMap<>();
        map.put("FunctionCode",bo.getFunctionCode());
        map.put("SalverType",bo.getSalverType());
        map.put("AreaCode",bo.getAreaCode());
        map.put("Properties",bo.getProperties());
        TaskVo taskVo;
        String response = null;
        try {
            // An IOException from the post is logged and rethrown unchecked, so the caller gets no
            // TaskVo.
            response = HttpClientUtil.doPost4Json(url, map);
        } catch (IOException e) {
            log.error("请求地址失败...");
            throw new RuntimeException("请求地址失败...");
        }
        // The response body is mapped straight onto TaskVo without further checks.
        taskVo = JSON.parseObject(response, TaskVo.class);

        return taskVo;
    }

    @Override
    public TaskVo jsSendTask(SendTaskBo bo) {
        TaskVo taskVo = new TaskVo();
        // Every stored task is loaded so that the incoming inter code can be checked against all
        // existing task codes.
        List<WcsAgvTaskInfo> taskInfoList = this.list();
        List<String> taskCodeList = taskInfoList.stream().map(WcsAgvTaskInfo::getTaskCode).collect(Collectors.toList());
        if (taskCodeList.contains(bo.getInterCode())) {
            log.error("任务号重复...");
            throw new RuntimeException("任务号重复...");
        }

        //起点位置，是个体
        WcsBaseLocation startLocation = wcsBaseLocationService.lambdaQuery().eq(WcsBaseLocation::getLocationColumn, bo.getBeginLoc()).one();
        //终点位置，是个列表
        List<WcsBaseLocation> wcsBaseLocationList = wcsBaseLocationService.lambdaQuery()
                .eq(WcsBaseLocation::getLocationColumn, bo.getEndLoc())
                .eq(WcsBaseLocation::getLocationStatus, 0)
                .list();
        // Start and end locations are matched by column only. End locations must also have status
        // 0, which the error messages treat as free.
        switch (TaskTypeEnum.findByDesc(bo.getTaskType())){
            //只有终点
            case CHARGE:
            case TAKE_GOODS_WALKING:
            case GET_GOODS_TASK:
            case PUT_GOODS_TASK:
            case PUT_GOODS_WAITING:
                // These task types need only a free end location. A missing start location is
                // allowed.
                if (ObjectUtils.isEmpty(wcsBaseLocationList)){
                    log.error("没有空闲终点货位...");
                    throw new ServiceException("没有空闲终点货位...");
                }
                break;
            //都需要
            case GET_OR_PUT_GOODS:
            case GET_GOODS_WALKING:
            case GET_PUT_GOODS_WAITING:
                // These task types need both a start location and at least one free end location.
                if (ObjectUtils.isEmpty(startLocation) || ObjectUtils.isEmpty(wcsBaseLocationList)){
                    log.error("没有起点货位或空闲终点货位...");
                    throw new ServiceException("没有起点货位或空闲终点货位...");
                }
                break;
            default:break;
        }
        // The start text parts stay null when the start location or the field is missing.
        String startRow = null;
        if (startLocation != null && StringUtils.isNotEmpty(startLocation.getLocationRow())){
            startRow = "起点货位为：" + startLocation.getLocationRow() + "排";
        }
        String startColumn = null;
        if (startLocation != null && StringUtils.isNotEmpty(startLocation.getLocationColumn())){
            startColumn = startLocation.getLocationColumn() + "列";
        }
        String startLayer = null;
        if (startLocation != null && StringUtils.isNotEmpty(startLocation.getLocationLayer())){
            startLayer = startLocation.getLocationLayer() + "层";
        }
        //选一个合适的终点货位
        WcsBaseLocation endLocation = wcsBaseLocationList.get(0);
        // The task is only described in the returned text. No task record is written here.
        taskVo.setResult(true);
        taskVo.setExplain("给AGV下发任务：" + startRow + startColumn + startLayer + "终点货位为：" +
                endLocation.getLocationRow() + "排" + endLocation.getLocationColumn() + "列" + endLocation.getLocationLayer() + "层");
        return taskVo;
    }

    public void cleanRubbishData(List<CallAgvTaskBo> callAgvTaskBoList) {

        // Tray codes that are null or empty are skipped, and duplicates are processed once.
        List<String> boxList = callAgvTaskBoList.stream()
                .map(CallAgvTaskBo::getTrayCode).filter(e -> !(e == null || e.isEmpty())).distinct().collect(Collectors.toList());
        for (String trayCode : boxList) {


            StockLot stockLot = stockLotMapper.queryBoxIdIsExistWMS(trayCode);
            // Only container records created more than one hour ago are considered. When several
            // match, the one with the highest id is used.
            BaseContainerInfo baseContainerInfo = baseContainerInfoMapper.selectOne(new LambdaQueryWrapper<BaseContainerInfo>()
                    .eq(BaseContainerInfo::getBoxId, trayCode)
                    .lt(BaseContainerInfo::getCreateTime, LocalDateTime.now().minusHours(1))
                    .orderByDesc(BaseContainerInfo::getId)
                    .last("limit 1"));
            // When there is WMS stock but no matching container record, only the WMS stock row is
            // deleted.
            if (stockLot != null && baseContainerInfo == null) {
                int i = stockLotMapper.deleteById(stockLot);
                //有wms库存没有mcs库存
                log.error("1、容器号：{}，库存状态为有wms库存预占，已经删除预占库存，i：{}",trayCode,i);
            }

            if (stockLot != null && baseContainerInfo != null) {
                //有wms库存，并且有mcs库存
                if (baseContainerInfo.getLocation() != 1){
                    throw new RuntimeException("容器号状态为在库内，自动清除错误！");
                }
                int i = stockLotMapper.deleteById(stockLot);
                int j = baseContainerInfoMapper.deleteById(baseContainerInfo);
                log.error("2、容器号：{}，库存状态为库外，已经删除原有库存，i：{},j：{}",trayCode,i,j);
            }

            // When there is a container record but no WMS stock row, the container record is
            // removed.
            if (stockLot == null && baseContainerInfo != null) {
                //有MCS库存,没有wms库存，已自动清理
                int i = stockLotMapper.deleteById(stockLot);
                int j = baseContainerInfoMapper.deleteById(baseContainerInfo);
                log.error("3、容器号：{}，有MCS库存,没有WMS库存，已自动清理，已经删除原有库存，i：{},j：{}",trayCode,i,j);
            }
        }
    }

}
