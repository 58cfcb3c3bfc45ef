/*
 * Creates or updates stacker inbound task rows under one task code from the sequence service, and
 * gives each newly inserted task a container-info row. A caller first takes a code from
 * nextTaskCode, then passes it with its task list to write, which returns a one-entry map from the
 * comma-joined task ids to that code. refuse builds a map of the same shape that carries a reason
 * instead.
 */
package com.melrelia.wms.service.impl;

import com.melrelia.common.utils.SecurityUtils;
import com.melrelia.wcs.domain.BaseContainerInfo;
import com.melrelia.wcs.domain.WcsBaseInTaskInfo;
import com.melrelia.wcs.enums.TaskInStatus;
import com.melrelia.wcs.mapper.BaseContainerInfoMapper;
import com.melrelia.wcs.mapper.WcsBaseInTaskInfoMapper;
import com.melrelia.wms.enums.NumberPreEnum;
import com.melrelia.wms.service.ISysSeqManaService;
import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Component;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 写堆垛机入库任务及其容器信息，供收货、计费、空托入库共用
 */
@Component
@RequiredArgsConstructor
class InTaskWriter {

    private final WcsBaseInTaskInfoMapper wcsBaseInTaskInfoMapper;
    private final BaseContainerInfoMapper baseContainerInfoMapper;
    private final ISysSeqManaService sysSeqManaService;

    /** 本次调用的入库任务号 */
    String nextTaskCode() {
        // Asks the sequence service for the next number under the DDJ_IN prefix and type, for the
        // current user's branch, and unwraps the code from the Result. Each call increments the
        // counter and so consumes a number.
        return sysSeqManaService.generatorCodeV2(NumberPreEnum.DDJ_IN.getValue(), NumberPreEnum.DDJ_IN.getType(),
                SecurityUtils.getCurrentBranchId(), SecurityUtils.getUsername()).getData();
    }

    /**
     * 新任务（无id）以未分配货位状态插入并写容器信息，已有任务改用本任务号；返回 {逗号连接的任务id -> 任务号}
     */
    Map<String, String> write(String taskCode, List<WcsBaseInTaskInfo> tasks) {
        Date now = new Date();
        List<String> ids = new ArrayList<>();
        for (WcsBaseInTaskInfo task : tasks) {
            task.setTaskCode(taskCode);
            // A null id marks a task that has not been stored yet. Any other id is updated in
            // place and gets no new container-info row.
            if (task.getId() == null) {
                task.setStatus(TaskInStatus.NOPLAN.getValue());
                task.setAgvScanFlag(0);
                task.setCreateBy(SecurityUtils.getUsername());
                task.setCreateTime(now);
                wcsBaseInTaskInfoMapper.insert(task);
                BaseContainerInfo containerInfo = new BaseContainerInfo();
                // Reads the id that the MyBatis-Plus insert wrote back into task, so the insert
                // has to run first.
                containerInfo.setTaskId(task.getId());
                containerInfo.setCreateTime(now);
                baseContainerInfoMapper.insert(containerInfo);
            } else {
                task.setUpdateTime(now);
                wcsBaseInTaskInfoMapper.updateById(task);
            }
            // Ids keep input order: tasks with ids 5 and 9 give the key "5,9".
            ids.add(String.valueOf(task.getId()));
        }
        Map<String, String> idsAndCode = new HashMap<>();
        idsAndCode.put(String.join(",", ids), taskCode);
        return idsAndCode;
    }

    /** 拒绝：原因作为唯一的键 */
    static Map<String, String> refuse(String reason) {
        Map<String, String> map = new HashMap<>();
        map.put(reason, "");
        return map;
    }
}
