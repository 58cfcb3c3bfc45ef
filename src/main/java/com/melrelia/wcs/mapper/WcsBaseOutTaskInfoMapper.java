/*
 * MyBatis-Plus mapper for outbound task rows. The monitor counts today's outbound tasks through
 * its inherited selectCount.
 */
package com.melrelia.wcs.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.melrelia.wcs.domain.WcsBaseOutTaskInfo;
import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface WcsBaseOutTaskInfoMapper extends BaseMapper<WcsBaseOutTaskInfo> {
}
