/*
 * Mutable record of one warehouse storage location, mapped to table wcs_base_location through
 * MyBatis-Plus. Lombok @Data generates getters, setters, equals, hashCode and toString.
 * @Accessors(chain = true) makes each setter return this, so setters can be chained. The id is
 * left null and filled by the database's auto-increment on insert. Position is held twice: as
 * string tunnel, row, layer and column codes, and as integer X and Y axes.
 */
package com.melrelia.rcs.domain;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * wcs位置信息实体类
 */
@Accessors(chain = true)
@Data
@TableName("wcs_base_location")
public class WcsBaseLocation implements Serializable {

    /**
     * Fixed so Java serialization does not derive an ID from the class shape, meaning added fields
     * keep the same ID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 主键  库位ID
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;
    /**
     * 库位编码
     */
    private String locationCode;
    /**
     * 库位名称
     */
    private String locationName;
    /**
     * 库位区域编号
     */
    private String locationAreaNo;
    /**
     * 库位状态
     */
    private Integer locationStatus;
    /**
     * 库位类型
     */
    private Long locationType;
    /**
     * 巷道
     */
    private String tunnel;
    /**
     * 行
     */
    private String locationRow;
    /**
     * 层
     */
    private String locationLayer;
    /**
     * 列
     */
    private String locationColumn;
    /**
     * X轴
     */
    private Integer xAxis;
    /**
     * Y轴
     */
    private Integer yAxis;
    /**
     * 距离
     */
    private Integer distance;
    /**
     * 创建时间
     */
    private LocalDateTime createTime;
    /**
     * 修改时间
     */
    private LocalDateTime updateTime;
    /**
     * 锁定标志
     */
    private Long lockFlag;
    /**
     * 大小货标志
     */
    private Integer bigSmallFlag;
    /**
     * 站点标志
     */
    private Integer stationFlag;
}
