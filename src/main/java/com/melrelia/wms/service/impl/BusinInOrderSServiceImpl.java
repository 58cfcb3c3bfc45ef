/*
 * Turns inbound work into stacker-crane inbound tasks along two paths: empty containers, and
 * confirmed receipt of order details, which also creates receiving orders and lines. Both flows
 * check every input first and return a refusal map before any write. They then write rows and hand
 * the collected tasks to InTaskWriter under a single task code. Input lists are walked by index,
 * and the lists built while checking stay aligned with them. toLTK and toLTKKTD only assemble
 * reservation objects, and createStock inserts one pre-occupied lot.
 */
package com.melrelia.wms.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.melrelia.common.domain.BillingVo;
import com.melrelia.common.utils.SecurityUtils;
import com.melrelia.common.utils.StringUtils;
import com.melrelia.wcs.domain.WcsBaseInTaskInfo;
import com.melrelia.wms.bo.BusinInOrderDetailTransBo;
import com.melrelia.wms.bo.BusinInOrderSdTransBo;
import com.melrelia.wms.bo.WcsReserveInTaskBo;
import com.melrelia.wms.domain.BaseContainer;
import com.melrelia.wms.domain.BaseGoods;
import com.melrelia.wms.domain.BusinInOrderD;
import com.melrelia.wms.domain.BusinInOrderS;
import com.melrelia.wms.domain.BusinInReceivingD;
import com.melrelia.wms.domain.BusinInReceivingS;
import com.melrelia.wms.domain.StockLot;
import com.melrelia.wms.enums.ContainerStausEnum;
import com.melrelia.wms.enums.NumberPreEnum;
import com.melrelia.wms.enums.ReceivingStatusEnum;
import com.melrelia.wms.mapper.BaseContainerMapper;
import com.melrelia.wms.mapper.BusinInOrderSMapper;
import com.melrelia.wms.mapper.BusinInReceivingDMapper;
import com.melrelia.wms.mapper.BusinInReceivingSMapper;
import com.melrelia.wms.mapper.StockLotMapper;
import com.melrelia.wms.service.IBaseContainerService;
import com.melrelia.wms.service.IBaseGoodsService;
import com.melrelia.wms.service.IBusinInOrderDService;
import com.melrelia.wms.service.IBusinInOrderSService;
import com.melrelia.wms.service.IStockLotService;
import com.melrelia.wms.service.ISysSeqManaService;
import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

@Service
@RequiredArgsConstructor
public class BusinInOrderSServiceImpl extends ServiceImpl<BusinInOrderSMapper, BusinInOrderS> implements IBusinInOrderSService {

    private final IBusinInOrderDService businInOrderDService;
    private final IBaseContainerService baseContainerService;
    private final IBaseGoodsService baseGoodsService;
    private final ISysSeqManaService sysSeqManaService;
    private final BaseContainerMapper baseContainerMapper;
    private final BusinInReceivingSMapper businInReceivingSMapper;
    private final BusinInReceivingDMapper businInReceivingDMapper;
    private final StockLotMapper stockLotMapper;
    /**
     * Shared with the receiving service; each batch flow ends by calling nextTaskCode and then
     * write on it.
     */
    private final InTaskWriter inTaskWriter;

    /**
     * Refusals are returned, not thrown, so the checking loop has to finish before any update, and
     * a refused call leaves containers untouched. An empty list passes the checks and reaches
     * write with no tasks.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Map<String, String> inEmptyContainer(List<String> containerCodes) {
        List<BaseContainer> containers = new ArrayList<>();
        List<BaseGoods> goodsList = new ArrayList<>();
        for (String containerCode : containerCodes) {
            BaseContainer container = baseContainerService.queryContainerByCode(containerCode);
            if (container == null) {
                return InTaskWriter.refuse("该容器不存在：" + containerCode);
            }
            // Only status 1 refuses; a null or free status passes. Calling equals on the enum
            // value avoids unboxing a null status.
            if (ContainerStausEnum.NO_FREE.getValue().equals(container.getStatus())) {
                return InTaskWriter.refuse("该盘具已被占用！" + containerCode);
            }
            // The label comes from joining extend1 to the coil_specifications dictionary, so a
            // container with no matching dictionary entry is refused below.
            String specification = baseContainerMapper.queryBoxIdMapSpecification(containerCode);
            if (StringUtils.isEmpty(specification)) {
                return InTaskWriter.refuse("字典中无此线圈规格：" + container.getExtend1());
            }
            // Takes the first goods row whose specification equals that label. When several goods
            // share it, no order is set, so the database decides which one wins.
            BaseGoods goods = baseGoodsService.getOne(new LambdaQueryWrapper<BaseGoods>()
                    .eq(BaseGoods::getSpecifications, specification).last("limit 1"));
            if (goods == null) {
                return InTaskWriter.refuse("不存在此物料：" + specification);
            }
            containers.add(container);
            goodsList.add(goods);
        }

        // Second pass: containers.get(i) and goodsList.get(i) belong to the same code because both
        // were appended together above.
        List<WcsBaseInTaskInfo> tasks = new ArrayList<>();
        for (int i = 0; i < containers.size(); i++) {
            WcsBaseInTaskInfo task = new WcsBaseInTaskInfo();
            task.setBoxId(containers.get(i).getContainerCode());
            task.setProductCode(goodsList.get(i).getGoodNo());
            tasks.add(task);
            // Occupied status is set in memory here and saved by the batch update below, before
            // the tasks are written.
            containers.get(i).setStatus(ContainerStausEnum.NO_FREE.getValue());
            containers.get(i).setUpdateTime(new Date());
        }
        baseContainerService.updateBatchById(containers);
        // One new task code covers every container in the call.
        return inTaskWriter.write(inTaskWriter.nextTaskCode(), tasks);
    }

    /**
     * Checks every detail before writing, so one bad entry refuses the whole call with nothing
     * stored. It then inserts one receiving order per distinct order header and marks each detail
     * finished. For each detail it adds a receiving line, left at part-receiving for billing to
     * finish, and an in-task. Finally it recomputes each header's status and writes the tasks
     * under one task code. billingVos and wheelCodes are matched to orderBos by position.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Map<String, String> confirmReceivingNew(List<BusinInOrderSdTransBo> orderBos, String peopleChooseIsCheck, Boolean sendBack,
                                                   List<String> wheelCodes, List<BillingVo> billingVos) {
        if (orderBos == null || orderBos.isEmpty()) {
            return InTaskWriter.refuse("收货订单为空");
        }
        // 先校验全部订单明细，任何一条不通过都不写入
        Map<Long, BusinInOrderS> headers = new LinkedHashMap<>();
        // lines, boxIds and goodsList grow together, one entry per accepted bo. Index i in all
        // three matches orderBos.get(i), because every bo is either appended or ends the call.
        List<BusinInOrderD> lines = new ArrayList<>();
        List<String> boxIds = new ArrayList<>();
        List<BaseGoods> goodsList = new ArrayList<>();
        Set<Long> lineIds = new LinkedHashSet<>();
        for (BusinInOrderSdTransBo bo : orderBos) {
            BusinInOrderDetailTransBo detail = bo.getBusinInOrderDetailTransBo();
            if (detail == null || detail.getId() == null) {
                return InTaskWriter.refuse("不存在此订单明细，订单汇总ID为" + bo.getId());
            }
            // add returns false for a detail id already seen, so the same line cannot be received
            // twice in one call.
            if (!lineIds.add(detail.getId())) {
                return InTaskWriter.refuse("订单明细重复，id为：" + detail.getId());
            }
            BusinInOrderD line = businInOrderDService.getById(detail.getId());
            if (line == null) {
                return InTaskWriter.refuse("不存在此订单明细，id为：" + detail.getId());
            }
            // When the bo gives no header id, the line's own parent id is used.
            Long headerId = bo.getId() != null ? bo.getId() : line.getSId();
            // Headers already accepted are reused from the map, so each order header is fetched
            // once. The map is filled only after all checks in the loop body pass.
            BusinInOrderS header = headers.containsKey(headerId) ? headers.get(headerId) : getById(headerId);
            // The header must exist and be the detail's parent. For example, a bo naming header 7
            // for a line whose sId is 9 is refused.
            if (header == null || !Objects.equals(header.getId(), line.getSId())) {
                return InTaskWriter.refuse("未查询到此订单，订单汇总ID为" + headerId);
            }
            if (ReceivingStatusEnum.FINISHED_RECEIVING.getValue().equals(line.getLineStatus())) {
                return InTaskWriter.refuse("订单明细已收货：" + line.getOrderNo() + "，id为：" + line.getId());
            }
            // A container code sent with the detail overrides the box already stored on the line.
            String boxId = StringUtils.isNotEmpty(detail.getContainerCode()) ? detail.getContainerCode() : line.getBoxId();
            if (StringUtils.isEmpty(boxId)) {
                return InTaskWriter.refuse("订单明细没有盘具号，id为：" + line.getId());
            }
            BaseGoods goods = baseGoodsService.getById(line.getGoodId());
            if (goods == null) {
                return InTaskWriter.refuse("不存在此物料：" + line.getGoodId());
            }
            headers.put(headerId, header);
            lines.add(line);
            boxIds.add(boxId);
            goodsList.add(goods);
        }

        // One timestamp and one operator are shared by every row written in this call.
        Date now = new Date();
        String operator = SecurityUtils.getUsername();
        // 每个订单一张收货单
        Map<Long, BusinInReceivingS> receivings = new LinkedHashMap<>();
        // Per-header counters for receiving line numbers, starting at 0.
        Map<Long, Integer> lineNos = new LinkedHashMap<>();
        for (BusinInOrderS header : headers.values()) {
            BusinInReceivingS receivingS = new BusinInReceivingS();
            // Each receiving order gets its own generated number from the RECEIVING prefix and
            // type, under the current branch.
            receivingS.setOrderNo(sysSeqManaService.generatorCodeV2(NumberPreEnum.RECEIVING.getValue(), NumberPreEnum.RECEIVING.getType(),
                    SecurityUtils.getCurrentBranchId(), operator).getData());
            receivingS.setUpperOrderNo(header.getOrderNo());
            receivingS.setOrderStatus(ReceivingStatusEnum.PART_RECEIVING.getValue());
            // A null sendBack is stored as 0.
            receivingS.setSendBack(Boolean.TRUE.equals(sendBack) ? 1 : 0);
            receivingS.setCreateBy(operator);
            receivingS.setCreateTime(now);
            // Inserted before the line loop because each receiving line copies this order's id and
            // number.
            businInReceivingSMapper.insert(receivingS);
            receivings.put(header.getId(), receivingS);
            lineNos.put(header.getId(), 0);
        }

        List<WcsBaseInTaskInfo> tasks = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            BusinInOrderD line = lines.get(i);
            BusinInOrderDetailTransBo detail = orderBos.get(i).getBusinInOrderDetailTransBo();
            // billingVos and wheelCodes are positional and may be shorter than the input or null.
            // With three lines and two wheel codes, the third line gets a null wheel code.
            BillingVo billingVo = billingVos != null && i < billingVos.size() ? billingVos.get(i) : null;
            String wheelCode = wheelCodes != null && i < wheelCodes.size() ? wheelCodes.get(i) : null;
            // Values from billingVo take precedence over those on the detail. Status and reason
            // fall back only when null, while the check choice also falls back on an empty string,
            // to the call-wide peopleChooseIsCheck.
            String billingStatus = billingVo != null && billingVo.getBillingStatus() != null ? billingVo.getBillingStatus() : detail.getBillingStatus();
            String reason = billingVo != null && billingVo.getReason() != null ? billingVo.getReason() : detail.getReason();
            String isCheck = billingVo != null && StringUtils.isNotEmpty(billingVo.getPeopleChooseIsCheck()) ? billingVo.getPeopleChooseIsCheck() : peopleChooseIsCheck;
            // A quantity sent with the detail overrides the stored one.
            BigDecimal qty = detail.getQty() != null ? detail.getQty() : line.getQty();

            line.setBoxId(boxIds.get(i));
            // The order line is closed at once, while the receiving line below starts as
            // part-receiving; confirmBillingNew later finishes it.
            line.setLineStatus(ReceivingStatusEnum.FINISHED_RECEIVING.getValue());
            line.setBillingStatus(billingStatus);
            line.setReason(reason);
            line.setWheelCode(wheelCode);
            line.setUpdateTime(now);
            businInOrderDService.updateById(line);

            BusinInReceivingS receivingS = receivings.get(line.getSId());
            // Line numbers restart at 1 for each receiving order: two lines under the same header
            // get 1 and 2.
            int lineNo = lineNos.get(line.getSId()) + 1;
            lineNos.put(line.getSId(), lineNo);
            BusinInReceivingD receivingD = new BusinInReceivingD();
            receivingD.setSId(receivingS.getId());
            receivingD.setOrderNo(receivingS.getOrderNo());
            receivingD.setLineId(String.valueOf(lineNo));
            receivingD.setUpperOrderNo(line.getOrderNo());
            // Keeps the order line's id as text so the receiving line can be traced back to it.
            receivingD.setUpperLineId(String.valueOf(line.getId()));
            receivingD.setLineStatus(ReceivingStatusEnum.PART_RECEIVING.getValue());
            receivingD.setGoodId(line.getGoodId());
            receivingD.setBoxId(boxIds.get(i));
            receivingD.setQty(qty);
            receivingD.setBatchNo(line.getBatchNo());
            receivingD.setProductionDate(line.getProductionDate());
            receivingD.setExpiredDate(line.getExpiredDate());
            receivingD.setConsignorId(line.getConsignorId());
            receivingD.setQualityStatus(line.getQualityStatus());
            receivingD.setPeopleChooseIsCheck(isCheck);
            receivingD.setBillingStatus(billingStatus);
            receivingD.setReason(reason);
            receivingD.setWheelCode(wheelCode);
            receivingD.setCreateTime(now);
            businInReceivingDMapper.insert(receivingD);

            WcsBaseInTaskInfo task = new WcsBaseInTaskInfo();
            task.setBoxId(boxIds.get(i));
            task.setProductCode(goodsList.get(i).getGoodNo());
            // The task is keyed by the receiving order number and line number, the same pair
            // confirmBillingNew searches to reuse it.
            task.setUpperOrderNo(receivingD.getOrderNo());
            task.setUpperOrderLineId(receivingD.getLineId());
            tasks.add(task);
        }

        // 订单汇总：全部明细收货完成则完成，否则部分收货
        for (BusinInOrderS header : headers.values()) {
            // Counts this header's lines not yet finished, and lines updated above in this
            // transaction already count as finished. For example, an order with three lines, two
            // confirmed now and one still open, gives 1 and stays part-receiving.
            long open = businInOrderDService.count(new LambdaQueryWrapper<BusinInOrderD>()
                    .eq(BusinInOrderD::getSId, header.getId())
                    .ne(BusinInOrderD::getLineStatus, ReceivingStatusEnum.FINISHED_RECEIVING.getValue()));
            header.setOrderStatus(open == 0 ? ReceivingStatusEnum.FINISHED_RECEIVING.getValue() : ReceivingStatusEnum.PART_RECEIVING.getValue());
            header.setUpdateTime(now);
            updateById(header);
        }
        // Tasks are written last, after all order, receiving and header rows.
        return inTaskWriter.write(inTaskWriter.nextTaskCode(), tasks);
    }

    /**
     * Assembles a reservation without writing anything. goods, detail and receivingD are all
     * dereferenced, so none may be null. Box and quantity prefer the detail's values, while batch,
     * dates, quality, consignor and upper order number prefer the receiving line's. The area code
     * is set to the warehouse code, and the upper line id is the detail id as text, or null when
     * there is none.
     */
    @Override
    public WcsReserveInTaskBo toLTK(BaseGoods goods, BusinInOrderDetailTransBo detail, BusinInReceivingD receivingD, String inType, String warehouseCode) {
        WcsReserveInTaskBo bo = new WcsReserveInTaskBo();
        bo.setInType(inType);
        bo.setWarehouseCode(warehouseCode);
        bo.setAreaCode(warehouseCode);
        bo.setBoxId(StringUtils.isNotEmpty(detail.getContainerCode()) ? detail.getContainerCode() : receivingD.getBoxId());
        bo.setProductCode(goods.getGoodNo());
        bo.setProductName(goods.getGoodName());
        bo.setSpecifications(goods.getSpecifications());
        bo.setQty(detail.getQty() != null ? detail.getQty() : receivingD.getQty());
        bo.setBatchNo(receivingD.getBatchNo() != null ? receivingD.getBatchNo() : detail.getBatchNo());
        bo.setProductionDate(receivingD.getProductionDate() != null ? receivingD.getProductionDate() : detail.getProductionDate());
        bo.setExpiredDate(receivingD.getExpiredDate() != null ? receivingD.getExpiredDate() : detail.getExpiredDate());
        bo.setQualityStatus(receivingD.getQualityStatus() != null ? receivingD.getQualityStatus() : detail.getQualityStatus());
        bo.setConsignorId(receivingD.getConsignorId() != null ? receivingD.getConsignorId() : detail.getConsignorId());
        bo.setUpperOrderNo(receivingD.getOrderNo() != null ? receivingD.getOrderNo() : detail.getOrderNo());
        bo.setUpperOrderLineId(detail.getId() == null ? null : String.valueOf(detail.getId()));
        return bo;
    }

    /**
     * Builds an empty-tray reservation with a fixed in-type of "1", quantity one and a production
     * date of now. Batch, consignor and upper order fields stay unset, and areaCode is used as
     * given.
     */
    @Override
    public WcsReserveInTaskBo toLTKKTD(BaseGoods goods, String warehouseCode, String areaCode, Date expiredDate, String containerCode) {
        WcsReserveInTaskBo bo = new WcsReserveInTaskBo();
        bo.setInType("1");
        bo.setWarehouseCode(warehouseCode);
        bo.setAreaCode(areaCode);
        bo.setBoxId(containerCode);
        bo.setProductCode(goods.getGoodNo());
        bo.setProductName(goods.getGoodName());
        bo.setSpecifications(goods.getSpecifications());
        bo.setQty(BigDecimal.ONE);
        bo.setProductionDate(new Date());
        bo.setExpiredDate(expiredDate);
        return bo;
    }

    /**
     * Inserts one lot of quantity one for the container's code and id and the goods' id, in status
     * PRE_OCCUPIED. Under Spring's default propagation it joins a caller's transaction if one is
     * open.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void createStock(BaseContainer container, BaseGoods goods) {
        StockLot stockLot = new StockLot();
        stockLot.setBoxId(container.getContainerCode());
        stockLot.setContainerId(container.getId());
        stockLot.setGoodId(goods.getId());
        stockLot.setQty(BigDecimal.ONE);
        stockLot.setStockStatus(IStockLotService.PRE_OCCUPIED);
        stockLot.setCreateTime(new Date());
        stockLotMapper.insert(stockLot);
    }
}
