/*
 * Exposes the AGV task operations under /agv/task as Spring REST endpoints, most of which pass the
 * request body straight to the task, location or AGV-status service and return what it gives back.
 * Some wrap a service value in Result.ok().data. The list endpoints call startPage() before
 * querying, and two of them build the table with getDataTable. One endpoint sets the static
 * AGVTask.taskSwitch directly instead of going through a service. No state is held here beyond the
 * three injected services, and callAgv2 is serialized on this controller instance.
 */
package com.melrelia.rcs.controller;

import com.melrelia.common.core.controller.BaseController;
import com.melrelia.common.core.domain.AjaxResult;
import com.melrelia.common.core.domain.Result;
import com.melrelia.common.core.page.TableDataInfo;
import com.melrelia.rcs.bo.AgvOrDdjScanCode;
import com.melrelia.rcs.bo.AgvTaskBo;
import com.melrelia.rcs.bo.CallAgvTaskBo;
import com.melrelia.rcs.bo.CancelTaskBo;
import com.melrelia.rcs.bo.DivideStationBo;
import com.melrelia.rcs.bo.FunctionalCommandBo;
import com.melrelia.rcs.bo.InQueryBo;
import com.melrelia.rcs.bo.PageTaskBo;
import com.melrelia.rcs.bo.RemoveTaskBo;
import com.melrelia.rcs.bo.SaveTaskBo;
import com.melrelia.rcs.bo.SendTaskBo;
import com.melrelia.rcs.bo.SendTaskToAGVBo;
import com.melrelia.rcs.bo.StartOrStopSendTaskToAgvBo;
import com.melrelia.rcs.bo.UpdateTaskBo;
import com.melrelia.rcs.bo.WcsAgvTaskInfoQueryBo;
import com.melrelia.rcs.domain.WcsAgvTaskInfo;
import com.melrelia.rcs.enums.AgvTaskTypeEnum;
import com.melrelia.rcs.service.IWcsAgvStatusService;
import com.melrelia.rcs.service.IWcsAgvTaskInfoService;
import com.melrelia.rcs.service.IWcsBaseLocationService;
import com.melrelia.rcs.task.AGVTask;
import com.melrelia.rcs.vo.InResultVo;
import com.melrelia.rcs.vo.OutResultVo;
import com.melrelia.rcs.vo.TaskVo;
import com.melrelia.wcs.bo.monitor.BigScreenBo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.validation.Valid;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * AGV任务表Controller
 */
@Slf4j
@RestController
@RequestMapping("/agv/task")
@RequiredArgsConstructor(onConstructor = @__({@Autowired}))
public class WcsAgvTaskInfoController extends BaseController {

    // These final fields are filled through the Lombok-generated constructor, which carries
    // @Autowired, so all three services are injected when the controller is created.
    private final IWcsAgvTaskInfoService wcsAgvTaskInfoService;

    private final IWcsBaseLocationService wcsBaseLocationService;

    private final IWcsAgvStatusService wcsAgvStatusService;


    @PostMapping("/sendTask")
    public Result sendTask(@RequestBody SendTaskToAGVBo bo) {
        return wcsAgvTaskInfoService.sendTask(bo);
    }

    @GetMapping("/getAgvInfo")
    public Result getAllVehicleStatus() {

        // The status data from the task service is placed in the data slot of a success Result
        // built here.
        return Result.ok().data(wcsAgvTaskInfoService.getAllVehicleStatus());
    }

    @GetMapping("/getAgvStatus")
    public Result getAgvStatus() throws InterruptedException {

        return Result.ok().data(wcsAgvStatusService.getAgvStatus());
    }

    @GetMapping("/bigScreen")
    AjaxResult bigScreen() {
        BigScreenBo bigScreenBo = wcsAgvStatusService.bigScreen();

        return AjaxResult.success(bigScreenBo);
    }

    @PostMapping("/cancelTask")
    public Result cancelTask(@RequestBody CancelTaskBo bo) throws IOException {
        // Only interCode from the body reaches the service; an IOException from it propagates out
        // of the handler.
        return Result.ok().data(wcsAgvTaskInfoService.cancelTask(bo.getInterCode()));
    }

    @PostMapping("/startOrStopSendTaskToAgv")
    public Result startOrStopSendTaskToAgv(@RequestBody StartOrStopSendTaskToAgvBo bo) {
        // Writes a static field read by AGVTask and shared by every caller, so the switch applies
        // globally, not per request; the reply is always the same success message.
        AGVTask.taskSwitch = bo.getStartOrStop();
        return Result.ok().msg("操作成功");
    }

    @PostMapping("/saveTask")
    public String saveTask(@RequestBody @Valid SaveTaskBo bo) {
        // The task type is fixed to OUT here, whatever the body holds, and the service's String is
        // returned as the response body.
        return wcsAgvTaskInfoService.saveTask(bo, AgvTaskTypeEnum.OUT);
    }

    @PostMapping("/removeTask")
    public Result removeTask(@RequestBody RemoveTaskBo bo) throws IOException {
        // The body carries a single id but the service takes a list, so it is wrapped in a
        // one-element list; a null id becomes a list holding one null.
        List<Integer> ids = new ArrayList<>();
        ids.add(bo.getIds());
        return wcsAgvTaskInfoService.removeTask(ids);
    }

    @PostMapping("/updateTask")
    public Result updateTask(@RequestBody @Valid UpdateTaskBo bo) {
        return wcsAgvTaskInfoService.updateTask(bo);
    }

    @PostMapping("/pageTask")
    public TableDataInfo pageTask(@RequestBody PageTaskBo page) {
        return wcsAgvTaskInfoService.pageTask(page);
    }

    @PostMapping("/queryAddress")
    public Result queryAddress() {
        return wcsBaseLocationService.queryAddress();
    }

    // Without @RequestBody, address is bound from a request parameter (query string or form
    // field), not from a JSON body.
    @PostMapping("/isTakeOrPut")
    public AjaxResult isTakeOrPut(String address) {
        return wcsAgvTaskInfoService.isTakeOrPut(address);
    }

    @PostMapping("/jsFunctionalCommand")
    public TaskVo jsFunctionalCommand(@RequestBody FunctionalCommandBo bo) {
        return wcsAgvTaskInfoService.jsFunctionalCommand(bo);
    }

    @PostMapping("/jsSendTask")
    public TaskVo jsSendTask(@RequestBody SendTaskBo bo) {
        return wcsAgvTaskInfoService.jsSendTask(bo);
    }

    /**
     * Synchronized outside the service's transaction, so the next call's checks see what this call
     * committed.
     */
    @PostMapping("/callAgv2")
    public synchronized AjaxResult callAgv2(@RequestBody List<CallAgvTaskBo> callAgvTaskBoList) {
        // The whole list goes to the service in one call, so every entry is handled inside the
        // same lock.
        return wcsAgvTaskInfoService.callAgv2(callAgvTaskBoList);
    }

    /**
     * 扫码后调用agv入库出库
     */
    @PostMapping("/agvOrDdjScanCode")
    public AjaxResult agvOrDdjScanCode(@RequestBody AgvOrDdjScanCode agvOrDdjScanCode) {
        return wcsAgvTaskInfoService.agvOrDdjScanCode(agvOrDdjScanCode);

    }

    /**
     * 入库指定一个工位进库
     */
    @PostMapping("/divideAreaAndTunnel")
    public AjaxResult<WcsAgvTaskInfo> divideAreaAndTunnel(@RequestBody DivideStationBo bo) {
        return wcsAgvTaskInfoService.divideAreaAndTunnel(bo);
    }

    /**
     * 出库
     */
    @PostMapping("/checkStationCallAgv")
    public AjaxResult checkStationCallAgv(@RequestBody AgvOrDdjScanCode agvOrDdjScanCode) {
        return wcsAgvTaskInfoService.checkStationCallAgv(agvOrDdjScanCode);
    }

    /**
     * 查询任务表 AGV任务表列表
     */
    @PostMapping("/page")
    public TableDataInfo queryPageTask(@RequestBody WcsAgvTaskInfoQueryBo bo) {
        // startPage() comes first so paging is in place before the service runs its query; the
        // service builds the TableDataInfo itself.
        startPage();
        return wcsAgvTaskInfoService.queryPage(bo);
    }


    /**
     * realTimeList 实时列表
     */
    @PostMapping("/realTimeList")
    public TableDataInfo realTimeList(@RequestBody WcsAgvTaskInfoQueryBo bo) {
        // Same order as queryPageTask: paging first, then the real-time query.
        startPage();
        return wcsAgvTaskInfoService.realTimeListQueryPage(bo);
    }

    @PostMapping("testCallAgv")
    public AjaxResult testCallAgv(@RequestBody AgvTaskBo agvTaskBo) throws IOException {
        return AjaxResult.success();
    }

    @PostMapping("/getInAllInfo")
    public TableDataInfo<InResultVo> getInAllInfo(@RequestBody InQueryBo bo) {
        startPage();
        List<InResultVo> inAllInfo = wcsAgvTaskInfoService.getInAllInfo(bo);
        // getDataTable turns the list from the paged query into the table response.
        return getDataTable(inAllInfo);
    }

    @PostMapping("/getOutAllInfo")
    public TableDataInfo<OutResultVo> getOutAllInfo(@RequestBody InQueryBo bo) {
        startPage();
        // Same paging and wrapping as getInAllInfo, with the same InQueryBo filter type but
        // outbound result rows.
        List<OutResultVo> outAllInfo = wcsAgvTaskInfoService.getOutAllInfo(bo);
        return getDataTable(outAllInfo);
    }


}
