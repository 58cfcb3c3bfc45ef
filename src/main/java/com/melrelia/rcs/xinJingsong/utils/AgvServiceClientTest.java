/*
 * Sends AGV transport commands over HTTP and records each task in a task table and a history
 * table. releaseTask builds a task code from the sequence service plus the last six digits of the
 * millisecond clock, formats begin and end locations from two stations, and posts the request
 * through sendTask. It then saves a WcsAgvTaskInfo row and a copied history row; a false remote
 * result updates that row, adds a second history row and throws. pointToPoint looks up both
 * stations by station number, stores a PointToPoint record and builds the same request, but uses a
 * locally made success response instead of calling sendTask. generateTaskCode and main stand
 * apart, printing a random 32-character code.
 */
package com.melrelia.rcs.xinJingsong.utils;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.melrelia.common.core.domain.Result;
import com.melrelia.common.utils.SecurityUtils;
import com.melrelia.rcs.domain.WcsAgvTaskInfo;
import com.melrelia.rcs.domain.WcsAgvTaskInfoHis;
import com.melrelia.rcs.enums.AGVStateEnum;
import com.melrelia.rcs.enums.TaskStatusEnum;
import com.melrelia.rcs.mapper.PointToPointMapper;
import com.melrelia.rcs.service.IWcsAgvTaskInfoHisService;
import com.melrelia.rcs.service.IWcsAgvTaskInfoService;
import com.melrelia.rcs.xinJingsong.domain.AgvTaskInfo;
import com.melrelia.rcs.xinJingsong.domain.PointToPoint;
import com.melrelia.rcs.xinJingsong.domain.PointToPontVo;
import com.melrelia.rcs.xinJingsong.domain.SendTaskResponse;
import com.melrelia.wcs.domain.BaseStation;
import com.melrelia.wcs.mapper.BaseStationMapper;
import com.melrelia.wcs.vo.agv.xinEnmu.AgvTaskType;
import com.melrelia.wms.enums.NumberPreEnum;
import com.melrelia.wms.service.ISysSeqManaService;

import java.security.SecureRandom;
import java.util.Date;
import java.util.Random;

import lombok.extern.slf4j.Slf4j;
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

@Slf4j
@Component
public class AgvServiceClientTest {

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

    /**
     * Alphabet of 62 characters (upper case, digits, lower case) from which generateTaskCode draws
     * every position.
     */
    private static final String CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789abcdefghijklmnopqrstuvwxyz";
    private static final int LENGTH = 32;

    /**
     * Each of the LENGTH positions picks CHARACTERS.charAt(RANDOM.nextInt(62)), so the result is
     * always 32 characters long. RANDOM is declared further down, but it is a static field
     * initialised when the class loads, so it is set before this method can run.
     */
    public static String generateTaskCode() {
        StringBuilder taskCode = new StringBuilder();
        for (int i = 0; i < LENGTH; i++) {
            taskCode.append(CHARACTERS.charAt(RANDOM.nextInt(CHARACTERS.length())));
        }
        return taskCode.toString();
    }

    public static void main(String[] args) {
        String taskCode = generateTaskCode();
        System.out.println("Generated Task Code: " + taskCode);
    }

    /**
     * Shared SecureRandom used only by generateTaskCode.
     */
    private static final Random RANDOM = new SecureRandom();



    /**
     * Root address of the AGV service, read from the agv.url property; sendTask appends the
     * endpoint path to it.
     */
    @Value("${agv.url}")
    private String baseUrl;

    @Autowired
    private BaseStationMapper baseStationMapper;


    /**
     * 发送任务给AGV
     * @param agvTaskInfo 任务信息
     * @return SendTaskResponse 任务回复信息
     */
    public SendTaskResponse sendTask(AgvTaskInfo agvTaskInfo) {
        String url = baseUrl + "/api/InterfaceTask/SendTask";

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);

        HttpEntity<AgvTaskInfo> request = new HttpEntity<>(agvTaskInfo, headers);

        // POSTs the task as a JSON body and maps the reply to SendTaskResponse. With
        // RestTemplate's default error handler, a 4xx or 5xx reply raises an exception instead of
        // returning here.
        ResponseEntity<SendTaskResponse> response = restTemplate.exchange(
                url,
                HttpMethod.POST,
                request,
                SendTaskResponse.class
        );
        SendTaskResponse body = response.getBody();
        log.info("向agv发送命令成功，返回值：{}", body);
        return body;
    }


    /**
     * 指令下发 返回wcs任务编号
     *
     * @param sourceBS      起始坐标
     * @param targetBS      目标坐标
     * @param agvTaskType   任务类型
     * @param StackerTaskId 堆垛机基础信息任务编号id
     * @return wcs任务号
     */
    public String releaseTask(BaseStation sourceBS, BaseStation targetBS, AgvTaskType agvTaskType, String StackerTaskId, String bosIds) {
        log.info("send{} 向AGV发送任务，堆垛机id  {}", new Date(), StackerTaskId);
        // 任务编号生成
        Result<String> goodNum = sysSeqManaService.generatorCodeV2(NumberPreEnum.AGV.getValue(), NumberPreEnum.AGV.getType(), 42L, "demo001");
        // Base code from the sequence service; the clock suffix is appended below.
        String taskCode = goodNum.getData();
        long l = System.currentTimeMillis();
        // Keeps the last six digits of the current millisecond time, so a time ending in 123456
        // turns base code X into "X+123456".
        String ending = (l + "").substring((l + "").length() - 6);
        taskCode += "+" + ending;

        // 1.组合 agvTaskInfo 参数
        AgvTaskInfo agvTaskInfo = new AgvTaskInfo();
        agvTaskInfo.setInterCode(taskCode);
        // Locations use the form "00-stationCode-level"; for example, station code A1 on level 2
        // gives "00-A1-2".
        agvTaskInfo.setBeginLoc("00-" + sourceBS.getStationCode() + "-" + sourceBS.getLevel());
        agvTaskInfo.setEndLoc("00-" + targetBS.getStationCode() + "-" + targetBS.getLevel());
        agvTaskInfo.setTaskType(agvTaskType.getCode());
        agvTaskInfo.setTrayCode("1");
        agvTaskInfo.setSalverType("1");
        agvTaskInfo.setProperties("kong");
        agvTaskInfo.setResult(true);
        agvTaskInfo.setExplain("kong");

        // 2.向agv发送指令
        log.info("向AGV发送命令：{}", JSON.toJSONString(agvTaskInfo));
        // The command goes out before any database write, so an exception thrown by sendTask
        // leaves no task or history row behind.
        SendTaskResponse sendTaskResponse = sendTask(agvTaskInfo);

        // 3.保存 agv任务
        WcsAgvTaskInfo wcsAgvTaskInfo = new WcsAgvTaskInfo();
        wcsAgvTaskInfo.setAgvCode("0");//agv编号
        wcsAgvTaskInfo.setTaskCode(taskCode);//任务号
        // Task type 2 marks rows made by releaseTask; pointToPoint stores 3.
        wcsAgvTaskInfo.setTaskType(2);//任务类型
        wcsAgvTaskInfo.setTrayCode(agvTaskInfo.getTrayCode());
        wcsAgvTaskInfo.setState(AGVStateEnum.RECEIVE_TASK.getValue());
        wcsAgvTaskInfo.setTaskStatus(TaskStatusEnum.GENERATED.getValue());//任务状态
        wcsAgvTaskInfo.setStart(agvTaskInfo.getBeginLoc());
        wcsAgvTaskInfo.setEnd(agvTaskInfo.getEndLoc());
        wcsAgvTaskInfo.setLocationStartCode(sourceBS.getStationNo());//开始站台编号
        wcsAgvTaskInfo.setLocationEndCode(targetBS.getStationNo());
        wcsAgvTaskInfo.setWcsBaseTaskInfoId(StackerTaskId);//任务信息
        wcsAgvTaskInfo.setCreateTime(new Date());//生成时间
        wcsAgvTaskInfo.setUpdateTime(new Date());//生成时间
        // The remote explain text is stored as the error code even when the send succeeded.
        wcsAgvTaskInfo.setErrorCode(sendTaskResponse.getExplain());
        wcsAgvTaskInfo.setTrayCode(bosIds);

        // The failure branch below calls updateById on this same object, so it works on the row
        // saved here.
        wcsAgvTaskInfoService.save(wcsAgvTaskInfo);
        log.info("AGV历史记录：{}", JSON.toJSONString(wcsAgvTaskInfo));
        WcsAgvTaskInfoHis wcsAgvTaskInfoHis = new WcsAgvTaskInfoHis();
        // The history record is a property-by-property copy of the task row as it stands at this
        // point.
        BeanUtils.copyProperties(wcsAgvTaskInfo, wcsAgvTaskInfoHis);
        wcsAgvTaskInfoHisService.addHistory(wcsAgvTaskInfoHis);

        // On a false result the saved row is kept. Its error code is rewritten, a second history
        // snapshot is added, and a RuntimeException is thrown, so the caller gets no task code.
        if (!sendTaskResponse.getResult()) {
            wcsAgvTaskInfo.setErrorCode("向agv发送命令失败，agv反馈：" + sendTaskResponse.getExplain());
            wcsAgvTaskInfoService.updateById(wcsAgvTaskInfo);
            WcsAgvTaskInfoHis wcsAgvTaskInfoHis2 = new WcsAgvTaskInfoHis();
            BeanUtils.copyProperties(wcsAgvTaskInfo, wcsAgvTaskInfoHis2);
            wcsAgvTaskInfoHisService.addHistory(wcsAgvTaskInfoHis2);
            log.error("呼叫agv错误！" + sendTaskResponse.getExplain());
            throw new RuntimeException("呼叫agv错误！" + sendTaskResponse.getExplain());
        }
        // Returns the code with its "+" suffix; this is the value stored as the task row's
        // taskCode.
        return taskCode;
    }


    /**
     * 两点纯搬运 （任务确认）
     *
     * @param pointToPontVo
     * @return Result
     */
    public Result pointToPoint(PointToPontVo pointToPontVo) {


        // Ordering by id descending with LIMIT 1 returns the newest station when several share the
        // station number, so selectOne never sees more than one row.
        BaseStation sourceBS = baseStationMapper.selectOne(new LambdaQueryWrapper<BaseStation>().eq(BaseStation::getStationNo, pointToPontVo.getStartStationNo()).orderByDesc(BaseStation::getId).last("LIMIT 1"));

        BaseStation targetBS = baseStationMapper.selectOne(new LambdaQueryWrapper<BaseStation>().eq(BaseStation::getStationNo, pointToPontVo.getEndStationNo()).orderByDesc(BaseStation::getId).last("LIMIT 1"));

        //检测位置是否合法
        if (sourceBS == null || targetBS == null) {
            log.error("两点纯搬运，起始位{}，终止位：{}", pointToPontVo.getStartStationNo(), pointToPontVo.getEndStationNo());
            return Result.err("接驳口信息获取失败！");
        }
        PointToPoint pointToPont = new PointToPoint();
        BeanUtils.copyProperties(pointToPontVo, pointToPont);
        // If the current username cannot be read, the exception is only logged and createBy keeps
        // the value copied from the request.
        try {
            pointToPont.setCreateBy(SecurityUtils.getUsername());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        pointToPont.setCreateTime(new Date());
        pointToPont.setUpdateTime(new Date());
        // 任务编号生成
        Result<String> goodNum = sysSeqManaService.generatorCodeV2(NumberPreEnum.AGV.getValue(), NumberPreEnum.AGV.getType(), 42L, "demo001");
        String taskCode = goodNum.getData();
        long l = System.currentTimeMillis();
        String ending = (l + "").substring((l + "").length() - 6);
        // This path adds "_+" before the six clock digits, so its codes differ in form from those
        // made by releaseTask.
        taskCode += "_+" + ending;
        pointToPont.setTaskCode(taskCode);
        // 保存点对点基础信息
        pointToPointMapper.insert(pointToPont);

        // 1.组合 agvTaskInfo 参数
        AgvTaskInfo agvTaskInfo = new AgvTaskInfo();
        agvTaskInfo.setInterCode(taskCode);
        agvTaskInfo.setBeginLoc("00-" + sourceBS.getStationCode() + "-" + sourceBS.getLevel());
        agvTaskInfo.setEndLoc("00-" + targetBS.getStationCode() + "-" + targetBS.getLevel());
        // The task type is always PICK_AND_DROP here, regardless of the request.
        agvTaskInfo.setTaskType(AgvTaskType.PICK_AND_DROP.getCode());
        agvTaskInfo.setTrayCode("1");
        agvTaskInfo.setSalverType("1");
        agvTaskInfo.setProperties("kong");
        agvTaskInfo.setResult(true);
        agvTaskInfo.setExplain("kong");

        // 2.模拟的agv响应，不实际发送指令
        SendTaskResponse sendTaskResponse = new SendTaskResponse();
        sendTaskResponse.setResult(true);
        sendTaskResponse.setExplain("测试");

        // 3.保存 agv任务
        WcsAgvTaskInfo wcsAgvTaskInfo = new WcsAgvTaskInfo();
        wcsAgvTaskInfo.setAgvCode("0");//agv编号
        wcsAgvTaskInfo.setTaskCode(taskCode);//任务号
        wcsAgvTaskInfo.setTaskType(3);//任务类型
        wcsAgvTaskInfo.setTrayCode(agvTaskInfo.getTrayCode());
        wcsAgvTaskInfo.setState(AGVStateEnum.RECEIVE_TASK.getValue());
        wcsAgvTaskInfo.setTaskStatus(TaskStatusEnum.GENERATED.getValue());//任务状态
        wcsAgvTaskInfo.setStart(agvTaskInfo.getBeginLoc());
        wcsAgvTaskInfo.setEnd(agvTaskInfo.getEndLoc());
        wcsAgvTaskInfo.setLocationStartCode(sourceBS.getStationNo());//开始站台编号
        wcsAgvTaskInfo.setLocationEndCode(targetBS.getStationNo());//结束站台编号
        // There is no stacker task behind a two-point move, so the base task id is stored as an
        // empty string.
        wcsAgvTaskInfo.setWcsBaseTaskInfoId("");//任务信息
        wcsAgvTaskInfo.setCreateTime(new Date());//生成时间
        wcsAgvTaskInfo.setUpdateTime(new Date());//生成时间
        wcsAgvTaskInfoService.save(wcsAgvTaskInfo);
        WcsAgvTaskInfoHis wcsAgvTaskInfoHis = new WcsAgvTaskInfoHis();
        BeanUtils.copyProperties(wcsAgvTaskInfo, wcsAgvTaskInfoHis);
        wcsAgvTaskInfoHisService.addHistory(wcsAgvTaskInfoHis);

        // Same failure handling as releaseTask, applied to the locally built response.
        if (!sendTaskResponse.getResult()) {
            wcsAgvTaskInfo.setErrorCode("向agv发送命令失败，agv反馈：" + sendTaskResponse.getExplain());
            wcsAgvTaskInfoService.updateById(wcsAgvTaskInfo);
            WcsAgvTaskInfoHis wcsAgvTaskInfoHis2 = new WcsAgvTaskInfoHis();
            BeanUtils.copyProperties(wcsAgvTaskInfo, wcsAgvTaskInfoHis2);
            wcsAgvTaskInfoHisService.addHistory(wcsAgvTaskInfoHis2);
            log.error("呼叫agv错误！" + sendTaskResponse.getExplain());
            throw new RuntimeException("呼叫agv错误！" + sendTaskResponse.getExplain());
        }
        // Reports success without returning the generated task code.
        return Result.ok();
    }
}
