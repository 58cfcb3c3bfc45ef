/*
 * Spring service that binds the outbound task mapper to MyBatis-Plus ServiceImpl. All outbound
 * task operations are inherited generic CRUD and wrapper queries.
 */
package com.melrelia.wcs.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.melrelia.wcs.domain.WcsBaseOutTaskInfo;
import com.melrelia.wcs.mapper.WcsBaseOutTaskInfoMapper;
import com.melrelia.wcs.service.IWcsBaseOutTaskInfoService;
import org.springframework.stereotype.Service;

@Service
public class WcsBaseOutTaskInfoServiceImpl extends ServiceImpl<WcsBaseOutTaskInfoMapper, WcsBaseOutTaskInfo> implements IWcsBaseOutTaskInfoService {
}
