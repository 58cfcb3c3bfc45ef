/*
 * Stores an AGV task history row: addHistory sets the passed object's update time to now, then
 * inserts it through the inherited save, so the caller's object is changed.
 */
package com.melrelia.rcs.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.melrelia.rcs.domain.WcsAgvTaskInfoHis;
import com.melrelia.rcs.mapper.WcsAgvTaskInfoHisMapper;
import com.melrelia.rcs.service.IWcsAgvTaskInfoHisService;

import java.util.Date;

import org.springframework.stereotype.Service;

@Service
public class WcsAgvTaskInfoHisServiceImpl extends ServiceImpl<WcsAgvTaskInfoHisMapper, WcsAgvTaskInfoHis>
        implements IWcsAgvTaskInfoHisService {
    @Override
    public void addHistory(WcsAgvTaskInfoHis wcsAgvTaskInfoHis) {
        wcsAgvTaskInfoHis.setUpdateTime(new Date());
        save(wcsAgvTaskInfoHis);
    }
}
