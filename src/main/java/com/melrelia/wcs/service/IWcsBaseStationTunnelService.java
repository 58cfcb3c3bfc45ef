/*
 * Service contract for station-to-tunnel links that adds nothing beyond the generic MyBatis-Plus
 * IService operations.
 */
package com.melrelia.wcs.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.melrelia.wcs.domain.WcsBaseStationTunnel;

public interface IWcsBaseStationTunnelService extends IService<WcsBaseStationTunnel> {
}
