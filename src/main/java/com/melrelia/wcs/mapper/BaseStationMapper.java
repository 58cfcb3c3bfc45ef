/*
 * MyBatis-Plus mapper for BaseStation that offers only the inherited BaseMapper CRUD and wrapper
 * queries.
 */
package com.melrelia.wcs.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.melrelia.wcs.domain.BaseStation;
import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface BaseStationMapper extends BaseMapper<BaseStation> {
}
