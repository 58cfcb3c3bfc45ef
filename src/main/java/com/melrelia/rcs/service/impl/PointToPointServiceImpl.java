/*
 * Looks up the base stations of one area, keeps one station per distinct remark, and returns those
 * stations' numbers as the data of a successful Result. The mapper query runs first, an in-memory
 * map then collapses the duplicates, and the numbers are read from what remains.
 */
package com.melrelia.rcs.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.melrelia.common.core.domain.Result;
import com.melrelia.rcs.service.PointToPointService;
import com.melrelia.wcs.domain.BaseStation;
import com.melrelia.wcs.mapper.BaseStationMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PointToPointServiceImpl implements PointToPointService {
    @Autowired
    BaseStationMapper baseStationMapper;
    @Override
    public Result queryStationByArea(String stationArea) {
        LambdaQueryWrapper<BaseStation> eq = new LambdaQueryWrapper<BaseStation>().eq(BaseStation::getStationArea, stationArea);
        List<BaseStation> results = baseStationMapper.selectList(eq);
        // 按remark去除重复值，保留第一个
        ArrayList<BaseStation> stations = new ArrayList<>(results.stream()
                .collect(
                        Collectors.collectingAndThen(
                               Collectors.toMap(BaseStation::getRemark, Function.identity(), (existing, replacement) -> existing),
                               map -> new ArrayList<>(map.values())
                       )
                ));
        // With rows remarked A, A, B, the map keeps the first A and the B, so two numbers come
        // back. The map's value order is not guaranteed to follow the query order, so the list can
        // come back in a different order from the rows.
        List<String> stationNumbers = stations.stream().map(BaseStation::getStationNo).collect(Collectors.toList());
        Result result = Result.ok();
        result.setData(stationNumbers);
        return result;
    }
}
