/*
 * Exercises AGVTask's static calls and the public methods of WcsAgvTaskInfoServiceImpl against the
 * Spring context and database supplied by BaseContextTest. Every test suffixes its codes with
 * System.nanoTime(), so rows left in shared tables by earlier runs or other tests do not match its
 * queries. The sendTaskCommon test points the AGVProperties URL at a local HTTP server started by
 * AgvStandIn and puts the old URL back afterwards. The other tests insert fixture rows with
 * jdbcTemplate, call one service method, and read the resulting rows back.
 */
package com.melrelia.rcs;

import com.melrelia.BaseContextTest;
import com.melrelia.common.exception.ServiceException;
import com.melrelia.rcs.bo.CallAgvTaskBo;
import com.melrelia.rcs.bo.SaveTaskBo;
import com.melrelia.rcs.domain.WcsAgvTaskInfo;
import com.melrelia.rcs.enums.AgvTaskTypeEnum;
import com.melrelia.rcs.properties.AGVProperties;
import com.melrelia.rcs.service.impl.WcsAgvTaskInfoServiceImpl;
import com.melrelia.rcs.task.AGVTask;
import com.melrelia.rcs.vo.TaskVo;
import com.melrelia.wms.bo.BusinInOrderDetailTransBo;
import com.melrelia.wms.bo.BusinInOrderSdTransBo;
import com.melrelia.wms.bo.BusinInReceivingDetailTransBo;
import com.melrelia.wms.bo.BusinInReceivingSdTransBo;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import stubs.AgvStandIn;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * AGVTask's public calls against the AGV stand-in, WcsAgvTaskInfoServiceImpl's public calls.
 */
class AgvTaskPublicCallsTest extends BaseContextTest {

    /**
     * The concrete bean is injected, and queryAddressBySignal, saveOneTask and m are called on it
     * directly.
     */
    @Autowired
    private WcsAgvTaskInfoServiceImpl service;

    /**
     * This is the context's shared bean, so a URL change made here is seen by every later test in
     * the same context until it is restored.
     */
    @Autowired
    private AGVProperties agvProperties;

    /**
     * Inserts an unlocked (lock_flag 0), enabled (status 1) station. Stations that share a
     * station_code form one group, and saveOneTask locks or checks that group as a whole.
     */
    private void station(String no, String code, String level, String area, Integer type, String row) {
        jdbcTemplate.update("INSERT INTO base_station (station_no, station_code, level, station_area, station_type, station_row, lock_flag, status) VALUES (?, ?, ?, ?, ?, ?, 0, 1)",
                no, code, level, area, type, row);
    }

    @Test
    void sendTaskCommonOccupiesTheNamedVehicleAndLeavesTheOthersFree() throws Exception {
        long n = System.nanoTime();
        // Port 0 lets the OS choose a free port. The real port is read back from getAddress() to
        // build the URL.
        HttpServer agv = AgvStandIn.start(0);
        String url = agvProperties.getUrl();
        agvProperties.setUrl("http://127.0.0.1:" + agv.getAddress().getPort());
        try {
            // Before any task is sent, all three vehicles reported by the local server count as
            // charging or idle.
            assertEquals(List.of("1", "2", "3"), AGVTask.getAgvStatusIsChargeOrLeisureInfo());
            // setAgvCode("2") names the vehicle. The nanoTime suffix on the task code lets the
            // explain text be matched to this task alone.
            WcsAgvTaskInfo task = new WcsAgvTaskInfo().setTaskCode("J34B" + n).setStart("00-S-1").setEnd("00-E-2").setStartLevel("1").setEndLevel("2").setAgvCode("2");
            TaskVo common = AGVTask.sendTaskCommon(task);
            assertTrue(common.getResult());
            assertTrue(common.getExplain().contains("J34B" + n));
            // Only vehicle 2 drops out of the list after the task is sent, so the send changed
            // that vehicle alone.
            assertEquals(List.of("1", "3"), AGVTask.getAgvStatusIsChargeOrLeisureInfo());
        } finally {
            // The URL is restored before the server stops, so later tests never see a URL pointing
            // at a dead port.
            agvProperties.setUrl(url);
            agv.stop(0);
        }
    }

    @Test
    void getExceptionTaskListsTasksInExceptionStatus() {
        long n = System.nanoTime();
        // The status 5 task should be listed and the status 0 task should not. The test uses
        // contains rather than equals because other status 5 rows may already exist in the shared
        // table.
        jdbcTemplate.update("INSERT INTO wcs_agv_task_info (task_code, task_type, task_status, create_time) VALUES (?, 1, 5, NOW()), (?, 1, 0, NOW())", "J34E" + n, "J34Z" + n);
        List<String> codes = AGVTask.getExceptionTask().stream().map(WcsAgvTaskInfo::getTaskCode).collect(Collectors.toList());
        assertTrue(codes.contains("J34E" + n));
        assertFalse(codes.contains("J34Z" + n));
    }

    @Test
    void queryAddressBySignalGivesRowOfLocationInSignalColumn() {
        long n = System.nanoTime();
        // For example, n = 1234567 gives 1234567 % 800000 = 434567, so signal = 534567. It is
        // stored as the string "534567" in location_column and then looked up by its int value.
        int signal = 100000 + (int) (n % 800000);
        jdbcTemplate.update("INSERT INTO wcs_base_location (location_code, location_row, location_column) VALUES (?, ?, ?)", "QS" + n, "QR" + n, String.valueOf(signal));
        assertEquals("QR" + n, service.queryAddressBySignal(signal));
    }

    @Test
    void saveOneTaskDefaultsAgvIdAndRefusesSameEnds() {
        long n = System.nanoTime();
        // The start group GOS has one station at level 1. The end group GOE has two stations, OE1
        // and OE2, at level 2.
        station("OS" + n, "GOS" + n, "1", null, null, null);
        station("OE1" + n, "GOE" + n, "2", null, null, null);
        station("OE2" + n, "GOE" + n, "2", null, null, null);
        SaveTaskBo bo = new SaveTaskBo();
        bo.setStart("00-GOS" + n + "-1");
        bo.setEnd("00-GOE" + n + "-2");
        bo.setLocationStartCode("OS" + n);
        bo.setLocationEndCode("OE1" + n);
        bo.setTrayCode("T" + n);

        // The returned task code finds the new row. No AGV id is passed, and the row is expected
        // to hold "0".
        String code = service.saveOneTask(bo, AgvTaskTypeEnum.INBOUND_RECEIVING, "7", null);
        assertEquals("0", jdbcTemplate.queryForObject("SELECT agv_id FROM wcs_agv_task_info WHERE task_code = ?", String.class, code));
        // an end group of one station is locked the same way
        station("OF" + n, "GOF" + n, "2", null, null, null);
        bo.setLocationEndCode("OF" + n);
        service.saveOneTask(bo, AgvTaskTypeEnum.INBOUND_RECEIVING, "7", null);
        // The single-station end group OF is locked by the second save.
        assertEquals(1, jdbcTemplate.queryForObject("SELECT lock_flag FROM base_station WHERE station_no = ?", Integer.class, "OF" + n));

        // With end equal to start, saveOneTask must throw ServiceException carrying this exact
        // message.
        bo.setEnd(bo.getStart());
        assertEquals("起始和终点位置相同", assertThrows(ServiceException.class, () -> service.saveOneTask(bo, AgvTaskTypeEnum.INBOUND_RECEIVING, "7", null)).getMessage());
    }

    @Test
    void mMovesTraysToTheirOutTaskStationsAndFinishesDocuments() {
        long n = System.nanoTime();
        // MS is a type 0 start station. MH is a type 3 station in area MA. The out-task row ties
        // tray MT to MH.
        station("MS" + n, "GMS" + n, "1", null, 0, "2");
        station("MH" + n, "GMH" + n, "2", "MA" + n, 3, "2");
        jdbcTemplate.update("INSERT INTO wcs_base_out_task_info (task_code, box_id, station_no) VALUES (?, ?, ?)", "MO" + n, "MT" + n, "MH" + n);
        jdbcTemplate.update("INSERT INTO busin_in_order_s (order_no, order_status) VALUES (?, 1)", "OS" + n);
        Long sId = jdbcTemplate.queryForObject("SELECT id FROM busin_in_order_s WHERE order_no = ?", Long.class, "OS" + n);
        // one line was finished by an earlier call
        jdbcTemplate.update("INSERT INTO busin_in_order_d (s_id, order_no, line_status) VALUES (?, ?, 2), (?, ?, 1)", sId, "OS" + n, sId, "OS" + n);
        // The line still at status 1 is the one passed in the call.
        Long dId = jdbcTemplate.queryForObject("SELECT id FROM busin_in_order_d WHERE s_id = ? AND line_status = 1", Long.class, sId);
        BusinInOrderDetailTransBo detail = new BusinInOrderDetailTransBo();
        detail.setId(dId);
        BusinInOrderSdTransBo order = new BusinInOrderSdTransBo();
        order.setId(sId);
        order.setBusinInOrderDetailTransBo(detail);
        CallAgvTaskBo call = new CallAgvTaskBo();
        call.setBusinInOrderSdTransBo(order);

        // The four lists are matched by position: one call, one start station, one tray and one
        // wheel code. Success is checked through the "code" entry of the returned map.
        assertEquals(200, service.m(List.of(call), List.of("MS" + n), List.of("MT" + n), List.of("W" + n)).get("code"));

        assertEquals("MH" + n, jdbcTemplate.queryForObject("SELECT location_end_code FROM wcs_agv_task_info WHERE tray_code = ?", String.class, "MT" + n));
        // The named line moves from 1 to 2. Its sibling was already 2, so every line of the order
        // is done and the summary is expected to reach 2 as well.
        assertEquals(2, jdbcTemplate.queryForObject("SELECT line_status FROM busin_in_order_d WHERE id = ?", Integer.class, dId));
        assertEquals(2, jdbcTemplate.queryForObject("SELECT order_status FROM busin_in_order_s WHERE id = ?", Integer.class, sId));

        // receiving documents when no order is named and no tray is left to move
        jdbcTemplate.update("INSERT INTO busin_in_receiving_s (order_no, order_status) VALUES (?, 1)", "RS" + n);
        Long rId = jdbcTemplate.queryForObject("SELECT id FROM busin_in_receiving_s WHERE order_no = ?", Long.class, "RS" + n);
        jdbcTemplate.update("INSERT INTO busin_in_receiving_d (s_id, order_no, line_status) VALUES (?, ?, 2), (?, ?, 1)", rId, "RS" + n, rId, "RS" + n);
        BusinInReceivingDetailTransBo receivingDetail = new BusinInReceivingDetailTransBo();
        receivingDetail.setId(jdbcTemplate.queryForObject("SELECT id FROM busin_in_receiving_d WHERE s_id = ? AND line_status = 1", Long.class, rId));
        BusinInReceivingSdTransBo receiving = new BusinInReceivingSdTransBo();
        receiving.setId(rId);
        receiving.setBusinInReceivingDetailTransBo(receivingDetail);
        CallAgvTaskBo billing = new CallAgvTaskBo();
        billing.setBusinInReceivingSdTransBo(receiving);
        // All three lists are empty here, so only the receiving documents named in the call can
        // change.
        assertEquals(200, service.m(List.of(billing), List.of(), List.of(), List.of()).get("code"));
        assertEquals(2, jdbcTemplate.queryForObject("SELECT order_status FROM busin_in_receiving_s WHERE id = ?", Integer.class, rId));
    }
}
