/*
 * MyBatis-Plus mapper for wcs_base_location. It adds two annotated queries that fetch the rows
 * whose location_code is in a given list, building the IN list with a dynamic-SQL foreach. One
 * query returns the rows in no fixed order, and the other orders them by location_row and then
 * location_column. Callers need to pass a non-empty list, because a foreach with no items emits
 * nothing and leaves the IN clause without its parentheses.
 */
package com.melrelia.wcs.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.melrelia.wcs.domain.BaseLocation;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

import java.util.List;

@Mapper
public interface BaseWcsLocationMapper extends BaseMapper<BaseLocation> {

    /**
     * 给定货位编码的货位（含锁定状态）
     */
    @Select("<script>SELECT * FROM wcs_base_location WHERE location_code IN "
            + "<foreach collection='locationCodes' item='code' open='(' separator=',' close=')'>#{code}</foreach>"
            + "</script>")
    List<BaseLocation> selectStation(@Param("locationCodes") List<String> locationCodes);

    /**
     * 给定货位编码的货位详细信息，按行、列排序
     */
    @Select("<script>SELECT * FROM wcs_base_location WHERE location_code IN "
            + "<foreach collection='locationCodes' item='code' open='(' separator=',' close=')'>#{code}</foreach>"
            + " ORDER BY location_row, location_column</script>")
    List<BaseLocation> selectStationByLocation(@Param("locationCodes") List<String> locationCodes);
}
