package com.melrelia.rcs.service.impl;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.melrelia.common.config.WebIpConfig;
import com.melrelia.common.core.domain.AjaxResult;
import com.melrelia.common.utils.SecurityUtils;
import com.melrelia.common.utils.bean.BeanUtils;
import com.melrelia.rcs.domain.WcsAgvTaskInfo;
import com.melrelia.rcs.mapper.WcsAgvTaskInfoMapper;
import com.melrelia.rcs.service.IWcsAgvTaskInfoService;
import com.melrelia.wcs.controller.emptyContainer.domain.EmptyContainerOut;
import com.melrelia.wcs.domain.BaseContainerInfo;
import com.melrelia.wcs.domain.BaseLocation;
import com.melrelia.wcs.domain.BaseStation;
import com.melrelia.wcs.domain.WcsBaseInTaskInfo;
import com.melrelia.wcs.enums.InOutContainerEnums;
import com.melrelia.wcs.enums.TaskInStatus;
import com.melrelia.wcs.mapper.BaseContainerInfoMapper;
import com.melrelia.wcs.mapper.BaseWcsLocationMapper;
import com.melrelia.wcs.service.IBaseContainerInfoService;
import com.melrelia.wcs.service.IBaseStationService;
import com.melrelia.wcs.service.IWcsBaseInTaskInfoService;
import com.melrelia.wms.bo.BusinInOrderDetailTransBo;
import com.melrelia.wms.bo.WcsReserveInTaskBo;
import com.melrelia.wms.domain.BaseContainer;
import com.melrelia.wms.domain.BaseGoods;
import com.melrelia.wms.domain.BusinInOrderD;
import com.melrelia.wms.domain.BusinInReceivingD;
import com.melrelia.wms.domain.BusinInShelfD;
import com.melrelia.wms.domain.StockLot;
import com.melrelia.wms.domain.SysBatch;
import com.melrelia.wms.enums.ContainerStausEnum;
import com.melrelia.wms.enums.OderDStatusEnum;
import com.melrelia.wms.mapper.BaseContainerMapper;
import com.melrelia.wms.mapper.StockLotMapper;
import com.melrelia.wms.service.IBaseContainerService;
import com.melrelia.wms.service.IBaseGoodsService;
import com.melrelia.wms.service.IBusinInOrderDService;
import com.melrelia.wms.service.IBusinInOrderSService;
import com.melrelia.wms.service.IBusinInReceivingDService;
import com.melrelia.wms.service.IStockLotService;
import com.melrelia.wms.unirset.WMSMethod;
import com.melrelia.wms.unirset.WMSUnirestClient;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.ObjectUtils;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.client.RestTemplate;

@Service
@AllArgsConstructor
@Slf4j
public class WcsAgvTaskInfoServiceImpl extends ServiceImpl<WcsAgvTaskInfoMapper, WcsAgvTaskInfo> implements IWcsAgvTaskInfoService {
    private final IWcsBaseInTaskInfoService wcsBaseInTaskInfoService;
    private final IBaseStationService baseStationService;
    private final IBusinInOrderSService businInOrderSService;
    private final IBusinInOrderDService businInOrderDService;
    private final IBusinInReceivingDService businInReceivingDService;
    private final BaseWcsLocationMapper baseLocationMapper;
    private final IBaseContainerService baseContainerService;
    private final IBaseContainerInfoService baseContainerInfoService;
    private final IBaseGoodsService baseGoodsService;
    private final BaseContainerMapper baseContainerMapper;
    private final RestTemplate restTemplate;
    private final StockLotMapper stockLotMapper;
    private final BaseContainerInfoMapper baseContainerInfoMapper;
    private final WMSUnirestClient wmsUnirestClient;
    private final IStockLotService stockLotService;



    /**
     * Assigns the locations of the station's group to the in-bound tasks and updates the task and stock status.
     */
    @Transactional
    @Override
    public AjaxResult divideLocationAndChangeStatus(List<WcsBaseInTaskInfo> infoList, String stationNo) {
        // The station found for stationNo only supplies its stationCode. All stations sharing that
        // code form the pool of locations.
        BaseStation baseStation = baseStationService.getOne(Wrappers.<BaseStation>lambdaQuery().eq(BaseStation::getStationNo, stationNo).last("limit 1"));
        List<BaseStation> baseStationList = baseStationService.list(Wrappers.<BaseStation>lambdaQuery()
                .eq(BaseStation::getStationCode, baseStation.getStationCode()));
        // 获取所有的locationCode
        List<String> locationCodeList = baseStationList.stream().map(BaseStation::getLocationCode).collect(Collectors.toList());
        List<BaseLocation> baseLocationList_noSort = baseLocationMapper.selectList(Wrappers.<BaseLocation>lambdaQuery().in(BaseLocation::getLocationCode, locationCodeList));
        // Locations are handed out from the highest row downwards. For example, rows 3, 1 and 2 go
        // to the first, second and third task as rows 3, 2 and 1.
        List<BaseLocation> baseLocationList = baseLocationList_noSort.stream()
                .sorted(Comparator.comparing(BaseLocation::getLocationRow, Comparator.reverseOrder()))
                .collect(Collectors.toList());
        int i = 0;
        for (WcsBaseInTaskInfo wcsBaseInTaskInfo : infoList) {
            // Each task takes the next location in sorted order. More tasks than locations throws
            // IndexOutOfBoundsException, and the transaction undoes every update made so far.
            BaseLocation baseLocation = baseLocationList.get(i++);
            wcsBaseInTaskInfo.setSouce(baseLocation.getLocationCode());
            // The station number is taken from the first station bound to the assigned location.
            BaseStation one = baseStationService.getOne(Wrappers.<BaseStation>lambdaQuery()
                    .eq(BaseStation::getLocationCode, baseLocation.getLocationCode()).last("limit 1"));
            wcsBaseInTaskInfo.setStationNo(one.getStationNo());
            wcsBaseInTaskInfo.setFromRow(Integer.valueOf(baseLocation.getLocationRow()));
            wcsBaseInTaskInfo.setFormColumn(Integer.valueOf(baseLocation.getLocationColumn()));
            wcsBaseInTaskInfo.setFormLayer(Integer.valueOf(baseLocation.getLocationLayer()));
            wcsBaseInTaskInfo.setTargetAreaNo(baseLocation.getTunnel());
            // 配分完成，状态修改
            wcsBaseInTaskInfo.setStatus(TaskInStatus.LOCATION.getValue());
            log.info("堆垛机任务" + wcsBaseInTaskInfo.getTaskCode() + "已分配货位，堆垛机即将运输");
            // 对应修改WCS库存状态，待入库
            BaseContainerInfo baseContainerInfo = baseContainerInfoService.getOne(Wrappers.<BaseContainerInfo>lambdaQuery()
                    .eq(BaseContainerInfo::getTaskId, wcsBaseInTaskInfo.getId()).last("limit 1"));
            // A task without container info aborts the whole batch, and the containers already
            // updated in this call are rolled back too.
            if (ObjectUtils.isNotEmpty(baseContainerInfo)) {
                baseContainerInfo.setStartPosition(baseLocation.getLocationCode());
                baseContainerInfo.setTunnel(baseLocation.getTunnel());
                baseContainerInfo.setInOutState(InOutContainerEnums.WAIT_IN.getValue());
                baseContainerInfoService.saveOrUpdate(baseContainerInfo);
                log.info(wcsBaseInTaskInfo.getTaskCode() + "的库存状态为待入库----->");
            } else {
                throw new RuntimeException("堆垛机任务" + wcsBaseInTaskInfo.getTaskCode() + "的库存不存在，更新失败");
            }
        }
        // Tasks are saved together only after every container has been marked as waiting to enter.
        wcsBaseInTaskInfoService.saveOrUpdateBatch(infoList);
        return AjaxResult.success();
    }

    /**
     * Builds and sends the WMS reserve-in tasks for the scanned containers and calls for empty pallets.
     *
     * @return the WMS result data mapped to the group code
     */
    @Transactional
    @Override
    public Map<Map<String, String>, String> createParam(List<String> containerCodeList, String startLocationCode) {
        //根据盘子箱码拿出订单明细
        List<BusinInOrderD> businInOrderDList = businInOrderDService.list(Wrappers.lambdaQuery(BusinInOrderD.class)
                .in(BusinInOrderD::getBoxId, containerCodeList)
                .eq(BusinInOrderD::getMachineCode, startLocationCode)
                .in(BusinInOrderD::getLineStatus, OderDStatusEnum.TAKE_PART_GOODS.getValue(), OderDStatusEnum.ORDER_CLEAN.getValue())
        );
        //校验订单明细与物料校验情况
        if (containerCodeList.size() != businInOrderDList.size()) {
            throw new RuntimeException("订单明细数量与扫描数量不一致，请重新扫描！");
        }
        //按AGV扫码标记倒序排列
        List<BusinInOrderD> sortedList = businInOrderDList.stream()
                .sorted(Comparator.comparingInt(BusinInOrderD::getAgvScanFlag).reversed())
                .collect(Collectors.toList());
        List<WcsReserveInTaskBo> wcsReserveInTaskBos = new ArrayList<>();
        String groupCode = null;
        //定义一个map表盘具规格类型
        //key 规格 value 数量
        Map<String, Integer> specificationMap = new HashMap<>();
        for (BusinInOrderD businInOrderD :
                sortedList) {
            // After the loop, groupCode holds the value of the last line in sorted order. It stays
            // null if no line was processed.
            groupCode = businInOrderD.getGroupCode();
            String baseContainerCode = businInOrderD.getBoxId();
            BaseGoods baseGoods = baseGoodsService.getById(businInOrderD.getGoodId());
            log.info("校验订单明细{}的物料{}", businInOrderD.getOrderNo(), businInOrderD.getGoodId());
            if (baseGoods == null) {
                throw new RuntimeException("订单明细" + businInOrderD.getOrderNo() + "的物料" + businInOrderD.getGoodId() + "不存在，请重新扫描！");
            }
            BaseContainer baseContainer = baseContainerService.queryContainerByCode(baseContainerCode);
            List<BaseGoods> goodsList = baseGoodsService.list(Wrappers.<BaseGoods>lambdaQuery().like(BaseGoods::getGoodName, "空线圈"));
            List<String> goodNoList = goodsList.stream().map(BaseGoods::getGoodNo).collect(Collectors.toList());
            WcsReserveInTaskBo wcsReserveInTaskBo;
            // Goods whose name contains "空线圈" skip the order-line transfer, the WMS pre-occupation
            // and the pallet count, and get an expiry date three years from now.
            if (goodNoList.contains(baseGoods.getGoodNo())) {
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.YEAR, 3);
                wcsReserveInTaskBo = businInOrderSService.toLTKKTD(baseGoods, "LTK", "LTK", calendar.getTime(), baseContainerCode);
                businInOrderSService.createStock(baseContainer, baseGoods);
            } else {
                BusinInOrderDetailTransBo bo = new BusinInOrderDetailTransBo();
                BeanUtils.copyProperties(businInOrderD, bo);
                bo.setContainerCode(businInOrderD.getBoxId());
                BusinInReceivingD businInReceivingD = new BusinInReceivingD();
                BeanUtils.copyProperties(businInOrderD, businInReceivingD);
                wcsReserveInTaskBo = businInOrderSService.toLTK(baseGoods, bo, businInReceivingD, "0", "LTK");
                wcsReserveInTaskBo.setQualityStatus(businInOrderD.getQualityStatus());
                BusinInShelfD businInShelfD = new BusinInShelfD();
                BeanUtils.copyProperties(businInOrderD, businInShelfD);
                // Only the first eight characters of the batch number identify the batch, so a
                // batch number shorter than eight characters throws
                // StringIndexOutOfBoundsException and rolls back the whole call.
                SysBatch sysBatch = businInReceivingDService.getBatchV2(businInOrderD.getBatchNo().substring(0, 8), businInOrderD.getProductionDate(), businInOrderD.getExpiredDate(), SecurityUtils.getCurrentBranchId(), businInOrderD.getGoodId(), businInOrderD.getConsignorId());
                businInShelfD.setBatchId(sysBatch.getId());
                businInShelfD.setContainerId(baseContainer.getId());
                // 在WMS预占库存
                stockLotService.preOccupiedStockMergeBox(271L, businInShelfD, false);
                // Only boxes with a known specification are counted. A box without one never
                // triggers an empty-pallet call.
                String specification = baseContainerMapper.queryBoxIdMapSpecification(baseContainerCode);
                if (specification != null) {
                    if (specificationMap.containsKey(specification)) {
                        Integer count = specificationMap.get(specification);
                        specificationMap.put(specification, count + 1);
                    } else {
                        specificationMap.put(specification, 1);
                    }
                }
            }
            wcsReserveInTaskBos.add(wcsReserveInTaskBo);
        }
        //初始化参数
        Map<String, String> ddjIdAndCode = new HashMap<>();
        if (wcsReserveInTaskBos.size() > 0) {
            log.info("入库任务====================>" + JSONObject.toJSONString(wcsReserveInTaskBos));
            com.alibaba.fastjson.JSONObject jsonObject = wmsUnirestClient.doPost(WMSMethod.RESERVEINTASK.getPath(), JSONObject.toJSONString(wcsReserveInTaskBos));
            // The code must be the Integer 200. Any other value throws with the WMS message and
            // rolls back the local stock pre-occupation and container stock.
            if (!jsonObject.get("code").equals(200)) {
                throw new RuntimeException(jsonObject.get("msg").toString());
            }
            log.info("====================>" + jsonObject);
            // The data field must be a JSON object. Its entries become the key of the returned
            // map.
            ddjIdAndCode = (Map<String, String>) jsonObject.get("data");
        } else {
            // With no tasks WMS is not called, and the returned key holds the single entry "1" ->
            // "1".
            ddjIdAndCode.put("1", "1");
        }
        //判断一下map有没有值，没有值的话不去调接口，有值的话再去遍历
        if (!specificationMap.isEmpty()) {
            log.info("进行呼叫空托盘，规格：{}", specificationMap);
            // map有值，遍历调接口
            for (Map.Entry<String, Integer> entry : specificationMap.entrySet()) {
                String specification = entry.getKey();
                Integer num = entry.getValue();
                EmptyContainerOut emptyContainerOut = new EmptyContainerOut();
                emptyContainerOut.setEmptyContainerType(specification);
                emptyContainerOut.setNum(num);
                emptyContainerOut.setStationNo(startLocationCode);
                // 使用 RestTemplate 发送 POST 请求
                HttpHeaders headers = new HttpHeaders();
                headers.setContentType(MediaType.APPLICATION_JSON);
                HttpEntity<EmptyContainerOut> request = new HttpEntity<>(emptyContainerOut, headers);
                ResponseEntity<AjaxResult> response = restTemplate.exchange(
                        WebIpConfig.ipAndPort + "/emptyContainer/outWarehouse",
                        HttpMethod.POST, request, AjaxResult.class);

                // 获取响应体
                log.info("空托盘出库接口，返回值：{}", response.getBody());
                //返回非200则记录失败原因
                if (!response.getBody().get("code").equals(200)) {
                    log.info("堆垛机任务成功，但是空托盘出库失败，错误原因：" + response.getBody().get("msg"));
                }
            }
        } else {
            log.info("不进行呼叫空托盘！");
        }

        if (!specificationMap.isEmpty()) {
            log.info("发送任务成功，等待AGV执行任务，空托盘已自动配送");
        }
        Map<Map<String, String>, String> map = new HashMap<>();
        map.put(ddjIdAndCode, groupCode);
        return map;
    }


    /**
     * Validates the scanned pallet codes.
     *
     * @return the order line found when agvDdjScanFlag is 1, otherwise null
     **/
    @Transactional
    @Override
    public BusinInOrderD checkContainerCode(List<String> containerCodeList, Integer agvDdjScanFlag, Integer pdaInType) {
        //校验一下数据的合理性，如果存在不合理的直接返回
        BusinInOrderD businInOrderD = null;
        try {
            for (String containerCode : containerCodeList) {
                BaseContainer baseContainer = baseContainerService.queryContainerByCode(containerCode);
                if (ObjectUtils.isEmpty(baseContainer)) {
                    throw new RuntimeException("不存在该盘具号！");
                }
                // The order line is looked up only when agvDdjScanFlag is not 0 and pdaInType is
                // not 1. Either Integer being null throws on unboxing.
                if (!(agvDdjScanFlag == 0 || pdaInType == 1)) {
                    //根据pdaInType查询订单明细
                    switch (pdaInType) {
                        //箱码校验验证一下箱码是否正确
                        case 0:
                            businInOrderD = businInOrderDService.getOne(Wrappers.lambdaQuery(BusinInOrderD.class)
                                    .eq(BusinInOrderD::getBoxId, containerCode)
                                    .isNull(BusinInOrderD::getThrowFlag)
                                    .in(BusinInOrderD::getLineStatus, OderDStatusEnum.TAKE_PART_GOODS.getValue(), OderDStatusEnum.ORDER_CLEAN.getValue())
                                    .last("limit 1"));
                            break;
                        case 2:
                            businInOrderD = pdaGetOrderD(containerCode);
                            break;
                        // No lookup is done for other pdaInType values, so the check below passes
                        // only if an earlier code in the list already set businInOrderD.
                        default:
                            break;
                    }
                    if (ObjectUtils.isEmpty(businInOrderD)) {
                        throw new RuntimeException("该订单不存在");
                    }
                }
                //agvDdjScanFlag为0时判断盘具是否已被占用
                if (agvDdjScanFlag == 0) {
                    if (baseContainer.getStatus().equals(ContainerStausEnum.NO_FREE.getValue())) {
                        throw new RuntimeException("该盘具已被占用！");
                    }
                }
                //pdaInType为0时检验盘具是否已有WMS库存
                if (pdaInType == 0) {
                    StockLot stockLot = stockLotMapper.queryBoxIdIsExistWMS(containerCode);
                    if (stockLot != null) {
                        throw new RuntimeException("盘具号为：" + containerCode + " 已有WMS库存，请联系管理员");
                    }
                }
                //检验盘具是否已有WCS库存
                List<BaseContainerInfo> baseContainerInfoList = baseContainerInfoMapper.selectList(Wrappers.lambdaQuery(BaseContainerInfo.class)
                        .eq(BaseContainerInfo::getBoxId, containerCode));
                // Any WCS container row for this box, whatever its state, rejects the scan.
                if (!baseContainerInfoList.isEmpty()) {
                    throw new RuntimeException("盘具号为：" + containerCode + " 已有WCS库存:" + baseContainerInfoList.size() + "条 ，请联系管理员");
                }
            }
        } catch (RuntimeException e) {
            // Wrapping sets the new message to the cause's toString, so callers see the text
            // prefixed with "java.lang.RuntimeException: ".
            throw new RuntimeException(e);
        }
        // With several codes, only the order line found for the last code is returned.
        if (agvDdjScanFlag == 1) {
            return businInOrderD;
        } else {
            return null;
        }
    }

    //根据托盘码查询订单明细对象
    private BusinInOrderD pdaGetOrderD(String trayCode) {
        // Only a task still in NOPLAN status counts. Its upper order number and line id lead to
        // the receiving record.
        WcsBaseInTaskInfo wcsBaseInTaskInfo = wcsBaseInTaskInfoService.getOne(Wrappers.lambdaQuery(WcsBaseInTaskInfo.class)
                .eq(WcsBaseInTaskInfo::getBoxId, trayCode)
                .eq(WcsBaseInTaskInfo::getStatus, Long.valueOf(TaskInStatus.NOPLAN.getValue()))
                .last("limit 1"));
        if (ObjectUtils.isEmpty(wcsBaseInTaskInfo)) {
            throw new RuntimeException("该PDA扫码入库订单没有对应的堆垛机入库任务" + trayCode);
        }
        BusinInReceivingD businInReceivingD = businInReceivingDService.getOne(Wrappers.lambdaQuery(BusinInReceivingD.class)
                .eq(BusinInReceivingD::getOrderNo, wcsBaseInTaskInfo.getUpperOrderNo())
                .eq(BusinInReceivingD::getLineId, wcsBaseInTaskInfo.getUpperOrderLineId())
                .last("limit 1"));
        if (ObjectUtils.isEmpty(businInReceivingD)) {
            throw new RuntimeException("该PDA扫码入库订单没有对应的收货记录" + trayCode + wcsBaseInTaskInfo.getTaskCode());
        }
        // This lookup may return null. The caller then rejects the code as an order that does not
        // exist.
        BusinInOrderD businInOrderD = businInOrderDService.getOne(Wrappers.lambdaQuery(BusinInOrderD.class)
                .eq(BusinInOrderD::getOrderNo, businInReceivingD.getUpperOrderNo())
                .eq(BusinInOrderD::getId, businInReceivingD.getUpperLineId())
                .last("limit 1"));
        return businInOrderD;

    }


}
