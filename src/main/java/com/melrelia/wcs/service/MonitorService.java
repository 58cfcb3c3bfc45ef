/*
 * Contract for the dashboard service that assembles warehouse counts into one BigScreenBo.
 */
package com.melrelia.wcs.service;

import com.melrelia.wcs.bo.monitor.BigScreenBo;

public interface MonitorService {

    /**
     * 大屏统计：今日出入库任务数、待分配货位任务数、库位占用情况
     */
    BigScreenBo bigScreen();
}
