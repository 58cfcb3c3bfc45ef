/*
 * Spring service that binds BaseContainerInfoMapper to the generic MyBatis-Plus ServiceImpl. Every
 * container-info operation is therefore an inherited CRUD or wrapper query with no custom logic.
 */
package com.melrelia.wcs.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.melrelia.wcs.domain.BaseContainerInfo;
import com.melrelia.wcs.mapper.BaseContainerInfoMapper;
import com.melrelia.wcs.service.IBaseContainerInfoService;
import org.springframework.stereotype.Service;

@Service
public class BaseContainerInfoServiceImpl extends ServiceImpl<BaseContainerInfoMapper, BaseContainerInfo> implements IBaseContainerInfoService {
}
