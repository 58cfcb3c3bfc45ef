/*
 * Service contract over the WcsAgvTaskInfoHis table, adding addHistory to the inherited
 * MyBatis-Plus CRUD.
 */
package com.melrelia.rcs.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.melrelia.rcs.domain.WcsAgvTaskInfoHis;

/**
 * agv任务历史(WcsAgvTaskInfoHis)表服务接口
 */
public interface IWcsAgvTaskInfoHisService extends IService<WcsAgvTaskInfoHis> {

    void addHistory(WcsAgvTaskInfoHis history);
}
