/*
 * Mirrors the MES point-to-point endpoint under /test/mes/js, routing the same XML request to
 * AgvServiceClientTest instead of AgvServiceClient. It logs the request as JSON and maps any
 * Result code other than 200 to a code 400 AjaxResult with the client's message. Otherwise it
 * returns the Result data with code 200.
 */
package com.melrelia.rcs.xinJingsong.controller;

import com.alibaba.fastjson.JSON;
import com.melrelia.common.annotation.LogHistory;
import com.melrelia.common.core.controller.BaseController;
import com.melrelia.common.core.domain.AjaxResult;
import com.melrelia.common.core.domain.Result;
import com.melrelia.common.enums.MaterialRequestEnums;
import com.melrelia.rcs.xinJingsong.domain.PointToPontVo;
import com.melrelia.rcs.xinJingsong.utils.AgvServiceClientTest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/test/mes/js")
@RestController
public class JSMesControllerTest extends BaseController {
    private static final Logger log = LoggerFactory.getLogger(JSMesControllerTest.class);
    @Autowired
    AgvServiceClientTest agvServiceClientTest;


    @PostMapping(value = "/mesPointToPont", consumes = MediaType.APPLICATION_XML_VALUE,produces = MediaType.APPLICATION_XML_VALUE)
    @LogHistory(requestType = MaterialRequestEnums.REPORTING)
    AjaxResult mesPointToPont(@RequestBody PointToPontVo pointToPontVo) {
        log.info("mes两点纯搬运，接收到参数：{}", JSON.toJSONString(pointToPontVo));
        // Only the client differs from JSMesController, so the test client's result goes through
        // the same 200 check.
        Result result = agvServiceClientTest.pointToPoint(pointToPontVo);
        if (result.getCode() != 200) {
            logger.error("向agv发送命令：执行错误，请查询日志" + result.getMsg());
            return new AjaxResult(400, "执行错误，请查询日志" + result.getMsg());
        }
        return new AjaxResult(200, "调用成功！", result.getData());
    }
}
