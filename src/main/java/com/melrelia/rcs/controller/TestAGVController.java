/*
 * Serves fixed replies on AGV-style paths under /api. The vehicle status query answers with one
 * hard-coded vehicle, and the cancel and send posts accept any body and answer with a successful
 * TaskVo.
 */
package com.melrelia.rcs.controller;

import com.melrelia.rcs.bo.SendTaskCommonBo;
import com.melrelia.rcs.domain.TestCancelTaskBo;
import com.melrelia.rcs.vo.GetAllVehicleStatusVo;
import com.melrelia.rcs.vo.TaskVo;

import java.util.ArrayList;
import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api")
public class TestAGVController {
    @GetMapping("/Vehicle/GetAllVehicleStatus")
    public List<GetAllVehicleStatusVo> testGetAgvInfo(){
        // Every field is a constant, so each request gets the same single-element list.
        GetAllVehicleStatusVo build = GetAllVehicleStatusVo.builder().code("0").power("zx").beginlevel("as").endlevel("zx").angle("asd").x(1).y(2).fault("as")
                .status("06").build();
        List<GetAllVehicleStatusVo> res = new ArrayList<>();
        res.add(build);
        return res;
    }

    @PostMapping("/InterfaceTask/CancelTask")
    public TaskVo testCancel(@RequestBody TestCancelTaskBo bo){
        // The request body is never read, so any content gets this same accepted reply.
        return new TaskVo(true,"任务已取消");
    }

    @PostMapping("/InterfaceTask/SendTask")
    public TaskVo testSendTask(@RequestBody SendTaskCommonBo bo){
        return new TaskVo(true,"接收陈工");
    }
}
