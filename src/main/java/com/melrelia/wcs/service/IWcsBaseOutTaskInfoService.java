/*
 * Service contract for outbound tasks that exposes only the generic MyBatis-Plus IService
 * operations.
 */
package com.melrelia.wcs.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.melrelia.wcs.domain.WcsBaseOutTaskInfo;

public interface IWcsBaseOutTaskInfoService extends IService<WcsBaseOutTaskInfo> {
}
