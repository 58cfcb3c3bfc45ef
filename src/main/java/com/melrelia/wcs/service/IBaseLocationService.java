/*
 * Service contract for storage locations that adds a single lookup by location code to the generic
 * operations.
 */
package com.melrelia.wcs.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.melrelia.wcs.domain.BaseLocation;

public interface IBaseLocationService extends IService<BaseLocation> {

    /**
     * 按货位编码查询货位
     */
    BaseLocation getInfoByLocation(String locationCode);
}
