/*
 * Standard MyBatis-Plus service for order detail rows, with no extra operations.
 */
package com.melrelia.wms.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.melrelia.wms.domain.BusinInOrderD;

public interface IBusinInOrderDService extends IService<BusinInOrderD> {
}
