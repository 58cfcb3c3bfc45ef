/*
 * Entity of wcs_base_location: one storage slot identified by code and by tunnel, row, layer and
 * column kept as text, with fill status, lock flag and a station flag marking station slots;
 * WcsBaseInTaskInfo's String setters accept these text coordinates.
 */
package com.melrelia.wcs.domain;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import java.io.Serializable;
import lombok.Data;

/**
 * wcs货位
 */
@Data
@TableName("wcs_base_location")
public class BaseLocation implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    /** 库位编码 */
    private String locationCode;

    /** 库位状态 0空 1有货 */
    private Integer locationStatus;

    /** 巷道 */
    private String tunnel;

    /** 行 */
    private String locationRow;

    /** 层 */
    private String locationLayer;

    /** 列 */
    private String locationColumn;

    /** 锁定标志 LockFlagEnum */
    private Integer lockFlag;

    /** 站点标志 */
    private Integer stationFlag;
}
