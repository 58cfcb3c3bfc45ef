/*
 * MyBatis-Plus mapper for base_container, adding two read-only SQL lookups keyed by container
 * code. The first maps the container's extend1 through the coil_specifications dictionary to a
 * label, which inEmptyContainer uses to find the goods row. The second takes the goods name from
 * the newest in-task for the box and falls back to the newest order detail.
 */
package com.melrelia.wms.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.melrelia.wms.domain.BaseContainer;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface BaseContainerMapper extends BaseMapper<BaseContainer> {

    /**
     * 盘具的线圈规格：容器 extend1 在字典 coil_specifications 中的标签，无则 null
     */
    @Select("SELECT d.dict_label FROM base_container c JOIN sys_dict_data d ON d.dict_type = 'coil_specifications' AND d.dict_value = c.extend1 "
            + "WHERE c.container_code = #{boxId} LIMIT 1")
    String queryBoxIdMapSpecification(@Param("boxId") String boxId);

    /**
     * 盘具上货物的名称：最新的入库任务的物料，其次最新的订单明细的物料
     */
    @Select("SELECT COALESCE("
            + "(SELECT g.good_name FROM wcs_base_in_task_info t JOIN base_goods g ON g.good_no = t.product_code WHERE t.box_id = #{containerCode} ORDER BY t.id DESC LIMIT 1), "
            + "(SELECT g.good_name FROM busin_in_order_d o JOIN base_goods g ON g.id = o.good_id WHERE o.box_id = #{containerCode} ORDER BY o.id DESC LIMIT 1))")
    String selectGoodNameByContainerCode(@Param("containerCode") String containerCode);
}
