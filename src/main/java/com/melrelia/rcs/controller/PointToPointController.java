/*
 * Serves a GET endpoint that lists the stations of the area named in the path. It passes that area
 * to PointToPointService and wraps the returned data in a successful AjaxResult.
 */
package com.melrelia.rcs.controller;

import com.melrelia.common.core.controller.BaseController;
import com.melrelia.common.core.domain.AjaxResult;
import com.melrelia.common.core.domain.Result;
import com.melrelia.rcs.service.PointToPointService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/pointToPoint")
public class PointToPointController extends BaseController {
    @Autowired
    private PointToPointService pointToPointService;

    @GetMapping("/queryStationByArea/{stationArea}")
    AjaxResult queryStationByArea(@PathVariable("stationArea") String stationArea)
    {
        Result result = pointToPointService.queryStationByArea(stationArea);
        // Whenever the service returns, the reply carries the success message and only the
        // service's data payload; any status held in Result is not forwarded.
        return AjaxResult.success("查询成功！", result.getData());
    }
}
