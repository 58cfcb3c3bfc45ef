/*
 * MyBatis-Plus mapper over sys_parameter; SysParameterServiceImpl builds its queries on it.
 */
package com.melrelia.system.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.melrelia.system.domain.SysParameter;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface SysParameterMapper extends BaseMapper<SysParameter> {
}
