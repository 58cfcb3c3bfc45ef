/*
 * Service contract for tunnels that adds a lookup by tunnel key to the generic MyBatis-Plus
 * operations.
 */
package com.melrelia.wcs.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.melrelia.wcs.domain.WcsBaseTunnel;

public interface IWcsBaseTunnelService extends IService<WcsBaseTunnel> {

    /**
     * 按巷道标识查询巷道
     */
    WcsBaseTunnel getByTunnelKey(String tunnelKey);
}
