/*
 * Receiving-detail service with a find-or-create for batches. An existing batch comes back
 * unchanged, so the date arguments only shape a newly inserted one.
 */
package com.melrelia.wms.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.melrelia.wms.domain.BusinInReceivingD;
import com.melrelia.wms.domain.SysBatch;

import java.util.Date;

public interface IBusinInReceivingDService extends IService<BusinInReceivingD> {

    /** 按批次号、物料、货主、机构查批次，无则新建 */
    SysBatch getBatchV2(String batchNo, Date productionDate, Date expiredDate, Long branchId, Long goodId, Long consignorId);
}
