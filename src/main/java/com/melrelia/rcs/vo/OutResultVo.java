package com.melrelia.rcs.vo;

import lombok.Data;

import java.math.BigDecimal;
import java.time.LocalDateTime;

@Data
public class OutResultVo {
    /**
     *输送带 agv 计算产品型号型号
     */
    //盒号
    private String boxId;
    //产品名称
    private String productName;
    //产品编码
    private String productCode;
    //规格
    private String specifications;
    //轮毂编码
    private String wheelCode;
    //生产订单号
    private String productionOrder;
    //订单号
    private String marketOrder;
    //产线代码
    private String lineCode;
    //颜色
    private String color;
    //WCS轮毂编码
    private String wcsWheelCode;
    //容器状态
    private String containerStatus;
    //任务号
    private String taskCode;
    //任务状态
    private String taskStatus;
    //起始位置
    private String souce;
    //目标位置
    private String dest;
    //目标区域号
    private String targetAreaNo;
    //作业站台
    private String taskStation;
    //波次标识 可以为空
    private String waveFlag;
    //订单号
    private String orderNo;
    //数量
    private BigDecimal actualQty;
    //批次号
    private String batchNo;

    /**
     * agv的任务编码
     */
    private String agvTaskCode;

    /**
     * agv的任务类型
     */
    private String agvTaskType;

    /**
     * agv任务状态（来自agv系统）
     */
    private String agvTaskStatus;

    /**
     * 任务数据反馈状态(是否反馈给DNC )
     */
    private String agvTaskFeedbackStatus;

    /**
     * 任务创建时间，获取记录回传时间
     */
    private LocalDateTime createTime;

    /**
     * 开始库位编码
     */
    private String locationStartCode;

    /**
     * 结束库位编码
     */
    private String locationEndCode;

    /**
     *这个记录是否正在执行
     */
    private Boolean isExecute;

    /**
     * agv的id
     */
    private String agvId;

    /**
     * 取放货类型
     */
    private String getPutType;

    /**
     * 开始点是否加锁
     */
    private String agvStartLockFlag;

    /**
     * 开始点状态
     */
    private String agvStartStatus;
    /**
     * 结束点是否可用
     */
    private String agvEndLockFlag;
    /**
     * agvEnd 结束点
     */
    private String agvEndTunnel;
    /*
     * wms出库数量
     */
    private BigDecimal wmsQuantity;
    /*
     * wms锁定出库数量
     */
    private BigDecimal wmsOnlockOutQuantity;
    /*
     * wcs库位编码
     */
    private String wcsLocationId;
    /*
     * wcs数量
     */
    private BigDecimal wcsProductNum;
    /*
     * wcs锁定出库数量
     */
    private BigDecimal wcsOnlockOutQuantity;
    /*
     * wcs出入状态
     */
    private String wcsInOutState;
    /*
     * wcs开始位置
     */
    private String wcsStartPosition;
    /*
     * wcs目标位置
     */
    private String wcsEndPosition;
    /*
     * wcs库位状态
     */
    private String wcsLocationStatus;
    /*
     * 提示信息
     */
    private String warnInfo;

}
