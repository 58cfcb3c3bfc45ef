/*
 * Link table in which each row joins one station id to one tunnel id, with linkType telling the
 * kind of link.
 */
package com.melrelia.wcs.domain;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import java.io.Serializable;
import lombok.Data;

/**
 * 站点与巷道关联
 */
@Data
@TableName("wcs_base_station_tunnel")
public class WcsBaseStationTunnel implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    /** 站点id */
    private Long stationId;

    /** 巷道id */
    private Long tunnelId;

    /** 关联类型 */
    private Integer linkType;
}
