package com.melrelia.wcs.bo.monitor;

import lombok.Data;

import java.util.List;

/**
 * 监控大屏数据
 */
@Data
public class BigScreenBo {
    /** 今日入库任务数 */
    private Long todayInTaskNum;
    /** 今日出库任务数 */
    private Long todayOutTaskNum;
    /** 待分配货位的入库任务数 */
    private Long waitLocationInTaskNum;
    /** 库位总数（不含站点货位） */
    private Long locationNum;
    /** 有货库位数 */
    private Long usedLocationNum;
    /** 空闲库位数（无货且未锁定） */
    private Long freeLocationNum;
    /** AGV离线时长统计 */
    private List<DivideNumBo> divideNumBoList;
    /** AGV信息 */
    private List<AgvInfoVo> agvInfoList;
}
