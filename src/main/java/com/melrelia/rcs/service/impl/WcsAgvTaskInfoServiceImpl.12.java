package com.melrelia.rcs.service.impl;

import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.melrelia.common.core.domain.AjaxResult;
import com.melrelia.common.core.domain.entity.SysDictData;
import com.melrelia.common.domain.KeyMapValue;
import com.melrelia.common.mapper.KeyMapValueMapper;
import com.melrelia.common.utils.StringUtils;
import com.melrelia.rcs.bo.AgvOrDdjScanCode;
import com.melrelia.rcs.bo.DivideStationBo;
import com.melrelia.rcs.bo.InQueryBo;
import com.melrelia.rcs.domain.WcsAgvTaskInfo;
import com.melrelia.rcs.enums.AGVStateEnum;
import com.melrelia.rcs.enums.TaskStatusEnum;
import com.melrelia.rcs.enums.TaskTypeEnum;
import com.melrelia.rcs.mapper.WcsAgvTaskInfoMapper;
import com.melrelia.rcs.service.IWcsAgvTaskInfoService;
import com.melrelia.rcs.vo.InResultVo;
import com.melrelia.system.service.ISysDictDataService;
import com.melrelia.wcs.WarnInfo;
import com.melrelia.wcs.domain.BaseStation;
import com.melrelia.wcs.enums.wcsBaseLocation.LockFlagEnum;
import com.melrelia.wcs.enums.wcsBaseLocation.StationTypeEnum;
import com.melrelia.wcs.mapper.BaseStationMapper;
import com.melrelia.wcs.service.IBaseStationService;
import com.melrelia.wms.domain.BaseContainer;
import com.melrelia.wms.domain.BusinInOrderD;
import com.melrelia.wms.enums.ContainerStausEnum;
import com.melrelia.wms.enums.OderDStatusEnum;
import com.melrelia.wms.service.IBaseContainerService;
import com.melrelia.wms.service.IBusinInOrderDService;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Service
@RequiredArgsConstructor
public class WcsAgvTaskInfoServiceImpl extends ServiceImpl<WcsAgvTaskInfoMapper, WcsAgvTaskInfo> implements IWcsAgvTaskInfoService {
    private static final Logger log = LoggerFactory.getLogger(WcsAgvTaskInfoServiceImpl.class);
    private final WcsAgvTaskInfoMapper wcsAgvTaskInfoMapper;
    private final IBaseStationService baseStationService;
    private final IBusinInOrderDService businInOrderDService;
    private final BaseStationMapper baseStationMapper;
    private final IBaseContainerService baseContainerService;
    private final ISysDictDataService sysDictDataService;
    private final KeyMapValueMapper keyMapValueMapper;
    Map<String, List<String>> warnInfoMap = WarnInfo.warnInfoMap;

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
        // checkStationFlag is unboxed here, so callers must set it. Flag 1 is rejected only when
        // both the end station number and the end station type are empty.
        if (checkStationFlag == 1 && StringUtils.isEmpty(endStationNo) && ObjectUtils.isEmpty(endStationType)) {
            throw new RuntimeException("根据接驳位所处工序，校验是否呼叫AGV到接驳位，传参为空");
        }
        log.info("根据接驳位所处工序，校验是否呼叫AGV到接驳位，校验参数通过");
        BaseStation startStation = null;

        // Empty station numbers are dropped, so an omitted end station is not looked up.
        // startStation stays null if the start number was empty.
        List<String> filteredList = stationNoList.stream()
                .filter(StringUtils::isNotEmpty)
                .collect(Collectors.toList());

        //首先校验接驳口正确性
        for (String stationNo : filteredList) {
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
        // Flag 0 only checks that the stations exist. It creates no task and changes no state.
        if (checkStationFlag == 0) {
            return AjaxResult.success();
        }
        List<BusinInOrderD> businInOrderDList = new ArrayList<>();
        //进入等待状态的订单
        BusinInOrderD waitOrderD = null;
        // Random eight-digit group code from 10000000 to 99999999, because nextInt excludes the
        // upper bound. It is shared by every order this call writes.
        String groupCode = Integer.toString(ThreadLocalRandom.current().nextInt(10000000, 100000000));
        //查询字典表，看哪些工位需要等待
        SysDictData dictData = new SysDictData();
        dictData.setDictType("station_wait_time");
        List<SysDictData> sysDictDataList = sysDictDataService.selectDictDataList(dictData);

        boolean isWait = false;
        if (!CollectionUtils.isEmpty(sysDictDataList)) {
            isWait = true;
        }
        List<String> dictLabelList = sysDictDataList.stream().map(SysDictData::getDictLabel).collect(Collectors.toList());

        //如果点位是下料口，属于需要等待状态的点位,且只有1盘，走这个逻辑
        if (startStation.getStationType() == StationTypeEnum.RECEIVING.getValue() && dictLabelList.contains(startStation.getStationArea()) && isWait && containerCodeList.size() == 1) {
            // Finds one order at this station that is still in MAKE_INVOICE, marked waiting
            // (extend1 "1") and has no throw flag.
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
            if (!CollectionUtils.isEmpty(businInOrderDList) && containerCodeList.size() == 1 && businInOrderDList.size() > 0) {
                //尝试拼到该点位上一个未取货完成的取货任务上
                boolean flag = splitTrayCode(businInOrderDList, containerCodeList);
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

        // Orders for the sent containers at this station that are still in MAKE_INVOICE, newest
        // first.
        List<BusinInOrderD> dList = businInOrderDService.list(new LambdaQueryWrapper<BusinInOrderD>().eq(BusinInOrderD::getMachineCode, startStationNo)
                .in(BusinInOrderD::getBoxId, containerCodeList)
                .eq(BusinInOrderD::getLineStatus, OderDStatusEnum.MAKE_INVOICE.getValue()).orderByDesc(BusinInOrderD::getCreateTime));
        businInOrderDList.addAll(dList);

        // The waiting tray is added to the request's own list, so the task carries both trays; for
        // example ["A"] becomes ["A", "B"]. Because the list now has two entries, the join attempt
        // below is skipped.
        if (ObjectUtils.isNotEmpty(waitOrderD)) {
            containerCodeList.add(waitOrderD.getBoxId());
        }

        if (containerCodeList.size() == 1 && !businInOrderDList.isEmpty()) {
            //尝试拼到该点位上一个未取货完成的取货任务上
            boolean flag = splitTrayCode(businInOrderDList, containerCodeList);
            if (flag) {
                return AjaxResult.success("该任务已添加到AGV任务中");
            }
        }
        DivideStationBo bo = new DivideStationBo();
        bo.setContainerCodeList(containerCodeList);
        // The station where trays are picked up is set as the task's end station. splitTrayCode
        // relies on this when it matches pick tasks by location end code against the order's
        // machine code.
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
            businInOrderDList.stream().forEach(item -> {
                // When a waiting order exists, every order takes its group code so the pair stays
                // in one group. Otherwise they take the random code generated above.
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
        // Every container in the list, including a joined waiting tray, is marked NO_FREE. An
        // update that matches no row throws.
        boolean update = baseContainerService.update(new LambdaUpdateWrapper<BaseContainer>().in(BaseContainer::getContainerCode, containerCodeList).set(BaseContainer::getStatus, ContainerStausEnum.NO_FREE.getValue())
                .set(BaseContainer::getUpdateTime, new Date()));
        if (!update) {
            throw new RuntimeException("更新容器状态失败" + containerCodeList);
        }
        //更新接驳位状态
        BaseStation baseStation = baseStationService.getOne(new LambdaQueryWrapper<BaseStation>().eq(BaseStation::getStationNo, startStationNo).last("limit 1"));
        // The station is looked up by number but updated by station code.
        boolean updateBatchById = baseStationService.update(new LambdaUpdateWrapper<BaseStation>().eq(BaseStation::getStationCode, baseStation.getStationCode()).set(BaseStation::getLockFlag, LockFlagEnum.NORMAL.getValue()));
        if (!updateBatchById) {
            throw new RuntimeException("生成AGV任务占用接驳位失败");
        }
        // Records the containers and their orders as JSON in one key/value row. The insert result
        // is not checked.
        KeyMapValue keyMapValue = new KeyMapValue();
        keyMapValue.setKeyWord(JSON.toJSONString(containerCodeList));
        keyMapValue.setValueText(JSON.toJSONString(businInOrderDList));
        keyMapValue.setCreateTime(new Date());
        keyMapValueMapper.insert(keyMapValue);
        return AjaxResult.success("已生成AGV搬运任务", wcsAgvTaskInfo);
    }

    /**
     * Joins the containers to the newest pick task at the first order's station whose status is
     * GENERATED or ISSUE_TO_AGV and whose state is RECEIVE_TASK. Returns true only when it joined.
     * All orders are taken to share the first order's machine code, and the list must not be
     * empty.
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
            // Joining is allowed only while the earlier tray's order at this station is still in
            // TAKE_PART_GOODS.
            BusinInOrderD businInOrderD = businInOrderDService.getOne(new LambdaQueryWrapper<BusinInOrderD>().eq(BusinInOrderD::getBoxId, wcsAgvTaskInfo.getTrayCode()).
                    eq(BusinInOrderD::getLineStatus, OderDStatusEnum.TAKE_PART_GOODS.getValue()).
                    eq(BusinInOrderD::getMachineCode, businInOrderDList.get(0).getMachineCode()));
            if (ObjectUtil.isEmpty(businInOrderD)) {
                //上个盘没有取货中的订单，不需要合并盘
                return false;
            }
            log.info("看该点位上一个取货任务由几个盘具，是否已取货完成，一个盘且没取货完成的话，可以拼上去");
            businInOrderDList.stream().forEach(item -> {
                // Joined orders take the earlier order's group code so both trays form one group.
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
            // The task's tray code becomes the new trays followed by the old one, joined with ",
            // ". For example ["B"] plus "A" gives "B, A". The comma check above then rejects
            // further joins.
            containerCodeList.add(wcsAgvTaskInfo.getTrayCode());
            wcsAgvTaskInfo.setTrayCode(containerCodeList.stream().collect(Collectors.joining(", ")));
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
}
