/*
 * Finds a batch row by batch number, goods, consignor and branch, and inserts a new one when none
 * matches.
 */
package com.melrelia.wms.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.melrelia.wms.domain.BusinInReceivingD;
import com.melrelia.wms.domain.SysBatch;
import com.melrelia.wms.mapper.BusinInReceivingDMapper;
import com.melrelia.wms.mapper.SysBatchMapper;
import com.melrelia.wms.service.IBusinInReceivingDService;
import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import java.util.Date;

@Service
@RequiredArgsConstructor
public class BusinInReceivingDServiceImpl extends ServiceImpl<BusinInReceivingDMapper, BusinInReceivingD> implements IBusinInReceivingDService {

    private final SysBatchMapper sysBatchMapper;

    /**
     * A null consignorId is matched with IS NULL instead of an equality, so batches without a
     * consignor are found too. With several matches, the lowest id wins. The dates only apply to a
     * newly inserted batch; an existing one is returned as stored, even if its dates differ.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public SysBatch getBatchV2(String batchNo, Date productionDate, Date expiredDate, Long branchId, Long goodId, Long consignorId) {
        SysBatch sysBatch = sysBatchMapper.selectOne(new LambdaQueryWrapper<SysBatch>()
                .eq(SysBatch::getBatchNo, batchNo)
                .eq(SysBatch::getGoodId, goodId)
                .eq(consignorId != null, SysBatch::getConsignorId, consignorId)
                .isNull(consignorId == null, SysBatch::getConsignorId)
                .eq(SysBatch::getBranchId, branchId)
                .orderByAsc(SysBatch::getId)
                .last("limit 1"));
        if (sysBatch != null) {
            return sysBatch;
        }
        sysBatch = new SysBatch();
        sysBatch.setBatchNo(batchNo);
        sysBatch.setGoodId(goodId);
        sysBatch.setConsignorId(consignorId);
        sysBatch.setBranchId(branchId);
        sysBatch.setProductionDate(productionDate);
        sysBatch.setExpiredDate(expiredDate);
        sysBatch.setCreateTime(new Date());
        sysBatchMapper.insert(sysBatch);
        return sysBatch;
    }
}
