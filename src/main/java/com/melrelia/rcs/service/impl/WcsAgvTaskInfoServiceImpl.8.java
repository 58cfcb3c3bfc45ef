package com.melrelia.rcs.service.impl;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.melrelia.common.core.domain.AjaxResult;
import com.melrelia.common.core.page.TableDataInfo;
import com.melrelia.common.utils.StringUtils;
import com.melrelia.common.utils.bean.BeanUtils;
import com.melrelia.rcs.bo.AgvOrDdjScanCode;
import com.melrelia.rcs.bo.WcsAgvTaskInfoQueryBo;
import com.melrelia.rcs.domain.WcsAgvTaskInfo;
import com.melrelia.rcs.domain.WcsAgvTaskInfoHis;
import com.melrelia.rcs.enums.AGVStateEnum;
import com.melrelia.rcs.enums.TaskStatusEnum;
import com.melrelia.rcs.enums.TaskTypeEnum;
import com.melrelia.rcs.mapper.WcsAgvTaskInfoMapper;
import com.melrelia.rcs.service.IWcsAgvTaskInfoHisService;
import com.melrelia.rcs.service.IWcsAgvTaskInfoService;
import com.melrelia.wcs.domain.BaseStation;
import com.melrelia.wcs.domain.WcsBaseInTaskInfo;
import com.melrelia.wcs.domain.WcsBaseOutTaskInfo;
import com.melrelia.wcs.enums.TaskInStatus;
import com.melrelia.wcs.service.IWcsBaseInTaskInfoService;
import com.melrelia.wcs.service.IWcsBaseOutTaskInfoService;
import com.melrelia.wms.domain.BusinInOrderD;
import com.melrelia.wms.mapper.BaseContainerMapper;
import com.melrelia.wms.service.IBusinInOrderDService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

/**
 * AGV task queries and the scan-check entry point used by PDA, AGV and stacker scans.
 */
@Service
@RequiredArgsConstructor
public class WcsAgvTaskInfoServiceImpl extends ServiceImpl<WcsAgvTaskInfoMapper, WcsAgvTaskInfo> implements IWcsAgvTaskInfoService {

    private static final Logger log = LoggerFactory.getLogger(WcsAgvTaskInfoServiceImpl.class);
    private final IWcsBaseInTaskInfoService wcsBaseInTaskInfoService;
    private final IWcsBaseOutTaskInfoService wcsBaseOutTaskInfoService;
    private final IBusinInOrderDService businInOrderDService;
    private final IWcsAgvTaskInfoHisService wcsAgvTaskInfoHisService;
    private final BaseContainerMapper baseContainerMapper;

    /**
     * Reads from the history service, not this service's own table. Task code and tray code match
     * by substring; the other filters match exactly.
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
        // An empty page returns null rows with total 0, not an empty list.
        if (CollectionUtils.isEmpty(wcsAgvTaskInfoPage.getRecords())) {
            return new TableDataInfo(null, 0);
        }
        // The total is narrowed to int for the table result.
        return new TableDataInfo(wcsAgvTaskInfoPage.getRecords(), (int) wcsAgvTaskInfoPage.getTotal());
    }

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
            // With no state given, rows whose AGV has already laid down its goods are hidden.
            query.ne(WcsAgvTaskInfo::getState, AGVStateEnum.LAY_DOWN_GOODS.getValue());
        }
        // 已生成、已下发状态
        if (StringUtils.isNotBlank(bo.getTaskStatus())) {
            query.eq(WcsAgvTaskInfo::getTaskStatus, bo.getTaskStatus());
        } else {
            // With no task status given, only generated tasks and tasks issued to the AGV are
            // listed.
            query.in(WcsAgvTaskInfo::getTaskStatus, TaskStatusEnum.GENERATED.getValue(), TaskStatusEnum.ISSUE_TO_AGV.getValue());
        }
        if (StringUtils.isNotBlank(bo.getTaskStatus())) {
            query.eq(StringUtils.isNotBlank(bo.getTaskStatus()), WcsAgvTaskInfo::getTaskStatus, bo.getTaskStatus());
        }

        // 增加条件：仅查询时间差不超过2小时的记录
        query.apply("TIMESTAMPDIFF(MINUTE, create_time, NOW()) <= 120");

        // （taskType=1 或 taskType=2）
        query.and(q -> q.nested(qw -> qw.eq(WcsAgvTaskInfo::getTaskType, 1)).or().eq(WcsAgvTaskInfo::getTaskType, 2));
        // The filters above also keep only rows created within the last 120 minutes, computed by
        // the database clock rather than the application's.
        query.orderByDesc(WcsAgvTaskInfo::getCreateTime);
        Page<WcsAgvTaskInfo> wcsAgvTaskInfoPage = this.page(page, query);

        // 增加目标工作站以及货物名称
        List<WcsAgvTaskInfo> records = wcsAgvTaskInfoPage.getRecords();
        // Returns before enrichment so that no lookups run on an empty page.
        if (CollectionUtils.isEmpty(records)) {
            return new TableDataInfo(null, 0);
        }

        records.forEach(r -> {
            String trayCode = r.getTrayCode();

            // Task type 1 reads inbound task rows and type 2 reads outbound task rows. The list
            // query admits only these two types.
            if (StringUtils.isNotBlank(trayCode) && r.getTaskType() == 1) {
                List<String> boxIds = Arrays.asList(trayCode.split(","));
                // goodName1 takes the first container's name. Each later container overwrites
                // goodName2, so "C1,C2,C3" leaves C1 and C3.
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
                    // Each id must parse as a long. createBy ends up as the creator of the last id
                    // in the string that has a matching inbound task.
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
                    // Outbound ids follow the same rule. Product names fill goodName1 and then
                    // goodName2 in id order, and the last match sets createBy.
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


            // Start and end are cleared first, so a code with no matching station shows as null
            // rather than the raw code. Otherwise the first station's remark replaces it.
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

        // The total comes from the page query, so the enrichment step never changes it.
        return new TableDataInfo(records, (int) wcsAgvTaskInfoPage.getTotal());
    }

    /**
     * Runtime exceptions roll back the order and inbound-task flag updates. Paths that return
     * success after createThrowTask commit that task.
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
        // Builds the ids to check: non-blank container codes first, then the tray code last.
        // Duplicates are kept. For example, ["A", " ", null] with tray "T" gives ["A", "T"].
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
        try {
            businInOrderD = checkContainerCode(filteredList, agvDdjScanFlag, pdaInType);
        } catch (Exception e) {
            //pad校验失败这边直接提示
            if (agvDdjScanFlag == 0) {
                throw new RuntimeException("托盘码的状态及库存未通过" + filteredList);
            } else {
                // For AGV (flag 1) or stacker (flag 2) scans, a failed container check does not
                // throw back to the caller. Instead it creates a task that moves the load to the
                // exception area, and returns success. Only PDA scans (flag 0) get an error.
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
                wcsAgvTaskInfo = checkTrayCode(taskCode, trayCode, endStationNo, pdaInType);
            } catch (Exception e) {
                String value = agvOrDdjScanCode.getAgvDdjScanFlag() == 1 ? TaskTypeEnum.PUT_GOODS_TASK.getDesc() : TaskTypeEnum.GET_OR_PUT_GOODS.getDesc();
                log.info(scanType + "失败，下发" + value + "的AGV任务拉到异常处理区");
                String getPutType = agvOrDdjScanCode.getAgvDdjScanFlag() == 1 ? TaskTypeEnum.PUT_GOODS_TASK.getValue() : TaskTypeEnum.GET_OR_PUT_GOODS.getValue();
                createThrowTask(agvDdjScanFlag, endStationNo, getPutType, pdaInType, e.toString());
                return AjaxResult.success();
            }
            log.info(scanType + "比对成功！");
            // pdaInType 1 is empty-tray inbound. That case marks the stacker inbound task (status
            // NOPLAN, first match only) instead of the order line.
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
                // With pdaInType 0, the task's tray codes are split and de-duplicated before use.
                // For example, "T1,T1" becomes ["T1"].
                if (pdaInType == 0) {
                    List<String> agvTrayCodeList = Arrays.asList(wcsAgvTaskInfo.getTrayCode().split(","));
                    List<String> uniqueAgvTrayCodeList = agvTrayCodeList.stream().distinct().collect(Collectors.toList());
                    ajaxResult = createAndChange(uniqueAgvTrayCodeList, startLocationCode, endLocationCode, wcsAgvTaskInfo);
                } else {
                    ajaxResult = divideLocationAAA(wcsAgvTaskInfo.getWcsBaseTaskInfoTaskCode(), wcsAgvTaskInfo, endLocationCode);
                }
                // The code is compared as an Integer, so any code other than 200 counts as
                // failure. A failed call only raises an exception-area put-goods task; the method
                // still returns success.
                if (!ajaxResult.get("code").equals(200)) {
                    String value = TaskTypeEnum.PUT_GOODS_TASK.getValue();
                    createThrowTask(agvDdjScanFlag, endStationNo, value, pdaInType, ajaxResult.get("msg").toString());
                }
            }
        }

        // wcsAgvTaskInfo is always assigned at this point. Flag 0 has already returned, and a
        // failed checkTrayCode also returns before reaching here.
        if (agvDdjScanFlag == 1 && pdaInType != 0) {
            List<String> agvTrayCodeList = Arrays.asList(wcsAgvTaskInfo.getTrayCode().split(","));
            // Only two-tray tasks are handled here, and only when the scanned tray is not the
            // first code in the task's comma-separated list. The earliest inbound task row, lowest
            // id under the same task code, is copied and saved before the original is removed.
            // Both steps share the method's transaction.
            if (agvTrayCodeList.size() == 2 && !agvTrayCodeList.get(0).equals(trayCode)) {
                // 扫到的托盘不是任务中的第一个时，将最早的入库任务复制为新记录后删除原记录
                WcsBaseInTaskInfo oldFirst = wcsBaseInTaskInfoService.getOne(new LambdaQueryWrapper<WcsBaseInTaskInfo>()
                        .eq(WcsBaseInTaskInfo::getTaskCode, wcsAgvTaskInfo.getWcsBaseTaskInfoTaskCode())
                        .orderByAsc(WcsBaseInTaskInfo::getId)
                        .last("limit 1"));

                WcsBaseInTaskInfo newInfo = new WcsBaseInTaskInfo();
                BeanUtils.copyProperties(oldFirst, newInfo);

                wcsBaseInTaskInfoService.save(newInfo);
                wcsBaseInTaskInfoService.removeById(oldFirst.getId());
            }
        }

        return AjaxResult.success();
    }

}
