/*
 * Builds AGV transport task records from station, tunnel and storage-location data, saves them
 * through the AGV task service, and pushes pending tasks to the AGV controller over HTTP.
 * sendTaskToAgvNew has createAgvInfo turn the first call request and all tray codes into a
 * SaveTaskBo with resolved start and end stations, then saves it; createAgvInfoNew builds the same
 * kind of object from explicit station numbers. The scheduled sendTaskToAgv runs every second but
 * does nothing until the static taskSwitch is true; it then takes one task from queryTask, posts
 * it with sendTask and marks it executed when the reply's result is true. All collaborators are
 * static fields fetched with SpringUtils.getBean when the class is initialised.
 */
package com.melrelia.rcs.task;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.melrelia.common.utils.StringUtils;
import com.melrelia.common.utils.spring.SpringUtils;
import com.melrelia.rcs.bo.CallAgvTaskBo;
import com.melrelia.rcs.bo.SaveTaskBo;
import com.melrelia.rcs.domain.WcsAgvTaskInfo;
import com.melrelia.rcs.enums.AGVStatusEnum;
import com.melrelia.rcs.enums.AgvTaskTypeEnum;
import com.melrelia.rcs.enums.TaskStatusEnum;
import com.melrelia.rcs.enums.TaskTypeEnum;
import com.melrelia.rcs.properties.AGVProperties;
import com.melrelia.rcs.service.IWcsAgvTaskInfoService;
import com.melrelia.rcs.utils.HttpClientUtil;
import com.melrelia.rcs.vo.GetAllVehicleStatusVo;
import com.melrelia.rcs.vo.TaskVo;
import com.melrelia.system.service.ISysParameterService;
import com.melrelia.wcs.domain.BaseLocation;
import com.melrelia.wcs.domain.BaseStation;
import com.melrelia.wcs.domain.WcsBaseStationTunnel;
import com.melrelia.wcs.domain.WcsBaseTunnel;
import com.melrelia.wcs.enums.wcsBaseLocation.StationTypeEnum;
import com.melrelia.wcs.mapper.BaseWcsLocationMapper;
import com.melrelia.wcs.service.IBaseLocationService;
import com.melrelia.wcs.service.IBaseStationService;
import com.melrelia.wcs.service.IWcsBaseInTaskInfoService;
import com.melrelia.wcs.service.IWcsBaseStationTunnelService;
import com.melrelia.wcs.service.IWcsBaseTunnelService;
import com.melrelia.wms.service.IBaseGoodsService;
import com.melrelia.wms.service.IBusinInOrderDService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.web.client.RestTemplate;

/**
 * @description AGV任务下发
 */
@Component("agvTask")
@Service
public class AGVTask {

    private static final Logger log = LoggerFactory.getLogger(AGVTask.class);

    /**
     * Looked up once at class initialisation and shared by every static method; it saves task
     * rows, queries them, and reports vehicle status.
     */
    private static final IWcsAgvTaskInfoService wcsAgvTaskInfoService = SpringUtils.getBean(IWcsAgvTaskInfoService.class);

    private static final IBaseStationService baseStationService = SpringUtils.getBean(IBaseStationService.class);
    private static final IBaseLocationService baseLocationService = SpringUtils.getBean(IBaseLocationService.class);

    private static final IWcsBaseInTaskInfoService wcsBaseInTaskInfoService = SpringUtils.getBean(IWcsBaseInTaskInfoService.class);

    private static final IBusinInOrderDService iBusinInOrderDService = SpringUtils.getBean(IBusinInOrderDService.class);
    private static final IBaseGoodsService iBaseGoodsService = SpringUtils.getBean(IBaseGoodsService.class);

    private static final IWcsBaseStationTunnelService wcsBaseStationTunnelService = SpringUtils.getBean(IWcsBaseStationTunnelService.class);

    private static final IWcsBaseTunnelService wcsBaseTunnelService = SpringUtils.getBean(IWcsBaseTunnelService.class);

    /**
     * Used only by the INKU branches to read lock flags and details for the storage locations
     * behind candidate stations.
     */
    private static final BaseWcsLocationMapper baseWcsLocationMapper = SpringUtils.getBean(BaseWcsLocationMapper.class);

    /**
     * Read in createAgvInfo for the "scan_or_code" setting, which decides whether the end station
     * is allocated.
     */
    private static final ISysParameterService sysParameterService = SpringUtils.getBean(ISysParameterService.class);

    /**
     * Supplies the base URL for both HTTP senders; each appends its own endpoint path.
     */
    private static final AGVProperties sendTaskProperties = SpringUtils.getBean(AGVProperties.class);
    /**
     * Public, static and mutable; it starts false, so the scheduled job sends nothing until some
     * caller sets it true.
     */
    public static boolean  taskSwitch = false;
    private static final boolean isTaskRunning = false;

    /**
     * Instance field, so only sendTask, and through it the scheduled job, uses it; the static
     * sender uses HttpClientUtil instead.
     */
    private RestTemplate restTemplate = SpringUtils.getBean(RestTemplate.class);

    /**
     * WCS下发给AGV任务，并生成任务
     *
     * @param callAgvTaskBoList
     * @param tunnel          任务隧道
     * @param stationType     站台类型
     * @param agvTaskTypeEnum
     */
    public synchronized static void sendTaskToAgvNew(List<CallAgvTaskBo> callAgvTaskBoList, Map<List<String>, String> ddjIdListAndCode,
                                                     String tunnel, Integer stationType, AgvTaskTypeEnum agvTaskTypeEnum, Integer pdaInType) throws IOException {

        // Tray codes are taken from every request in list order, but only the first request
        // supplies stations and area filters.
        List<String> trayCodeList = callAgvTaskBoList.stream().map(CallAgvTaskBo::getTrayCode).collect(Collectors.toList());

        // An empty request list throws IndexOutOfBoundsException here, before anything is saved;
        // allocation failures in createAgvInfo also propagate and stop the save.
        SaveTaskBo saveTaskBo = createAgvInfo(callAgvTaskBoList.get(0), trayCodeList, ddjIdListAndCode, tunnel, stationType,pdaInType);
        // saveTask returns the new task code; the method is static synchronized, so concurrent
        // callers create tasks one at a time on the class lock.
        String taskCode = wcsAgvTaskInfoService.saveTask(saveTaskBo, agvTaskTypeEnum);

        // Re-reads the saved row by task code only to log it; the task is sent later by the
        // scheduler, not here.
        WcsAgvTaskInfo wcsAgvTaskInfo = wcsAgvTaskInfoService.getOne(new LambdaQueryWrapper<WcsAgvTaskInfo>().eq(WcsAgvTaskInfo::getTaskCode, taskCode));
        log.info("已生成AGV任务,等待任务执行----->{}", JSON.toJSON(wcsAgvTaskInfo));
    }

    /**
     * 生成agv任务
     * @param callAgvTaskBo
     * @param trayCodeList
     * @param tunnel
     * @param stationType
     * @return
     */
    public static SaveTaskBo createAgvInfo(CallAgvTaskBo callAgvTaskBo, List<String> trayCodeList,
                                           Map<List<String>, String> ddjIdListAndCode, String tunnel, Integer stationType, Integer pdaInType) {
        // Any value other than "1" or "2", including empty, is treated as "2" just below.
        String scanOrCode = sysParameterService.selectConfigByKey("scan_or_code", 42L);
        //如果不是1和2就默认为2
        if(StringUtils.isEmpty(scanOrCode)||(!scanOrCode.equals("1")&&!scanOrCode.equals("2"))){
            scanOrCode= "2";
        }
        SaveTaskBo saveTaskBo = new SaveTaskBo();
        List<String> ddjIdList = new ArrayList<>();
        String ddjCode = "";
        // Only the first entry of the map is used; its key list is joined with commas, e.g.
        // ["11","12"] becomes "11,12", and its value becomes the base task code. With several
        // entries, which one comes first depends on the map's iteration order. An empty map only
        // logs an error and leaves both fields unset.
        if (!ddjIdListAndCode.isEmpty()) {
            ddjIdList = ddjIdListAndCode.keySet().iterator().next();
            ddjCode = ddjIdListAndCode.get(ddjIdListAndCode.keySet().iterator().next());

            String collect = ddjIdList.stream().collect(Collectors.joining(","));
            saveTaskBo.setWcsBaseTaskInfoId(collect);
            saveTaskBo.setWcsBaseTaskInfoTaskCode(ddjCode);
        } else {
            log.error("createAgvInfo 接收到参数：ddjIdListAndCode为空！");
        }
        saveTaskBo.setPdaInType(pdaInType);
        // 根据站台号查出起点站点
        BaseStation startStation = baseStationService.getOne(new LambdaQueryWrapper<BaseStation>().eq(BaseStation::getStationNo, callAgvTaskBo.getStartStationNo()));
        // Mode "2" starts at the caller's station, formatted "00-<stationCode>-<level>"; code A1
        // at level 3 gives "00-A1-3". startStation is dereferenced without a check, so the station
        // number must match a row.
        if("2".equals(scanOrCode)){
            saveTaskBo.setStart("00-" + startStation.getStationCode() + "-" + startStation.getLevel());
            saveTaskBo.setLocationStartCode(callAgvTaskBo.getStartStationNo());
            saveTaskBo.setStartLevel(startStation.getLevel());
        }



        // Tray codes are stored as one comma-joined string, e.g. ["T1","T2"] gives "T1,T2".
        String trayCode = trayCodeList.stream().collect(Collectors.joining(","));
        saveTaskBo.setTrayCode(trayCode);
        // agv编码
        saveTaskBo.setAgvCode("0");
        // 任务存至的哪个隧道
        saveTaskBo.setTunnel(tunnel);

        // Mode "1" makes the caller's station the end point, sets no start, uses GET_GOODS_TASK
        // and skips end-station allocation; mode "2" allocates an end station below.
        if("1".equals(scanOrCode)){
            saveTaskBo.setEnd("00-" + startStation.getStationCode() + "-" + startStation.getLevel());
            saveTaskBo.setLocationEndCode(callAgvTaskBo.getStartStationNo());
            saveTaskBo.setEndLevel(startStation.getLevel());
            saveTaskBo.setTaskType(TaskTypeEnum.GET_GOODS_TASK.getValue());
        }else{
            log.info("------开始分配接驳口, 方法参数  callAgvTaskBo : [{}],  tunnel : [{}], stationType : [{}]",
                    JSON.toJSONString(callAgvTaskBo), tunnel, stationType);
            // 根据隧道查询对应可用站点
            List<Long> stationIdList;
            // INKU candidates come from tunnel-station links with link type 1. The tunnel must
            // exist because its id is read directly. An empty link list does not throw; the id
            // filter below is then skipped, so any station passing the other filters can be
            // chosen.
            if (stationType != null && stationType.equals(StationTypeEnum.INKU.getValue())) {
                // 立库任务
                // 根据隧道查询对应可用站点
                WcsBaseTunnel wcsBaseTunnel = wcsBaseTunnelService.getByTunnelKey(tunnel);
                // 查询隧道与站点关联，关联类型为1
                List<WcsBaseStationTunnel> wcsBaseStationTunnelList = wcsBaseStationTunnelService.list(new LambdaQueryWrapper<WcsBaseStationTunnel>().eq(WcsBaseStationTunnel::getTunnelId, wcsBaseTunnel.getId()).eq(WcsBaseStationTunnel::getLinkType, 1));

                stationIdList = wcsBaseStationTunnelList.stream().map(WcsBaseStationTunnel::getStationId).collect(Collectors.toList());
                log.info("立库分接驳口, stationIdList : [{}]", JSON.toJSONString(stationIdList));
            } else {
                // 其他任务
                List<BaseStation> baseStationList = baseStationService.list(new LambdaQueryWrapper<BaseStation>()
                        .eq(BaseStation::getStationType, stationType)
                        .eq(BaseStation::getStatus, 1)
                        .orderByAsc(BaseStation::getLockFlag));
                // Non-INKU candidates are active stations (status 1) of the requested type; none
                // found aborts with a RuntimeException, so no task is saved.
                if(baseStationList.isEmpty()) {
                    log.info("无可用接驳位");
                    throw new RuntimeException("无可用接驳位");
                }
                stationIdList = baseStationList.stream().map(BaseStation::getId).collect(Collectors.toList());
                log.info("其他库区分接驳口, stationIdList : [{}]", JSON.toJSONString(stationIdList));
            }
            // 查询条件
            LambdaQueryWrapper<BaseStation> queryWrapper = new LambdaQueryWrapper<>();
            queryWrapper.eq(BaseStation::getStationType, stationType);
            queryWrapper.eq(BaseStation::getStatus, 1);
            // The area and station-number filters are added only when the request value is a
            // non-empty string; null or "" leaves that column unfiltered.
            queryWrapper.eq(callAgvTaskBo.getCheckArea() != null && !callAgvTaskBo.getCheckArea().isEmpty(), BaseStation::getCheckArea, callAgvTaskBo.getCheckArea());
            queryWrapper.eq(callAgvTaskBo.getStationArea() != null && !callAgvTaskBo.getStationArea().isEmpty(), BaseStation::getStationArea, callAgvTaskBo.getStationArea());
            queryWrapper.eq(callAgvTaskBo.getStationNum() != null && !callAgvTaskBo.getStationNum().isEmpty(), BaseStation::getStationNum, callAgvTaskBo.getStationNum());
            // Restricts to the candidate ids when there are any, and orders by lock flag ascending
            // so lower flags come first.
            queryWrapper.in(!CollectionUtils.isEmpty(stationIdList), BaseStation::getId, stationIdList).orderByAsc(BaseStation::getLockFlag);
            queryWrapper.eq(BaseStation::getStationRow, "2");

            List<BaseStation> endStationList = baseStationService.list(queryWrapper);
            log.info("查出来的可用接驳口：=================》" + JSON.toJSONString(endStationList.stream().map(BaseStation::getStationNo).collect(Collectors.toList())));
            // Throwing here aborts task creation; the caller gets the RuntimeException and nothing
            // is saved.
            if (endStationList.size() == 0) {
                log.info("无可用接驳位");
                throw new RuntimeException("无可用接驳位");
            }
            log.info("可用接驳位 : [{}]", JSON.toJSONString(endStationList));


            // 选中的终点站台
            BaseStation endStation ;
            if (Objects.equals(stationType, StationTypeEnum.INKU.getValue())) {
                // 立库分货位
                // 可用接驳口下的货位
                List<String> locationCodeList = endStationList.stream()
                        .map(BaseStation::getLocationCode).collect(Collectors.toList());
                // 获取这些货位的锁定状态
                List<BaseLocation> baseLocations = baseWcsLocationMapper.selectStation(locationCodeList);
                // 遍历 baseLocations，检查是否所有锁定状态均不为 0
                boolean isAllLockFlag = true;
                for (BaseLocation b : baseLocations) {
                    if (b.getLockFlag() == 0) {
                        isAllLockFlag = false;
                    }
                }
                BaseLocation endLocation;
                // 查询这些货位的详细信息
                List<BaseLocation> baseLocationList = baseWcsLocationMapper.selectStationByLocation(locationCodeList);
                List<BaseLocation> rowList = baseLocationList ;
                // 初始化选中的货位为 null
                endLocation = null;
                // 检查 rowList 是否为空，并且要求所有锁定状态均不为 0
                if (!rowList.isEmpty()) {
                    // When every location is locked, the one with the highest column is chosen;
                    // columns 2, 5 and 3 give the location in column 5.
                    if (isAllLockFlag) {
                        // 如果所有库位锁定状态都不为 0，选择列号最大的库位
                        endLocation = rowList.stream()
                                .sorted(Comparator.comparing(BaseLocation::getLocationColumn).reversed())
                                .findFirst()
                                .orElse(null);
                    }
                } else {
                    // 如果 rowList 为空，并且所有锁定状态均不为 0，选择 baseLocationList 中列号最大的库位
                    if (isAllLockFlag) {
                        // Reached only with an empty list, so the stream finds nothing and the
                        // fallback below decides.
                        endLocation = baseLocationList.stream().sorted(Comparator.comparing(BaseLocation::getLocationColumn).reversed()).findFirst().orElse(null);
                    }
                }
                // 如果 endLocation 为空，则取列表中最后一个库位作为结束位置
                if (endLocation == null) {
                    // When some location has lock flag 0, the last location in mapper order is
                    // taken. An empty location list makes get(-1) throw IndexOutOfBoundsException.
                    endLocation = !rowList.isEmpty() ? rowList.get(rowList.size() - 1) : baseLocationList.get(baseLocationList.size() - 1);
                }
                // Maps the chosen location back to the station that owns that location code; that
                // station becomes the end point.
                endStation = baseStationService.getOne(new LambdaQueryWrapper<BaseStation>().eq(BaseStation::getLocationCode, endLocation.getLocationCode()));
                log.info("立库货位分配 : [{}]", JSON.toJSONString(endStation));
            }else {
                // 取第一个可用接驳位
                endStation = endStationList.get(0);
                log.info("其他库货位分配 : [{}]", JSON.toJSONString(endStation));
            }
            log.info("选中接驳口：=================》" + JSON.toJSONString(endStation.getStationNo()));
            // Same "00-<stationCode>-<level>" format as the start; allocated tasks are typed
            // GET_OR_PUT_GOODS.
            saveTaskBo.setEnd("00-" + endStation.getStationCode() + "-" + endStation.getLevel());

            saveTaskBo.setLocationEndCode(endStation.getStationNo());
            saveTaskBo.setEndLevel(endStation.getLevel());
            saveTaskBo.setTaskType(TaskTypeEnum.GET_OR_PUT_GOODS.getValue());
        }

        if (ddjIdList.isEmpty()) {
            return saveTaskBo;
        }
        return saveTaskBo;
    }

    /**
     * 生成agv任务
     * @return
     */
    public static SaveTaskBo createAgvInfoNew(List<String> trayCodeList,
                                              String tunnel, Integer stationType, String startStationNo, String endStationNo, String groupCode) {
        // Unlike createAgvInfo, no scan_or_code mode is read and no task type or tunnel is set;
        // groupCode is stored as given.
        SaveTaskBo saveTaskBo = new SaveTaskBo();
        saveTaskBo.setGroupCode(groupCode);
        // The start is optional; with an empty station number, start, start code and start level
        // stay unset.
        if (StringUtils.isNotEmpty(startStationNo)) {
            // 根据站台号查出起点站点
            BaseStation startStation = baseStationService.getOne(new LambdaQueryWrapper<BaseStation>().eq(BaseStation::getStationNo, startStationNo));
            saveTaskBo.setStart("00-" + startStation.getStationCode() + "-" + startStation.getLevel());
            saveTaskBo.setLocationStartCode(startStationNo);
            saveTaskBo.setStartLevel(startStation.getLevel());
        }

        String trayCode = trayCodeList.stream().collect(Collectors.joining(","));
        saveTaskBo.setTrayCode(trayCode);
        BaseStation endStation =null;
        // An explicit end station number wins and skips allocation; "limit 1" is appended to the
        // SQL so duplicate numbers yield the first row, with no status or type check. A number
        // matching no row leaves endStation null, which fails at the end-field assignment.
        if (ObjectUtils.isNotEmpty(endStationNo)) {
            endStation = baseStationService.getOne(new LambdaQueryWrapper<BaseStation>()
                    .eq(BaseStation::getStationNo, endStationNo).last("limit 1"));
        } else {
            // 根据隧道查询对应可用站点
            List<Long> stationIdList ;
            // INKU candidates come from every tunnel link regardless of link type, unlike
            // createAgvInfo which requires link type 1; an empty list throws here.
            if(ObjectUtils.isEmpty(endStationNo) && stationType != null && stationType.equals(StationTypeEnum.INKU.getValue())){
                // 立库任务
                // 根据隧道查询对应可用站点
                WcsBaseTunnel wcsBaseTunnel = wcsBaseTunnelService.getByTunnelKey(tunnel);
                // 查询隧道与站点关联
                List<WcsBaseStationTunnel> wcsBaseStationTunnelList = wcsBaseStationTunnelService.list(new LambdaQueryWrapper<WcsBaseStationTunnel>().eq(WcsBaseStationTunnel::getTunnelId, wcsBaseTunnel.getId()));

                stationIdList = wcsBaseStationTunnelList.stream().map(WcsBaseStationTunnel::getStationId).collect(Collectors.toList());
                log.info("立库分接驳口, stationIdList : [{}]", JSON.toJSONString(stationIdList));
                if (stationIdList.isEmpty()) {
                    log.info("无可用接驳位");
                    throw new RuntimeException("无可用接驳位");
                }
            }else{
                // 其他任务
                List<BaseStation> baseStationList = baseStationService.list(new LambdaQueryWrapper<BaseStation>()
                        .eq(BaseStation::getStationType, stationType)
                        .eq(BaseStation::getStatus, 1)
                        .orderByAsc(BaseStation::getLockFlag));
                if(baseStationList.isEmpty()) {
                    log.info("无可用接驳位");
                    throw new RuntimeException("无可用接驳位");
                }
                stationIdList = baseStationList.stream().map(BaseStation::getId).collect(Collectors.toList());
                log.info("其他库区分接驳口, stationIdList : [{}]", JSON.toJSONString(stationIdList));
            }
            // 查询条件
            LambdaQueryWrapper<BaseStation> queryWrapper = new LambdaQueryWrapper<>();
            queryWrapper.eq(BaseStation::getStationType, stationType);
            queryWrapper.eq(BaseStation::getStatus, 1);
            // The id filter is always applied because both branches above throw on an empty
            // candidate list.
            queryWrapper.in(BaseStation::getId, stationIdList).orderByAsc(BaseStation::getLockFlag);
            log.info("接驳口id查询条件");
            queryWrapper.eq(BaseStation::getStationRow, "2");

            List<BaseStation> endStationList = baseStationService.list(queryWrapper);
            log.info("查出来的可用接驳口：=================》" + JSON.toJSONString(endStationList.stream().map(BaseStation::getStationNo).collect(Collectors.toList())));
            if (endStationList.size() == 0) {
                log.info("无可用接驳位");
                throw new RuntimeException("无可用接驳位");
            }
            log.info("可用接驳位 : [{}]", JSON.toJSONString(endStationList));

            if (Objects.equals(stationType, StationTypeEnum.INKU.getValue())) {
                // 立库分货位
                // 可用接驳口下的货位
                List<String> locationCodeList = endStationList.stream()
                        .map(BaseStation::getLocationCode).collect(Collectors.toList());
                // 获取这些货位的锁定状态
                List<BaseLocation> baseLocations = baseWcsLocationMapper.selectStation(locationCodeList);
                // 遍历 baseLocations，检查是否所有锁定状态均不为 0
                boolean isAllLockFlag = true;
                for (BaseLocation b : baseLocations) {
                    if (b.getLockFlag() == 0) {
                        isAllLockFlag = false;
                    }
                }
                // 查询这些货位的详细信息
                List<BaseLocation> baseLocationList = baseWcsLocationMapper.selectStationByLocation(locationCodeList);
                List<BaseLocation> rowList = baseLocationList ;
                // 初始化选中的货位为 null
                BaseLocation endLocation = null;
                // 检查 rowList 是否为空，并且要求所有锁定状态均不为 0
                if (!rowList.isEmpty()) {
                    // This variant picks the lowest column when every location is locked; columns
                    // 2, 5 and 3 give the location in column 5's opposite, column 2.
                    if (isAllLockFlag) {
                        // 如果所有库位锁定状态都不为 0，选择列号最小的库位
                        endLocation = rowList.stream()
                                .sorted(Comparator.comparing(BaseLocation::getLocationColumn))
                                .findFirst()
                                .orElse(null);
                    }
                } else {
                    // 如果 rowList 为空，并且所有锁定状态均不为 0，选择 baseLocationList 中列号最小的库位
                    if (isAllLockFlag) {
                        endLocation = baseLocationList.stream().sorted(Comparator.comparing(BaseLocation::getLocationColumn)).findFirst().orElse(null);
                    }
                }
                // 如果 endLocation 为空，则取列表中第一个库位作为结束位置
                if (endLocation == null) {
                    // The fallback takes the first location in mapper order, where createAgvInfo
                    // takes the last; an empty list makes get(0) throw IndexOutOfBoundsException.
                    endLocation = !rowList.isEmpty() ? rowList.get(0) : baseLocationList.get(0);
                }
                endStation = baseStationService.getOne(new LambdaQueryWrapper<BaseStation>().
                        eq(BaseStation::getLocationCode, endLocation.getLocationCode()));
                log.info("立库货位分配 : [{}]", JSON.toJSONString(endStation));
            }else{
                // 取第一个可用接驳位
                endStation = endStationList.get(0);
                log.info("其他库货位分配 : [{}]", JSON.toJSONString(endStation));
            }

            log.info("选中接驳口：=================》" + JSON.toJSONString(endStation.getStationNo()));
        }
        // Runs for both the explicit and the allocated end station, in the same
        // "00-<stationCode>-<level>" format.
        saveTaskBo.setEnd("00-" + endStation.getStationCode() + "-" + endStation.getLevel());
        saveTaskBo.setLocationEndCode(endStation.getStationNo());
        saveTaskBo.setEndLevel(endStation.getLevel());

        return saveTaskBo;
    }

    /**
     * 查询异常任务
     *
     * @return List<WcsAgvTaskInfo>
     */
    public static List<WcsAgvTaskInfo> getExceptionTask() {
        // Returns every task row in the EXCEPTION status without paging.
        return wcsAgvTaskInfoService.lambdaQuery()
                .eq(WcsAgvTaskInfo::getTaskStatus, TaskStatusEnum.EXCEPTION.getValue()).list();
    }

    /**
     * AGV为充电或空闲
     *
     * @return List<String>
     */
    public static List<String> getAgvStatusIsChargeOrLeisureInfo() {

        List<GetAllVehicleStatusVo> agvInfo = new ArrayList<>();
        // 根据不同AGV获取的状态汇总agv状态进行分配
        List<GetAllVehicleStatusVo> allVehicleStatusVoList = getAgvInfo();

        // A null or empty status list throws before filtering. An empty result after filtering is
        // returned as an empty list.
        if (CollectionUtils.isEmpty(allVehicleStatusVoList)) {
            throw new RuntimeException("没有空闲小车");
        }
        agvInfo.addAll(allVehicleStatusVoList);

        // 查询充电状态或空闲状态的agv

        return agvInfo.stream().filter(getAllVehicleStatusVo -> AGVStatusEnum.CHARGE.getValue().equals(getAllVehicleStatusVo.getStatus())
                        || AGVStatusEnum.LEISURE.getValue().equals(getAllVehicleStatusVo.getStatus()))
                .map(getAllVehicleStatusVo -> getAllVehicleStatusVo.getCode())
                .collect(Collectors.toList());
    }

    /**
     * 获取agv信息
     *
     * @return List<GetAllVehicleStatusVo>
     */
    public static List<GetAllVehicleStatusVo> getAgvInfo() {
        // Delegates to the task service; getAgvStatusIsChargeOrLeisureInfo relies on it.
        return wcsAgvTaskInfoService.getAllVehicleStatus();
    }

    /**
     * 新AGV轮训任务
     *
     * @param wcsAgvTaskInfo
     * @return
     */
    public static TaskVo sendTaskCommon(WcsAgvTaskInfo wcsAgvTaskInfo) throws IOException {
        // Posts to the SendTaskCommon endpoint through HttpClientUtil. The task type is always
        // GET_OR_PUT_GOODS, the AGV comes from agvCode, start and end levels are included, and
        // SalverType is "0". The response text is parsed into a TaskVo.
        HashMap<String, String> map = new HashMap<>();
        // 任务码
        map.put("InterCode", wcsAgvTaskInfo.getTaskCode());
        // 起点
        map.put("BeginLoc", wcsAgvTaskInfo.getStart());
        // 起点高度
        map.put("BeginLevel", wcsAgvTaskInfo.getStartLevel());
        // 终点
        map.put("EndLoc", wcsAgvTaskInfo.getEnd());
        // 终点高度
        map.put("EndLevel", wcsAgvTaskInfo.getEndLevel());
        // 任务类型
        map.put("TaskType", TaskTypeEnum.GET_OR_PUT_GOODS.getValue());
        // agv编码
        map.put("AgvId", wcsAgvTaskInfo.getAgvCode());
        // 托盘码
        map.put("TrayCode", wcsAgvTaskInfo.getTrayCode());
        // 载具类型
        map.put("SalverType", "0");
        // 耗时
        map.put("Properties", "0");

        String response = HttpClientUtil.doPost4Json(sendTaskProperties.getUrl() + "/api/InterfaceTask/SendTaskCommon", map);

        return JSON.parseObject(response, TaskVo.class);
    }

    /**
     *
     * 新AGV的RestTemplate下发任务
     *
     * @param wcsAgvTaskInfo
     * @return
     *
     */
    public TaskVo sendTask(WcsAgvTaskInfo wcsAgvTaskInfo) {
        // 构建请求头并设置内容类型为JSON
        HttpHeaders headers = new HttpHeaders();
        // The request differs from sendTaskCommon: it uses the row's own get/put type when
        // non-empty (otherwise GET_OR_PUT_GOODS), reads agvId rather than agvCode, sends no
        // levels, uses SalverType "1", and targets the SendTask endpoint.
        headers.setContentType(MediaType.APPLICATION_JSON);
        // 准备任务类型
        String getPutType = StringUtils.isNotEmpty(wcsAgvTaskInfo.getGetPutType())
                ? wcsAgvTaskInfo.getGetPutType() : TaskTypeEnum.GET_OR_PUT_GOODS.getValue();
        // 构建请求体
        Map<String, String> map = new HashMap<>();
        map.put("InterCode", wcsAgvTaskInfo.getTaskCode()); // 任务码
        map.put("BeginLoc", wcsAgvTaskInfo.getStart()); // 起点
        map.put("EndLoc", wcsAgvTaskInfo.getEnd()); // 终点
        map.put("TaskType", getPutType); // 任务类型
        map.put("AgvId", wcsAgvTaskInfo.getAgvId()); // agv编码
        map.put("TrayCode", wcsAgvTaskInfo.getTrayCode()); // 托盘码
        map.put("SalverType", "1"); // 载具类型
        map.put("Properties", "0"); // 耗时

        // 创建请求实体对象
        HttpEntity<Map<String, String>> entity = new HttpEntity<>(map, headers);

        // 定义请求URL
        String url = sendTaskProperties.getUrl() + "/api/InterfaceTask/SendTask";

        // 发起POST请求并接收响应
        ResponseEntity<TaskVo> response = restTemplate.exchange(url, HttpMethod.POST, entity, TaskVo.class);
        // Logs the whole response entity, status and headers included, prefixed by the task code.
        log.info(wcsAgvTaskInfo.getTaskCode() + "AGV反馈：{}", JSON.toJSONString(response));
        // 返回响应体
        return response.getBody();
    }

    /**
     * 任务开关打开时，每秒下发一个已生成未执行的任务，AGV接受后标记为执行中
     */
    @Scheduled(fixedDelay = 1000)
    public void sendTaskToAgv() {
        // fixedDelay means each run starts one second after the previous one finishes, so a slow
        // HTTP call delays the next. At most one task is sent per run.
        if (!taskSwitch) {
            return;
        }
        WcsAgvTaskInfo wcsAgvTaskInfo = wcsAgvTaskInfoService.queryTask();
        if (wcsAgvTaskInfo == null) {
            return;
        }
        // Exceptions from the HTTP call leave the row unchanged, as does a reply without a true
        // result.
        TaskVo taskVo = sendTask(wcsAgvTaskInfo);
        if (taskVo != null && Boolean.TRUE.equals(taskVo.getResult())) {
            // isExecute becomes 1 only when the reply's result is Boolean.TRUE; a null body or a
            // false result leaves the row as it was.
            wcsAgvTaskInfoService.lambdaUpdate().eq(WcsAgvTaskInfo::getId, wcsAgvTaskInfo.getId()).set(WcsAgvTaskInfo::getIsExecute, 1).update();
        }
    }

}
