/*
 * Service contract for BaseContainerInfo that offers only the generic MyBatis-Plus IService
 * operations.
 */
package com.melrelia.wcs.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.melrelia.wcs.domain.BaseContainerInfo;

public interface IBaseContainerInfoService extends IService<BaseContainerInfo> {
}
