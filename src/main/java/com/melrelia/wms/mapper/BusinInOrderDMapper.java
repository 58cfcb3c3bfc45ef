/*
 * Plain MyBatis-Plus CRUD mapper for order detail rows, with no custom queries.
 */
package com.melrelia.wms.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.melrelia.wms.domain.BusinInOrderD;
import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface BusinInOrderDMapper extends BaseMapper<BusinInOrderD> {
}
