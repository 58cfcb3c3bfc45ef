/*
 * Service contract for PLC connection records that adds a lookup by tunnel to the generic
 * operations.
 */
package com.melrelia.wcs.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.melrelia.wcs.domain.EcsPlcConnect;

public interface IEcsPlcConnectService extends IService<EcsPlcConnect> {

    /**
     * 按巷道查询堆垛机PLC连接
     */
    EcsPlcConnect getByTunnel(String tunnel);
}
