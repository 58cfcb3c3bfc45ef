/*
 * Code generator contract. confirmReceivingNew calls it once per order header, passing the
 * RECEIVING prefix and type, the current branch and the operator.
 */
package com.melrelia.wms.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.melrelia.common.core.domain.Result;
import com.melrelia.wms.domain.SysSeqMana;

public interface ISysSeqManaService extends IService<SysSeqMana> {

    /** 生成编码：前缀 + yyyyMMdd + 4位当日流水号 */
    Result<String> generatorCodeV2(String prefix, Integer type, Long branchId, String operator);
}
