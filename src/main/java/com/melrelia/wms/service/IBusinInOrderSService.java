/*
 * Inbound-order service covering two transactional entry points that end in stacker-crane inbound
 * tasks, plus three helpers. The entry points report a refusal through the returned map rather
 * than an exception, so a caller has to inspect the map to know whether anything was written.
 * toLTK and toLTKKTD only assemble reservation objects, and createStock inserts a single
 * pre-occupied stock lot.
 */
package com.melrelia.wms.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.melrelia.common.domain.BillingVo;
import com.melrelia.wms.bo.BusinInOrderDetailTransBo;
import com.melrelia.wms.bo.BusinInOrderSdTransBo;
import com.melrelia.wms.bo.WcsReserveInTaskBo;
import com.melrelia.wms.domain.BaseContainer;
import com.melrelia.wms.domain.BaseGoods;
import com.melrelia.wms.domain.BusinInOrderS;
import com.melrelia.wms.domain.BusinInReceivingD;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface IBusinInOrderSService extends IService<BusinInOrderS> {

    /**
     * 空托盘入库：为每个容器生成堆垛机入库任务（同一任务号），容器置为占用。
     * 返回 {逗号连接的入库任务id -> 任务号}；拒绝时返回 {原因 -> ""}。
     */
    Map<String, String> inEmptyContainer(List<String> containerCodes);

    /**
     * 确认收货：订单明细记为收货完成，生成收货单及堆垛机入库任务（同一任务号）。
     * 返回 {逗号连接的入库任务id -> 任务号}；拒绝时返回 {原因 -> ""}。
     */
    Map<String, String> confirmReceivingNew(List<BusinInOrderSdTransBo> orderBos, String peopleChooseIsCheck, Boolean sendBack,
                                            List<String> wheelCodes, List<BillingVo> billingVos);

    /** 订单入库的立库预约入库任务 */
    WcsReserveInTaskBo toLTK(BaseGoods goods, BusinInOrderDetailTransBo detail, BusinInReceivingD receivingD, String inType, String warehouseCode);

    /** 空托（空线圈）的立库预约入库任务 */
    WcsReserveInTaskBo toLTKKTD(BaseGoods goods, String warehouseCode, String areaCode, Date expiredDate, String containerCode);

    /** 为容器中的物料生成WMS预占库存 */
    void createStock(BaseContainer container, BaseGoods goods);
}
