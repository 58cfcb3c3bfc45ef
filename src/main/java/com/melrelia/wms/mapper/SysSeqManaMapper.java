/*
 * Counter mapper whose increase call is a single upsert. When the insert collides on a unique key,
 * the existing row's current_value goes up by one; otherwise a new row starts at 1. One statement
 * both creates and advances the counter, so callers do no separate read first. MySQL reports 1
 * affected row for a fresh insert and 2 for an increment.
 */
package com.melrelia.wms.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.melrelia.wms.domain.SysSeqMana;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface SysSeqManaMapper extends BaseMapper<SysSeqMana> {

    /**
     * 流水号加一（当天首次使用时插入 1），行锁保持到事务结束
     */
    @Insert("INSERT INTO sys_seq_mana (seq_prefix, seq_type, branch_id, seq_date, current_value, create_by, create_time, update_by, update_time) "
            + "VALUES (#{prefix}, #{type}, #{branchId}, #{seqDate}, 1, #{operator}, NOW(), #{operator}, NOW()) "
            + "ON DUPLICATE KEY UPDATE current_value = current_value + 1, update_by = #{operator}, update_time = NOW()")
    int increase(@Param("prefix") String prefix, @Param("type") Integer type, @Param("branchId") Long branchId,
                 @Param("seqDate") String seqDate, @Param("operator") String operator);
}
