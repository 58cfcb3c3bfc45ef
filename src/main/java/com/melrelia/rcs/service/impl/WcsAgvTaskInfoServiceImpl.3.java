package com.melrelia.rcs.service.impl;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.melrelia.rcs.bo.AgvOrDdjScanCode;
import com.melrelia.rcs.domain.WcsAgvTaskInfo;
import com.melrelia.rcs.mapper.WcsAgvTaskInfoMapper;
import com.melrelia.rcs.service.IWcsAgvTaskInfoService;
import com.melrelia.wcs.domain.BaseLocation;
import com.melrelia.wcs.domain.BaseStation;
import com.melrelia.wcs.domain.EcsPlcConnect;
import com.melrelia.wcs.service.IBaseLocationService;
import com.melrelia.wcs.service.IBaseStationService;
import com.melrelia.wcs.stacker.bean.plcpacker.srm.ForkTaskTypeEnum;
import com.melrelia.wcs.stacker.bean.plcpacker.srm.PLCPackWriter;
import com.melrelia.wcs.stacker.bean.plcpacker.srm.ReadStateDataPacker;
import com.melrelia.wcs.stacker.server.StackerDriver;
import java.util.concurrent.CompletableFuture;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

/**
 * Asrs And Ddj AGV任务相关操作 Service业务层处理
 *
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class WcsAgvTaskInfoServiceImpl extends ServiceImpl<WcsAgvTaskInfoMapper, WcsAgvTaskInfo> implements IWcsAgvTaskInfoService {

    private final IBaseStationService baseStationService;

    private final IBaseLocationService baseLocationService;

    /**
     * Runs three chained asynchronous stages: send a move task, wait for completion and
     * acknowledge it, then poll the scanned tray code. Each stage passes a boolean, and false
     * makes every later stage return false without writing to the PLC. The future is not returned,
     * so the caller never waits for the outcome.
     */
    private void hahaha(ReadStateDataPacker readStateDataPacker, EcsPlcConnect ecsPlcConnect, WcsAgvTaskInfo wcsAgvTaskInfo, StackerDriver stackerDriver) {
        //---------------------------------------------------- 发送行走任务线程 ----------------------------------------------------
        //利用CompletableFuture对象异步执行,并且设置返回的结果
        CompletableFuture.supplyAsync(() -> {
            log.info("行走任务主线程开始...");
            boolean isSentSuccessfully = false; // 是否发送成功

            // 循环直到发送成功
            while (!isSentSuccessfully) {
                try {
                    // Sending is allowed only when fork 1 reports task state 1 with no stock, and
                    // only for the two connections matched by IP. Any other connection keeps this
                    // loop retrying every second.
                    boolean isEmpty = (readStateDataPacker.getForkTaskState1() == 1 && !readStateDataPacker.getForkHaveStock1()) && (ecsPlcConnect.getIp().equals("10.11.19.41") || ecsPlcConnect.getIp().equals("10.11.19.31"));

                    log.info("堆垛机状态{}", isEmpty);
                    // 判断是否允许发送
                    // 依据目标站台编号转化为目标地址
                    BaseStation baseStation = baseStationService.getOne(new LambdaQueryWrapper<BaseStation>().eq(BaseStation::getStationNo, wcsAgvTaskInfo.getLocationEndCode()).last("limit 1"));
                    // A missing station throws an exception other than NumberFormatException here,
                    // which ends the whole chain exceptionally and skips the later stages.
                    BaseLocation baseLocation = baseLocationService.getInfoByLocation(baseStation.getLocationCode());
                    log.info("堆垛机行走任务目标点{}", baseLocation);
                    if (isEmpty) {
                        log.info("给堆垛机{}下发行走任务{}", ecsPlcConnect.getIp(), baseLocation);

                        PLCPackWriter plcPackWriter = new PLCPackWriter();
                        // Column, layer and row are sent as X, Y and Z. Each must convert to a
                        // short, otherwise the NumberFormatException below ends this stage with
                        // false.
                        plcPackWriter.setTarget((short) 1)
                                .setForkTaskType1(ForkTaskTypeEnum.move.getType())
                                .setForkTaskGetX1(Short.valueOf(baseLocation.getLocationColumn()))
                                .setForkTaskGetY1(Short.valueOf(baseLocation.getLocationLayer()))
                                .setForkTaskGetZ1(Short.valueOf(baseLocation.getLocationRow()))
                                .setStackIndex1((short) 0)
                                .setForkTaskCode1(0)
                                .setTaskType1((short) 11)
                                .setTaskMessage("堆垛机行走任务已发送, 目的地 排：" + baseLocation.getLocationRow() + " 列：" + baseLocation.getLocationColumn() + " 层：" + baseLocation.getLocationLayer());
                        // Once this write returns, the task counts as sent and the stage ends with
                        // true.
                        stackerDriver.getS7Serializer().write(plcPackWriter);

                        log.info("向堆垛机发送行走任务成功");
                        isSentSuccessfully = true; // 发送成功

                        return true;
                    } else {
                        log.info("向堆垛机发送行走任务失败，继续尝试...");
                    }
                } catch (NumberFormatException e) {
                    log.info("向堆垛机发送行走任务失败");
                    log.info("异常信息{}", e.getMessage());
                    return false;
                }
                try {
                    // One-second pause between attempts while the stacker is not ready.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // An interrupt only prints the trace, and the loop keeps retrying.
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
                        // State 3 is the completion feedback for fork 1. Until it appears,
                        // continue goes straight to the next read. The done task type is written
                        // only after it appears.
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

                    // The timeout counts from the start of this stage, not from the send.
                    long startTime = System.currentTimeMillis();
                    long timeout = 10000; // 10秒超时

                    while (!isGetGoods) {
                        //  获取PLC反馈的扫码结果
                        Short barCode = (Short) readStateDataPacker.getFieldFromS7PLC(stackerDriver.getS7PLC(), ReadStateDataPacker::getBarCode);
                        log.info("扫码结果{}", barCode);
                        // A null reading becomes the string "null", which is not 99, so it is
                        // passed on as a tray code.
                        String trayCode = String.valueOf(barCode);

                        // 检查是否超过10秒
                        if (System.currentTimeMillis() - startTime > timeout) {
                            // trayCode 设置为默认值
                            if("99".equals(trayCode)){
                                // After 10 seconds a reading still at 99 is replaced by this fixed
                                // tray code, so the loop ends on the first read past the timeout.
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

                            // Passes the scan result along with this task's code, end station and
                            // inbound type.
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
}
