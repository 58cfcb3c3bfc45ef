/*
 * Confirms billing for receiving lines in two passes. Every line is checked first, and any failure
 * returns a refusal map with nothing written. The second pass finishes each line and reuses the
 * newest unplanned in-task for the same receiving order number and line number, or starts a new
 * one. It then recomputes each receiving order's status. All collected tasks go to InTaskWriter
 * under one new task code.
 */
package com.melrelia.wms.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.melrelia.wcs.domain.WcsBaseInTaskInfo;
import com.melrelia.wcs.enums.TaskInStatus;
import com.melrelia.wcs.mapper.WcsBaseInTaskInfoMapper;
import com.melrelia.wms.bo.BusinInReceivingDetailTransBo;
import com.melrelia.wms.bo.BusinInReceivingSdTransBo;
import com.melrelia.wms.domain.BaseGoods;
import com.melrelia.wms.domain.BusinInReceivingD;
import com.melrelia.wms.domain.BusinInReceivingS;
import com.melrelia.wms.enums.ReceivingStatusEnum;
import com.melrelia.wms.mapper.BusinInReceivingSMapper;
import com.melrelia.wms.service.IBaseGoodsService;
import com.melrelia.wms.service.IBusinInReceivingDService;
import com.melrelia.wms.service.IBusinInReceivingSService;
import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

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
public class BusinInReceivingSServiceImpl extends ServiceImpl<BusinInReceivingSMapper, BusinInReceivingS> implements IBusinInReceivingSService {

    private final IBusinInReceivingDService businInReceivingDService;
    private final IBaseGoodsService baseGoodsService;
    private final WcsBaseInTaskInfoMapper wcsBaseInTaskInfoMapper;
    private final InTaskWriter inTaskWriter;

    /**
     * Inputs are matched to checked lines by index: lines.get(i) belongs to receivingBos.get(i),
     * since each bo is either appended or ends the call. Unlike order receipt, the box and goods
     * come only from the stored line.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Map<String, String> confirmBillingNew(List<BusinInReceivingSdTransBo> receivingBos) {
        if (receivingBos == null || receivingBos.isEmpty()) {
            return InTaskWriter.refuse("收货单为空");
        }
        // 先校验全部收货明细，任何一条不通过都不写入
        Map<Long, BusinInReceivingS> headers = new LinkedHashMap<>();
        List<BusinInReceivingD> lines = new ArrayList<>();
        List<BaseGoods> goodsList = new ArrayList<>();
        Set<Long> lineIds = new LinkedHashSet<>();
        for (BusinInReceivingSdTransBo bo : receivingBos) {
            BusinInReceivingDetailTransBo detail = bo.getBusinInReceivingDetailTransBo();
            if (detail == null || detail.getId() == null) {
                return InTaskWriter.refuse("不存在此收货明细，收货汇总ID为" + bo.getId());
            }
            // A detail id repeated within the call is refused rather than finished twice.
            if (!lineIds.add(detail.getId())) {
                return InTaskWriter.refuse("收货明细重复，id为：" + detail.getId());
            }
            BusinInReceivingD line = businInReceivingDService.getById(detail.getId());
            if (line == null) {
                return InTaskWriter.refuse("不存在此收货明细，id为：" + detail.getId());
            }
            Long headerId = bo.getId() != null ? bo.getId() : line.getSId();
            // Headers are cached after their first accepted use, and the header must exist and be
            // the line's parent.
            BusinInReceivingS header = headers.containsKey(headerId) ? headers.get(headerId) : getById(headerId);
            if (header == null || !Objects.equals(header.getId(), line.getSId())) {
                return InTaskWriter.refuse("未查询到此收货单，收货汇总ID为" + headerId);
            }
            // A line already at status 2 has been billed and is refused.
            if (ReceivingStatusEnum.FINISHED_RECEIVING.getValue().equals(line.getLineStatus())) {
                return InTaskWriter.refuse("收货明细已完成计费：" + line.getOrderNo() + "，行号为：" + line.getLineId());
            }
            BaseGoods goods = baseGoodsService.getById(line.getGoodId());
            if (goods == null) {
                return InTaskWriter.refuse("不存在此物料：" + line.getGoodId());
            }
            headers.put(headerId, header);
            lines.add(line);
            goodsList.add(goods);
        }

        Date now = new Date();
        List<WcsBaseInTaskInfo> tasks = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            BusinInReceivingD line = lines.get(i);
            BusinInReceivingDetailTransBo detail = receivingBos.get(i).getBusinInReceivingDetailTransBo();
            // Billing status and reason are overwritten only when the detail sends a non-null
            // value, so an empty string still replaces the stored one.
            if (detail.getBillingStatus() != null) {
                line.setBillingStatus(detail.getBillingStatus());
            }
            if (detail.getReason() != null) {
                line.setReason(detail.getReason());
            }
            line.setLineStatus(ReceivingStatusEnum.FINISHED_RECEIVING.getValue());
            line.setUpdateTime(now);
            businInReceivingDService.updateById(line);

            // 收货时已生成且未分配货位的入库任务沿用，否则新建
            WcsBaseInTaskInfo task = wcsBaseInTaskInfoMapper.selectOne(new LambdaQueryWrapper<WcsBaseInTaskInfo>()
                    .eq(WcsBaseInTaskInfo::getUpperOrderNo, line.getOrderNo())
                    .eq(WcsBaseInTaskInfo::getUpperOrderLineId, line.getLineId())
                    .eq(WcsBaseInTaskInfo::getStatus, TaskInStatus.NOPLAN.getValue())
                    .orderByDesc(WcsBaseInTaskInfo::getId)
                    .last("limit 1"));
            // The lookup above takes the highest-id task still in NOPLAN for this order number and
            // line number. Only when none exists is a task created, carrying just those two keys.
            if (task == null) {
                task = new WcsBaseInTaskInfo();
                task.setUpperOrderNo(line.getOrderNo());
                task.setUpperOrderLineId(line.getLineId());
            }
            // Box and product code are set on reused and new tasks alike, so a reused task takes
            // the line's current box.
            task.setBoxId(line.getBoxId());
            task.setProductCode(goodsList.get(i).getGoodNo());
            tasks.add(task);
        }

        // 收货单汇总：全部明细完成则完成，否则部分收货
        for (BusinInReceivingS header : headers.values()) {
            // Recounts the order's lines not yet at 2, including those just updated. Zero open
            // lines finishes the receiving order; otherwise it stays part-receiving.
            long open = businInReceivingDService.count(new LambdaQueryWrapper<BusinInReceivingD>()
                    .eq(BusinInReceivingD::getSId, header.getId())
                    .ne(BusinInReceivingD::getLineStatus, ReceivingStatusEnum.FINISHED_RECEIVING.getValue()));
            header.setOrderStatus(open == 0 ? ReceivingStatusEnum.FINISHED_RECEIVING.getValue() : ReceivingStatusEnum.PART_RECEIVING.getValue());
            header.setUpdateTime(now);
            updateById(header);
        }
        // One new task code covers all tasks of the call.
        return inTaskWriter.write(inTaskWriter.nextTaskCode(), tasks);
    }
}
