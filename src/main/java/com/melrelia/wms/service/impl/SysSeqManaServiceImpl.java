/*
 * Hands out per-day sequence codes. It increments the counter row keyed by prefix, type, branch
 * and the current day, reads that row back, and joins prefix, day and counter into one code.
 */
package com.melrelia.wms.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.melrelia.common.core.domain.Result;
import com.melrelia.wms.domain.SysSeqMana;
import com.melrelia.wms.mapper.SysSeqManaMapper;
import com.melrelia.wms.service.ISysSeqManaService;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import java.text.SimpleDateFormat;
import java.util.Date;

@Service
public class SysSeqManaServiceImpl extends ServiceImpl<SysSeqManaMapper, SysSeqMana> implements ISysSeqManaService {

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Result<String> generatorCodeV2(String prefix, Integer type, Long branchId, String operator) {
        String seqDate = new SimpleDateFormat("yyyyMMdd").format(new Date());
        // A null branch is stored and looked up as 0, so increase and the query below use the same
        // key.
        Long branch = branchId == null ? 0L : branchId;
        // 加一与读取在同一事务内，行锁保证并发时各得其号
        baseMapper.increase(prefix, type, branch, seqDate, operator);
        SysSeqMana seq = lambdaQuery()
                .eq(SysSeqMana::getSeqPrefix, prefix)
                .eq(SysSeqMana::getSeqType, type)
                .eq(SysSeqMana::getBranchId, branch)
                .eq(SysSeqMana::getSeqDate, seqDate)
                .one();
        // The counter is zero-padded to at least four digits: a value of 7 gives 0007 after the
        // day, while 12345 keeps all five digits.
        String code = prefix + seqDate + String.format("%04d", seq.getCurrentValue());
        return Result.<String>ok().data(code);
    }
}
