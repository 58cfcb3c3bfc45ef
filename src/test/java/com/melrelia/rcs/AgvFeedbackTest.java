package com.melrelia.rcs;

import com.github.xingshuangs.iot.protocol.s7.enums.EPlcType;
import com.github.xingshuangs.iot.protocol.s7.service.S7PLC;
import com.melrelia.BaseContextTest;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

/**
 * POST /TaskStatusFeedback and POST /TaskErrorFeedback, the AGV system's callbacks.
 */
class AgvFeedbackTest extends BaseContextTest {

    /**
     * Builds the callback JSON by hand with AgvId fixed at 7. A null argument leaves its key out
     * entirely, which is how the tests send requests that lack InterCode or ErrorCode. The request
     * goes to the given path as is, not through postJson's /agv/task/ prefix.
     */
    private ResultActions feedback(String path, String state, String errorCode, String interCode, String pallet) throws Exception {
        String body = "{\"State\":\"" + state + "\",\"AgvId\":7"
                + (errorCode == null ? "" : ",\"ErrorCode\":\"" + errorCode + "\"")
                + (interCode == null ? "" : ",\"InterCode\":\"" + interCode + "\"")
                + (pallet == null ? "" : ",\"PalletCode\":\"" + pallet + "\"") + "}";
        return mockMvc.perform(post(path).contentType(MediaType.APPLICATION_JSON).content(body));
    }

    /**
     * Every station is seeded enabled with task_code 'OLD', so a test can see whether the service
     * cleared it.
     */
    private void station(String no, String code, String location, int lockFlag, String level, Integer type, String row) {
        jdbcTemplate.update("INSERT INTO base_station (station_no, station_code, location_code, lock_flag, level, station_type, station_row, status, task_code) VALUES (?, ?, ?, ?, ?, ?, ?, 1, 'OLD')",
                no, code, location, lockFlag, level, type, row);
    }

    /**
     * Locations start with location_status 0. Rows with stationFlag 1 are left out of
     * freestTunnel's free count, which keeps station locations from inflating a tunnel's free
     * space.
     */
    private void location(String code, String tunnel, String row, String column, String layer, int lockFlag, Integer stationFlag) {
        jdbcTemplate.update("INSERT INTO wcs_base_location (location_code, tunnel, location_row, location_column, location_layer, lock_flag, location_status, station_flag) VALUES (?, ?, ?, ?, ?, ?, 0, ?)",
                code, tunnel, row, column, layer, lockFlag, stationFlag);
    }

    /**
     * Ordering by id returns the locks in insertion order, so List.of(a, b) compares the first and
     * second station seeded.
     */
    private List<Integer> groupLocks(String stationCode) {
        return jdbcTemplate.queryForList("SELECT lock_flag FROM base_station WHERE station_code = ? ORDER BY id", Integer.class, stationCode);
    }

    private Map<String, Object> task(String taskCode) {
        return jdbcTemplate.queryForMap("SELECT * FROM wcs_agv_task_info WHERE task_code = ?", taskCode);
    }

    /**
     * Polls up to 100 times at 100 ms, about ten seconds, then asserts once more, so a timeout
     * fails the test instead of passing silently.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void outboundPickupUnlocksStationGroupAndLocksLocationRow() throws Exception {
        // The nanoTime suffix keeps this test's codes apart from rows left by other tests and by
        // earlier runs in the shared database.
        long n = System.nanoTime();
        String task = "J1O" + n, group = "GO" + n, tunnel = "TO" + n;
        station("OA1" + n, group, "LO1" + n, 1, "1", null, null);
        station("OA2" + n, group, "LO2" + n, 1, "1", null, null);
        location("LO1" + n, tunnel, "1", "17", "1", 0, null);
        location("LO2" + n, tunnel, "2", "17", "1", 0, null);
        // An issued outbound task (type 2) that carries two trays and starts at the first station
        // of the locked group.
        jdbcTemplate.update("INSERT INTO wcs_agv_task_info (task_code, task_type, tray_code, task_status, state, location_start_code, create_time) VALUES (?, 2, ?, 2, '1', ?, NOW())",
                task, "C1" + n + ",C2" + n, "OA1" + n);

        feedback("/TaskStatusFeedback", "2", null, task, "C1" + n).andExpect(jsonPath("$.explain").value("已接收"));

        // Picking up one tray unlocks both stations that share the group code and clears their
        // task codes. Both locations of the tunnel, rows 1 and 2 at column 17, become locked.
        assertEquals(List.of(0, 0), groupLocks(group));
        assertEquals(0, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM base_station WHERE station_code = ? AND task_code IS NOT NULL", Integer.class, group));
        assertEquals(List.of(1L, 1L), jdbcTemplate.queryForList("SELECT lock_flag FROM wcs_base_location WHERE tunnel = ?", Long.class, tunnel));
        // The AgvId 7 from the callback is stored as the string "7", and the new state is also
        // copied to the history table.
        assertEquals("2", task(task).get("state"));
        assertEquals("7", task(task).get("agv_id"));
        assertEquals("2", jdbcTemplate.queryForObject("SELECT state FROM wcs_agv_task_info_his WHERE task_code = ?", String.class, task));
    }

    @Test
    void statusFeedbackMarksIssuedAndAnswersBadCalls() throws Exception {
        long n = System.nanoTime();
        String task = "J1I" + n;
        // A task with task_status 1; state 1 in the callback is expected to move it to 2.
        jdbcTemplate.update("INSERT INTO wcs_agv_task_info (task_code, task_type, tray_code, task_status, state, create_time) VALUES (?, 1, ?, 1, '0', NOW())", task, "C" + n);

        feedback("/TaskStatusFeedback", "1", null, task, null).andExpect(jsonPath("$.explain").value("已接收"));
        assertEquals(2, task(task).get("task_status"));

        // Without InterCode the reply names a parameter error, and an unknown code is echoed back
        // in the not-found reply.
        feedback("/TaskStatusFeedback", "1", null, null, null).andExpect(jsonPath("$.explain").value("参数异常"));
        feedback("/TaskStatusFeedback", "1", null, "NONE" + n, null).andExpect(jsonPath("$.explain").value("未查询到任务号NONE" + n));

        // a task as sendTask stores it for a signal, with no tray, is taken too
        jdbcTemplate.update("INSERT INTO wcs_agv_task_info (task_code, task_type, task_status, create_time) VALUES (?, 1, 1, NOW())", "J1S" + n);
        feedback("/TaskStatusFeedback", "1", null, "J1S" + n, null).andExpect(jsonPath("$.explain").value("已接收"));
        assertEquals(2, task("J1S" + n).get("task_status"));
        // a put into a tunnel with no PLC connection fails in the service: the reply is no acceptance
        jdbcTemplate.update("INSERT INTO wcs_agv_task_info (task_code, task_type, tray_code, task_status, state, get_put_type, agv_task_type, tunnel, create_time) VALUES (?, 1, 'T', 2, '3', '7', 2, ?, NOW())",
                "J1T" + n, "NOPLC" + n);
        // The failure surfaces as result false with the generic server-error explain, a normal
        // response rather than an exception thrown out of MockMvc.
        feedback("/TaskStatusFeedback", "4", null, "J1T" + n, null)
                .andExpect(jsonPath("$.result").value(false))
                .andExpect(jsonPath("$.explain").value("服务器内部错误！"));
    }

    @Test
    void inboundGetDoneScansAndSplitsPutTask() throws Exception {
        long n = System.nanoTime();
        String task = "J1G" + n, tray = "P" + n, tunnel = "TG" + n, pick = "PG" + n, inku = "KG" + n;
        // The pick group (station type 3) is locked and the INKU group (type 1, level 2) is free.
        // The INKU stations' own locations are already locked.
        station(pick + "-1", pick, "LP1" + n, 1, "1", 3, "2");
        station(pick + "-2", pick, "LP2" + n, 1, "1", 3, "1");
        station(inku + "-1", inku, "LK1" + n, 0, "2", 1, "2");
        station(inku + "-2", inku, "LK2" + n, 0, "2", 1, "1");
        location("LK1" + n, tunnel, "2", "12", "3", 1, 1);
        location("LK2" + n, tunnel, "1", "12", "3", 1, 1);
        // Adding freestTunnel() + 2 free locations gives this tunnel more free space than any
        // other enabled tunnel, so it is the tunnel the service picks for the put.
        for (int i = 0, free = freestTunnel() + 2; i < free; i++) {
            location("LF" + i + "-" + n, tunnel, "1", String.valueOf(100 + i), "1", 0, null);
        }
        jdbcTemplate.update("INSERT INTO wcs_base_tunnel (tunnel_key, status) VALUES (?, 1)", tunnel);
        // Only the first INKU station is linked to the tunnel.
        jdbcTemplate.update("INSERT INTO wcs_base_station_tunnel (station_id, tunnel_id, link_type) SELECT s.id, t.id, 1 FROM base_station s, wcs_base_tunnel t WHERE s.station_no = ? AND t.tunnel_key = ?", inku + "-1", tunnel);
        jdbcTemplate.update("INSERT INTO base_container (container_code, status) VALUES (?, 1)", tray);
        jdbcTemplate.update("INSERT INTO base_goods (good_no, good_name) VALUES (?, '物料')", "G" + n);
        jdbcTemplate.update("INSERT INTO wcs_base_in_task_info (task_code, box_id, status, product_code) VALUES (?, ?, 0, ?)", "IN" + n, tray, "G" + n);
        // An issued inbound get task (get_put_type 6) that ends at the first pick station and is
        // tied to the in-task by task code.
        jdbcTemplate.update("INSERT INTO wcs_agv_task_info (task_code, task_type, tray_code, task_status, state, location_start_code, location_end_code, get_put_type, pda_in_type, agv_task_type, wcs_base_task_info_task_code, create_time) VALUES (?, 1, ?, 2, '3', 'X', ?, '6', 1, 2, ?, NOW())",
                task, tray, pick + "-1", "IN" + n);
        // The finally disables the tunnel even if the request fails, so later freestTunnel counts
        // and tunnel choices ignore it.
        try {
            feedback("/TaskStatusFeedback", "4", null, task, tray).andExpect(jsonPath("$.explain").value("已接收"));
        } finally {
            jdbcTemplate.update("UPDATE wcs_base_tunnel SET status = 0 WHERE tunnel_key = ?", tunnel);
        }

        // Get-done is expected to finish this task and flag the in-task as scanned by the AGV. It
        // also adds a put task (get_put_type 7) from the pick station into the chosen tunnel, and
        // moves the lock from the pick group to the INKU group.
        assertEquals(3, task(task).get("task_status"));
        assertEquals(1, jdbcTemplate.queryForObject("SELECT agv_scan_flag FROM wcs_base_in_task_info WHERE box_id = ?", Integer.class, tray));
        Map<String, Object> put = jdbcTemplate.queryForMap("SELECT * FROM wcs_agv_task_info WHERE tray_code = ? AND get_put_type = '7'", tray);
        assertEquals(pick + "-1", put.get("location_start_code"));
        assertEquals(tunnel, put.get("tunnel"));
        assertEquals("7", put.get("agv_id"));
        assertEquals(List.of(0, 0), groupLocks(pick));
        assertEquals(List.of(1, 1), groupLocks(inku));
    }

    @Test
    void putDoneInTunnelSendsWalkTaskToStackerWhoseScanPlacesTheTray() throws Exception {
        long n = System.nanoTime();
        // Keeps the bar code within 1000..30999, so it fits a short and varies between runs. The
        // tray code is the same number as text, so the scanned value matches the tray.
        short barCode = (short) (1000 + n % 30000);
        String task = "J1P" + n, tunnel = "TP" + n, tray = String.valueOf(barCode);
        station("KP" + n, "GP" + n, "LW" + n, 1, "2", 1, "2");
        location("LW" + n, tunnel, "4", "31", "7", 1, 1);
        location("LP" + n, tunnel, "1", "32", "1", 0, null);
        // Registers a PLC connection for the tunnel so the put-done can reach a stacker.
        jdbcTemplate.update("INSERT INTO ecs_plc_connect (ip, tunnel) VALUES ('10.11.19.41', ?)", tunnel);
        jdbcTemplate.update("INSERT INTO base_container (container_code, status) VALUES (?, 1)", tray);
        jdbcTemplate.update("INSERT INTO wcs_base_in_task_info (task_code, box_id, status) VALUES (?, ?, 0)", "IP" + n, tray);
        jdbcTemplate.update("INSERT INTO base_container_info (task_id) SELECT id FROM wcs_base_in_task_info WHERE task_code = ?", "IP" + n);
        jdbcTemplate.update("INSERT INTO wcs_agv_task_info (task_code, task_type, tray_code, task_status, state, location_start_code, location_end_code, get_put_type, pda_in_type, agv_task_type, tunnel, wcs_base_task_info_task_code, create_time) VALUES (?, 1, ?, 2, '3', 'X', ?, '7', 1, 2, ?, ?, NOW())",
                task, tray, "KP" + n, tunnel, "IP" + n);
        S7PLC plc = new S7PLC(EPlcType.S1200, "127.0.0.1");
        short taskState = plc.readInt16("DB801.100");
        short taskType = plc.readInt16("DB801.202");
        try {
            // Sets 1 at DB801.100 and 0 at DB801.202 before the callback. The later wait for 1 at
            // DB801.202 can then only be met by the service's own write.
            plc.writeInt16("DB801.100", (short) 1);
            plc.writeInt16("DB801.202", (short) 0);

            feedback("/TaskStatusFeedback", "4", null, task, null).andExpect(jsonPath("$.explain").value("已接收"));

            await(() -> plc.readInt16("DB801.202") == 1);
            // The walk target the service writes is the LW location's column 31, layer 7 and row
            // 4, at DB801.204, .206 and .208.
            assertEquals(31, plc.readInt16("DB801.204"));
            assertEquals(7, plc.readInt16("DB801.206"));
            assertEquals(4, plc.readInt16("DB801.208"));
            // the stacker reports the walk done: the service writes the done task type
            plc.writeInt16("DB801.100", (short) 3);
            await(() -> plc.readInt16("DB801.202") == 3);
            // the stacker scans the tray: the service gives its in-task a location
            plc.writeInt16("DB801.104", barCode);
            // The scan is expected to set souce to the INKU location LW and dest to the free
            // location LP, and to store the tunnel on the container-info row.
            await(() -> ("LW" + n).equals(jdbcTemplate.queryForObject("SELECT COALESCE(souce, '') FROM wcs_base_in_task_info WHERE task_code = ?", String.class, "IP" + n)));
            assertEquals("LP" + n, jdbcTemplate.queryForObject("SELECT dest FROM wcs_base_in_task_info WHERE task_code = ?", String.class, "IP" + n));
            assertEquals(tunnel, jdbcTemplate.queryForObject("SELECT c.tunnel FROM base_container_info c JOIN wcs_base_in_task_info t ON t.id = c.task_id WHERE t.task_code = ?", String.class, "IP" + n));
        } finally {
            plc.writeInt16("DB801.100", taskState);
            plc.writeInt16("DB801.202", taskType);
            plc.writeInt16("DB801.104", (short) 99);
            plc.close();
        }
    }

    @Test
    void otherInboundDropOffAllocatesStackerLocations() throws Exception {
        long n = System.nanoTime();
        String task = "J1Q" + n, tunnel = "TQ" + n, group = "GQ" + n;
        // Two locked INKU stations whose station locations sit at column 15, rows 2 and 1. LQA and
        // LQB, at columns 11 and 12, are the only free locations in this tunnel.
        station(group + "-1", group, "LQ1" + n, 1, "2", 1, "2");
        station(group + "-2", group, "LQ2" + n, 1, "2", 1, "1");
        location("LQ1" + n, tunnel, "2", "15", "1", 1, 1);
        location("LQ2" + n, tunnel, "1", "15", "1", 1, 1);
        location("LQA" + n, tunnel, "1", "11", "1", 0, null);
        location("LQB" + n, tunnel, "1", "12", "1", 0, null);
        for (String box : List.of("A" + n, "B" + n)) {
            jdbcTemplate.update("INSERT INTO wcs_base_in_task_info (task_code, box_id, status) VALUES (?, ?, 0)", "IQ" + n, box);
            jdbcTemplate.update("INSERT INTO base_container_info (box_id, task_id) SELECT box_id, id FROM wcs_base_in_task_info WHERE box_id = ?", box);
        }
        // The AGV task names its in-tasks by their ids joined with commas in id order, the same
        // form that InTaskWriter.write returns as its key.
        String ids = jdbcTemplate.queryForObject("SELECT GROUP_CONCAT(id ORDER BY id) FROM wcs_base_in_task_info WHERE task_code = ?", String.class, "IQ" + n);
        jdbcTemplate.update("INSERT INTO wcs_agv_task_info (task_code, task_type, tray_code, task_status, state, location_start_code, location_end_code, get_put_type, agv_task_type, wcs_base_task_info_id, wcs_base_task_info_task_code, create_time) VALUES (?, 1, ?, 2, '3', 'X', ?, '3', 2, ?, ?, NOW())",
                task, "A" + n + ",B" + n, group + "-2", ids, "IQ" + n);

        feedback("/TaskStatusFeedback", "4", null, task, null).andExpect(jsonPath("$.explain").value("已接收"));

        List<Map<String, Object>> inTasks = jdbcTemplate.queryForList("SELECT * FROM wcs_base_in_task_info WHERE task_code = ? ORDER BY id", "IQ" + n);
        // Each in-task moves to status 1. In id order, box A gets the row-2 station and its
        // location and box B the row-1 ones, and they take LQA then LQB as destinations.
        assertEquals(List.of(1L, 1L), inTasks.stream().map(t -> t.get("status")).toList());
        assertEquals(List.of("LQ1" + n, "LQ2" + n), inTasks.stream().map(t -> t.get("souce")).toList());
        assertEquals(List.of(group + "-1", group + "-2"), inTasks.stream().map(t -> t.get("station_no")).toList());
        assertEquals(List.of("LQA" + n, "LQB" + n), inTasks.stream().map(t -> t.get("dest")).toList());
        assertEquals(List.of(tunnel, tunnel), jdbcTemplate.queryForList("SELECT tunnel FROM base_container_info WHERE box_id IN (?, ?)", String.class, "A" + n, "B" + n));

        // a drop-off whose stacker task id is NULL has no stacker task linked
        jdbcTemplate.update("INSERT INTO wcs_agv_task_info (task_code, task_type, tray_code, task_status, state, location_start_code, location_end_code, get_put_type, agv_task_type, wcs_base_task_info_id, create_time) VALUES (?, 1, 'N', 2, '3', 'X', ?, '3', 2, NULL, NOW())",
                "J1N" + n, group + "-2");
        // Such a drop-off is still answered as accepted rather than failing.
        feedback("/TaskStatusFeedback", "4", null, "J1N" + n, null).andExpect(jsonPath("$.explain").value("已接收"));
    }

    @Test
    void errorFeedbackStoresCodeAndReleasesInboundStations() throws Exception {
        long n = System.nanoTime();
        // Each station forms its own group and has no location, so only the station locks are
        // checked.
        station("ES" + n, "GES" + n, null, 1, "1", null, null);
        station("EE" + n, "GEE" + n, null, 1, "1", null, null);
        // J2A is still running (task_status 2, state 2), while J2B is finished (task_status 3,
        // state 4).
        jdbcTemplate.update("INSERT INTO wcs_agv_task_info (task_code, task_type, tray_code, task_status, state, location_start_code, location_end_code, create_time) VALUES (?, 1, 'T', 2, '2', ?, ?, NOW()), (?, 1, 'T', 3, '4', ?, ?, NOW())",
                "J2A" + n, "ES" + n, "EE" + n, "J2B" + n, "ES" + n, "EE" + n);

        // a finished task keeps its stations
        feedback("/TaskErrorFeedback", "4", "E9", "J2B" + n, null).andExpect(jsonPath("$.explain").value("收到异常反馈"));
        assertEquals(List.of(1), groupLocks("GES" + n));
        assertEquals("E9", task("J2B" + n).get("error_code"));

        // For the running task, both the start and end stations are unlocked. The error code is
        // stored in both cases.
        feedback("/TaskErrorFeedback", "2", "E12", "J2A" + n, null).andExpect(jsonPath("$.explain").value("收到异常反馈"));
        assertEquals(List.of(0), groupLocks("GES" + n));
        assertEquals(List.of(0), groupLocks("GEE" + n));
        assertEquals("E12", task("J2A" + n).get("error_code"));

        // A missing ErrorCode gives the error-feedback parameter message, and an unknown task
        // gives the same not-found reply as status feedback.
        feedback("/TaskErrorFeedback", "2", null, "J2A" + n, null).andExpect(jsonPath("$.explain").value("AGV异常反馈参数异常"));
        feedback("/TaskErrorFeedback", "2", "E1", "NONE" + n, null).andExpect(jsonPath("$.explain").value("未查询到任务号NONE" + n));
        // a task with no state yet fails in the service: the reply is no acceptance
        jdbcTemplate.update("INSERT INTO wcs_agv_task_info (task_code, task_type, tray_code, task_status, create_time) VALUES (?, 1, 'T', 1, NOW())", "J2C" + n);
        feedback("/TaskErrorFeedback", "1", "E3", "J2C" + n, null).andExpect(jsonPath("$.result").value(false));
    }
}
