/*
 * MyBatis-Plus mapper that gives inherited CRUD operations on BaseContainerInfo entities, with no
 * custom queries.
 */
package com.melrelia.wcs.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.melrelia.wcs.domain.BaseContainerInfo;
import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface BaseContainerInfoMapper extends BaseMapper<BaseContainerInfo> {
}
