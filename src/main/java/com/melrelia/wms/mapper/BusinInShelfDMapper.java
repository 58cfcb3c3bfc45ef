/*
 * Plain MyBatis-Plus CRUD mapper for shelving detail rows, with no custom queries.
 */
package com.melrelia.wms.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.melrelia.wms.domain.BusinInShelfD;
import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface BusinInShelfDMapper extends BaseMapper<BusinInShelfD> {
}
