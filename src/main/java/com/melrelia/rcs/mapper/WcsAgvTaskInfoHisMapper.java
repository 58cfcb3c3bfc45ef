package com.melrelia.rcs.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.melrelia.rcs.domain.WcsAgvTaskInfoHis;

import org.apache.ibatis.annotations.Mapper;

/**
 * agv任务历史(WcsAgvTaskInfoHis)表数据库访问层
 */
@Mapper
public interface WcsAgvTaskInfoHisMapper extends BaseMapper<WcsAgvTaskInfoHis> {

}
