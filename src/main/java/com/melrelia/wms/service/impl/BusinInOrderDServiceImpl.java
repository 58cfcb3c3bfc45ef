/*
 * Spring bean for order detail rows on MyBatis-Plus's generic service; confirmReceivingNew relies
 * on its getById, updateById and count.
 */
package com.melrelia.wms.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.melrelia.wms.domain.BusinInOrderD;
import com.melrelia.wms.mapper.BusinInOrderDMapper;
import com.melrelia.wms.service.IBusinInOrderDService;
import org.springframework.stereotype.Service;

@Service
public class BusinInOrderDServiceImpl extends ServiceImpl<BusinInOrderDMapper, BusinInOrderD> implements IBusinInOrderDService {
}
