package com.melrelia.rcs.service.impl;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.melrelia.common.config.WebIpConfig;
import com.melrelia.common.core.domain.AjaxResult;
import com.melrelia.common.domain.BillingVo;
import com.melrelia.common.domain.KeyMapValue;
import com.melrelia.common.mapper.KeyMapValueMapper;
import com.melrelia.common.utils.StringUtils;
import com.melrelia.rcs.bo.CallAgvTaskBo;
import com.melrelia.rcs.domain.WcsAgvTaskInfo;
import com.melrelia.rcs.enums.AgvTaskTypeEnum;
import com.melrelia.rcs.mapper.WcsAgvTaskInfoMapper;
import com.melrelia.rcs.service.IWcsAgvTaskInfoService;
import com.melrelia.rcs.task.AGVTask;
import com.melrelia.system.service.ISysDictDataService;
import com.melrelia.wcs.controller.emptyContainer.domain.EmptyContainerOut;
import com.melrelia.wcs.domain.BaseContainerInfo;
import com.melrelia.wcs.domain.BaseStation;
import com.melrelia.wcs.enums.wcsBaseLocation.StationTypeEnum;
import com.melrelia.wcs.mapper.BaseContainerInfoMapper;
import com.melrelia.wcs.mapper.BaseStationMapper;
import com.melrelia.wcs.service.IBaseStationService;
import com.melrelia.wcs.service.IWcsBaseInTaskInfoService;
import com.melrelia.wms.bo.BusinInOrderSdTransBo;
import com.melrelia.wms.bo.BusinInReceivingSdTransBo;
import com.melrelia.wms.domain.BaseContainer;
import com.melrelia.wms.domain.BaseGoods;
import com.melrelia.wms.domain.BusinInOrderD;
import com.melrelia.wms.domain.BusinInReceivingD;
import com.melrelia.wms.domain.StockLot;
import com.melrelia.wms.mapper.BaseContainerMapper;
import com.melrelia.wms.mapper.StockLotMapper;
import com.melrelia.wms.service.IBaseContainerService;
import com.melrelia.wms.service.IBaseGoodsService;
import com.melrelia.wms.service.IBusinInOrderDService;
import com.melrelia.wms.service.IBusinInOrderSService;
import com.melrelia.wms.service.IBusinInReceivingDService;
import com.melrelia.wms.service.IBusinInReceivingSService;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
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

@Slf4j
@RequiredArgsConstructor
@Service
public class WcsAgvTaskInfoServiceImpl extends ServiceImpl<WcsAgvTaskInfoMapper, WcsAgvTaskInfo> implements IWcsAgvTaskInfoService {

    /**
     * Monitor for callAgv2. Every call on this bean instance runs its whole body while holding it,
     * so calls are handled one at a time.
     */
    private final Object $lock = new Object[0];

    private final IWcsBaseInTaskInfoService wcsBaseInTaskInfoService;
    private final IBaseStationService baseStationService;
    private final IBusinInOrderSService businInOrderSService;
    private final IBusinInOrderDService businInOrderDService;
    private final IBusinInReceivingSService businInReceivingSService;
    private final IBusinInReceivingDService businInReceivingDService;
    private final BaseStationMapper baseStationMapper;
    private final IBaseContainerService baseContainerService;
    private final ISysDictDataService sysDictDataService;
    private final IBaseGoodsService baseGoodsService;
    private final BaseContainerMapper baseContainerMapper;
    private final RestTemplate restTemplate;
    private final StockLotMapper stockLotMapper;
    private final BaseContainerInfoMapper baseContainerInfoMapper;
    private final KeyMapValueMapper keyMapValueMapper;

    /**
     * 给AGV发送接驳口
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public AjaxResult callAgv2(List<CallAgvTaskBo> callAgvTaskBoList) {

        // The station lock-flag check, the tray stock checks and the task dispatch all run under
        // this lock, so two calls on this instance cannot interleave between checking and sending.
        synchronized ($lock) {
            if (callAgvTaskBoList.isEmpty()) {
                log.info("传值为空，请重新扫码");
                return AjaxResult.error("传值为空，请重新扫码");
            }

            log.info("callAgv2接收到参数：{}", JSON.toJSONString(callAgvTaskBoList));

            // The last item with a non-empty start station wins. For items [no = "", no = "A01"],
            // startStationNoT ends as "A01". If no item has one, it stays "" and the station
            // lookup below fails.
            String startStationNoT = "";
            for (CallAgvTaskBo task : callAgvTaskBoList) {
                if (task.getStartStationNo() != null && !task.getStartStationNo().isEmpty()) {
                    startStationNoT = task.getStartStationNo();
                }
            }

            for (int i = 0; i < callAgvTaskBoList.size(); i++) {
                // Every item is given the same start station, so later uses of
                // get(0).getStartStationNo(), such as the empty-container request, stand for the
                // whole call.
                callAgvTaskBoList.get(i).setStartStationNo(startStationNoT);
            }

            CallAgvTaskBo callAgvTaskBo = callAgvTaskBoList.get(0);

            // selectOne expects at most one station with this number. MyBatis-Plus throws if
            // several rows match.
            BaseStation startStation = baseStationMapper.selectOne(new LambdaQueryWrapper<BaseStation>().eq(BaseStation::getStationNo, callAgvTaskBo.getStartStationNo()));

            if (startStation == null) {
                log.error("接驳口不存在：" + callAgvTaskBo.getStartStationNo());
                return AjaxResult.error("接驳口不存在！" + callAgvTaskBo.getStartStationNo());
            }

            // A lock flag of 1 means the station is busy, so the call is refused before anything
            // is written.
            if (startStation.getLockFlag() == 1) {
                log.error("您所在工位状态为锁定，可能有正在执行的任务！{}", JSON.toJSONString(startStation));
                return AjaxResult.error("您所在工位状态为锁定，可能有正在执行的任务！");
            }

            // Cleanup failures are only logged so they never block the call itself.
            try {
                //清理无效数据
                cleanRubbishData(callAgvTaskBoList);
            }catch (Exception e) {
                log.error(e.getMessage(), e);
            }

            //判断盘具号不能重复
            List<CallAgvTaskBo> sourceList = new ArrayList<>();
            sourceList.addAll(callAgvTaskBoList);
            List<CallAgvTaskBo> uniqueList = new ArrayList<>();
            Set<String> seenTrayCodes = new LinkedHashSet<>();

            // 遍历列表，将新对象添加到 uniqueList 中
            for (CallAgvTaskBo task : callAgvTaskBoList) {
                if (!seenTrayCodes.contains(task.getTrayCode())) {
                    uniqueList.add(task);
                    seenTrayCodes.add(task.getTrayCode());
                }
            }
            callAgvTaskBoList = uniqueList;


            // 调用传的盘具号最大不能超过两个
            if (callAgvTaskBoList.size() > 2) {
                log.error("错误，最多传输两个盘具编码，多个盘具编码：{}", JSON.toJSONString(callAgvTaskBoList));
                return AjaxResult.error("错误，最多传输两个盘具编码，多个盘具编码：" + JSON.toJSONString(callAgvTaskBoList.stream().map(CallAgvTaskBo::getTrayCode).collect(Collectors.toList())));
            }


            // 调用传盘具号在WMS、WCS中是否存在
            for (CallAgvTaskBo c : callAgvTaskBoList) {

                String trayCode = c.getTrayCode();

                if (trayCode == null) {
                    return AjaxResult.error("操作失败，托盘号为空！");
                }

                //判断是否在WMS库存中是否存在
                StockLot stockLot = stockLotMapper.queryBoxIdIsExistWMS(trayCode);
                if (stockLot != null) {
                    return AjaxResult.error("盘具号为：" + trayCode + " 已有WMS库存，请联系管理员");
                }

                //判断是否在WCS库存中是否存在

                List<BaseContainerInfo> baseContainerInfoList = baseContainerInfoMapper.selectList(new LambdaQueryWrapper<BaseContainerInfo>()
                        .eq(BaseContainerInfo::getBoxId, trayCode));
                if (!baseContainerInfoList.isEmpty()) {
                    return AjaxResult.error("盘具号为：" + trayCode + " 已有WCS库存:" + baseContainerInfoList.size() + "条 ，请联系管理员");
                }
            }


            //空托盘规格及对应的数量
            Map<String, Integer> specificationMap = new HashMap<>();

            AgvTaskTypeEnum agvTaskTypeEnum = AgvTaskTypeEnum.INBOUND_RECEIVING;//发给AGV的任务类型


            try {
                //盘具做为容器号进行验证
                List<String> trayCodeList = callAgvTaskBoList.stream().map(CallAgvTaskBo::getTrayCode).filter(Objects::nonNull).collect(Collectors.toList());

                // groupingBy throws on a null key. Null tray codes have already been returned as
                // errors above, so none reach this point.
                Map<String, Long> trayCodeMap = callAgvTaskBoList.stream()
                        .collect(Collectors.groupingBy(CallAgvTaskBo::getTrayCode, Collectors.counting()));
                if (trayCodeList.size() != 1 && trayCodeMap.size() == 1) {
                    log.error("容器号重复！" + trayCodeList.get(0));
                    return AjaxResult.error("容器号重复！" + trayCodeList.get(0));
                }

                List<String> startStationNoList = callAgvTaskBoList.stream().map(CallAgvTaskBo::getStartStationNo).filter(Objects::nonNull).collect(Collectors.toList());

                // 查询起点站点及同编码第2排的站点
                BaseStation startBaseStation = baseStationService.getOne(new LambdaQueryWrapper<BaseStation>()
                        .eq(BaseStation::getStationNo, startStationNoList.get(0))
                        .last("limit 1")
                );

                BaseStation baseStation2 = baseStationService.getOne(new LambdaQueryWrapper<BaseStation>()
                        .eq(BaseStation::getStationCode, startBaseStation.getStationCode())
                        .eq(BaseStation::getStationRow, "2")
                        .last("limit 1")
                );


                if ("1".equals(startBaseStation.getStationRow())) {
                    startStationNoList.set(0, startBaseStation.getStationNo());
                    if (startStationNoList.size() != 1) {
                        startStationNoList.set(1, baseStation2.getStationNo());
                    }
                } else {
                    if (baseStation2 != null) {
                        startStationNoList.set(0, baseStation2.getStationNo());
                    }
                    if (startStationNoList.size() != 1) {
                        startStationNoList.set(1, startBaseStation.getStationNo());
                    }
                }


                // Stays 2 unless the pure empty-container branch below sets it to 1. It is passed
                // through to the AGV task.
                Integer pdaInType = 2;

                // The service calls below return a map. Only its first key and that key's value
                // are used. An empty map makes iterator().next() throw, which rolls the call back.
                Map<List<String>, String> ddjIdListAndCode = new HashMap<>();
                List<String> ddjIdList = new ArrayList<>();
                Long goodId = null;
                //取出容器号
                List<String> containerCodeList = callAgvTaskBoList.stream().map(CallAgvTaskBo::getContainerCode).filter(Objects::nonNull).collect(Collectors.toList());

                //取出人工收货对象
                List<BusinInOrderSdTransBo> businInOrderSdTransBoList = callAgvTaskBoList.stream().map(CallAgvTaskBo::getBusinInOrderSdTransBo).filter(Objects::nonNull).collect(Collectors.toList());

                // 取出入库收货
                List<BusinInReceivingSdTransBo> businInReceivingSdTransBoList = callAgvTaskBoList.stream().map(CallAgvTaskBo::getBusinInReceivingSdTransBo).filter(Objects::nonNull).collect(Collectors.toList());

                //取出站点区域
                List<String> stationAreaList = callAgvTaskBoList.stream().map(CallAgvTaskBo::getStationArea).filter(Objects::nonNull).collect(Collectors.toList());

                //取出车轮号
                List<String> wheelCodeList = callAgvTaskBoList.stream().map(CallAgvTaskBo::getWheelCode).collect(Collectors.toList());


                //纯空托盘：容器号不为空，站点区域为空
                if (containerCodeList != null && containerCodeList.size() != 0 && (stationAreaList == null || stationAreaList.size() == 0)) {
                    // The branches are tested in order and the first match wins. An item with a
                    // container code and no station area is always treated as an empty-container
                    // inbound, even if it also carries order or receiving objects.
                    agvTaskTypeEnum = AgvTaskTypeEnum.INBOUND_RECEIVING;
                    Map<String, String> ddjIdAndCode = businInOrderSService.inEmptyContainer(containerCodeList);
                    ddjIdList.add(ddjIdAndCode.keySet().iterator().next());
                    String ddjCode = ddjIdAndCode.get(ddjIdAndCode.keySet().iterator().next());
                    ddjIdListAndCode.put(ddjIdList, ddjCode);

                    BaseContainer baseContainer = baseContainerService.getOne(new LambdaQueryWrapper<BaseContainer>()
                            .in(BaseContainer::getContainerCode, containerCodeList.get(0)).last("limit 1"));
                    if (ObjectUtils.isEmpty(baseContainer)) {
                        log.error("该容器不存在：" + containerCodeList.get(0));
                        throw new RuntimeException("该容器不存在：" + containerCodeList.get(0));
                    }

                    // The container's extend1 is looked up in the coil_specifications dictionary.
                    // The resulting label must match a goods specification exactly.
                    String specifications = sysDictDataService.selectDictLabel("coil_specifications", baseContainer.getExtend1());
                    if (StringUtils.isEmpty(specifications)) {
                        log.error("字典中无此线圈规格：" + specifications);
                        throw new RuntimeException("字典中无此线圈规格：" + specifications);
                    }

                    BaseGoods baseGood = baseGoodsService.getOne(new LambdaQueryWrapper<BaseGoods>()
                            .eq(BaseGoods::getSpecifications, specifications).last("limit 1"));
                    if (ObjectUtils.isEmpty(baseGood)) {
                        log.error("不存在此物料：" + specifications);
                        throw new RuntimeException("不存在此物料：" + specifications);
                    }
                    goodId = baseGood.getId();

                    pdaInType = 1;
                } else if (businInOrderSdTransBoList != null && businInOrderSdTransBoList.size() != 0 && (stationAreaList == null || stationAreaList.size() == 0)) {//收货
                    agvTaskTypeEnum = AgvTaskTypeEnum.INBOUND_RECEIVING;

                    // Reversed so that the last scanned tray comes first. All the derived lists
                    // below are rebuilt from the reversed list so their order matches it. get(0)
                    // from here on, the task sent to the AGV and the stored record all use this
                    // reversed order.
                    Collections.reverse(callAgvTaskBoList);

                    ddjIdListAndCode = new HashMap<>();
                    ddjIdList = new ArrayList<>();

                    //取出容器号
                    containerCodeList = callAgvTaskBoList.stream().map(CallAgvTaskBo::getContainerCode).filter(Objects::nonNull).collect(Collectors.toList());

                    //取出人工收货对象
                    businInOrderSdTransBoList = callAgvTaskBoList.stream().map(CallAgvTaskBo::getBusinInOrderSdTransBo).filter(Objects::nonNull).collect(Collectors.toList());

                    // 取出入库收货
                    businInReceivingSdTransBoList = callAgvTaskBoList.stream().map(CallAgvTaskBo::getBusinInReceivingSdTransBo).filter(Objects::nonNull).collect(Collectors.toList());

                    //取出站点区域
                    stationAreaList = callAgvTaskBoList.stream().map(CallAgvTaskBo::getStationArea).filter(Objects::nonNull).collect(Collectors.toList());
                    //取出车轮号
                    wheelCodeList = callAgvTaskBoList.stream().map(CallAgvTaskBo::getWheelCode).collect(Collectors.toList());

                    List<BillingVo> billingVosList = new ArrayList<>();

                    //从订单明细中取出计费状态和原因
                    for (CallAgvTaskBo c : callAgvTaskBoList) {
                        // Billing status and reason are copied from the order detail only when it
                        // is present. Otherwise the values already on the item are kept.
                        if (c.getBusinInOrderSdTransBo() != null && c.getBusinInOrderSdTransBo().getBusinInOrderDetailTransBo() != null) {
                            c.setBillingStatus(c.getBusinInOrderSdTransBo().getBusinInOrderDetailTransBo().getBillingStatus());
                        }
                        if (c.getBusinInOrderSdTransBo() != null && c.getBusinInOrderSdTransBo().getBusinInOrderDetailTransBo() != null) {
                            c.setReason(c.getBusinInOrderSdTransBo().getBusinInOrderDetailTransBo().getReason());
                        }
                    }

                    // One BillingVo per tray, including trays without an order object. This keeps
                    // it the same length and order as wheelCodeList, which does not filter out
                    // nulls.
                    for (CallAgvTaskBo c : callAgvTaskBoList) {
                        BillingVo billingVo = new BillingVo();
                        billingVo.setPeopleChooseIsCheck(c.getPeopleChooseIsCheck());
                        billingVo.setBillingStatus(c.getBillingStatus());
                        billingVo.setReason(c.getReason());
                        billingVosList.add(billingVo);
                    }
                    log.info("收货列表反转完成: " + callAgvTaskBoList);


                    //确认收货
                    Map<String, String> ddjIdAndCode = businInOrderSService.confirmReceivingNew(businInOrderSdTransBoList, callAgvTaskBoList.get(0).getPeopleChooseIsCheck(), callAgvTaskBoList.get(0).getSendBack(), wheelCodeList, billingVosList);
                    ddjIdList.add(ddjIdAndCode.keySet().iterator().next());
                    String ddjCode = ddjIdAndCode.get(ddjIdAndCode.keySet().iterator().next());
                    ddjIdListAndCode.put(ddjIdList, ddjCode);


                    // Only the first order object's detail decides goodId for the whole call.
                    Long orderDetailId = businInOrderSdTransBoList.get(0).getBusinInOrderDetailTransBo().getId();

                    if (ObjectUtils.isEmpty(orderDetailId)) {
                        log.error("不存在此订单明细，id为：" + orderDetailId);
                        throw new RuntimeException("不存在此订单明细，id为：" + orderDetailId);
                    }
                    BusinInOrderD businInOrderD = businInOrderDService.getOne(new LambdaQueryWrapper<BusinInOrderD>()
                            .eq(BusinInOrderD::getId, orderDetailId).last("limit 1"));
                    if (ObjectUtils.isEmpty(businInOrderD)) {
                        log.error("不存在此订单：" + businInOrderD);
                        throw new RuntimeException("不存在此订单：" + businInOrderD);
                    }

                    goodId = businInOrderD.getGoodId();


                    // 需要自动出空托盘的盘具，按规格累计数量
                    for (CallAgvTaskBo c : callAgvTaskBoList){
                        // getVoluntarilyOut is a nullable Boolean, and null counts as false. Trays
                        // whose code has no specification are skipped.
                        if (c.getVoluntarilyOut() != null && c.getVoluntarilyOut()) {
                            String trayCode = c.getTrayCode();
                            String string = baseContainerMapper.queryBoxIdMapSpecification(trayCode);
                            if (string != null) {
                                // 检查map中是否已经包含了对应的key
                                if (specificationMap.containsKey(string)) {
                                    // 获取当前key的值，并将其加1
                                    int count = specificationMap.get(string);
                                    // Counts trays per specification. Two trays of spec "S" and
                                    // one of "M" give {"S": 2, "M": 1}.
                                    specificationMap.put(string, count + 1);
                                } else {
                                    // 如果map中不包含该key，则添加一个新的key-value数据
                                    specificationMap.put(string, 1);
                                }
                            }
                        }
                    }

                } else if (businInReceivingSdTransBoList != null && businInReceivingSdTransBoList.size() != 0 && (stationAreaList == null || stationAreaList.size() == 0)) {
                    //完结入库，确认计费
                    Map<String, String> ddjIdAndCode = businInReceivingSService.confirmBillingNew(businInReceivingSdTransBoList);
                    // The task type stays INBOUND_RECEIVING from its initial value in this branch.
                    ddjIdList.add(ddjIdAndCode.keySet().iterator().next());
                    String ddjCode = ddjIdAndCode.get(ddjIdAndCode.keySet().iterator().next());
                    ddjIdListAndCode.put(ddjIdList, ddjCode);


                    Long receivingDetailId = businInReceivingSdTransBoList.get(0).getBusinInReceivingDetailTransBo().getId();
                    if (ObjectUtils.isEmpty(receivingDetailId)) {
                        log.error("不存在此收货明细，id为：" + receivingDetailId);
                        throw new RuntimeException("不存在此收货明细，id为：" + receivingDetailId);
                    }
                    BusinInReceivingD businInReceivingD = businInReceivingDService.getOne(new LambdaQueryWrapper<BusinInReceivingD>()
                            .eq(BusinInReceivingD::getId, receivingDetailId).last("limit 1"));
                    if (ObjectUtils.isEmpty(businInReceivingD)) {
                        log.error("不存在此收货信息：" + businInReceivingD);
                        throw new RuntimeException("不存在此收货信息：" + businInReceivingD);
                    }
                    goodId = businInReceivingD.getGoodId();
                } else if ((containerCodeList != null && containerCodeList.size() != 0 || trayCodeList != null && trayCodeList.size() != 0) && (stationAreaList != null && stationAreaList.size() != 0)) {
                    //纯搬运

                    agvTaskTypeEnum = AgvTaskTypeEnum.PURE_HANDLING;

                    // Pure handling only checks that at least one station exists for the area,
                    // narrowed by stationNum when given. ddjIdList stays empty here.
                    BaseStation baseStation = new BaseStation();

                    //处理区域编号
                    String stationNum = callAgvTaskBoList.get(0).getStationNum();
                    if (stationNum != null && !stationNum.equals("")) {
                        baseStation.setStationNum(stationNum);
                    }
                    //处理中文地点
                    baseStation.setStationArea(callAgvTaskBoList.get(0).getStationArea());
                    List<BaseStation> baseStationList = baseStationService.selectBaseStationList(baseStation);
                    if (baseStationList.isEmpty()) {
                        log.error("纯搬运" + baseStation.getStationArea() + "无可用接驳位");
                        throw new RuntimeException("纯搬运" + baseStation.getStationArea() + "无可用接驳位");
                    }
                }


                //检查ddjIdList数据中是否存在中文字符，如果出现了，直接退下去
                //定义一个正则表达式，用于匹配中文字符
                Pattern pattern = Pattern.compile(".*[\\u4e00-\\u9fa5]+.*");
                //检查列表中每个元素是否包含中文字符
                List<String> elementsWithChinese = ddjIdList.stream().filter(element -> pattern.matcher(element).matches()).collect(Collectors.toList());

                if (elementsWithChinese.size() != 0) {
                    return AjaxResult.error(elementsWithChinese.toString());
                }


                //根据物料id，查询物料
                BaseGoods baseGoods = baseGoodsService.getOne(new LambdaQueryWrapper<BaseGoods>()
                        .eq(BaseGoods::getId, goodId).last("limit 1"));

                Integer stationType = StationTypeEnum.INKU.getValue();
                // Only the first item's choice counts. "0" routes to billing and "1" to the stock
                // area. Any other non-empty value keeps the INKU default.
                String peopleChooseIsCheck = callAgvTaskBoList.get(0).getPeopleChooseIsCheck();
                if (peopleChooseIsCheck != null && !peopleChooseIsCheck.isEmpty()) {
                    switch (peopleChooseIsCheck) {
                        case "0":
                            stationType = StationTypeEnum.BILLING.getValue();
                            break;
                        case "1":
                            stationType = StationTypeEnum.INKU.getValue();
                            break;

                    }
                } else {
                    // A missing goods record is treated as isCheckAccept = 1, meaning no manual
                    // check.
                    Integer isCheck = baseGoods == null ? 1 : baseGoods.getIsCheckAccept();
                    if (businInOrderSdTransBoList != null && businInOrderSdTransBoList.size() != 0 && 0 == isCheck) {//需要人工收货判断
                        stationType = StationTypeEnum.BILLING.getValue();
                    } else if (businInReceivingSdTransBoList != null && businInReceivingSdTransBoList.size() != 0) {//需要计费和判断
                        stationType = StationTypeEnum.INKU.getValue();
                    } else {//不需要人工收货判断
                        // Without an order needing a check or a receiving record, the tray goes to
                        // the receiving station. The task type is switched to pure handling even
                        // if a branch above set inbound.
                        stationType = StationTypeEnum.RECEIVING.getValue();

                        agvTaskTypeEnum = AgvTaskTypeEnum.PURE_HANDLING;
                    }
                }

                if (businInOrderSdTransBoList != null && businInOrderSdTransBoList.size() != 0) {

                }

                //去立库时需要分配巷道号
                String tunnel = null;

                // Only trips to the stock area need a tunnel. Every other station type sends an
                // empty string.
                if (!Objects.equals(stationType, StationTypeEnum.INKU.getValue())) {
                    log.info("呼叫AGV，不去立库");
                    tunnel = "";
                } else {

                    if (goodId == null) {
                        log.error("呼叫AGV，目标区域为立库，但该入库任务的物料不存在本系统中");
                        return AjaxResult.error("呼叫AGV，目标区域为立库，但该入库任务的物料不存在本系统中");
                    }
                    AjaxResult<String> ajaxResult = wcsBaseInTaskInfoService.divideTunnelXin(goodId, trayCodeList);

                    // The tunnel service must report code as the Integer 200. Its msg then carries
                    // the tunnel on success and the error text otherwise.
                    if (!ajaxResult.get("code").equals(200)) {
                        return AjaxResult.error((String) ajaxResult.get("msg"));
                    }

                    tunnel = (String) ajaxResult.get("msg");
                    log.info("------------------>呼叫AGV，分配巷道为：{}", tunnel);

                }

                //发送给AGV
                AGVTask.sendTaskToAgvNew(callAgvTaskBoList, ddjIdListAndCode, tunnel, stationType, agvTaskTypeEnum, pdaInType);


                //记录本次呼叫的盘具号和参数
                KeyMapValue keyMapValue = new KeyMapValue();
                // The record is keyed by the JSON array of tray codes, in the same order as sent,
                // with the full request as its value. It is written only after the AGV task was
                // sent.
                keyMapValue.setKeyWord(JSON.toJSONString(callAgvTaskBoList.stream().map(CallAgvTaskBo::getTrayCode).collect(Collectors.toList())));
                keyMapValue.setValueText(JSON.toJSONString(callAgvTaskBoList));
                keyMapValue.setCreateTime(new Date());
                keyMapValueMapper.insert(keyMapValue);


            } catch (Exception e) {
                // Wrapping keeps the exception unchecked, so the transaction rolls back all
                // database writes made inside the try block.
                log.error(e.getMessage(), e);
                throw new RuntimeException(e);
            }

            // 呼叫需要的空托盘出库
            List<Long> ids = new ArrayList<>();

            // Empty trays are requested only after the AGV task has been sent, one POST per
            // specification.
            if (!specificationMap.isEmpty()) {
                log.info("进行呼叫空托盘，规格：{}", specificationMap);

                // 循环来调用空托盘
                for (Map.Entry<String, Integer> entry : specificationMap.entrySet()) {
                    // 从entry中获取键和值
                    String specification = entry.getKey();
                    Integer num = entry.getValue();

                    EmptyContainerOut emptyContainerOut = new EmptyContainerOut();
                    emptyContainerOut.setEmptyContainerType(specification);
                    emptyContainerOut.setNum(num);
                    // 这里将接驳口进行传递过来
                    emptyContainerOut.setStationNo(callAgvTaskBoList.get(0).getStartStationNo());

                    HttpHeaders headers = new HttpHeaders();
                    headers.setContentType(MediaType.APPLICATION_JSON);
                    HttpEntity<EmptyContainerOut> request = new HttpEntity<>(emptyContainerOut, headers);
                    ResponseEntity<AjaxResult> response = restTemplate.exchange(WebIpConfig.ipAndPort + "/emptyContainer/outWarehouse", HttpMethod.POST, request, AjaxResult.class);
                    log.info("空托盘出库接口，返回值：{}", response.getBody());

                    // The outbound service must report code as the Integer 200, with data holding
                    // the created ids.
                    if (response.getBody().get("code").equals(200)) {
                        List<Long> idList = (List<Long>) response.getBody().get("data");
                        ids.addAll(idList);//空托盘的id集合
                    } else {
                        // The first failing specification ends the loop and later ones are not
                        // requested. The AGV task has already been sent, so the result is still
                        // reported as success with the failure text.
                        return AjaxResult.success("呼叫AGV成功，但是空托盘出库失败，错误原因：" + response.getBody().get("msg"));
                    }
                }
            } else {
                log.info("不进行呼叫空托盘！");
            }


            // The success message says whether empty trays were requested in this call.
            if (!specificationMap.isEmpty()) {
                return AjaxResult.success("发送任务成功，等待AGV执行任务，空托盘已自动配送");
            } else {
                return AjaxResult.success("发送任务成功，等待AGV执行任务！");
            }
        }
    }

}
