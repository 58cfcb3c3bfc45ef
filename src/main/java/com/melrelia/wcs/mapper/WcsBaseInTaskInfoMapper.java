/*
 * MyBatis-Plus mapper for inbound task rows, used by the task service and by the monitor counts
 * through inherited methods.
 */
package com.melrelia.wcs.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.melrelia.wcs.domain.WcsBaseInTaskInfo;
import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface WcsBaseInTaskInfoMapper extends BaseMapper<WcsBaseInTaskInfo> {
}
