package com.melrelia.rcs.service.impl;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.melrelia.common.core.domain.AjaxResult;
import com.melrelia.common.utils.StringUtils;
import com.melrelia.rcs.bo.DivideStationBo;
import com.melrelia.rcs.domain.WcsAgvTaskInfo;
import com.melrelia.rcs.enums.TaskStatusEnum;
import com.melrelia.rcs.enums.TaskTypeEnum;
import com.melrelia.rcs.mapper.WcsAgvTaskInfoMapper;
import com.melrelia.rcs.service.IWcsAgvTaskInfoService;
import com.melrelia.wcs.domain.BaseLocation;
import com.melrelia.wcs.domain.BaseStation;
import com.melrelia.wcs.domain.WcsBaseInTaskInfo;
import com.melrelia.wcs.enums.TaskInStatus;
import com.melrelia.wcs.service.IBaseStationService;
import com.melrelia.wcs.service.IWcsBaseInTaskInfoService;
import com.melrelia.wms.domain.BaseContainer;
import com.melrelia.wms.domain.BusinInOrderD;
import com.melrelia.wms.domain.BusinInReceivingD;
import com.melrelia.wms.enums.ContainerStausEnum;
import com.melrelia.wms.enums.OderDStatusEnum;
import com.melrelia.wms.service.IBaseContainerService;
import com.melrelia.wms.service.IBusinInOrderDService;
import com.melrelia.wms.service.IBusinInReceivingDService;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.ObjectUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * AGV task service. The multi-step methods signal failure by throwing RuntimeException, so that
 * callers in a Spring transaction roll back their earlier writes.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class WcsAgvTaskInfoServiceImpl extends ServiceImpl<WcsAgvTaskInfoMapper, WcsAgvTaskInfo>
        implements IWcsAgvTaskInfoService {
    private final IWcsBaseInTaskInfoService wcsBaseInTaskInfoService;

    private final IBaseStationService baseStationService;

    private final IBusinInOrderDService businInOrderDService;

    private final IBusinInReceivingDService businInReceivingDService;

    private final IBaseContainerService baseContainerService;

    /**
     * @param taskCode        任务号
     * @param wcsAgvTaskInfo  agv任务
     * @param endLocationCode AGV任务终点站
     */
    private AjaxResult divideLocationAAA(String taskCode, WcsAgvTaskInfo wcsAgvTaskInfo, String endLocationCode) {
        //分配货位
        AjaxResult<Map<WcsBaseInTaskInfo, BaseLocation>> divideLocation =
                wcsBaseInTaskInfoService.divideLocation(taskCode, wcsAgvTaskInfo.getTunnel(), null, false);
        log.info("堆垛机扫描后已分配目标货位" + taskCode);
        //分配成功
        if (Integer.parseInt(divideLocation.get("code").toString()) == 200) {
            // The tasks are re-read by task code after allocation, so the status change sees the
            // assigned locations.
            List<WcsBaseInTaskInfo> wcsBaseInTaskInfoList =
                    wcsBaseInTaskInfoService.list(new LambdaQueryWrapper<WcsBaseInTaskInfo>().eq(WcsBaseInTaskInfo::getTaskCode, taskCode));
            //分配成功后 修改相关信息状态
            this.divideLocationAndChangeStatus(wcsBaseInTaskInfoList, endLocationCode);
        } else {
            // The message carries the whole allocation result as JSON for diagnosis.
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
        // getPutType came from agvDdjScanFlag: 1 selects get-goods tasks, and every other value
        // selects put-goods.
        LambdaQueryWrapper<WcsAgvTaskInfo> queryWrapper = new LambdaQueryWrapper<>();
        //取货或者放货最后一个完成的任务
        queryWrapper.eq(WcsAgvTaskInfo::getTaskStatus, TaskStatusEnum.FINISHED_AGV.getValue())
                .eq(WcsAgvTaskInfo::getGetPutType, getPutType);
        queryWrapper.eq(WcsAgvTaskInfo::getLocationEndCode, endStationNo);
        // Takes only the newest finished task at this end station. The "limit 1" is appended as
        // raw SQL.
        queryWrapper.orderByDesc(WcsAgvTaskInfo::getCreateTime).last("limit 1");
        WcsAgvTaskInfo wcsAgvTaskInfo = this.getOne(queryWrapper);

        //取货任务取终点站，放货任务取起点站
        String stationNo = getPutType.equals(TaskTypeEnum.GET_GOODS_TASK.getValue()) ? wcsAgvTaskInfo.getLocationEndCode() : wcsAgvTaskInfo.getLocationStartCode();
        //获取此次拉空任务的容器码
        List<String> codeList = Arrays.asList(wcsAgvTaskInfo.getTrayCode().split(","));
        //调用创建AGV任务接口
        DivideStationBo divideStationBo = new DivideStationBo();
        // Takes the first station in area "5". With no ordering, which row is returned is up to
        // the database.
        BaseStation baseStation = baseStationService.getOne(new LambdaQueryWrapper<BaseStation>()
                .eq(BaseStation::getStationArea, "5")
                .last("limit 1"));

        divideStationBo.setContainerCodeList(codeList);
        // The new task starts where the previous task ended, which is the endStationNo passed in.
        divideStationBo.setStartStationNo(endStationNo);
        divideStationBo.setGetPutType(sendGetPutType);
        divideStationBo.setAgvId(String.valueOf(wcsAgvTaskInfo.getAgvId()));

        //目标站点为区域5的站点
        divideStationBo.setEndStationNo(baseStation.getStationNo());
        divideStationBo.setMsg(msg);
        AjaxResult<WcsAgvTaskInfo> wcsAgvTaskInfoAjaxResult = this.divideAreaAndTunnel(divideStationBo);
        // The task counts as created only when code equals the Integer 200.
        if (!wcsAgvTaskInfoAjaxResult.get("code").equals(200)) {
            throw new RuntimeException(wcsAgvTaskInfoAjaxResult.get("msg").toString());
        }
        log.info("生成AGV任务拉到异常处理区");
        //修改订单明细状态为生成发票
        if (pdaInType != 1) {
            // pdaInType 1 leaves order lines untouched. 0 updates lines by station, and every
            // other value goes through the stored stacker task code.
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
                // The two IN conditions are independent, so any pairing of a listed order number
                // with a listed line id matches, not only the pairs that were read together.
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
            // update reports false when no row matched, so finding no order line to change aborts
            // the whole throw task.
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
        // Fails when none of the listed containers exists, because no row is updated.
        if (!updateContainer) {
            throw new RuntimeException("更新容器状态失败");
        }
        log.info("拉到异常处理区，容器改为空闲");
        return AjaxResult.success();
    }

    @Transactional
    public WcsAgvTaskInfo checkTrayCode(String taskCode, String trayCode,String endStationNo, Integer pdaInType) {
        try {
            WcsAgvTaskInfo wcsAgvTaskInfo;
            // A given taskCode takes priority over the lookup by tray code and station.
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
            log.info("校验扫描的盘具码的任务是否存在");
            if (wcsAgvTaskInfo == null) {
                throw new RuntimeException("AGV任务不存在，请检查" + taskCode);
            }
            // The LIKE query matches substrings, so a scan of "A1" also finds a task holding
            // "A10,B2". This exact check on the comma-split list rejects such partial matches.
            List<String> agvTrayCodeList = Arrays.asList(wcsAgvTaskInfo.getTrayCode().split(","));
            log.info("校验扫描的盘具码是否在AGV任务中");
            if (!agvTrayCodeList.contains(trayCode)) {
                throw new RuntimeException("扫描的盘具码与AGV任务不符，请人工处理");
            }
            //校验堆垛机订单信息,更改订单信息
            if (pdaInType != 1) {
                BusinInOrderD businInOrderD = null;
                // Type 0 reads the line by box id and type 2 through pdaGetOrderD. Any other value
                // other than 1 leaves businInOrderD null and fails the check below.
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
                // This applies only to lookups by tray code. If the task carries two trays and the
                // order line already has agvScanFlag 1, the same tray was scanned twice and is
                // rejected.
                if (agvTrayCodeList.size() == 2 && StringUtils.isEmpty(taskCode) && businInOrderD.getAgvScanFlag() == 1) {
                    throw new RuntimeException("本次订单为2盘货物，AGV与堆垛机扫描盘具码一致，异常");
                }
                // Only type 0 moves the line to ORDER_CLEAN. The query above also accepts
                // ORDER_CLEAN, so a repeated scan finds the same line again.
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
                // Empty-tray PDA entries are checked against an unplanned stacker task for the box
                // instead of an order line.
                if (ObjectUtils.isEmpty(wcsBaseInTaskInfo)) {
                    throw new RuntimeException("该PDA扫码空托入库订单没有对应的堆垛机入库任务" + trayCode);
                }
                if (agvTrayCodeList.size() == 2 && StringUtils.isEmpty(taskCode) && wcsBaseInTaskInfo.getAgvScanFlag() == 1) {
                    throw new RuntimeException("本次订单为2盘货物，AGV与堆垛机扫描盘具码一致，异常");
                }
            }
            return wcsAgvTaskInfo;
        } catch (RuntimeException e) {
            // The rethrow wraps the original exception as its cause. It stays a RuntimeException,
            // so the transaction still rolls back.
            throw new RuntimeException(e);
        }
    }

    @Transactional
    public AjaxResult createAndChange(List<String> containerCodeList, String startLocationCode, String endLocationCode, WcsAgvTaskInfo wcsAgvTaskInfo) {
        //构造查询参数
        log.info("开始构建参数");
        // Only the first entry of the returned map is used. Its value is the batch code, and the
        // first value of its key map is the stacker task code.
        Map<Map<String, String>, String> map = this.createParam(containerCodeList, startLocationCode);
        //获取批次码
        String groupCode = map.entrySet().iterator().next().getValue();
        //更新该批次订单明细状态为完成
        boolean update = businInOrderDService.update(new LambdaUpdateWrapper<BusinInOrderD>()
                .eq(BusinInOrderD::getGroupCode, groupCode)
                .set(BusinInOrderD::getLineStatus, OderDStatusEnum.ORDER_FINISHED.getValue())
        );
        // Fails when no order line carries this batch code.
        if (!update) {
            throw new RuntimeException("堆垛机扫描完成后，更新订单明细状态失败");
        }
        Map<String, String> ddjIdAndCode = map.entrySet().iterator().next().getKey();
        //获取堆垛机任务号
        String taskCode = ddjIdAndCode.entrySet().iterator().next().getValue();
        // This list is read before locations are assigned, whereas divideLocationAAA reads its
        // list by task code after the assignment.
        List<WcsBaseInTaskInfo> infoList = wcsBaseInTaskInfoService.getList();
        //分配货位
        AjaxResult<Map<WcsBaseInTaskInfo, BaseLocation>> divideLocation =
                wcsBaseInTaskInfoService.divideLocation(taskCode, wcsAgvTaskInfo.getTunnel(), null, false);
        log.info("堆垛机扫描后已分配目标货位" + taskCode);
        //分配成功
        if (Integer.parseInt(divideLocation.get("code").toString()) == 200) {
            divideLocationAndChangeStatus(infoList, endLocationCode);
            //更新AGV任务关联的堆垛机任务号wcsBaseTaskInfoTaskCode
            wcsAgvTaskInfo.setWcsBaseTaskInfoTaskCode(taskCode);
            // The AGV task is linked to the stacker task only after allocation succeeds. A failure
            // throws, and the batch status change above rolls back.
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
}
