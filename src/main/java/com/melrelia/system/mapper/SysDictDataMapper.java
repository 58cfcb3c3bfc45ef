/*
 * MyBatis-Plus mapper over sys_dict_data, backing the queries built in SysDictDataServiceImpl.
 */
package com.melrelia.system.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.melrelia.common.core.domain.entity.SysDictData;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface SysDictDataMapper extends BaseMapper<SysDictData> {
}
