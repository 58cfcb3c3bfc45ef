/*
 * Drives POST /agv/task/callAgv2 through MockMvc with JSON arrays of tray items and then inspects
 * the rows the call wrote. callRows sets up a start station pair sharing one station code, plus
 * trays, a coil specification and goods linked through that specification. The extra JSON in each
 * item chooses the path: empty containers to the stock area, a receiving order, a billing confirm,
 * or pure handling to a station area. Follow-up posts to agvOrDdjScanCode and /TaskStatusFeedback
 * continue a task created by callAgv2, using the task_code read from its row. Calls that need a
 * tunnel are wrapped in try/finally with disableTunnel(n).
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
 * POST /agv/task/callAgv2: the PDA call, its four branches and its refusals.
 */
class CallAgvTest extends BaseContextTest {

    /**
     * Builds the JSON by plain concatenation with no escaping, so values must not contain quotes.
     * extra is inserted raw and must start with a comma when it is not empty.
     */
    private static String item(String tray, String start, String extra) {
        return "{\"trayCode\":\"" + tray + "\",\"startStationNo\":\"" + start + "\"" + extra + "}";
    }

    /** Start station pair P{n}A (row 1) / P{n}B (row 2), trays K{n}1, K{n}2 with coil specification and goods G{n}. */
    private void callRows(long n) {
        // Both rows share station code C{n}: a type 0 level 1 pair in rows '1' and '2', both
        // unlocked. Locking is later checked across the whole code.
        jdbcTemplate.update("INSERT INTO base_station (station_no, station_code, station_type, station_row, lock_flag, status, level) VALUES (?, ?, 0, '1', 0, 1, '1'), (?, ?, 0, '2', 0, 1, '1')",
                "P" + n + "A", "C" + n, "P" + n + "B", "C" + n);
        // Each tray's extend1 SP{n} is a dict value whose label SPEC{n} equals the goods'
        // specifications. This chain connects a tray to goods G{n}.
        jdbcTemplate.update("INSERT INTO base_container (container_code, status, extend1) VALUES (?, 0, ?), (?, 0, ?)", "K" + n + "1", "SP" + n, "K" + n + "2", "SP" + n);
        jdbcTemplate.update("INSERT INTO sys_dict_data (dict_label, dict_value, dict_type) VALUES (?, ?, 'coil_specifications')", "SPEC" + n, "SP" + n);
        jdbcTemplate.update("INSERT INTO base_goods (good_no, good_name, specifications, is_check_accept) VALUES (?, '线圈', ?, 1)", "G" + n, "SPEC" + n);
    }

    /**
     * queryForMap fails unless exactly one row matches. tray_code holds the trays joined by a
     * comma, so the order passed in must match the stored order.
     */
    private Map<String, Object> taskOf(String trayCode) {
        return jdbcTemplate.queryForMap("SELECT * FROM wcs_agv_task_info WHERE tray_code = ?", trayCode);
    }

    /**
     * ORDER BY id gives a fixed order, so the result can be compared with a list.
     */
    private List<Integer> locks(String stationCode) {
        return jdbcTemplate.queryForList("SELECT lock_flag FROM base_station WHERE station_code = ? ORDER BY id", Integer.class, stationCode);
    }

    @Test
    void emptyContainersGoToStockAreaThroughTunnelAndScansPlaceThem() throws Exception {
        long n = System.nanoTime();
        callRows(n);
        inkuRows(n);
        // Only the first item names a start station; the second passes an empty one.
        String a = "K" + n + "1", b = "K" + n + "2", start = "P" + n + "A";
        try {
            postJson("callAgv2", "[" + item(a, start, ",\"containerCode\":\"" + a + "\",\"peopleChooseIsCheck\":\"1\"") + ","
                    + item(b, "", ",\"containerCode\":\"" + b + "\"") + "]")
                    .andExpect(jsonPath("$.code").value(200))
                    .andExpect(jsonPath("$.msg").value("发送任务成功，等待AGV执行任务！"));
        } finally {
            disableTunnel(n);
        }

        // Here the trays are stored in the order they were sent, a then b.
        Map<String, Object> task = taskOf(a + "," + b);
        assertEquals(start, task.get("location_start_code"));
        assertEquals("E" + n + "1", task.get("location_end_code"));
        assertEquals("T" + n, task.get("tunnel"));
        assertEquals(1, task.get("pda_in_type"));
        assertEquals("3", task.get("get_put_type"));
        List<Map<String, Object>> inTasks = jdbcTemplate.queryForList("SELECT * FROM wcs_base_in_task_info WHERE box_id IN (?, ?) ORDER BY id", a, b);
        assertEquals(2, inTasks.size());
        // wcs_base_task_info_id joins the in-task ids with a comma in id order. The stored in-task
        // task code is the first in-task's.
        assertEquals(inTasks.get(0).get("id") + "," + inTasks.get(1).get("id"), task.get("wcs_base_task_info_id"));
        assertEquals(inTasks.get(0).get("task_code"), task.get("wcs_base_task_info_task_code"));
        // The in-task status column comes back as Long, so 0L is needed: assertEquals on Objects
        // treats Integer 0 and Long 0 as unequal.
        assertEquals(0L, inTasks.get(0).get("status"));
        // Both containers become status 1, and both stations of group C{n} become locked.
        assertEquals(List.of(1, 1), jdbcTemplate.queryForList("SELECT status FROM base_container WHERE container_code IN (?, ?)", Integer.class, a, b));
        assertEquals(List.of(1, 1), locks("C" + n));
        // The key_map_value key is the JSON array of the trays in the order sent.
        assertEquals(1, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM key_map_value WHERE key_word = ?", Integer.class, "[\"" + a + "\",\"" + b + "\"]"));

        // agvOrDdjScanCode: the AGV scans the second tray first (the first in-task is requeued), then the stacker scans
        String scan = "{\"taskCode\":\"" + task.get("task_code") + "\",\"pdaInType\":1,\"endStationNo\":\"E" + n + "1\",\"agvDdjScanFlag\":";
        postJson("agvOrDdjScanCode", scan + "1,\"trayCode\":\"" + b + "\"}")
                .andExpect(jsonPath("$.code").value(200));
        postJson("agvOrDdjScanCode", scan + "2,\"trayCode\":\"" + a + "\"}")
                .andExpect(jsonPath("$.code").value(200));
        // The join keeps only in-tasks that have a container info row, which shows both trays were
        // placed.
        List<Map<String, Object>> placed = jdbcTemplate.queryForList("SELECT t.box_id, t.agv_scan_flag, t.status, t.souce, c.tunnel FROM wcs_base_in_task_info t JOIN base_container_info c ON c.task_id = t.id WHERE t.task_code = ? ORDER BY t.id",
                task.get("wcs_base_task_info_task_code"));
        // After the scans, b's in-task sorts before a's, which matches the order in which the
        // trays were scanned.
        assertEquals(List.of(b, a), placed.stream().map(t -> t.get("box_id")).toList());
        // The AGV scan (flag 1) sets agv_scan_flag to 1 on b's in-task. The stacker scan (flag 2)
        // leaves a's at 0.
        assertEquals(List.of(1, 0), placed.stream().map(t -> t.get("agv_scan_flag")).toList());
        assertEquals(List.of(1L, 1L), placed.stream().map(t -> t.get("status")).toList());
        assertEquals(List.of("LS1-" + n, "LS2-" + n), placed.stream().map(t -> t.get("souce")).toList());
        assertEquals(List.of("T" + n, "T" + n), placed.stream().map(t -> t.get("tunnel")).toList());
    }

    @Test
    void receivingOrderReversesTraysAndCallsEmptyPallets() throws Exception {
        long n = System.nanoTime();
        callRows(n);
        String a = "K" + n + "1", b = "K" + n + "2";
        jdbcTemplate.update("INSERT INTO base_station (station_no, station_code, station_type, station_row, lock_flag, status, level) VALUES (?, ?, 2, '2', 0, 1, '2')", "B" + n, "BC" + n);
        jdbcTemplate.update("INSERT INTO busin_in_order_s (order_no, order_status) VALUES (?, 1)", "O" + n);
        long s = jdbcTemplate.queryForObject("SELECT id FROM busin_in_order_s WHERE order_no = ?", Long.class, "O" + n);
        jdbcTemplate.update("INSERT INTO busin_in_order_d (s_id, order_no, line_status, box_id, good_id, qty) SELECT ?, ?, 1, ?, id, 5 FROM base_goods WHERE good_no = ?", s, "O" + n, a, "G" + n);
        jdbcTemplate.update("INSERT INTO busin_in_order_d (s_id, order_no, line_status, box_id, good_id, qty) SELECT ?, ?, 1, ?, id, 6 FROM base_goods WHERE good_no = ?", s, "O" + n, b, "G" + n);
        List<Long> lines = jdbcTemplate.queryForList("SELECT id FROM busin_in_order_d WHERE order_no = ? ORDER BY id", Long.class, "O" + n);
        // The fragment leaves the detail id open. Each item appends a line id and closes the two
        // objects with "}}". The first item then adds wheelCode after the order object.
        String order = ",\"peopleChooseIsCheck\":\"0\",\"voluntarilyOut\":true,\"businInOrderSdTransBo\":{\"id\":" + s + ",\"businInOrderDetailTransBo\":{\"id\":";

        // The expected success message differs from the first test's, which distinguishes this
        // branch.
        postJson("callAgv2", "[" + item(a, "P" + n + "A", order + lines.get(0) + ",\"reason\":\"r" + n + "\"}},\"wheelCode\":\"W" + n + "\"") + ","
                + item(b, "P" + n + "A", order + lines.get(1) + "}}") + "]")
                .andExpect(jsonPath("$.code").value(200))
                .andExpect(jsonPath("$.msg").value("发送任务成功，等待AGV执行任务，空托盘已自动配送"));

        // Here tray_code is stored as b,a, the reverse of the order sent.
        Map<String, Object> task = taskOf(b + "," + a);
        // The destination must be a type 2 station. B{n} is the one type 2 station created here.
        assertEquals(2, jdbcTemplate.queryForObject("SELECT station_type FROM base_station WHERE station_no = ?", Integer.class, task.get("location_end_code")));
        // On this branch tunnel is an empty string, not null.
        assertEquals("", task.get("tunnel"));
        Map<String, Object> first = jdbcTemplate.queryForMap("SELECT * FROM busin_in_order_d WHERE id = ?", lines.get(0));
        // Only the first item carried a reason and a wheel code, so they are checked on the first
        // line.
        assertEquals(2, first.get("line_status"));
        assertEquals("W" + n, first.get("wheel_code"));
        assertEquals("r" + n, first.get("reason"));
        // The in-tasks are created in the same reversed order, b then a.
        assertEquals(List.of(b, a), jdbcTemplate.queryForList("SELECT box_id FROM wcs_base_in_task_info WHERE task_code = ? ORDER BY id", String.class, task.get("wcs_base_task_info_task_code")));
    }

    @Test
    void billingConfirmGoesToStockAreaAndPureHandlingToAreaAndIsPutDown() throws Exception {
        long n = System.nanoTime();
        callRows(n);
        inkuRows(n);
        String a = "K" + n + "1", b = "K" + n + "2";
        jdbcTemplate.update("INSERT INTO busin_in_receiving_s (order_no, order_status) VALUES (?, 1)", "SH" + n);
        long s = jdbcTemplate.queryForObject("SELECT id FROM busin_in_receiving_s WHERE order_no = ?", Long.class, "SH" + n);
        jdbcTemplate.update("INSERT INTO busin_in_receiving_d (s_id, order_no, line_id, line_status, good_id, box_id) SELECT ?, ?, '1', 1, id, ? FROM base_goods WHERE good_no = ?", s, "SH" + n, a, "G" + n);
        jdbcTemplate.update("INSERT INTO busin_in_receiving_d (s_id, order_no, line_id, line_status, good_id, box_id) SELECT ?, ?, '2', 1, id, ? FROM base_goods WHERE good_no = ?", s, "SH" + n, b, "G" + n);
        List<Long> lines = jdbcTemplate.queryForList("SELECT id FROM busin_in_receiving_d WHERE order_no = ? ORDER BY id", Long.class, "SH" + n);
        String billing = ",\"businInReceivingSdTransBo\":{\"id\":" + s + ",\"businInReceivingDetailTransBo\":{\"id\":";
        try {
            // Only the first item sets billingStatus "2" and a start station. The second item
            // gives an empty start.
            postJson("callAgv2", "[" + item(a, "P" + n + "A", billing + lines.get(0) + ",\"billingStatus\":\"2\"}}") + "," + item(b, "", billing + lines.get(1) + "}}") + "]")
                    .andExpect(jsonPath("$.code").value(200));
        } finally {
            disableTunnel(n);
        }
        Map<String, Object> task = taskOf(a + "," + b);
        assertEquals("T" + n, task.get("tunnel"));
        assertEquals("E" + n + "1", task.get("location_end_code"));
        // Both receiving lines reach status 2, not only the one that carried billingStatus.
        assertEquals(List.of(2, 2), jdbcTemplate.queryForList("SELECT line_status FROM busin_in_receiving_d WHERE s_id = ?", Integer.class, s));

        // pure handling from the other station of the pair, after stale stock of a tray is cleaned
        String c = "K" + n + "3", d = "K" + n + "4";
        // The first call locked group C{n}. It is unlocked here so station P{n}B of the same pair
        // can be called from.
        jdbcTemplate.update("UPDATE base_station SET lock_flag = 0 WHERE station_code = ?", "C" + n);
        // H{n} is a type 3 station in area HA{n} with station_num N1, which the first item asks
        // for through stationArea and stationNum.
        jdbcTemplate.update("INSERT INTO base_station (station_no, station_code, station_area, station_num, station_type, station_row, lock_flag, status, level) VALUES (?, ?, ?, 'N1', 3, '2', 0, 1, '2')",
                "H" + n, "HC" + n, "HA" + n);
        jdbcTemplate.update("INSERT INTO stock_lot (box_id) VALUES (?)", c);
        // This stock is stale: location 1 and two hours old. The refusal test uses location 0,
        // where the stock is kept and the call is refused instead.
        jdbcTemplate.update("INSERT INTO base_container_info (box_id, location, create_time) VALUES (?, 1, NOW() - INTERVAL 2 HOUR)", c);
        postJson("callAgv2", "[" + item(c, "P" + n + "B", ",\"stationArea\":\"HA" + n + "\",\"stationNum\":\"N1\"") + "," + item(d, "P" + n + "B", ",\"stationArea\":\"HA" + n + "\"") + "]")
                .andExpect(jsonPath("$.code").value(200));
        Map<String, Object> handling = taskOf(c + "," + d);
        assertEquals("P" + n + "B", handling.get("location_start_code"));
        assertEquals("H" + n, handling.get("location_end_code"));
        assertEquals(1, handling.get("agv_task_type"));
        // The sum is 0 only when both the stock_lot row and the container info row of tray c are
        // gone.
        assertEquals(0, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM stock_lot WHERE box_id = ?", Integer.class, c)
                + jdbcTemplate.queryForObject("SELECT COUNT(*) FROM base_container_info WHERE box_id = ?", Integer.class, c));

        // TaskStatusFeedback: the AGV puts it down; no stacker task belongs to it, the start station group is released
        mockMvc.perform(post("/TaskStatusFeedback").contentType(MediaType.APPLICATION_JSON).content("{\"State\":\"4\",\"AgvId\":1,\"InterCode\":\"" + handling.get("task_code") + "\"}"))
                .andExpect(jsonPath("$.explain").value("已接收"));
        // State "4" on a task with no stacker task releases every station of the start group, so
        // both rows return to 0.
        assertEquals(List.of(0, 0), locks("C" + n));
    }

    @Test
    void twoTraysFromStationWithoutSecondRowArePureHandling() throws Exception {
        long n = System.nanoTime();
        String c = "K" + n + "3", d = "K" + n + "4", area = ",\"stationArea\":\"HA" + n + "\"";
        // Q{n} is a single row '1' station with no second-row partner. Its two trays still go to
        // the area station H{n}.
        jdbcTemplate.update("INSERT INTO base_station (station_no, station_code, station_type, station_row, lock_flag, status, level) VALUES (?, ?, 0, '1', 0, 1, '1')", "Q" + n, "QC" + n);
        jdbcTemplate.update("INSERT INTO base_station (station_no, station_code, station_area, station_type, station_row, lock_flag, status, level) VALUES (?, ?, ?, 3, '2', 0, 1, '2')",
                "H" + n, "HC" + n, "HA" + n);

        postJson("callAgv2", "[" + item(c, "Q" + n, area) + "," + item(d, "Q" + n, area) + "]").andExpect(jsonPath("$.code").value(200));
        assertEquals("H" + n, taskOf(c + "," + d).get("location_end_code"));
    }

    @Test
    void refusalsWriteNothing() throws Exception {
        long n = System.nanoTime();
        callRows(n);
        String a = "K" + n + "1", b = "K" + n + "2", start = "P" + n + "A";
        // Each refusal is checked only by its message. The end of the test then confirms that none
        // of them wrote a task, an in-task or a key_map_value row.
        postJson("callAgv2", "[]").andExpect(jsonPath("$.msg").value("传值为空，请重新扫码"));
        postJson("callAgv2", "[" + item(a, "NO" + n, "") + "]").andExpect(jsonPath("$.msg").value("接驳口不存在！NO" + n));
        postJson("callAgv2", "[{\"startStationNo\":\"" + start + "\"}]").andExpect(jsonPath("$.msg").value("操作失败，托盘号为空！"));
        // With three trays, the message lists all of them as a JSON array.
        postJson("callAgv2", "[" + item(a, start, "") + "," + item(b, start, "") + "," + item("K" + n + "3", start, "") + "]")
                .andExpect(jsonPath("$.msg").value("错误，最多传输两个盘具编码，多个盘具编码：[\"" + a + "\",\"" + b + "\",\"K" + n + "3\"]"));
        // stock of a tray inside the warehouse (location 0) is not cleaned
        jdbcTemplate.update("INSERT INTO stock_lot (box_id) VALUES (?)", b);
        jdbcTemplate.update("INSERT INTO base_container_info (box_id, location, create_time) VALUES (?, 0, NOW() - INTERVAL 2 HOUR)", b);
        // The stock sits in location 0, so it is not removed and the call is refused. Later calls
        // send only tray a, so b's stock no longer matters.
        postJson("callAgv2", "[" + item(a, start, "") + "," + item(b, start, "") + "]")
                .andExpect(jsonPath("$.msg").value("盘具号为：" + b + " 已有WMS库存，请联系管理员"));

        // a refused receipt (unknown order summary) rolls back; an unknown order line fails the call
        jdbcTemplate.update("INSERT INTO busin_in_order_d (order_no, line_status, box_id) VALUES (?, 1, ?)", "O" + n, a);
        // This order line has no s_id, so the summary id in the refusal message is null.
        long line = jdbcTemplate.queryForObject("SELECT id FROM busin_in_order_d WHERE order_no = ?", Long.class, "O" + n);
        // The item names a detail but no summary id. The response is code 500 with the message
        // wrapped in brackets.
        postJson("callAgv2", "[" + item(a, start, ",\"businInOrderSdTransBo\":{\"businInOrderDetailTransBo\":{\"id\":" + line + "}}") + "]")
                .andExpect(jsonPath("$.code").value(500))
                .andExpect(jsonPath("$.msg").value("[未查询到此订单，订单汇总ID为null]"));
        // A negative id, built from n, matches no order line.
        String failure = failure("callAgv2", "[" + item(a, start, ",\"businInOrderSdTransBo\":{\"businInOrderDetailTransBo\":{\"id\":-" + n + "}}") + "]");
        assertEquals("不存在此订单：null", failure);
        // a billing confirm with no tunnel to be had is undone
        jdbcTemplate.update("UPDATE wcs_base_tunnel SET status = 0");
        jdbcTemplate.update("INSERT INTO busin_in_receiving_s (order_no, order_status) VALUES (?, 1)", "SH" + n);
        long s = jdbcTemplate.queryForObject("SELECT id FROM busin_in_receiving_s WHERE order_no = ?", Long.class, "SH" + n);
        jdbcTemplate.update("INSERT INTO busin_in_receiving_d (s_id, order_no, line_id, line_status, good_id, box_id) SELECT ?, ?, '1', 1, id, ? FROM base_goods WHERE good_no = ?", s, "SH" + n, a, "G" + n);
        long receiving = jdbcTemplate.queryForObject("SELECT id FROM busin_in_receiving_d WHERE s_id = ?", Long.class, s);
        postJson("callAgv2", "[" + item(a, start, ",\"businInReceivingSdTransBo\":{\"id\":" + s + ",\"businInReceivingDetailTransBo\":{\"id\":" + receiving + "}}") + "]")
                .andExpect(jsonPath("$.code").value(500));
        // The line is still status 1 after the failed call, so the billing confirm was rolled
        // back.
        assertEquals(1, jdbcTemplate.queryForObject("SELECT line_status FROM busin_in_receiving_d WHERE id = ?", Integer.class, receiving));
        // The lock is set last, so the earlier calls are not refused for a locked station before
        // reaching their own checks.
        jdbcTemplate.update("UPDATE base_station SET lock_flag = 1 WHERE station_no = ?", start);
        postJson("callAgv2", "[" + item(a, start, "") + "]").andExpect(jsonPath("$.msg").value("您所在工位状态为锁定，可能有正在执行的任务！"));

        // The LIKE patterns cover every tray made by this test, K{n}1 to K{n}3.
        assertEquals(0, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM wcs_agv_task_info WHERE tray_code LIKE ?", Integer.class, "K" + n + "%"));
        assertEquals(0, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM wcs_base_in_task_info WHERE box_id = ?", Integer.class, a));
        assertTrue(jdbcTemplate.queryForList("SELECT 1 FROM key_map_value WHERE key_word LIKE ?", "%K" + n + "%").isEmpty());
    }
}
