package com.melrelia.rcs.service.impl;

import cn.hutool.core.util.ObjectUtil;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.melrelia.common.core.domain.AjaxResult;
import com.melrelia.common.mapper.KeyMapValueMapper;
import com.melrelia.rcs.bo.CallAgvTaskBo;
import com.melrelia.rcs.bo.InQueryBo;
import com.melrelia.rcs.domain.WcsAgvTaskInfo;
import com.melrelia.rcs.mapper.WcsAgvTaskInfoMapper;
import com.melrelia.rcs.mapper.WcsBaseLocationMapper;
import com.melrelia.rcs.properties.AGVProperties;
import com.melrelia.rcs.properties.PlcProperties;
import com.melrelia.rcs.service.IWcsAgvTaskInfoHisService;
import com.melrelia.rcs.service.IWcsAgvTaskInfoService;
import com.melrelia.rcs.service.IWcsBaseLocationService;
import com.melrelia.rcs.vo.OutResultVo;
import com.melrelia.system.service.ISysDictDataService;
import com.melrelia.wcs.WarnInfo;
import com.melrelia.wcs.domain.BaseStation;
import com.melrelia.wcs.domain.WcsBaseOutTaskInfo;
import com.melrelia.wcs.mapper.BaseContainerInfoMapper;
import com.melrelia.wcs.mapper.BaseStationMapper;
import com.melrelia.wcs.mapper.BaseWcsLocationMapper;
import com.melrelia.wcs.service.IBaseContainerInfoService;
import com.melrelia.wcs.service.IBaseLocationService;
import com.melrelia.wcs.service.IBaseStationService;
import com.melrelia.wcs.service.IEcsPlcConnectService;
import com.melrelia.wcs.service.IWcsBaseInTaskInfoService;
import com.melrelia.wcs.service.IWcsBaseOutTaskInfoService;
import com.melrelia.wms.bo.BusinInOrderDetailTransBo;
import com.melrelia.wms.bo.BusinInOrderSdTransBo;
import com.melrelia.wms.bo.BusinInReceivingDetailTransBo;
import com.melrelia.wms.bo.BusinInReceivingSdTransBo;
import com.melrelia.wms.domain.BusinInOrderD;
import com.melrelia.wms.domain.BusinInOrderS;
import com.melrelia.wms.domain.BusinInReceivingD;
import com.melrelia.wms.domain.BusinInReceivingS;
import com.melrelia.wms.enums.ReceivingStatusEnum;
import com.melrelia.wms.mapper.BaseContainerMapper;
import com.melrelia.wms.mapper.StockLotMapper;
import com.melrelia.wms.service.IBaseContainerService;
import com.melrelia.wms.service.IBaseGoodsService;
import com.melrelia.wms.service.IBusinInOrderDService;
import com.melrelia.wms.service.IBusinInOrderSService;
import com.melrelia.wms.service.IBusinInReceivingDService;
import com.melrelia.wms.service.IBusinInReceivingSService;
import com.melrelia.wms.service.IStockLotService;
import com.melrelia.wms.service.ISysSeqManaService;
import com.melrelia.wms.unirset.WMSUnirestClient;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@RequiredArgsConstructor
@Service
public class WcsAgvTaskInfoServiceImpl extends ServiceImpl<WcsAgvTaskInfoMapper, WcsAgvTaskInfo> implements IWcsAgvTaskInfoService {

    private final AGVProperties agvProperties;

    private final WcsAgvTaskInfoMapper wcsAgvTaskInfoMapper;

    private final WcsBaseLocationMapper wcsBaseLocationMapper;

    private final PlcProperties plcProperties;

    private final IWcsBaseLocationService wcsBaseLocationService;

    private final IWcsBaseInTaskInfoService wcsBaseInTaskInfoService;

    private final IWcsBaseOutTaskInfoService wcsBaseOutTaskInfoService;

    private final IBaseStationService baseStationService;

    private final IBaseLocationService baseLocationService;

    private final IBusinInOrderSService businInOrderSService;

    private final IBusinInOrderDService businInOrderDService;

    private final IBusinInReceivingSService businInReceivingSService;

    private final IBusinInReceivingDService businInReceivingDService;

    private final BaseWcsLocationMapper baseLocationMapper;

    private final BaseStationMapper baseStationMapper;

    private final ISysSeqManaService sysSeqManaService;

    private final IWcsAgvTaskInfoHisService wcsAgvTaskInfoHisService;

    private final IBaseContainerService baseContainerService;

    private final IBaseContainerInfoService baseContainerInfoService;

    private final ISysDictDataService sysDictDataService;

    private final IBaseGoodsService baseGoodsService;

    private final BaseContainerMapper baseContainerMapper;

    private final RestTemplate restTemplate;

    private final StockLotMapper stockLotMapper;

    private final BaseContainerInfoMapper baseContainerInfoMapper;

    private final KeyMapValueMapper keyMapValueMapper;

    private final WMSUnirestClient wmsUnirestClient;

    private final IStockLotService stockLotService;

    private final IEcsPlcConnectService ecsPlcConnectService;

    Map<String, List<String>> warnInfoMap = WarnInfo.warnInfoMap ;




    @Override
    public List<OutResultVo> getOutAllInfo(InQueryBo bo) {
        List<OutResultVo> outResultVoList = new ArrayList<>();
        List<OutResultVo> resultVoList = wcsAgvTaskInfoMapper.getOutAllInfo(bo);
        Map<String,List<String>> warnInfoMap = WarnInfo.warnInfoMap;

        // For each row, the first warn key that contains the box id wins, and its last list entry
        // is taken as the newest warning. Rows with no matching key keep their warnInfo unchanged.
        for (OutResultVo outResultVo : resultVoList) {
            for (Map.Entry<String, List<String>> entry : warnInfoMap.entrySet()) {
                // 检查key中是否包含boxId
                if (entry.getKey().contains(outResultVo.getBoxId())) {
                    List<String> warnInfoList = entry.getValue();
                    // An empty warning list leaves warnInfo unset, but the loop still stops at
                    // this key.
                    if (ObjectUtil.isNotEmpty(warnInfoList)) {
                        // 设置warnInfo为最新的warnInfo
                        outResultVo.setWarnInfo(warnInfoList.get(warnInfoList.size() - 1));
                    }
                    // 找到匹配项后即可退出循环
                    break;
                }
            }

        }
        return resultVoList;
    }

    /**
     * 按站点编码中两个连字符之间的部分查询站点
     */
    private List<BaseStation> getStartAndEndStation(String stationCode) {
        // Expects at least two dashes: "A-12-B-C" gives firstDashIndex 1, secondDashIndex 4, code
        // "12". With fewer than two dashes secondDashIndex is -1 and substring throws
        // StringIndexOutOfBoundsException.
        int firstDashIndex = stationCode.indexOf('-');
        // 从第一个连字符后查找第二个连字符
        int secondDashIndex = stationCode.indexOf('-', firstDashIndex + 1);
        // 提取两个连字符之间的字符串
        String code = stationCode.substring(firstDashIndex + 1, secondDashIndex);
        List<BaseStation> list = baseStationMapper.selectList(new LambdaQueryWrapper<BaseStation>().eq(BaseStation::getStationCode, code));
        return list;
    }

    /**
     * Work happens only when trayCodeList has exactly as many entries as wcsBaseOutTaskInfoList.
     * The AGV tasks are created before any document status changes, and this method returns
     * success whatever the status updates return.
     */
    public AjaxResult m(List<CallAgvTaskBo> callAgvTaskBoList, List<String> startStationNoList, List<String> trayCodeList, List<String> wheelCodeList) {
        List<WcsBaseOutTaskInfo> wcsBaseOutTaskInfoList = new ArrayList<>();
        //托盘数量与任务数量一致
        if (trayCodeList.size() == wcsBaseOutTaskInfoList.size()) {
            //创建移库与出库
            createMoveWork(wcsBaseOutTaskInfoList, startStationNoList, trayCodeList, wheelCodeList);
            //更新单据的状态
            // 挑出订单bo
            List<BusinInOrderSdTransBo> businInOrderSdTransBoList = callAgvTaskBoList.stream().map(CallAgvTaskBo::getBusinInOrderSdTransBo).filter(Objects::nonNull).collect(Collectors.toList());
            // 挑出收货计划bo
            List<BusinInReceivingSdTransBo> businInReceivingSdTransBoList = callAgvTaskBoList.stream().map(CallAgvTaskBo::getBusinInReceivingSdTransBo).filter(Objects::nonNull).collect(Collectors.toList());
            // Order documents take precedence. Receiving documents are updated only when no call
            // carries an order bo.
            if (businInOrderSdTransBoList != null && businInOrderSdTransBoList.size() != 0) {
                recevingChange(businInOrderSdTransBoList);
            } else if (businInReceivingSdTransBoList != null && businInReceivingSdTransBoList.size() != 0) {
                billingChange(businInReceivingSdTransBoList);
            }

        }
        return AjaxResult.success();
    }


    private AjaxResult createMoveWork(List<WcsBaseOutTaskInfo> wcsBaseOutTaskInfoList, List<String> startStationNoList, List<String> trayCodeList, List<String> wheelCodeList) {
        List<CallAgvTaskBo> againTaskList = new ArrayList<>();
        int i = 0;
        // startStationNoList, trayCodeList and wheelCodeList are read in step with the task list.
        // Each needs at least as many entries as there are tasks, or get(i) throws
        // IndexOutOfBoundsException.
        for (WcsBaseOutTaskInfo wcsBaseOutTaskInfo : wcsBaseOutTaskInfoList) {
            CallAgvTaskBo bo = new CallAgvTaskBo();
            bo.setTrayCode(trayCodeList.get(i));//托盘码
            bo.setStartStationNo(startStationNoList.get(i));
            // "limit 1" picks one station when several share the station number. If none is found,
            // endStation is null and the next line throws.
            BaseStation endStation = baseStationService.getOne(new LambdaQueryWrapper<BaseStation>().eq(BaseStation::getStationNo, wcsBaseOutTaskInfo.getStationNo()).last("limit 1"));
            bo.setStationArea(endStation.getStationArea());
            bo.setStationNum(endStation.getStationNum());
            bo.setWheelCode(wheelCodeList.get(i));
            bo.setVoluntarilyOut(false);//自主出库为false
            againTaskList.add(bo);
            i++;
        }
        callAgv2(againTaskList);
        return AjaxResult.success();
    }

    /**
     * 订单状态修改
     */
    private AjaxResult recevingChange(List<BusinInOrderSdTransBo> businInOrderSdTransBoList) {
        //首先查询订单汇总
        BusinInOrderS businInOrderS = businInOrderSService.getById(businInOrderSdTransBoList.get(0).getId());
        // The header id comes only from the first bo, so every bo in the list must belong to the
        // same order.
        if (businInOrderS == null) {
            return AjaxResult.error("未查询到此订单，订单汇总ID为" + businInOrderSdTransBoList.get(0).getId());
        }
        // Every bo must carry a detail bo, because nulls are not filtered here and getId would
        // throw.
        List<BusinInOrderDetailTransBo> businInOrderDetailTransBoList = businInOrderSdTransBoList.stream().map(BusinInOrderSdTransBo::getBusinInOrderDetailTransBo).collect(Collectors.toList());
        List<Long> orderDList = businInOrderDetailTransBoList.stream().map(BusinInOrderDetailTransBo::getId).collect(Collectors.toList());
        List<BusinInOrderD> businInOrderDList = businInOrderDService.list(new LambdaQueryWrapper<BusinInOrderD>().in(BusinInOrderD::getId, orderDList));
        if (businInOrderDList.size() == 0) {
            return AjaxResult.error("未查询到子订单，订单子明细ID为" + orderDList);
        }
        // This update runs before the counts below are taken, so the PART query no longer sees
        // these lines once they are marked finished.
        businInOrderDService.update(new LambdaUpdateWrapper<BusinInOrderD>().
                in(BusinInOrderD::getId, orderDList).
                set(BusinInOrderD::getLineStatus, ReceivingStatusEnum.FINISHED_RECEIVING.getValue()).
                set(BusinInOrderD::getRemark, "工序流转"));
        //查询关联的部分收货明细
        List<BusinInOrderD> businInOrderDListPART = businInOrderDService.list(new LambdaQueryWrapper<BusinInOrderD>().
                eq(BusinInOrderD::getSId, businInOrderSdTransBoList.get(0).getId()).
                eq(BusinInOrderD::getLineStatus, ReceivingStatusEnum.PART_RECEIVING.getValue()));
        int orderDCountSize = businInOrderDService.list(new LambdaQueryWrapper<BusinInOrderD>().eq(BusinInOrderD::getSId, businInOrderSdTransBoList.get(0).getId())).size();
        // The header is marked finished when part-received lines plus the lines found and finished
        // here cover all lines of the header. For example, 5 lines with 3 finished here and 2
        // part-received gives 3 + 2 = 5, so the header is finished. businInOrderDList counts rows
        // actually found, not the ids requested.
        if (businInOrderDListPART.size() + businInOrderDList.size() == orderDCountSize) {
            businInOrderSService.update(new LambdaUpdateWrapper<BusinInOrderS>().eq(BusinInOrderS::getId, businInOrderSdTransBoList.get(0).getId()).set(BusinInOrderS::getOrderStatus, ReceivingStatusEnum.FINISHED_RECEIVING.getValue()));
        }
        return AjaxResult.success();
    }



    /**
     * 收货单状态修改
     */
    private AjaxResult billingChange(List<BusinInReceivingSdTransBo> businInReceivingSdTransBoList) {
        // The header id comes only from the first bo, so every bo in the list must belong to the
        // same receiving plan.
        BusinInReceivingS businInReceivingS = businInReceivingSService.getById(businInReceivingSdTransBoList.get(0).getId());
        if (businInReceivingS == null) {
            return AjaxResult.error("未查询到此订单，收货汇总ID为" + businInReceivingSdTransBoList.get(0).getId());
        }
        // Every bo must carry a detail bo, because nulls are not filtered here.
        List<BusinInReceivingDetailTransBo> businInReceivingDetailTransBoList = businInReceivingSdTransBoList.stream().map(BusinInReceivingSdTransBo::getBusinInReceivingDetailTransBo).collect(Collectors.toList());
        List<Long> recevingDList = businInReceivingDetailTransBoList.stream().map(BusinInReceivingDetailTransBo::getId).collect(Collectors.toList());
        List<BusinInReceivingD> businInReceivingDList = businInReceivingDService.list(new LambdaQueryWrapper<BusinInReceivingD>().in(BusinInReceivingD::getId, recevingDList));
        if (businInReceivingDList.size() == 0) {
            return AjaxResult.error("未查询到子订单，收货子明细ID为" + recevingDList);
        }
        //首先更新当前明细的状态
        businInReceivingDService.update(new LambdaUpdateWrapper<BusinInReceivingD>().
                in(BusinInReceivingD::getId, recevingDList).
                set(BusinInReceivingD::getLineStatus, ReceivingStatusEnum.FINISHED_RECEIVING.getValue()).
                set(BusinInReceivingD::getRemark, "工序流转"));
        //查询关联的部分收货明细
        List<BusinInReceivingD> businInReceivingDListPART = businInReceivingDService.list(new LambdaQueryWrapper<BusinInReceivingD>().
                eq(BusinInReceivingD::getSId, businInReceivingSdTransBoList.get(0).getId()).
                eq(BusinInReceivingD::getLineStatus, ReceivingStatusEnum.PART_RECEIVING.getValue()));
        int recevingDCountSize = businInReceivingDService.list(new LambdaQueryWrapper<BusinInReceivingD>().eq(BusinInReceivingD::getSId, businInReceivingSdTransBoList.get(0).getId())).size();
        // This uses the same rule as for orders. For example, 4 lines with 1 finished here and 3
        // part-received gives 1 + 3 = 4, so the receiving header is finished.
        if (businInReceivingDListPART.size() + businInReceivingDList.size()== recevingDCountSize) {
            businInReceivingSService.update(new LambdaUpdateWrapper<BusinInReceivingS>().eq(BusinInReceivingS::getId, businInReceivingSdTransBoList.get(0).getId()).set(BusinInReceivingS::getOrderStatus, ReceivingStatusEnum.FINISHED_RECEIVING.getValue()));
        }
        return AjaxResult.success();
    }

}
