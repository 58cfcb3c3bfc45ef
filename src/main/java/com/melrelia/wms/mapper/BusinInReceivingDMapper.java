/*
 * Plain MyBatis-Plus CRUD mapper for receiving detail rows, with no custom queries.
 */
package com.melrelia.wms.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.melrelia.wms.domain.BusinInReceivingD;
import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface BusinInReceivingDMapper extends BaseMapper<BusinInReceivingD> {
}
