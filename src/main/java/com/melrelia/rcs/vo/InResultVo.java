/*
 * Holds one flat, mutable row of inbound-related data, grouped into sections: the warehouse record
 * for a tray, the matching robot task with its start and end point locks, the stacker crane task
 * in a tunnel, stock and locked quantities from the warehouse and the intermediate store, and a
 * warning text. It contains no logic of its own; every field starts as null and is filled through
 * setters, and mixed numeric types (BigDecimal for the order quantity, Double for stock and locked
 * quantities) must be converted explicitly before comparing or adding across sections.
 */
package com.melrelia.rcs.vo;

import lombok.Data;

import java.math.BigDecimal;
import java.time.LocalDateTime;

/**
 * Lombok generates getters, setters, toString and field-by-field equals and hashCode over all
 * fields here; since no field is final, the generated constructor takes no arguments. BigDecimal
 * equality counts scale, so two rows whose actualQty is 1.0 and 1.00 are not equal, and changing
 * any field after insertion changes hashCode, so instances placed in hash sets or used as map keys
 * must not be mutated.
 */
@Data
public class InResultVo {

    //------------------------------------------------wms部分
    /**
     * 托盘编码
     */
    private String trayCode;

    /**
     * 品名
     */
    private String productName;
    /**
     * 品号
     */
    private String productCode;
    /**
     * 规格型号
     */
    private String specifications;
    /**
     * 车轮码类型
     */
    private String wheelCode;
    /**
     * 状态
     */
    private String status;
    /**
     * 单据号
     */
    private String orderNo;
    /**
     * 订单数量
     */
    private BigDecimal actualQty;
    /**
     * 批次
     */
    private String batchNo;
    /**
     * 生产订单号
     */
    private String productionOrder;
    /**
     * 市场订单号
     */
    private String marketOrderNo;
    /**
     * 产线编号
     */
    private String lineCode;
    /**
     * 机型
     */
    private String machineCode;

    //------------------------------------------------rcs部分
    /**
     * 任务编号
     */
    private String taskCode;
    /**
     * 任务类型
     */
    private String taskType;
    /**
     * 任务状态
     */
    private String taskStatus;
    /**
     * 状态
     */
    private String state;
    /**
     * 创建时间
     */
    private LocalDateTime createTime;
    /**
     * 起点
     */
    private String locationStartCode;
    /**
     * 终点
     */
    private String locationEndCode;
    /**
     * 是否分配
     */
    private String isExecute;
    /**
     * AGV_ID
     */
    private String agvId;

    /**
     * 取放类型
     */
    private String getPutType;

    /**
     * 起始点位锁定标识
     */
    private String startLocationLockFlag;
    /**
     * 起始点位状态
     */
    private String startLocationStatus;
    /**
     * 目标点位是否锁定
     */
    private String endLocationLockFlag;

    //------------------------------------------------------堆垛机数据
    /**
     * 巷道号
     */
    private String tunnel;
    /**
     * 任务号
     */
    private String stackerTaskCode;
    /**
     * 任务状态
     */
    private String stackerTaskStatus;
    /**
     * 起点
     */
    private String stackerSourceLocation;
    /**
     * 终点
     */
    private String stackerDestLocation;


    //-------------------------------------wms

    /**
     * 存货数量
     */
    private Double wmsQuantity;

    //-----------------------中间库
    /**
     * 锁定数量
     */
    private Double wmsOnlockInQuantity;

    /**
     * 点位id
     */
    private String wcsLocationId;

    /**
     * product_num
     */
    private Double wcsProductNum;
    /**
     * 锁定数量
     */
    private Double wcsOnlockInQuantity;
    /**
     * in_out_state
     */
    private String wcsInOutState;
    /**
     * start_position
     */
    private String wcsStartPosition;
    /**
     * end_position
     */
    private String wcsEndPosition;
    /**
     * 存在库位
     */
    private String wcsLocationInStock;
    /**
     * 颜色
     */
    private String wcsColor;
    /**
     * 车轮码类型
     */
    private String wcsWheelCode;


    /**
     * 告警信息
     */
    private String warnInfo;


}
