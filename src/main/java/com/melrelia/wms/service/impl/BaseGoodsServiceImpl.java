/*
 * Spring bean binding the goods mapper to MyBatis-Plus's generic service; the inbound services use
 * its getById and getOne lookups.
 */
package com.melrelia.wms.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.melrelia.wms.domain.BaseGoods;
import com.melrelia.wms.mapper.BaseGoodsMapper;
import com.melrelia.wms.service.IBaseGoodsService;
import org.springframework.stereotype.Service;

@Service
public class BaseGoodsServiceImpl extends ServiceImpl<BaseGoodsMapper, BaseGoods> implements IBaseGoodsService {
}
