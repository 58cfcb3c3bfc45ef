/*
 * Spring service over PLC connection records that adds a lookup of one record by its tunnel value.
 */
package com.melrelia.wcs.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.melrelia.wcs.domain.EcsPlcConnect;
import com.melrelia.wcs.mapper.EcsPlcConnectMapper;
import com.melrelia.wcs.service.IEcsPlcConnectService;
import org.springframework.stereotype.Service;

@Service
public class EcsPlcConnectServiceImpl extends ServiceImpl<EcsPlcConnectMapper, EcsPlcConnect> implements IEcsPlcConnectService {

    @Override
    public EcsPlcConnect getByTunnel(String tunnel) {
        // The limit 1 lets one() return a single row even when several records share the tunnel,
        // though which one is not fixed. When none match, it returns null.
        return lambdaQuery().eq(EcsPlcConnect::getTunnel, tunnel).last("limit 1").one();
    }
}
