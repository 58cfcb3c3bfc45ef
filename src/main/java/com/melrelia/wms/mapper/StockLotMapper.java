/*
 * Stock-lot mapper with one extra lookup: the highest-id stock_lot row for a box. When a box has
 * several lots, the one inserted most recently wins.
 */
package com.melrelia.wms.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.melrelia.wms.domain.StockLot;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface StockLotMapper extends BaseMapper<StockLot> {

    /**
     * 盘具在WMS中的库存（最新一条），无则 null
     */
    @Select("SELECT * FROM stock_lot WHERE box_id = #{boxId} ORDER BY id DESC LIMIT 1")
    StockLot queryBoxIdIsExistWMS(@Param("boxId") String boxId);
}
