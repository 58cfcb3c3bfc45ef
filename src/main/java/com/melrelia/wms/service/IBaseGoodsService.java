/*
 * Standard MyBatis-Plus service for goods, with no extra operations.
 */
package com.melrelia.wms.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.melrelia.wms.domain.BaseGoods;

public interface IBaseGoodsService extends IService<BaseGoods> {
}
