package com.melrelia.rcs;

import com.melrelia.BaseContextTest;
import com.melrelia.common.exception.ServiceException;
import com.melrelia.rcs.bo.CallAgvTaskBo;
import com.melrelia.rcs.bo.SaveTaskBo;
import com.melrelia.rcs.domain.WcsAgvTaskInfo;
import com.melrelia.rcs.enums.AGVStatusEnum;
import com.melrelia.rcs.enums.AgvTaskTypeEnum;
import com.melrelia.rcs.service.impl.WcsAgvTaskInfoServiceImpl;
import com.melrelia.rcs.task.AGVTask;
import com.melrelia.rcs.vo.GetAllVehicleStatusVo;
import com.melrelia.rcs.vo.TaskVo;
import com.melrelia.wms.bo.BusinInOrderDetailTransBo;
import com.melrelia.wms.bo.BusinInOrderSdTransBo;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * J34 AGVTask's public calls against the AGV stand-in, J35 WcsAgvTaskInfoServiceImpl's public calls.
 */
class AgvTaskPublicCallsTest extends BaseContextTest {

    @Autowired
    private AGVTask agvTask;

    @Autowired
    private WcsAgvTaskInfoServiceImpl service;

    private void station(String no, String code, String level, String area, Integer type, String row) {
        jdbcTemplate.update("INSERT INTO base_station (station_no, station_code, level, station_area, station_type, station_row, lock_flag, status) VALUES (?, ?, ?, ?, ?, ?, 0, 1)",
                no, code, level, area, type, row);
    }

    @Test
    void sendTaskAndSendTaskCommonReachAgvSystem() throws Exception {
        long n = System.nanoTime();
        WcsAgvTaskInfo task = new WcsAgvTaskInfo().setTaskCode("J34A" + n).setStart("00-S-1").setEnd("00-E-2").setAgvId("2").setTrayCode("T" + n);
        TaskVo sent = agvTask.sendTask(task);
        assertTrue(sent.getResult());
        assertTrue(sent.getExplain().contains("J34A" + n));

        TaskVo common = AGVTask.sendTaskCommon(task.setTaskCode("J34B" + n).setStartLevel("1").setEndLevel("2").setAgvCode("0"));
        assertTrue(common.getResult());
        assertTrue(common.getExplain().contains("J34B" + n));
    }

    @Test
    void vehicleCallsReadAgvSystem() {
        List<GetAllVehicleStatusVo> vehicles = AGVTask.getAgvInfo();
        assertEquals(List.of("1", "2", "3"), vehicles.stream().map(GetAllVehicleStatusVo::getCode).collect(Collectors.toList()));
        List<String> free = vehicles.stream()
                .filter(v -> AGVStatusEnum.CHARGE.getValue().equals(v.getStatus()) || AGVStatusEnum.LEISURE.getValue().equals(v.getStatus()))
                .map(GetAllVehicleStatusVo::getCode).collect(Collectors.toList());
        assertEquals(free, AGVTask.getAgvStatusIsChargeOrLeisureInfo());
    }

    @Test
    void getExceptionTaskListsTasksInExceptionStatus() {
        long n = System.nanoTime();
        jdbcTemplate.update("INSERT INTO wcs_agv_task_info (task_code, task_type, task_status, create_time) VALUES (?, 1, 5, NOW()), (?, 1, 0, NOW())", "J34E" + n, "J34Z" + n);
        List<String> codes = AGVTask.getExceptionTask().stream().map(WcsAgvTaskInfo::getTaskCode).collect(Collectors.toList());
        assertTrue(codes.contains("J34E" + n));
        assertFalse(codes.contains("J34Z" + n));
    }

    @Test
    void createAgvInfoDescribesTaskFromStartAndFreeStation() {
        long n = System.nanoTime();
        station("CS" + n, "GCS" + n, "1", null, 3, "1");
        station("CE" + n, "GCE" + n, "2", "AR" + n, 3, "2");
        CallAgvTaskBo call = new CallAgvTaskBo();
        call.setStartStationNo("CS" + n);
        call.setStationArea("AR" + n);

        SaveTaskBo bo = AGVTask.createAgvInfo(call, List.of("A" + n, "B" + n), Map.of(List.of("11", "12"), "IN" + n), "TX", 3, 0);

        assertEquals("00-GCS" + n + "-1", bo.getStart());
        assertEquals("CS" + n, bo.getLocationStartCode());
        assertEquals("00-GCE" + n + "-2", bo.getEnd());
        assertEquals("CE" + n, bo.getLocationEndCode());
        assertEquals("A" + n + ",B" + n, bo.getTrayCode());
        assertEquals("11,12", bo.getWcsBaseTaskInfoId());
        assertEquals("IN" + n, bo.getWcsBaseTaskInfoTaskCode());
        assertEquals("3", bo.getTaskType());
    }

    @Test
    void queryAddressBySignalAndQueryTask() {
        long n = System.nanoTime();
        int signal = 100000 + (int) (n % 800000);
        jdbcTemplate.update("INSERT INTO wcs_base_location (location_code, location_row, location_column) VALUES (?, ?, ?)", "QS" + n, "QR" + n, String.valueOf(signal));
        assertEquals("QR" + n, service.queryAddressBySignal(signal));

        jdbcTemplate.update("INSERT INTO wcs_agv_task_info (task_code, task_type, task_status, is_execute, priority, create_time) VALUES (?, 1, 1, 0, 2147483647, '2000-01-01'), (?, 1, 2, 0, 2147483647, '2000-01-01')",
                "J35Q" + n, "J35X" + n);
        try {
            assertEquals("J35Q" + n, service.queryTask().getTaskCode());
        } finally {
            jdbcTemplate.update("DELETE FROM wcs_agv_task_info WHERE task_code IN (?, ?)", "J35Q" + n, "J35X" + n);
        }
    }

    @Test
    void saveOneTaskLocksEndStationGroup() {
        long n = System.nanoTime();
        station("OS" + n, "GOS" + n, "1", null, null, null);
        station("OE1" + n, "GOE" + n, "2", null, null, null);
        station("OE2" + n, "GOE" + n, "2", null, null, null);
        SaveTaskBo bo = new SaveTaskBo();
        bo.setStart("00-GOS" + n + "-1");
        bo.setEnd("00-GOE" + n + "-2");
        bo.setLocationStartCode("OS" + n);
        bo.setLocationEndCode("OE1" + n);
        bo.setTrayCode("T" + n);

        String code = service.saveOneTask(bo, AgvTaskTypeEnum.INBOUND_RECEIVING, "7", null);

        Map<String, Object> row = jdbcTemplate.queryForMap("SELECT * FROM wcs_agv_task_info WHERE task_code = ?", code);
        assertEquals("T" + n, row.get("tray_code"));
        assertEquals("7", row.get("get_put_type"));
        assertEquals("0", row.get("agv_id"));
        assertEquals(2, row.get("agv_task_type"));
        assertEquals(List.of(1, 1), jdbcTemplate.queryForList("SELECT lock_flag FROM base_station WHERE station_code = ?", Integer.class, "GOE" + n));

        bo.setEnd(bo.getStart());
        assertEquals("起始和终点位置相同", assertThrows(ServiceException.class, () -> service.saveOneTask(bo, AgvTaskTypeEnum.INBOUND_RECEIVING, "7", null)).getMessage());
    }

    @Test
    void createThrowTaskSendsLastLoadToExceptionArea() {
        long n = System.nanoTime();
        station("TS" + n, "GTS" + n, "1", null, null, null);
        station("T5" + n, "GT5" + n, "1", "5", null, null);
        jdbcTemplate.update("INSERT INTO base_container (container_code, status) VALUES (?, 1), (?, 1)", "A" + n, "B" + n);
        jdbcTemplate.update("INSERT INTO wcs_agv_task_info (task_code, task_type, tray_code, task_status, get_put_type, location_start_code, location_end_code, agv_id, create_time) VALUES (?, 1, ?, 3, '6', 'X', ?, '3', NOW())",
                "J35T" + n, "A" + n + ",B" + n, "TS" + n);

        assertEquals(200, service.createThrowTask(1, "TS" + n, "7", 1, "msg" + n).get("code"));

        Map<String, Object> row = jdbcTemplate.queryForMap("SELECT * FROM wcs_agv_task_info WHERE msg = ?", "msg" + n);
        assertEquals("TS" + n, row.get("location_start_code"));
        assertEquals("A" + n + ",B" + n, row.get("tray_code"));
        assertEquals("7", row.get("get_put_type"));
        assertEquals("5", jdbcTemplate.queryForObject("SELECT station_area FROM base_station WHERE station_no = ? LIMIT 1", String.class, row.get("location_end_code")));
        assertEquals(List.of(0, 0), jdbcTemplate.queryForList("SELECT status FROM base_container WHERE container_code IN (?, ?)", Integer.class, "A" + n, "B" + n));
    }

    @Test
    void mFinishesOrderLinesWhenNoTrayIsLeft() {
        long n = System.nanoTime();
        jdbcTemplate.update("INSERT INTO busin_in_order_s (order_no, order_status) VALUES (?, 1)", "OS" + n);
        Long sId = jdbcTemplate.queryForObject("SELECT id FROM busin_in_order_s WHERE order_no = ?", Long.class, "OS" + n);
        jdbcTemplate.update("INSERT INTO busin_in_order_d (s_id, order_no, line_status) VALUES (?, ?, 1)", sId, "OS" + n);
        Long dId = jdbcTemplate.queryForObject("SELECT id FROM busin_in_order_d WHERE s_id = ?", Long.class, sId);
        BusinInOrderDetailTransBo detail = new BusinInOrderDetailTransBo();
        detail.setId(dId);
        BusinInOrderSdTransBo order = new BusinInOrderSdTransBo();
        order.setId(sId);
        order.setBusinInOrderDetailTransBo(detail);
        CallAgvTaskBo call = new CallAgvTaskBo();
        call.setBusinInOrderSdTransBo(order);

        assertEquals(200, service.m(List.of(call), List.of(), List.of(), List.of()).get("code"));

        assertEquals(2, jdbcTemplate.queryForObject("SELECT line_status FROM busin_in_order_d WHERE id = ?", Integer.class, dId));
        assertEquals(2, jdbcTemplate.queryForObject("SELECT order_status FROM busin_in_order_s WHERE id = ?", Integer.class, sId));
    }
}
