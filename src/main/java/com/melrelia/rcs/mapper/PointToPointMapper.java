/*
 * MyBatis-Plus mapper for PointToPoint entities, offering only the inherited BaseMapper CRUD
 * operations.
 */
package com.melrelia.rcs.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.melrelia.rcs.xinJingsong.domain.PointToPoint;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface PointToPointMapper extends BaseMapper<PointToPoint> {
}
