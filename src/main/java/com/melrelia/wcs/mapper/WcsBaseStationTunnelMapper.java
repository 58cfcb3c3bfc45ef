/*
 * MyBatis-Plus mapper for station-to-tunnel links. Tunnel selection reads every row to learn which
 * tunnels have a station.
 */
package com.melrelia.wcs.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.melrelia.wcs.domain.WcsBaseStationTunnel;
import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface WcsBaseStationTunnelMapper extends BaseMapper<WcsBaseStationTunnel> {
}
