/*
 * Entity of base_station: a docking point where AGVs hand over loads, with its own number, the AGV
 * point code, area, type, row and level, a link to a storage slot by locationCode, lock and
 * availability flags, and an AGV task priority.
 */
package com.melrelia.wcs.domain;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import java.io.Serializable;
import lombok.Data;

/**
 * 接驳站点
 */
@Data
@TableName("base_station")
public class BaseStation implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    /** 站点编号 */
    private String stationNo;

    /** 站点编码(AGV点位) */
    private String stationCode;

    /** 站点序号 */
    private String stationNum;

    /** 站点区域 */
    private String stationArea;

    /** 检验区域 */
    private String checkArea;

    /** 站点类型 StationTypeEnum */
    private Integer stationType;

    /** 站点行 */
    private String stationRow;

    /** 关联货位编码 */
    private String locationCode;

    /** 锁定标志 LockFlagEnum */
    private Integer lockFlag;

    /** 状态 1可用 */
    private Integer status;

    /** 层 */
    private String level;

    /** AGV任务优先级 */
    private Integer priority;

    /** 备注 */
    private String remark;
}
