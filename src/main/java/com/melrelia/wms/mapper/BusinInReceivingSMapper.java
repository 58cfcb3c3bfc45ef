/*
 * Plain MyBatis-Plus CRUD mapper for receiving header rows, with no custom queries.
 */
package com.melrelia.wms.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.melrelia.wms.domain.BusinInReceivingS;
import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface BusinInReceivingSMapper extends BaseMapper<BusinInReceivingS> {
}
