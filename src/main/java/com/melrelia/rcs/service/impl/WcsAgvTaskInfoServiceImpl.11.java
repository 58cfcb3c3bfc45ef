package com.melrelia.rcs.service.impl;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.melrelia.common.core.domain.AjaxResult;
import com.melrelia.common.utils.StringUtils;
import com.melrelia.rcs.bo.DivideStationBo;
import com.melrelia.rcs.bo.SaveTaskBo;
import com.melrelia.rcs.domain.WcsAgvTaskInfo;
import com.melrelia.rcs.enums.AgvTaskTypeEnum;
import com.melrelia.rcs.mapper.WcsAgvTaskInfoMapper;
import com.melrelia.rcs.service.IWcsAgvTaskInfoService;
import com.melrelia.rcs.task.AGVTask;
import com.melrelia.wcs.domain.BaseStation;
import com.melrelia.wcs.domain.WcsBaseInTaskInfo;
import com.melrelia.wcs.enums.TaskInStatus;
import com.melrelia.wcs.enums.wcsBaseLocation.StationTypeEnum;
import com.melrelia.wcs.service.IBaseStationService;
import com.melrelia.wcs.service.IWcsBaseInTaskInfoService;
import com.melrelia.wms.domain.BaseGoods;
import com.melrelia.wms.domain.BusinInOrderD;
import com.melrelia.wms.enums.OderDStatusEnum;
import com.melrelia.wms.service.IBaseGoodsService;
import com.melrelia.wms.service.IBusinInOrderDService;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.ObjectUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Slf4j
@Service
@RequiredArgsConstructor
public class WcsAgvTaskInfoServiceImpl extends ServiceImpl<WcsAgvTaskInfoMapper, WcsAgvTaskInfo> implements IWcsAgvTaskInfoService {


    private final IWcsBaseInTaskInfoService wcsBaseInTaskInfoService;

    private final IBaseStationService baseStationService;
    private final IBusinInOrderDService businInOrderDService;
    private final IBaseGoodsService baseGoodsService;


    /**
     * Checks the request, picks a tunnel for inbound end stations, saves one AGV task and stores
     * the tunnel on it. Errors thrown as RuntimeException roll the transaction back; error results
     * are returned before any write in this method.
     */
    @Override
    @Transactional
    public AjaxResult<WcsAgvTaskInfo> divideAreaAndTunnel(DivideStationBo bo) {
        List<String> containerCodeList = bo.getContainerCodeList();
        String startStationNo = bo.getStartStationNo();
        String endStationNo = bo.getEndStationNo();
        Integer endStationType = bo.getEndStationType();
        String groupCode = bo.getGroupCode();
        String getPutType = bo.getGetPutType();
        String agvId = bo.getAgvId();
        Integer pdaInType = bo.getPdaInType();
        // Needs at least one container and either an end station number or an end station type.
        if (CollectionUtils.isEmpty(containerCodeList) || (StringUtils.isEmpty(endStationNo) && ObjectUtils.isEmpty(endStationType))){
            throw new RuntimeException("分配目标接驳位，并生成AGV搬运任务，传值为空");
        }
        log.info("分配目标接驳位，并生成AGV搬运任务，参数通过校验");
        // The start station is optional and is only checked when one is given.
        if (StringUtils.isNotEmpty(startStationNo)) {
            BaseStation startStation = baseStationService.getOne(new LambdaQueryWrapper<BaseStation>().eq(BaseStation::getStationNo, startStationNo).last("limit 1"));
            if (ObjectUtils.isEmpty(startStation)){
                throw new RuntimeException("不存在该起始接驳位");
            }
            log.info("起始接驳位通过校验");
        }
        String tunnel="";
        // Only inbound end stations get a tunnel; for any other type the tunnel stays an empty
        // string.
        if (endStationType == StationTypeEnum.INKU.getValue()){
            BaseGoods baseGoods = null;
            BusinInOrderD businInOrderD;
            WcsBaseInTaskInfo wcsBaseInTaskInfo;
            // The goods are found from the first container code only, but every container is
            // passed on for tunnel assignment.
            switch (pdaInType){
                case 0:
                    // Only order lines in the MAKE_INVOICE or TAKE_PART_GOODS state count.
                    businInOrderD = businInOrderDService.getOne(new LambdaQueryWrapper<BusinInOrderD>().eq(BusinInOrderD::getBoxId, containerCodeList.get(0)).in(BusinInOrderD::getLineStatus, OderDStatusEnum.MAKE_INVOICE.getValue(), OderDStatusEnum.TAKE_PART_GOODS.getValue()).last("limit 1"));
                    if (ObjectUtils.isEmpty(businInOrderD)){
                        return AjaxResult.error("该入库订单不存在本系统中");
                    }
                    baseGoods = baseGoodsService.getOne(new LambdaQueryWrapper<BaseGoods>().eq(BaseGoods::getId, businInOrderD.getGoodId()).last("limit 1"));
                    if (ObjectUtils.isEmpty(baseGoods)){
                        return AjaxResult.error("该入库任务的物料不存在本系统中");
                    }
                    break;
                case 1:
                    // Only inbound tasks still in the NOPLAN state count.
                    wcsBaseInTaskInfo = wcsBaseInTaskInfoService.getOne(new LambdaQueryWrapper<WcsBaseInTaskInfo>().eq(WcsBaseInTaskInfo::getBoxId, containerCodeList.get(0)).eq(WcsBaseInTaskInfo::getStatus, Long.valueOf(TaskInStatus.NOPLAN.getValue())));
                    if (ObjectUtils.isEmpty(wcsBaseInTaskInfo)){
                        return AjaxResult.error("该入库订单不存在本系统中");
                    }
                    baseGoods = baseGoodsService.getOne(new LambdaQueryWrapper<BaseGoods>().eq(BaseGoods::getGoodNo, wcsBaseInTaskInfo.getProductCode()).last("limit 1"));
                    break;
                case 2:
                    businInOrderD = pdaGetOrderD(containerCodeList.get(0));
                    if (ObjectUtils.isEmpty(businInOrderD)){
                        return AjaxResult.error("该入库订单不存在本系统中");
                    }
                    baseGoods = baseGoodsService.getOne(new LambdaQueryWrapper<BaseGoods>().eq(BaseGoods::getId, businInOrderD.getGoodId()).last("limit 1"));
                    break;
            }
            // This covers cases 1 and 2, which do not check the goods themselves, and any other
            // pdaInType, which leaves baseGoods null.
            if (ObjectUtils.isEmpty(baseGoods)){
                return AjaxResult.error("该入库任务的物料不存在本系统中");
            }
            log.info("物料为：{}",baseGoods.getGoodName()+baseGoods.getGoodNo());
            AjaxResult<String> ajaxResult = wcsBaseInTaskInfoService.divideTunnelXin(baseGoods.getId(), containerCodeList);
            // On success (code 200), the tunnel comes back in the "msg" field; otherwise "msg"
            // holds the error text.
            if (!ajaxResult.get("code").equals(200)){
                return AjaxResult.error((String) ajaxResult.get("msg"));
            }
            tunnel = (String) ajaxResult.get("msg");
            log.info("分配巷道为：{}",tunnel);
        }
        SaveTaskBo saveTaskBo = AGVTask.createAgvInfoNew(containerCodeList, tunnel, endStationType, startStationNo, endStationNo, groupCode);
        // The task type is always INBOUND_RECEIVING, whatever the end station type.
        AgvTaskTypeEnum agvTaskTypeEnum = AgvTaskTypeEnum.INBOUND_RECEIVING;
        saveTaskBo.setPdaInType(pdaInType);
        saveTaskBo.setMsg(bo.getMsg());
        saveTaskBo.setWcsBaseTaskInfoId(bo.getWcsBaseTaskInfoId());
        saveTaskBo.setWcsBaseTaskInfoTaskCode(bo.getWcsBaseTaskInfoTaskCode());
        log.info("任务类型为：{}",agvTaskTypeEnum.getDesc());
        String taskCode = saveOneTask(saveTaskBo, agvTaskTypeEnum,getPutType,agvId);
        log.info("AGV任务号为：{}",taskCode);
        // The saved task is reloaded by its task code so that the tunnel can be written onto it.
        WcsAgvTaskInfo wcsAgvTaskInfo = this.getOne(new LambdaQueryWrapper<WcsAgvTaskInfo>().eq(WcsAgvTaskInfo::getTaskCode, taskCode).last("limit 1"));
        wcsAgvTaskInfo.setTunnel(tunnel);
        boolean update = this.updateById(wcsAgvTaskInfo);
        if (!update){
            throw new RuntimeException("更新agv任务失败");
        }
        log.info("已生成AGV任务,等待任务执行----->{}", JSON.toJSON(wcsAgvTaskInfo));
        return AjaxResult.success("已生成AGV任务", wcsAgvTaskInfo);
    }

}
