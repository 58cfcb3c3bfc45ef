/*
 * Service contract over the WcsAgvStatus table: MyBatis-Plus IService CRUD, plus listing vehicle
 * status and charge (which may throw InterruptedException) and a big-screen summary.
 */
package com.melrelia.rcs.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.melrelia.rcs.domain.WcsAgvStatus;
import com.melrelia.rcs.vo.GetAllVehicleStatusVo;
import com.melrelia.wcs.bo.monitor.BigScreenBo;

import java.util.List;

/**
 * AGV状态(WcsAgvStatus)表服务接口
 */
public interface IWcsAgvStatusService extends IService<WcsAgvStatus> {

    /**
     * 获取车的状态及电量
     */
    List<GetAllVehicleStatusVo> getAgvStatus() throws InterruptedException;

    BigScreenBo bigScreen();
}
