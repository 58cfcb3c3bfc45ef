/*
 * Returns every location whose tunnel is exactly "agv", wrapped as the data of a successful
 * Result. The query runs through the inherited lambdaQuery on the base mapper. No match gives an
 * empty list, not an error.
 */
package com.melrelia.rcs.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.melrelia.common.core.domain.Result;
import com.melrelia.rcs.domain.WcsBaseLocation;
import com.melrelia.rcs.mapper.WcsBaseLocationMapper;
import com.melrelia.rcs.service.IWcsBaseLocationService;

import java.util.List;

import lombok.AllArgsConstructor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class WcsBaseLocationServiceImpl extends ServiceImpl<WcsBaseLocationMapper, WcsBaseLocation> implements IWcsBaseLocationService {

    private final WcsBaseLocationMapper wcsBaseLocationMapper;

    @Override
    public Result queryAddress() {
        List<WcsBaseLocation> agv = lambdaQuery().eq(WcsBaseLocation::getTunnel, "agv").list();
        return Result.ok().data(agv);
    }
}
