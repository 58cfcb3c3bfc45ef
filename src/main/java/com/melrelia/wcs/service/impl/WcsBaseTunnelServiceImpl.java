/*
 * Spring service over tunnels that adds a lookup of one tunnel by its key to the inherited generic
 * operations.
 */
package com.melrelia.wcs.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.melrelia.wcs.domain.WcsBaseTunnel;
import com.melrelia.wcs.mapper.WcsBaseTunnelMapper;
import com.melrelia.wcs.service.IWcsBaseTunnelService;
import org.springframework.stereotype.Service;

@Service
public class WcsBaseTunnelServiceImpl extends ServiceImpl<WcsBaseTunnelMapper, WcsBaseTunnel> implements IWcsBaseTunnelService {

    @Override
    public WcsBaseTunnel getByTunnelKey(String tunnelKey) {
        // The limit 1 lets one() return a row even when keys are duplicated, though which row is
        // not fixed. When no tunnel has the key, it returns null.
        return lambdaQuery().eq(WcsBaseTunnel::getTunnelKey, tunnelKey).last("limit 1").one();
    }
}
