/*
 * MyBatis-Plus mapper for tunnel rows, queried by status when a tunnel is chosen for inbound
 * pallets.
 */
package com.melrelia.wcs.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.melrelia.wcs.domain.WcsBaseTunnel;
import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface WcsBaseTunnelMapper extends BaseMapper<WcsBaseTunnel> {
}
