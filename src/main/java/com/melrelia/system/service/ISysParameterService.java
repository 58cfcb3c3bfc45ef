package com.melrelia.system.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.melrelia.system.domain.SysParameter;

/**
 * 系统参数服务
 */
public interface ISysParameterService extends IService<SysParameter> {

    /**
     * The value of the parameter key for the branch, or null when it is not set.
     */
    String selectConfigByKey(String paramKey, Long branchId);
}
