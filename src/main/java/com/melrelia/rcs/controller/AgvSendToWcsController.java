package com.melrelia.rcs.controller;

import com.melrelia.rcs.bo.AgvTaskFeedbackBo;
import com.melrelia.rcs.service.IWcsAgvTaskInfoService;
import com.melrelia.rcs.vo.TaskVo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class AgvSendToWcsController {
    private static final Logger log = LoggerFactory.getLogger(AgvSendToWcsController.class);
    @Autowired
    private IWcsAgvTaskInfoService wcsAgvTaskInfoService;

    /**
     * Any exception from the service is logged with its stack trace and answered with a failed
     * TaskVo, so the AGV side gets a normal reply body that does not count as accepted.
     */
    @PostMapping("/TaskStatusFeedback")
    public TaskVo taskStatusFeedback(@RequestBody AgvTaskFeedbackBo bo){
        try {
            return wcsAgvTaskInfoService.taskStatusFeedback(bo);
        }catch (Exception e){
            log.error(e.getMessage(),e);
            return new TaskVo(false,"服务器内部错误！");
        }

    }

    /**
     * Same handling as status feedback: service errors become TaskVo(false, "服务器内部错误！").
     */
    @PostMapping("/TaskErrorFeedback")
    public TaskVo taskErrorFeedback(@RequestBody AgvTaskFeedbackBo bo){
        try {
            return wcsAgvTaskInfoService.taskErrorFeedback(bo);
        }catch (Exception e){
            log.error(e.getMessage(),e);
            return new TaskVo(false,"服务器内部错误！");
        }
    }


}
