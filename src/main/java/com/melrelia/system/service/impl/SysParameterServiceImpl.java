/*
 * Resolves a parameter's value for one branch from sys_parameter.
 */
package com.melrelia.system.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.melrelia.system.domain.SysParameter;
import com.melrelia.system.mapper.SysParameterMapper;
import com.melrelia.system.service.ISysParameterService;

import org.springframework.stereotype.Service;

@Service
public class SysParameterServiceImpl extends ServiceImpl<SysParameterMapper, SysParameter> implements ISysParameterService {

    @Override
    public String selectConfigByKey(String paramKey, Long branchId) {
        // Descending id with LIMIT 1 makes the duplicate with the highest id win; a null branchId
        // matches no row, since SQL equality with NULL is never true.
        SysParameter parameter = lambdaQuery().eq(SysParameter::getParamKey, paramKey)
                .eq(SysParameter::getBranchId, branchId)
                .orderByDesc(SysParameter::getId)
                .last("LIMIT 1").one();
        return parameter == null ? null : parameter.getParamValue();
    }
}
