/*
 * Service contract for stations that adds a filter-by-example list query to the generic
 * MyBatis-Plus operations.
 */
package com.melrelia.wcs.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.melrelia.wcs.domain.BaseStation;
import java.util.List;

public interface IBaseStationService extends IService<BaseStation> {

    /**
     * 按给定的非空条件（编号、编码、区域、类型、状态、锁定标志等）查询站点
     */
    List<BaseStation> selectBaseStationList(BaseStation baseStation);
}
