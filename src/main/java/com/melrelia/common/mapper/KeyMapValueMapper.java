/*
 * MyBatis-Plus mapper giving inherited CRUD on key_map_value, with no custom queries.
 */
package com.melrelia.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.melrelia.common.domain.KeyMapValue;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface KeyMapValueMapper extends BaseMapper<KeyMapValue> {
}
