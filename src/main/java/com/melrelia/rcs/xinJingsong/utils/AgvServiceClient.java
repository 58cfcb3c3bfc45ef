/*
 * Spring component that talks to the AGV dispatch system over HTTP and records AGV task rows in
 * the database. sendTask posts one task as JSON to the dispatcher and returns its parsed reply.
 * releaseTask and pointToPoint only persist tasks and do not call sendTask themselves.
 * pointToPoint checks tray details, resolves start and end stations, stores a transfer record,
 * then either stops or locks the start station and saves a pick-and-drop task. Task codes in both
 * saving methods come from the sequence service plus the last six digits of the current time in
 * milliseconds.
 */
package com.melrelia.rcs.xinJingsong.utils;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.melrelia.common.core.domain.Result;
import com.melrelia.common.utils.SecurityUtils;
import com.melrelia.common.utils.StringUtils;
import com.melrelia.rcs.domain.WcsAgvTaskInfo;
import com.melrelia.rcs.enums.AGVStateEnum;
import com.melrelia.rcs.enums.AgvTaskTypeEnum;
import com.melrelia.rcs.enums.TaskStatusEnum;
import com.melrelia.rcs.enums.TaskTypeEnum;
import com.melrelia.rcs.mapper.PointToPointMapper;
import com.melrelia.rcs.service.IWcsAgvTaskInfoHisService;
import com.melrelia.rcs.service.IWcsAgvTaskInfoService;
import com.melrelia.rcs.xinJingsong.domain.AgvTaskInfo;
import com.melrelia.rcs.xinJingsong.domain.PointToPoint;
import com.melrelia.rcs.xinJingsong.domain.PointToPontVo;
import com.melrelia.rcs.xinJingsong.domain.SendTaskResponse;
import com.melrelia.system.service.ISysDictDataService;
import com.melrelia.wcs.domain.BaseStation;
import com.melrelia.wcs.enums.wcsBaseLocation.LockFlagEnum;
import com.melrelia.wcs.enums.wcsBaseLocation.StationTypeEnum;
import com.melrelia.wcs.mapper.BaseStationMapper;
import com.melrelia.wcs.service.IBaseStationService;
import com.melrelia.wcs.vo.agv.xinEnmu.AgvTaskType;
import com.melrelia.wms.enums.NumberPreEnum;
import com.melrelia.wms.service.ISysSeqManaService;

import java.security.SecureRandom;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
public class AgvServiceClient {

    private static final Logger log = LoggerFactory.getLogger(AgvServiceClient.class);
    @Autowired
    private RestTemplate restTemplate;
    @Autowired
    private IWcsAgvTaskInfoService wcsAgvTaskInfoService;

    @Autowired
    private IWcsAgvTaskInfoHisService wcsAgvTaskInfoHisService;

    @Autowired
    private ISysSeqManaService sysSeqManaService;

    @Autowired
    private PointToPointMapper pointToPointMapper;

    @Autowired
    private ISysDictDataService sysDictDataService;

    @Autowired
    private IBaseStationService baseStationService;

    // 可用字符（大小写字母和数字）
    private static final String CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789abcdefghijklmnopqrstuvwxyz";
    // 生成长度
    private static final int LENGTH = 32;

    /**
     * Builds a 32-character code by drawing each character independently and uniformly from the 62
     * characters in CHARACTERS. RANDOM is declared further down, but as a static field it is set
     * when the class initialises, before any call here can run.
     */
    public static String generateTaskCode() {
        StringBuilder taskCode = new StringBuilder();
        for (int i = 0; i < LENGTH; i++) {
            taskCode.append(CHARACTERS.charAt(RANDOM.nextInt(CHARACTERS.length())));
        }
        return taskCode.toString();
    }

    /**
     * Runs without a Spring context, so the injected fields stay null and only static members such
     * as generateTaskCode work here.
     */
    public static void main(String[] args) {
        String taskCode = generateTaskCode();
        System.out.println("Generated Task Code: " + taskCode);
    }

    // 使用 SecureRandom 避免使用 Random
    private static final Random RANDOM = new SecureRandom();

    // AGV调度系统的基础 URL
    @Value("${agv.url}")
    private String baseUrl;

    /**
     * 下发AGV任务
     *
     * @param agvTaskInfo AGV任务信息
     * @return SendTaskResponse 响应结果
     */
    public SendTaskResponse sendTask(AgvTaskInfo agvTaskInfo) {
        // The endpoint is the agv.url property with the SendTask path appended directly, so
        // baseUrl must not carry the path itself.
        String url = baseUrl + "/api/InterfaceTask/SendTask";
        // 设置请求头
        HttpHeaders headers = new HttpHeaders();
        // The JSON content type makes the AgvTaskInfo body go out as JSON, and the reply is read
        // into SendTaskResponse.
        headers.setContentType(MediaType.APPLICATION_JSON);
        // 封装请求实体
        HttpEntity<AgvTaskInfo> request = new HttpEntity<>(agvTaskInfo, headers);
        // 发送 POST 请求
        ResponseEntity<SendTaskResponse> response = restTemplate.exchange(url, HttpMethod.POST, request, SendTaskResponse.class);
        // 获取响应体
        SendTaskResponse body = response.getBody();
        // This logs success whenever exchange returns, and the body is returned as is, so callers
        // must handle a null body themselves.
        log.info("向agv发送命令成功，返回值：{}",body);
        return body;
    }

    /**
     * 生成AGV出库任务并保存至数据库
     * @return 任务号
     */
    public String releaseTask(BaseStation sourceBS, BaseStation targetBS, AgvTaskType agvTaskType ,String StackerTaskId, String bosIds) {
        log.info("send{} 向AGV发送任务，堆垛机id  {}", new Date(),StackerTaskId);
        // Draws the next AGV sequence code; the numeric argument and the operator name are passed
        // as fixed values.
        Result<String> goodNum = sysSeqManaService.generatorCodeV2(NumberPreEnum.AGV.getValue(), NumberPreEnum.AGV.getType(), 42L,"operator01");
        String taskCode = goodNum.getData();
        // 在taskCode中加时间戳防重复
        long l = System.currentTimeMillis();
        // Keeps the last six digits of the millisecond clock: a clock value ending in 123456 gives
        // a task code of the form "<seq>+123456".
        String ending = String.valueOf(l).substring(String.valueOf(l).length() - 6);
        taskCode = taskCode + "+" + ending;

        // Fills an outbound row with task type 2. Start and end use "00-<stationCode>-<level>", so
        // station code A1 on level 3 becomes "00-A1-3", while the location codes hold the station
        // numbers.
        WcsAgvTaskInfo wcsAgvTaskInfo = new WcsAgvTaskInfo();
        wcsAgvTaskInfo.setAgvCode("0");
        wcsAgvTaskInfo.setTaskCode(taskCode);
        wcsAgvTaskInfo.setTaskType(2)
                .setIsExecute(0)
                .setAgvTaskType(AgvTaskTypeEnum.OUT.getValue())
                .setState(AGVStateEnum.RECEIVE_TASK.getValue())
                .setTaskStatus(TaskStatusEnum.GENERATED.getValue())
                .setStart("00-" + sourceBS.getStationCode() + "-" + sourceBS.getLevel())
                .setEnd("00-" + targetBS.getStationCode() + "-" + targetBS.getLevel())
                .setLocationStartCode(sourceBS.getStationNo())
                .setLocationEndCode(targetBS.getStationNo())
                .setWcsBaseTaskInfoId(StackerTaskId)
                .setCreateTime(new Date())
                .setUpdateTime(new Date())
                .setTrayCode(bosIds);
        // The row is only saved here; nothing is sent to the dispatcher. StackerTaskId links it to
        // the base task, and bosIds becomes its tray code.
        wcsAgvTaskInfoService.save(wcsAgvTaskInfo);
        log.info("已保存AGV任务至数据库，任务号为：{}", taskCode);
        return taskCode;
    }





    /**
     * 点到点 接驳位下发
     * @param pointToPontVo
     * @return
     */
    public Result pointToPoint(PointToPontVo pointToPontVo) {
        // Rejects the request only when all three tray-detail objects are empty. For plain beans,
        // ObjectUtils.isEmpty is true only for null, so any one non-null detail passes.
        if(ObjectUtils.isEmpty(pointToPontVo.getTrayNodeDetails()) && ObjectUtils.isEmpty(pointToPontVo.getInsideTrayNodeDetails()) && ObjectUtils.isEmpty(pointToPontVo.getOutsideTrayNodeDetails())){
            return Result.err("盘具信息为空");
        }
        // 查询起点站点信息
        BaseStation sourceBS = baseStationMapper.selectOne(new LambdaQueryWrapper<BaseStation>()
                .eq(BaseStation::getStationNo, pointToPontVo.getStartStationNo())
                .orderByDesc(BaseStation::getId) // 按ID降序排列，确保获取最新的
                .last("LIMIT 1")); // 添加LIMIT 1确保只返回一条数据
        // End station "2" selects the billing station with the highest id whose lock flag equals
        // FORBID. Any other value looks the station up by its number.
        BaseStation targetBS = null;

        // 终点为"2"时，查询计费位
        if("2".equals(pointToPontVo.getEndStationNo())) {
            // 查询计费位信息（添加ORDER BY和LIMIT）
            targetBS = baseStationMapper.selectOne(new LambdaQueryWrapper<BaseStation>()
                    .eq(BaseStation::getStationType, StationTypeEnum.BILLING.getValue())
                    .eq(BaseStation::getLockFlag, LockFlagEnum.FORBID.getValue())
                    .orderByDesc(BaseStation::getId) // 按ID降序排列
                    .last("LIMIT 1")); // 只返回一条数据
        }else {
            // 查询目标站点信息（添加ORDER BY和LIMIT）
            targetBS = baseStationMapper.selectOne(new LambdaQueryWrapper<BaseStation>()
                    .eq(BaseStation::getStationNo, pointToPontVo.getEndStationNo())
                    .orderByDesc(BaseStation::getId) // 按ID降序排列
                    .last("LIMIT 1")); // 只返回一条数据
        }

        // If either station is missing, nothing has been stored yet, so returning here leaves no
        // record behind.
        if (sourceBS == null || targetBS == null) {
            log.error("两点纯搬运，起始位{}，终止位：{}", pointToPontVo.getStartStationNo(), pointToPontVo.getEndStationNo());
            return Result.err("接驳口信息获取失败！");
        }else{
            //判断起始位是否被锁
            if(sourceBS.getLockFlag().equals(LockFlagEnum.NORMAL.getValue())){
                // A start station whose lock flag equals NORMAL counts as locked, and the request
                // is refused before any record is written.
                log.error("两点纯搬运，起始位{}已被锁定", pointToPontVo.getStartStationNo());
                return Result.err("两点纯搬运，起始位已被锁定！"+pointToPontVo.getStartStationNo());
            }
        }
        PointToPoint pointToPont = new PointToPoint();
        BeanUtils.copyProperties(pointToPontVo,pointToPont);
        // A failure to read the logged-in user is logged and ignored, so the record is still saved
        // with createBy unset.
        try {
            pointToPont.setCreateBy(SecurityUtils.getUsername());
        }catch (Exception e){
            log.error(e.getMessage(),e);
        }

        // Only the main tray details are serialised into insideTrayNode; the inside and outside
        // details are not stored as JSON here.
        if(pointToPontVo.getTrayNodeDetails() != null){
            pointToPont.setInsideTrayNode(JSON.toJSONString(pointToPontVo.getTrayNodeDetails()));
        }
        pointToPont.setCreateTime(new Date());
        pointToPont.setUpdateTime(new Date());
        // When main tray details are present, their createBy overwrites the username set above.
        if(pointToPontVo.getTrayNodeDetails() != null){
            pointToPont.setCreateBy(pointToPontVo.getTrayNodeDetails().getCreateBy());
        }
        // 处理多个盘具码（经过上面的非空判断后，这三个对象肯定有一个不为空）
        List<String> trayCodeList = new LinkedList<>();
        // The order is main, inside, outside, with nulls dropped. For example, main null, inside
        // T1 and outside T2 give "T1,T2".
        trayCodeList.add(ObjectUtils.isNotEmpty(pointToPontVo.getTrayNodeDetails()) ? pointToPontVo.getTrayNodeDetails().getTrayCode() : null);
        trayCodeList.add(ObjectUtils.isNotEmpty(pointToPontVo.getInsideTrayNodeDetails()) ? pointToPontVo.getInsideTrayNodeDetails().getTrayCode() : null);
        trayCodeList.add(ObjectUtils.isNotEmpty(pointToPontVo.getOutsideTrayNodeDetails()) ? pointToPontVo.getOutsideTrayNodeDetails().getTrayCode() : null);
        String thisTrayCode = trayCodeList.stream().filter(Objects::nonNull).collect(Collectors.joining(","));

        Result<String> goodNum = sysSeqManaService.generatorCodeV2(NumberPreEnum.AGV.getValue(), NumberPreEnum.AGV.getType(), 42L,"operator01");
        String taskCode = goodNum.getData();
        // 在taskCode中加时间戳防重复
        long l = System.currentTimeMillis();
        String ending = String.valueOf(l).substring(String.valueOf(l).length() - 6);
        // Uses the suffix separator "_+", where releaseTask uses "+", so codes from the two
        // methods can be told apart.
        taskCode = taskCode + "_+" + ending;
        pointToPont.setTaskCode(taskCode);
        pointToPont.setTrayCode(thisTrayCode);
        // The record is inserted before the dictionary check and the lock, so it stays even if the
        // lock below fails.
        pointToPointMapper.insert(pointToPont);
        //判断接驳位是否 需要生成 AGV搬运任务 1为不需要 只记录
        String stationCallAgvFlag = sysDictDataService.selectDictValue("station_create_agv_task", sourceBS.getStationCode());
        // Dictionary value "1" for the start station code means record only. The task code is
        // replaced with "未生成", and no lock or AGV task follows.
        if(StringUtils.isNotEmpty(stationCallAgvFlag) && "1".equals(stationCallAgvFlag)){
            pointToPont.setTaskCode("未生成");
            pointToPointMapper.updateById(pointToPont);
            log.info("接驳位{}不需要生成AGV搬运任务，已生成记录", sourceBS.getStationCode());
            return Result.ok();
        }

        // 锁定起始位（仅当仍未锁定时，并发的同起始位请求只有一个能锁上）
        boolean update = baseStationService.update(new LambdaUpdateWrapper<BaseStation>()
                .eq(BaseStation::getStationCode, sourceBS.getStationCode())
                .eq(BaseStation::getLockFlag, LockFlagEnum.FORBID.getValue())
                .set(BaseStation::getLockFlag,LockFlagEnum.NORMAL.getValue()));
        // The update matches only while the lock flag still equals FORBID, so it returns false if
        // another request already set NORMAL. The transfer record inserted above remains.
        if(!update){
            log.error("纯搬运锁定起始接驳位失败");
            return Result.err("纯搬运锁定起始接驳位失败");
        }

        // Built only to derive the locations and tray code that are copied into the saved row
        // below. Its start and end strings follow the same "00-<stationCode>-<level>" form as
        // releaseTask.
        AgvTaskInfo agvTaskInfo = new AgvTaskInfo();
        agvTaskInfo.setInterCode(taskCode);
        agvTaskInfo.setBeginLoc("00-" + sourceBS.getStationCode()+ "-" + sourceBS.getLevel());
        agvTaskInfo.setEndLoc("00-" + targetBS.getStationCode()+ "-" + targetBS.getLevel());
        agvTaskInfo.setTaskType(AgvTaskType.PICK_AND_DROP.getCode());
        agvTaskInfo.setTrayCode(thisTrayCode);
        agvTaskInfo.setSalverType("1");
        // 以下字段为占位数据
        agvTaskInfo.setProperties("kong");
        agvTaskInfo.setResult(true);
        agvTaskInfo.setExplain("kong");
        //保存agv任务记录
        WcsAgvTaskInfo wcsAgvTaskInfo = new WcsAgvTaskInfo();
        wcsAgvTaskInfo.setAgvCode("0");
        wcsAgvTaskInfo.setTaskCode(taskCode);
        // Task type 3 marks this as a point-to-point transfer, unlike type 2 in releaseTask. The
        // base task id is an empty string because no stacker task is involved.
        wcsAgvTaskInfo.setTaskType(3);
        wcsAgvTaskInfo.setTrayCode(agvTaskInfo.getTrayCode());
        wcsAgvTaskInfo.setState(AGVStateEnum.RECEIVE_TASK.getValue());
        wcsAgvTaskInfo.setTaskStatus(TaskStatusEnum.GENERATED.getValue());
        wcsAgvTaskInfo.setStart(agvTaskInfo.getBeginLoc());
        wcsAgvTaskInfo.setEnd(agvTaskInfo.getEndLoc());
        wcsAgvTaskInfo.setLocationStartCode(sourceBS.getStationNo());
        wcsAgvTaskInfo.setLocationEndCode(targetBS.getStationNo());
        wcsAgvTaskInfo.setWcsBaseTaskInfoId("");
        wcsAgvTaskInfo.setCreateTime(new Date());
        wcsAgvTaskInfo.setUpdateTime(new Date());
        //设置取放货类型
        wcsAgvTaskInfo.setGetPutType(TaskTypeEnum.GET_OR_PUT_GOODS.getValue());
        // The task is only saved; this method never calls sendTask, so the lock set above stays in
        // place after it returns.
        wcsAgvTaskInfoService.save(wcsAgvTaskInfo);
        log.info("已生成AGV任务" + wcsAgvTaskInfo);
        return Result.ok();
    }

    /**
     * Used by pointToPoint for its station lookups. As an injected field it is set before any
     * public method runs.
     */
    @Autowired
    private BaseStationMapper baseStationMapper;




}
