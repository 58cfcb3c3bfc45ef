/*
 * MyBatis-Plus mapper for the WcsAgvTaskInfo table. It adds custom reads on top of BaseMapper:
 * single-task lookups, a PLC address by task code, lists driven by query objects, and a task
 * count.
 */
package com.melrelia.rcs.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.melrelia.rcs.bo.InQueryBo;
import com.melrelia.rcs.bo.WcsAgvTaskInfoQueryBo;
import com.melrelia.rcs.domain.WcsAgvTaskInfo;
import com.melrelia.rcs.vo.InResultVo;
import com.melrelia.rcs.vo.OutResultVo;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * agv任务(WcsAgvTaskInfo)表数据库访问层
 */
@Mapper
public interface WcsAgvTaskInfoMapper extends BaseMapper<WcsAgvTaskInfo> {

    WcsAgvTaskInfo queryTask();

    String getPlcAddress(String taskCode);

    List<WcsAgvTaskInfo> queryPage(WcsAgvTaskInfoQueryBo queryBo);

    List<InResultVo> getInAllInfo(InQueryBo inQueryBo);

    List<OutResultVo> getOutAllInfo(InQueryBo inQueryBo);

    WcsAgvTaskInfo getOneInTunnelTask();

    List<OutResultVo> getOutAllInfo2(InQueryBo inQueryBo);

    Integer getTaskCount(@Param("taskType") int taskType, @Param("thisLocationList") List<String> thisLocationList);
}
