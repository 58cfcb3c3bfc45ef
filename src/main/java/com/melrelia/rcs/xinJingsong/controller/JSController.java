/*
 * Exposes two POST endpoints under /wcs/js that pass request bodies to AgvServiceClient and wrap
 * the outcome in AjaxResult. releaseTask unpacks ReleaseTaskVo into separate arguments and treats
 * an empty task code as failure. pointToPont forwards the PointToPontVo whole and treats any
 * Result code other than 200 as failure. Failures are logged and returned with code 400, successes
 * with code 200.
 */
package com.melrelia.rcs.xinJingsong.controller;

import com.melrelia.common.core.controller.BaseController;
import com.melrelia.common.core.domain.AjaxResult;
import com.melrelia.common.core.domain.Result;
import com.melrelia.rcs.xinJingsong.domain.PointToPontVo;
import com.melrelia.rcs.xinJingsong.domain.ReleaseTaskVo;
import com.melrelia.rcs.xinJingsong.utils.AgvServiceClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/wcs/js")
@RestController
public class JSController extends BaseController {
    private static final Logger log = LoggerFactory.getLogger(JSController.class);
    @Autowired
    AgvServiceClient agvServiceClient;

    @PostMapping("/releaseTask")
    AjaxResult releaseTask(@RequestBody ReleaseTaskVo releaseTaskVo) {
        // An empty string from the client marks failure; any other value is the task code sent
        // back as the response data.
        String taskCode = agvServiceClient.releaseTask(releaseTaskVo.getSourceBS(), releaseTaskVo.getTargetBS(), releaseTaskVo.getAgvTaskType(), releaseTaskVo.getStackerTaskId(), releaseTaskVo.getBosIds());
        if (taskCode.equals("")) {
            logger.error("出库生成AGV任务：执行错误，请查询日志");
            return new AjaxResult(400, "执行错误，请查询日志");
        }
        return new AjaxResult(200, "调用成功！", taskCode);
    }

    @PostMapping("/pointToPont")
    AjaxResult pointToPont(@RequestBody PointToPontVo pointToPontVo) {
        Result result = agvServiceClient.pointToPoint(pointToPontVo);
        // Unlike releaseTask, success here returns the Result message, not its data, as the
        // payload.
        if (result.getCode() != 200) {
            logger.error("向agv发送命令：执行错误，请查询日志" + result.getMsg());
            return new AjaxResult(400, "执行错误，请查询日志" + result.getMsg());
        }
        return new AjaxResult(200, "调用成功！", result.getMsg());
    }
}
