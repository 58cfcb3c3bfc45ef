/*
 * Spring service that binds the station-to-tunnel link mapper to MyBatis-Plus ServiceImpl, adding
 * no operations beyond the inherited generic CRUD and wrapper queries.
 */
package com.melrelia.wcs.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.melrelia.wcs.domain.WcsBaseStationTunnel;
import com.melrelia.wcs.mapper.WcsBaseStationTunnelMapper;
import com.melrelia.wcs.service.IWcsBaseStationTunnelService;
import org.springframework.stereotype.Service;

@Service
public class WcsBaseStationTunnelServiceImpl extends ServiceImpl<WcsBaseStationTunnelMapper, WcsBaseStationTunnel> implements IWcsBaseStationTunnelService {
}
