/*
 * Spring service over storage locations whose single addition fetches one location by code through
 * a lambda query.
 */
package com.melrelia.wcs.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.melrelia.wcs.domain.BaseLocation;
import com.melrelia.wcs.mapper.BaseWcsLocationMapper;
import com.melrelia.wcs.service.IBaseLocationService;
import org.springframework.stereotype.Service;

@Service
public class BaseLocationServiceImpl extends ServiceImpl<BaseWcsLocationMapper, BaseLocation> implements IBaseLocationService {

    @Override
    public BaseLocation getInfoByLocation(String locationCode) {
        // The limit 1 stops one() from failing when several rows share a code, and one() returns
        // null when no row matches. Without an ORDER BY, which duplicate is returned is not fixed.
        return lambdaQuery().eq(BaseLocation::getLocationCode, locationCode).last("limit 1").one();
    }
}
