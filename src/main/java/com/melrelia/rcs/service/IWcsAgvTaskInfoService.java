/*
 * Service contract for AGV tasks stored as WcsAgvTaskInfo, extending MyBatis-Plus IService CRUD.
 * It adds operations to send tasks to AGVs, take status and error feedback, and cancel, save,
 * update, remove and page tasks. It also handles scan-code, throw-task, area and tunnel division,
 * and station-call requests. Return wrappers differ between Result, TaskVo, AjaxResult and
 * TableDataInfo, so callers must use the one each method declares.
 */
package com.melrelia.rcs.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.melrelia.common.core.domain.AjaxResult;
import com.melrelia.common.core.domain.Result;
import com.melrelia.common.core.page.TableDataInfo;
import com.melrelia.rcs.bo.AgvOrDdjScanCode;
import com.melrelia.rcs.bo.AgvTaskFeedbackBo;
import com.melrelia.rcs.bo.CallAgvTaskBo;
import com.melrelia.rcs.bo.DivideStationBo;
import com.melrelia.rcs.bo.FunctionalCommandBo;
import com.melrelia.rcs.bo.InQueryBo;
import com.melrelia.rcs.bo.PageTaskBo;
import com.melrelia.rcs.bo.SaveTaskBo;
import com.melrelia.rcs.bo.SendTaskBo;
import com.melrelia.rcs.bo.SendTaskToAGVBo;
import com.melrelia.rcs.bo.UpdateTaskBo;
import com.melrelia.rcs.bo.WcsAgvTaskInfoQueryBo;
import com.melrelia.rcs.domain.WcsAgvTaskInfo;
import com.melrelia.rcs.enums.AgvTaskTypeEnum;
import com.melrelia.rcs.vo.GetAllVehicleStatusVo;
import com.melrelia.rcs.vo.InResultVo;
import com.melrelia.rcs.vo.OutResultVo;
import com.melrelia.rcs.vo.TaskVo;

import java.io.IOException;
import java.util.List;

/**
 * agv任务(WcsAgvTaskInfo)表服务接口
 */
public interface IWcsAgvTaskInfoService extends IService<WcsAgvTaskInfo> {
     /**
      * ReadEnterStashSignalRunnable calls this once for each true allow flag, passing a
      * SendTaskToAGVBo built from an OUT_AREA signal value.
      */
     Result sendTask(SendTaskToAGVBo sendTaskToAGVBo);

      List<GetAllVehicleStatusVo> getAllVehicleStatus();

      /**
       * Declares IOException, as removeTask does, so callers must handle I/O failure.
       */
      TaskVo cancelTask(Integer id) throws IOException;

      WcsAgvTaskInfo queryTask();

      TaskVo taskStatusFeedback(AgvTaskFeedbackBo feedbackBo);

      TaskVo qfTaskStatusFeedback(AgvTaskFeedbackBo feedbackBo);

      TaskVo taskErrorFeedback(AgvTaskFeedbackBo feedbackBo);

      /**
       * saveOneTask below takes the same two arguments plus a get/put type and an AGV id.
       */
      String saveTask(SaveTaskBo saveTaskBo,AgvTaskTypeEnum taskType);

      /**
       * Takes the get/put type and the AGV id as arguments, in addition to the task type.
       */
      String saveOneTask(SaveTaskBo saveTaskBo,AgvTaskTypeEnum taskType,String getPutType,String agvId);

      Result removeTask(List<Integer> ids) throws IOException;

      Result updateTask(UpdateTaskBo updateTaskBo);

      TableDataInfo pageTask(PageTaskBo pageTaskBo);

      AjaxResult isTakeOrPut(String location);

    TaskVo jsFunctionalCommand(FunctionalCommandBo functionalCommandBo);

    TaskVo jsSendTask(SendTaskBo sendTaskBo);

    AjaxResult callAgv2(List<CallAgvTaskBo> missionList);

    TableDataInfo queryPage(WcsAgvTaskInfoQueryBo queryBo);

    TableDataInfo realTimeListQueryPage(WcsAgvTaskInfoQueryBo queryBo);

    List<InResultVo> getInAllInfo(InQueryBo inQueryBo);

    List<OutResultVo> getOutAllInfo(InQueryBo inQueryBo);

    AjaxResult agvOrDdjScanCode(AgvOrDdjScanCode scanCode);

    /**
     * Takes its inputs as separate scalar arguments rather than one request object; the first two
     * strings are the end station and the get/put type to send.
     */
    AjaxResult createThrowTask(Integer agvDdjScanFlag, String endStationNo, String sendGetPutType, Integer pdaInType, String msg);

    /**
     * The only method here returning an AjaxResult typed with WcsAgvTaskInfo as its payload.
     */
    AjaxResult<WcsAgvTaskInfo> divideAreaAndTunnel(DivideStationBo divideStationBo);

    AjaxResult checkStationCallAgv(AgvOrDdjScanCode scanCode);
}
