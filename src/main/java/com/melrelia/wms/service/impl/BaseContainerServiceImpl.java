/*
 * Spring bean binding the container mapper to MyBatis-Plus's generic service, and adding a lookup
 * by container code.
 */
package com.melrelia.wms.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.melrelia.wms.domain.BaseContainer;
import com.melrelia.wms.mapper.BaseContainerMapper;
import com.melrelia.wms.service.IBaseContainerService;
import org.springframework.stereotype.Service;

@Service
public class BaseContainerServiceImpl extends ServiceImpl<BaseContainerMapper, BaseContainer> implements IBaseContainerService {

    @Override
    public BaseContainer queryContainerByCode(String containerCode) {
        // With no ordering, "limit 1" returns any one row if codes repeat; one() yields null when
        // no row matches.
        return lambdaQuery().eq(BaseContainer::getContainerCode, containerCode).last("limit 1").one();
    }
}
