/*
 * Accepts an XML point-to-point transport request at /mes/js/mesPointToPont, logs it as JSON and
 * forwards it to AgvServiceClient.pointToPoint. A Result code other than 200 becomes a code 400
 * AjaxResult that carries the client's message. Otherwise the Result data is returned with code
 * 200.
 */
package com.melrelia.rcs.xinJingsong.controller;

import com.alibaba.fastjson.JSON;
import com.melrelia.common.core.controller.BaseController;
import com.melrelia.common.core.domain.AjaxResult;
import com.melrelia.common.core.domain.Result;
import com.melrelia.rcs.xinJingsong.domain.PointToPontVo;
import com.melrelia.rcs.xinJingsong.utils.AgvServiceClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/mes/js")
@RestController
public class JSMesController extends BaseController {
    private static final Logger log = LoggerFactory.getLogger(JSMesController.class);
    @Autowired
    AgvServiceClient agvServiceClient;


    /**
     * Requests must be sent as application/xml and the reply is written as XML, using a Jackson
     * XML converter such as the one WebXmlConfig adds.
     */
    @PostMapping(value = "/mesPointToPont", consumes = MediaType.APPLICATION_XML_VALUE,produces = MediaType.APPLICATION_XML_VALUE)
    AjaxResult mesPointToPont(@RequestBody PointToPontVo pointToPontVo) {
        log.info("mes两点纯搬运，接收到参数：{}", JSON.toJSONString(pointToPontVo));
        Result result = agvServiceClient.pointToPoint(pointToPontVo);
        if (result.getCode() != 200) {
            logger.error("向agv发送命令：执行错误，请查询日志" + result.getMsg());
            return new AjaxResult(400, "执行错误，请查询日志" + result.getMsg());
        }
        return new AjaxResult(200, "调用成功！", result.getData());
    }
}
