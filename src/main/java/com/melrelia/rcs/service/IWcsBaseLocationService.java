/*
 * Service contract over the WcsBaseLocation table: MyBatis-Plus CRUD plus a parameterless
 * queryAddress returning a Result.
 */
package com.melrelia.rcs.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.melrelia.common.core.domain.Result;
import com.melrelia.rcs.domain.WcsBaseLocation;

/**
 * 点位地址(WcsBaseLocation)表服务接口
 */
public interface IWcsBaseLocationService extends IService<WcsBaseLocation> {

    Result queryAddress();
}
