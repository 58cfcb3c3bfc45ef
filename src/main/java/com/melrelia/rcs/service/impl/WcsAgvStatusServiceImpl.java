/*
 * Records AGV status changes and builds the big-screen view. getAgvStatus polls the AGV
 * controller's vehicle list in an endless loop. For each vehicle it compares the reported status
 * with the last stored row, and inserts a new row only on first sighting or when the vehicle
 * enters or leaves the breakdown state. The table therefore holds transitions, not every sample.
 * bigScreen merges the monitor service's screen data with per-code counts from that same table and
 * a fresh vehicle list from the task-info service.
 */
package com.melrelia.rcs.service.impl;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.melrelia.common.utils.bean.BeanUtils;
import com.melrelia.common.utils.http.HttpUtils;
import com.melrelia.rcs.domain.WcsAgvStatus;
import com.melrelia.rcs.enums.AGVStatusEnum;
import com.melrelia.rcs.mapper.WcsAgvStatusMapper;
import com.melrelia.rcs.properties.AGVProperties;
import com.melrelia.rcs.service.IWcsAgvStatusService;
import com.melrelia.rcs.service.IWcsAgvTaskInfoService;
import com.melrelia.rcs.vo.GetAllVehicleStatusVo;
import com.melrelia.wcs.bo.monitor.AgvInfoVo;
import com.melrelia.wcs.bo.monitor.BigScreenBo;
import com.melrelia.wcs.bo.monitor.DivideNumBo;
import com.melrelia.wcs.service.MonitorService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Slf4j
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class WcsAgvStatusServiceImpl extends ServiceImpl<WcsAgvStatusMapper, WcsAgvStatus> implements IWcsAgvStatusService {

    /**
     * Used for the last-record and per-code count queries, while inserts go through the inherited
     * save on the same status table.
     */
    private final WcsAgvStatusMapper wcsAgvStatusMapper;
    private final MonitorService monitorService;
    private final IWcsAgvTaskInfoService wcsAgvTaskInfoService;
    private final AGVProperties agvProperties;

    /**
     * Fetches and checks the vehicle list every 60 seconds without end. The method returns only
     * by throwing, for example InterruptedException when the thread is interrupted during sleep.
     */
    @Override
    public List<GetAllVehicleStatusVo> getAgvStatus() throws InterruptedException {
        while (true) {
        // 1. 获取所有agv状态信息
        String allVehicleStatus = HttpUtils.sendGet(agvProperties.getUrl() + "/api/Vehicle/GetAllVehicleStatus");
        // 2. 将数据解析成agv状态列表
        List<GetAllVehicleStatusVo> res = JSON.parseArray(allVehicleStatus, GetAllVehicleStatusVo.class);
        // 3. 遍历agv信息列表
            for (GetAllVehicleStatusVo item : res) {
                // 4. 获取当前agv最后一次的信息
                wcsAgvStatusMapper.getLastRecord(item.getCode());
                // Example: last row BREAKDOWN and report BREAKDOWN gives no insert; last row not
                // BREAKDOWN and report BREAKDOWN gives an insert. A change between two
                // non-breakdown statuses is never recorded.
                WcsAgvStatus lastRecord = wcsAgvStatusMapper.getLastRecord(item.getCode());
                // 5. 判断状态
                // a. 存表的逻辑为：最后一次的信息为空则存表
                // b. 存表的逻辑为：最后一次的信息状态是07，获取到的信息不是07才存表
                // c. 存表的逻辑为：最后一次的信息状态不是07，获取到的信息是07才存表
                if (lastRecord == null ||
                        !AGVStatusEnum.BREAKDOWN.getValue().equals(lastRecord.getStatus()) && AGVStatusEnum.BREAKDOWN.getValue().equals(item.getStatus()) ||
                        AGVStatusEnum.BREAKDOWN.getValue().equals(lastRecord.getStatus()) && !AGVStatusEnum.BREAKDOWN.getValue().equals(item.getStatus())) {
                    // 6. 保存信息
                    WcsAgvStatus vehicleStatus = new WcsAgvStatus();
                    // The new entity takes its values from the reported vehicle item, so what is
                    // stored matches what the controller just sent.
                    BeanUtils.copyProperties(item, vehicleStatus);
                    // The row is new, so its creation and update times are both the current
                    // moment.
                    vehicleStatus.setCreateTime(new Date());
                    vehicleStatus.setUpdateTime(new Date());
                    // Each qualifying vehicle is inserted on its own through the inherited save,
                    // not batched per poll.
                    this.save(vehicleStatus);
                }
            }
            // 7. 一分钟后再次遍历agv信息列表
            Thread.sleep(60000);
        }

    }

    @Override
    public BigScreenBo bigScreen() {
        // 1. 调用wcs大屏查询接口
        BigScreenBo bigScreenBo = monitorService.bigScreen();
        // 2. 按code统计agv状态次数
        List<DivideNumBo> sumByCode = wcsAgvStatusMapper.getSumByCode();
        // The per-code counts replace whatever division list the monitor service returned.
        bigScreenBo.setDivideNumBoList(sumByCode);
        // 3. agv状态信息
        List<GetAllVehicleStatusVo> allVehicleStatus = wcsAgvTaskInfoService.getAllVehicleStatus();
        ArrayList<AgvInfoVo> agvInfoList = new ArrayList<>();
        // A null vehicle list still yields an empty, non-null AGV list on the result.
        if (allVehicleStatus == null) {
            bigScreenBo.setAgvInfoList(agvInfoList);
            return bigScreenBo;
        }
        for (GetAllVehicleStatusVo getAllVehicleStatusVo : allVehicleStatus) {
            AgvInfoVo agvInfoVo = new AgvInfoVo();
            BeanUtils.copyProperties(getAllVehicleStatusVo, agvInfoVo);
            agvInfoList.add(agvInfoVo);
        }
        bigScreenBo.setAgvInfoList(agvInfoList);
        return bigScreenBo;
    }
}
