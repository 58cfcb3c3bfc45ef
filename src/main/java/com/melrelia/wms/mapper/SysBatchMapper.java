/*
 * Plain MyBatis-Plus CRUD mapper for batch rows; getBatchV2 reads and inserts through it.
 */
package com.melrelia.wms.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.melrelia.wms.domain.SysBatch;
import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface SysBatchMapper extends BaseMapper<SysBatch> {
}
