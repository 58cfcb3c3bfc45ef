package com.melrelia.rcs.service.impl;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.github.xingshuangs.iot.protocol.s7.enums.EPlcType;
import com.github.xingshuangs.iot.protocol.s7.serializer.S7Serializer;
import com.github.xingshuangs.iot.protocol.s7.service.S7PLC;
import com.melrelia.common.core.domain.Result;
import com.melrelia.common.exception.ServiceException;
import com.melrelia.common.utils.StringUtils;
import com.melrelia.rcs.bo.AgvTaskFeedbackBo;
import com.melrelia.rcs.bo.SaveTaskBo;
import com.melrelia.rcs.domain.GetStashPlcSignal;
import com.melrelia.rcs.domain.WcsAgvTaskInfo;
import com.melrelia.rcs.enums.AgvTaskTypeEnum;
import com.melrelia.rcs.enums.TaskStatusEnum;
import com.melrelia.rcs.mapper.WcsAgvTaskInfoMapper;
import com.melrelia.rcs.mapper.WcsBaseLocationMapper;
import com.melrelia.rcs.properties.PlcProperties;
import com.melrelia.rcs.service.IWcsAgvTaskInfoService;
import com.melrelia.rcs.vo.TaskVo;
import com.melrelia.wcs.WarnInfo;
import com.melrelia.wcs.domain.BaseStation;
import com.melrelia.wcs.enums.wcsBaseLocation.LockFlagEnum;
import com.melrelia.wcs.mapper.BaseStationMapper;
import com.melrelia.wcs.service.IBaseStationService;
import com.melrelia.wms.enums.NumberPreEnum;
import com.melrelia.wms.service.ISysSeqManaService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@RequiredArgsConstructor
public class WcsAgvTaskInfoServiceImpl extends ServiceImpl<WcsAgvTaskInfoMapper, WcsAgvTaskInfo>
        implements IWcsAgvTaskInfoService {

    private final WcsAgvTaskInfoMapper wcsAgvTaskInfoMapper;
    private final WcsBaseLocationMapper wcsBaseLocationMapper;
    private final PlcProperties plcProperties;
	private final IBaseStationService baseStationService;
	private final BaseStationMapper baseStationMapper;


    private final ISysSeqManaService sysSeqManaService;

    /**
     * This holds the same map object as WarnInfo.warnInfoMap, so writes here are visible through
     * it, and each put replaces any earlier message list stored under the same key.
     */
    Map<String, List<String>> warnInfoMap = WarnInfo.warnInfoMap;

    /**
     * AGV任务异常反馈，释放任务占用的接驳口
     */
    @Override
    public TaskVo taskErrorFeedback(AgvTaskFeedbackBo agvTaskFeedbackBo) {

        if (agvTaskFeedbackBo == null) {
            return new TaskVo(true, "AGV异常反馈参数异常");
        }
		// Both the error code and the task code must be non-empty. Bad input gets a TaskVo back
		// instead of an exception, as does every other path in this method.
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
        // The lookup keeps only the row with the highest id for this task code, so older rows
        // sharing the code are never touched.
        if (wcsAgvTaskInfo == null) {
            log.error("AGV传输的任务号，未查询到" + agvTaskFeedbackBo.getInterCode());
            warnInfoMap.put(agvTaskFeedbackBo.getInterCode(), new ArrayList<String>() {{
                add("AGV任务异常反馈分配货位异常，未查询到AGV任务" + agvTaskFeedbackBo.getInterCode());
            }});
            return new TaskVo(true, "未查询到任务号"+agvTaskFeedbackBo.getInterCode());
        } else {
            // 为AGV任务反馈异常类型
            wcsAgvTaskInfo.setErrorCode(agvTaskFeedbackBo.getErrorCode());

            log.info("AGV任务异常，正在准备释放接驳口：{}", agvTaskFeedbackBo.getInterCode());

            // Both values are compared without null checks, so a task with a null type or state
            // throws here.
            Integer type = wcsAgvTaskInfo.getTaskType();
            String state = wcsAgvTaskInfo.getState();
            // 任务类型为1且状态为1、2、3的任务才需要释放占用的接驳口
            if (type.equals(1) && (state.equals("1") || state.equals("2") || state.equals("3"))) {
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
                // Both stations must resolve. If either station number is unknown, neither lock is
                // released.
                if (stationBaseStation != null && endBaseStation != null) {
                    // The unlock matches by station code, not by the station number used in the
                    // lookup, so every row with that code gets lock flag 0.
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


                    log.info("接驳口：{},aUpdate：{},接驳口：{},bUpdate：{},释放成功！",
                            stationBaseStation.getStationNo(),aUpdate,
                            endBaseStation.getStationNo(),bUpdate );
                }
            }
        }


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

        // Each call opens its own S1200 connection to the configured IP and closes it after a
        // single write.
        S7PLC s7PLC = new S7PLC(EPlcType.S1200, plcProperties.getIp());
        S7Serializer s7Serializer = S7Serializer.newInstance(s7PLC);
        GetStashPlcSignal bean = new GetStashPlcSignal();

        // A null address makes the switch throw. Any address not listed leaves every flag in the
        // bean unset before the write.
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
        s7Serializer.write(bean);
        s7PLC.close();
    }

    /**
     * AGV放货完成信号发送给PLC
     */
    public void sendToPlcPutGoodsSignal() {

        // Only the release flag is set on a fresh bean; the other flags keep their defaults when
        // it is written.
        S7PLC s7PLC = new S7PLC(EPlcType.S1200, plcProperties.getIp());
        S7Serializer s7Serializer = S7Serializer.newInstance(s7PLC);
        GetStashPlcSignal bean = new GetStashPlcSignal();
        //AGV1114，释放完成
        bean.setAgv1114ReleaseCompleted(true);
        s7Serializer.write(bean);
        s7PLC.close();

    }

    /**
     * 新增AGV任务
     */
    @Override
    public String saveTask(SaveTaskBo saveTaskBo, AgvTaskTypeEnum agvTaskTypeEnum) {
        // The check applies only when a start is given, so an empty start never counts as equal to
        // the end.
        if (StringUtils.isNotEmpty(saveTaskBo.getStart()) && saveTaskBo.getStart().equals(saveTaskBo.getEnd())) {
            throw new ServiceException("起始和终点位置相同");
        }

        WcsAgvTaskInfo wcsAgvTaskInfo = new WcsAgvTaskInfo();
        // The sequence code is drawn before any station check, so a task rejected below still uses
        // up a code.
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

        // The level check and locking run only when both station numbers resolve; otherwise the
        // caller's task type is kept and nothing is locked.
        if(startBaseStation != null && endBaseStation != null){
            String startLevel = startBaseStation.getLevel();
            String endLevel = endBaseStation.getLevel();
            // Levels are compared with Objects.equals, so two null levels count as equal. Equal
            // levels replace the passed task type with PURE_HANDLING and take no lock.
            if(Objects.equals(startLevel, endLevel)){
                agvTaskTypeEnum = AgvTaskTypeEnum.PURE_HANDLING;
                log.info("设置AGV任务为：地面两点搬运");
            }else {
                // MyBatis-Plus turns only the non-null fields of startBS into SET columns. The
                // extra lock_flag = 0 condition makes this a compare-and-set that matches only
                // while the station is unlocked.
                BaseStation startBS = new BaseStation();
                startBS.setLockFlag(1);
                int startStationUpdateNum =  baseStationMapper.update(
                        startBS,
                        new UpdateWrapper<BaseStation>().eq("station_code",startBaseStation.getStationCode())
                                .eq("lock_flag", 0)
                );
                if (startStationUpdateNum <= 1) {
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
        wcsAgvTaskInfo.setTaskType(1).setIsExecute(0).setState("1")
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
        // Priority comes from the start station when it exists; otherwise the entity keeps its
        // default.
        if(startBaseStation != null){
            wcsAgvTaskInfo.setPriority(startBaseStation.getPriority());
        }

        this.save(wcsAgvTaskInfo);
        return taskCode;
    }

    /**
     * Same as saveTask, except that only the end station has to exist, the end station is the one
     * locked, and a failure is also recorded in warnInfoMap under the tray code.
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

        // A missing start station leaves startLevel null, so an end station with a null level is
        // then treated as same-level handling.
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
                // When the end station's area is "5", no end lock is taken. Instead, the start
                // station's flag is set to LockFlagEnum.NORMAL, and a false result aborts the
                // task.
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
                // Compare-and-set on the end station: the row matches only while its lock_flag is
                // 0.
                int endStationUpdateNum =  baseStationMapper.update(
                        endBS,
                        new UpdateWrapper<BaseStation>().eq("station_code",endBaseStation.getStationCode())
                                .eq("lock_flag", 0)
                );
                if (endStationUpdateNum <= 1) {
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
        wcsAgvTaskInfo.setTaskType(1).setIsExecute(0).setState("1")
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
     * Runs in one transaction that rolls back on any exception, including the checked IOException.
     */
    @Override
    @Transactional(rollbackFor = {Exception.class})
    public Result removeTask(List<Integer> ids) throws IOException {
        List<WcsAgvTaskInfo> wcsAgvTaskInfos = wcsAgvTaskInfoMapper.selectBatchIds(ids);
        // Only tasks whose status equals ISSUE_TO_AGV go through cancelTask first. A null status
        // throws here.
        List<Integer> taskCodeList = wcsAgvTaskInfos.stream().filter(wcsAgvTaskInfo ->
                wcsAgvTaskInfo.getTaskStatus().intValue() == TaskStatusEnum.ISSUE_TO_AGV.getValue()
        ).map(wcsAgvTaskInfo -> wcsAgvTaskInfo.getId())
                .collect(Collectors.toList());
        for (Integer id:taskCodeList){
            cancelTask(id);
        }
        // Every requested id is removed, whether or not it was cancelled first. Ids with no
        // matching row are simply skipped by the delete.
        removeByIds(ids);
        return Result.ok().msg("操作成功");
    }
}
