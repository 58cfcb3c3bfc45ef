/*
 * MyBatis-Plus mapper for the WcsBaseLocation table, adding three lookups that each return one
 * String from a signal number or an address.
 */
package com.melrelia.rcs.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.melrelia.rcs.domain.WcsBaseLocation;

import org.apache.ibatis.annotations.Mapper;

/**
 * 点位地址(WcsBaseLocation)表数据库访问层
 */
@Mapper
public interface WcsBaseLocationMapper extends BaseMapper<WcsBaseLocation> {

    String queryAddressBySignal(Integer signal);

    String queryPlcAddress(String address);

    String queryAllowPlcAddress(String address);
}
