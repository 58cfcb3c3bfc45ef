/*
 * Plain MyBatis-Plus CRUD mapper for goods rows, with no custom queries.
 */
package com.melrelia.wms.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.melrelia.wms.domain.BaseGoods;
import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface BaseGoodsMapper extends BaseMapper<BaseGoods> {
}
