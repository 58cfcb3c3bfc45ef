/*
 * Receiving-order service whose single operation is the billing confirmation that follows
 * confirmReceivingNew. It finishes receiving lines and hands their in-tasks to the writer under
 * one task code.
 */
package com.melrelia.wms.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.melrelia.wms.bo.BusinInReceivingSdTransBo;
import com.melrelia.wms.domain.BusinInReceivingS;

import java.util.List;
import java.util.Map;

public interface IBusinInReceivingSService extends IService<BusinInReceivingS> {

    /**
     * 确认计费：收货明细记为完成，生成（或沿用未分配货位的）堆垛机入库任务，同一任务号。
     * 返回 {逗号连接的入库任务id -> 任务号}；拒绝时返回 {原因 -> ""}。
     */
    Map<String, String> confirmBillingNew(List<BusinInReceivingSdTransBo> receivingBos);
}
