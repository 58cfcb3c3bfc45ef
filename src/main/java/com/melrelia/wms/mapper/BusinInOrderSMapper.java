/*
 * Plain MyBatis-Plus CRUD mapper for order header rows, with no custom queries.
 */
package com.melrelia.wms.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.melrelia.wms.domain.BusinInOrderS;
import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface BusinInOrderSMapper extends BaseMapper<BusinInOrderS> {
}
