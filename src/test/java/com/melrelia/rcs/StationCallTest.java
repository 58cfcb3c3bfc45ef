/*
 * Covers divideAreaAndTunnel, which turns a tray list into an AGV task with a tunnel and an end
 * station, and checkStationCallAgv, which per call either holds a tray, adds it to an open pick
 * task or creates a new one. stationPair inserts two stations sharing one code, and locks reads
 * their flags in insertion order. inkuRows(n) comes before the calls that expect tunnel T + n and
 * end station E + n + "1", and disableTunnel(n) always follows in a finally block so those rows
 * don't stay usable for other tests. Waiting behaviour depends on a station_wait_time dictionary
 * entry keyed by station area.
 */
package com.melrelia.rcs;

import com.melrelia.BaseContextTest;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

/**
 * POST /agv/task/divideAreaAndTunnel and POST /agv/task/checkStationCallAgv.
 */
class StationCallTest extends BaseContextTest {

    private void stationPair(String no, String code, String area, Integer type, String level) {
        // Station A takes row 1 and B row 2. Both share code, area, type and level, and both start
        // free with status 1.
        jdbcTemplate.update("INSERT INTO base_station (station_no, station_code, station_area, station_type, station_row, lock_flag, status, level) VALUES (?, ?, ?, ?, '1', 0, 1, ?), (?, ?, ?, ?, '2', 0, 1, ?)",
                no + "A", code, area, type, level, no + "B", code, area, type, level);
    }

    private List<Integer> locks(String stationCode) {
        // ORDER BY id keeps insertion order, so the list reads A then B.
        return jdbcTemplate.queryForList("SELECT lock_flag FROM base_station WHERE station_code = ? ORDER BY id", Integer.class, stationCode);
    }

    @Test
    void divideAreaAndTunnelSavesInboundTaskWithTunnel() throws Exception {
        long n = System.nanoTime();
        String a = "K" + n + "1", b = "K" + n + "2", tunnel = "T" + n;
        stationPair("P" + n, "C" + n, null, 0, "1");
        inkuRows(n);
        jdbcTemplate.update("INSERT INTO base_goods (good_no, good_name) VALUES (?, '线圈')", "G" + n);
        // Two in-task rows under code IN + n, one per box, status 0, both for the goods inserted
        // above.
        jdbcTemplate.update("INSERT INTO wcs_base_in_task_info (task_code, box_id, status, product_code) VALUES (?, ?, 0, ?), (?, ?, 0, ?)", "IN" + n, a, "G" + n, "IN" + n, b, "G" + n);
        try {
            // endStationType 1 leaves the end station to the service. wcsBaseTaskInfoTaskCode
            // points at the in-tasks above, and agvId, getPutType and msg are copied into the
            // task.
            postJson("divideAreaAndTunnel", "{\"containerCodeList\":[\"" + a + "\",\"" + b + "\"],\"startStationNo\":\"P" + n + "A\",\"endStationType\":1,\"pdaInType\":1,"
                    + "\"getPutType\":\"7\",\"agvId\":\"5\",\"groupCode\":\"g" + n + "\",\"msg\":\"m" + n + "\",\"wcsBaseTaskInfoTaskCode\":\"IN" + n + "\"}")
                    .andExpect(jsonPath("$.code").value(200))
                    .andExpect(jsonPath("$.data.tunnel").value(tunnel))
                    .andExpect(jsonPath("$.data.locationEndCode").value("E" + n + "1"))
                    .andExpect(jsonPath("$.data.trayCode").value(a + "," + b));
        } finally {
            // Runs even when an expectation fails, so tunnel T + n never outlives the test.
            disableTunnel(n);
        }
        Map<String, Object> task = jdbcTemplate.queryForMap("SELECT * FROM wcs_agv_task_info WHERE tray_code = ?", a + "," + b);
        assertEquals(tunnel, task.get("tunnel"));
        assertEquals("P" + n + "A", task.get("location_start_code"));
        assertEquals("5", task.get("agv_id"));
        assertEquals("7", task.get("get_put_type"));
        assertEquals("m" + n, task.get("msg"));
        assertEquals("IN" + n, task.get("wcs_base_task_info_task_code"));
        // Both end stations sharing code EC + n are locked, not just the chosen E1.
        assertEquals(List.of(1, 1), locks("EC" + n));

        // With pdaInType 0 there is no order for the tray, so the call is refused.
        postJson("divideAreaAndTunnel", "{\"containerCodeList\":[\"" + a + "\"],\"endStationType\":1,\"pdaInType\":0}")
                .andExpect(jsonPath("$.msg").value("该入库订单不存在本系统中"));
        // An empty containerCodeList is refused as an empty call.
        assertEquals("分配目标接驳位，并生成AGV搬运任务，传值为空", failure("divideAreaAndTunnel",
                "{\"containerCodeList\":[],\"endStationNo\":\"E" + n + "1\"}"));
        // A start station number that was never inserted.
        assertEquals("不存在该起始接驳位", failure("divideAreaAndTunnel",
                "{\"containerCodeList\":[\"" + a + "\"],\"startStationNo\":\"NO" + n + "\",\"endStationNo\":\"E" + n + "1\"}"));
    }

    @Test
    void waitingStationHoldsFirstTrayAndSendsBothWithSecond() throws Exception {
        long n = System.nanoTime();
        String a = "K" + n + "1", b = "K" + n + "2", station = "W" + n + "A";
        // Type-3 stations in area WA + n, which the next line gives a wait time of 60.
        stationPair("W" + n, "WC" + n, "WA" + n, 3, "1");
        jdbcTemplate.update("INSERT INTO sys_dict_data (dict_label, dict_value, dict_type) VALUES (?, '60', 'station_wait_time')", "WA" + n);
        jdbcTemplate.update("INSERT INTO base_container (container_code, status) VALUES (?, 0), (?, 0)", a, b);
        // Both order lines have status 10 and name the station as machine_code.
        jdbcTemplate.update("INSERT INTO busin_in_order_d (order_no, line_status, machine_code, box_id, create_time) VALUES (?, 10, ?, ?, NOW()), (?, 10, ?, ?, NOW())",
                "O" + n, station, a, "O" + n, station, b);
        // Shared body prefix; each call completes it with one tray and "]}".
        String call = "{\"startStationNo\":\"" + station + "\",\"checkStationFlag\":1,\"endStationType\":3,\"containerCodeList\":[\"";

        // With a wait time set, the first tray alone is held: extend1 becomes "1" and no task is
        // made.
        postJson("checkStationCallAgv", call + a + "\"]}").andExpect(jsonPath("$.msg").value("该任务在等待呼叫AGV"));
        Map<String, Object> waiting = jdbcTemplate.queryForMap("SELECT * FROM busin_in_order_d WHERE box_id = ?", a);
        assertEquals("1", waiting.get("extend1"));
        assertEquals(0, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM wcs_agv_task_info WHERE tray_code LIKE ?", Integer.class, "%" + a + "%"));

        // The second tray triggers the task, carrying the new tray first: b, a. The task ends at
        // the station with getPutType 6.
        postJson("checkStationCallAgv", call + b + "\"]}")
                .andExpect(jsonPath("$.msg").value("已生成AGV搬运任务"))
                .andExpect(jsonPath("$.data.trayCode").value(b + "," + a))
                .andExpect(jsonPath("$.data.locationEndCode").value(station))
                .andExpect(jsonPath("$.data.getPutType").value("6"));
        List<Map<String, Object>> lines = jdbcTemplate.queryForList("SELECT * FROM busin_in_order_d WHERE order_no = ? ORDER BY id", "O" + n);
        for (Map<String, Object> line : lines) {
            assertEquals(20, line.get("line_status"));
            assertEquals("已发", line.get("extend1"));
            // The group code given to the waiting line at the first call is kept and shared by
            // both lines.
            assertEquals(waiting.get("group_code"), line.get("group_code"));
        }
        // Both containers move to status 1, and both stations of the pair are locked.
        assertEquals(List.of(1, 1), jdbcTemplate.queryForList("SELECT status FROM base_container WHERE container_code IN (?, ?)", Integer.class, a, b));
        assertEquals(List.of(1, 1), locks("WC" + n));
        // A key_map_value row is keyed by the JSON array of the trays in task order.
        assertEquals(1, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM key_map_value WHERE key_word = ?", Integer.class, "[\"" + b + "\",\"" + a + "\"]"));
    }

    @Test
    void waitingTrayKeepsWaitingWhenNextTrayJoinsOpenPickTask() throws Exception {
        long n = System.nanoTime();
        String a = "K" + n + "1", b = "K" + n + "2", c = "K" + n + "3", station = "V" + n + "A";
        stationPair("V" + n, "VC" + n, "VA" + n, 3, "1");
        jdbcTemplate.update("INSERT INTO sys_dict_data (dict_label, dict_value, dict_type) VALUES (?, '60', 'station_wait_time')", "VA" + n);
        jdbcTemplate.update("INSERT INTO base_container (container_code, status) VALUES (?, 0), (?, 0), (?, 1)", a, b, c);
        // a waits, c is the one tray of an open pick task, b arrives
        jdbcTemplate.update("INSERT INTO busin_in_order_d (order_no, line_status, machine_code, box_id, extend1, group_code, create_time) VALUES (?, 10, ?, ?, '1', 'GA', NOW()), (?, 10, ?, ?, NULL, NULL, NOW()), (?, 20, ?, ?, '已发', 'GC', NOW())",
                "O" + n, station, a, "O" + n, station, b, "O" + n, station, c);
        // PK has task_status 1 and ends at the station, so it is still open for more trays.
        jdbcTemplate.update("INSERT INTO wcs_agv_task_info (task_code, task_type, tray_code, task_status, state, get_put_type, location_end_code, create_time) VALUES (?, 1, ?, 1, '1', '6', ?, NOW())", "PK" + n, c, station);

        // b is added to PK rather than paired with the waiting a.
        postJson("checkStationCallAgv", "{\"startStationNo\":\"" + station + "\",\"checkStationFlag\":1,\"endStationType\":3,\"containerCodeList\":[\"" + b + "\"]}")
                .andExpect(jsonPath("$.msg").value("该任务已添加到AGV任务中"));
        // The added tray goes in front: tray_code becomes b, c.
        assertEquals(b + "," + c, jdbcTemplate.queryForObject("SELECT tray_code FROM wcs_agv_task_info WHERE task_code = ?", String.class, "PK" + n));
        // CONCAT_WS makes one string per line. b takes c's status, extend1 and group, while a
        // stays as it was.
        assertEquals(List.of(a + " 10 1 GA", b + " 20 已发 GC", c + " 20 已发 GC"),
                jdbcTemplate.queryForList("SELECT CONCAT_WS(' ', box_id, line_status, extend1, group_code) FROM busin_in_order_d WHERE order_no = ? ORDER BY id", String.class, "O" + n));
        // Ordered by container code a, b, c: only the waiting a keeps status 0.
        assertEquals(List.of(0, 1, 1), jdbcTemplate.queryForList("SELECT status FROM base_container WHERE container_code IN (?, ?, ?) ORDER BY container_code", Integer.class, a, b, c));
    }

    @Test
    void singleTrayJoinsOpenPickTaskWhoseGetDoneLeadsToPutTask() throws Exception {
        long n = System.nanoTime();
        String a = "K" + n + "1", b = "K" + n + "2", station = "S" + n + "A";
        // No station_wait_time entry exists for area SA + n, so a single tray is not held.
        stationPair("S" + n, "SC" + n, "SA" + n, 3, "1");
        jdbcTemplate.update("INSERT INTO base_container (container_code, status) VALUES (?, 0), (?, 0)", a, b);
        jdbcTemplate.update("INSERT INTO base_goods (good_no, good_name) VALUES (?, '线圈')", "G" + n);
        for (String box : List.of(a, b)) {
            jdbcTemplate.update("INSERT INTO busin_in_order_d (order_no, line_status, machine_code, box_id, good_id, create_time) SELECT ?, 10, ?, ?, id, NOW() FROM base_goods WHERE good_no = ?",
                    "O" + n, station, box, "G" + n);
        }
        // Here the end is given explicitly as station B of the pair.
        String call = "{\"startStationNo\":\"" + station + "\",\"checkStationFlag\":1,\"endStationNo\":\"S" + n + "B\",\"containerCodeList\":[\"";

        // The first tray gets a pick task of its own at once.
        postJson("checkStationCallAgv", call + a + "\"]}").andExpect(jsonPath("$.data.trayCode").value(a));
        // The second tray joins that open task instead of creating another.
        postJson("checkStationCallAgv", call + b + "\"]}").andExpect(jsonPath("$.msg").value("该任务已添加到AGV任务中"));

        // Exactly one task ends at the station, holding b, a.
        assertEquals(List.of(b + "," + a), jdbcTemplate.queryForList("SELECT tray_code FROM wcs_agv_task_info WHERE location_end_code = ?", String.class, station));
        List<String> groups = jdbcTemplate.queryForList("SELECT group_code FROM busin_in_order_d WHERE order_no = ? AND line_status = 20", String.class, "O" + n);
        assertEquals(2, groups.size());
        // Both lines sent, sharing one group code.
        assertEquals(groups.get(0), groups.get(1));

        // Flag 0 with no containers and no end is accepted.
        postJson("checkStationCallAgv", "{\"startStationNo\":\"" + station + "\",\"checkStationFlag\":0}").andExpect(jsonPath("$.code").value(200));
        // Flag 0 with an end station that was never inserted.
        postJson("checkStationCallAgv", "{\"startStationNo\":\"" + station + "\",\"endStationNo\":\"NO" + n + "\",\"checkStationFlag\":0}")
                .andExpect(jsonPath("$.msg").value("接驳口不存在！NO" + n));
        // Flag 1 with neither endStationNo nor endStationType is refused as missing parameters.
        assertEquals("根据接驳位所处工序，校验是否呼叫AGV到接驳位，传参为空", failure("checkStationCallAgv",
                "{\"startStationNo\":\"" + station + "\",\"checkStationFlag\":1,\"containerCodeList\":[\"" + a + "\"]}"));
        // None of the three calls above made a further task to the station.
        assertTrue(jdbcTemplate.queryForList("SELECT 1 FROM wcs_agv_task_info WHERE location_end_code = ? AND tray_code <> ?", station, b + "," + a).isEmpty());

        // TaskStatusFeedback: the AGV has picked up both and scanned the first tray: the put task to the stock area follows
        String pick = jdbcTemplate.queryForObject("SELECT task_code FROM wcs_agv_task_info WHERE location_end_code = ?", String.class, station);
        // Needed before the feedback call, because the put task it leads to is expected to get
        // tunnel T + n.
        inkuRows(n);
        try {
            // State "4" with PalletCode a, the first tray of the pick task, leads to the put task
            // checked below.
            mockMvc.perform(post("/TaskStatusFeedback").contentType(MediaType.APPLICATION_JSON).content("{\"State\":\"4\",\"AgvId\":2,\"InterCode\":\"" + pick + "\",\"PalletCode\":\"" + a + "\"}"))
                    .andExpect(jsonPath("$.explain").value("已接收"));
        } finally {
            disableTunnel(n);
        }
        // The put task has get_put_type '7', carries the pick task's trays b, a and gets tunnel T
        // + n.
        assertEquals(List.of("T" + n), jdbcTemplate.queryForList("SELECT tunnel FROM wcs_agv_task_info WHERE tray_code = ? AND get_put_type = '7'", String.class, b + "," + a));
        // The scanned tray matched, so no order line is marked with a throw_flag.
        assertEquals(List.of(0, 0), jdbcTemplate.queryForList("SELECT COALESCE(throw_flag, 0) FROM busin_in_order_d WHERE order_no = ?", Integer.class, "O" + n));
    }
}
