/*
 * Container service that adds one lookup by container code; the implementation returns the first
 * matching row.
 */
package com.melrelia.wms.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.melrelia.wms.domain.BaseContainer;

public interface IBaseContainerService extends IService<BaseContainer> {

    /** 按容器编码查容器，无则 null */
    BaseContainer queryContainerByCode(String containerCode);
}
