/*
 * MyBatis-Plus mapper for EcsPlcConnect rows that relies entirely on the inherited BaseMapper
 * operations.
 */
package com.melrelia.wcs.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.melrelia.wcs.domain.EcsPlcConnect;
import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface EcsPlcConnectMapper extends BaseMapper<EcsPlcConnect> {
}
