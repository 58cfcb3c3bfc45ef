/*
 * Spring integration tests for the AGV task endpoints: each test seeds rows straight into the
 * database through the inherited jdbcTemplate, posts a JSON body through the inherited postJson
 * helper, and checks the answer with JsonPath matchers or compares the message returned by
 * failure. Every seeded code carries a System.nanoTime suffix so that rows from other tests and
 * earlier runs do not match the filters. Two tests also write to the static WarnInfo.warnInfoMap,
 * which the whole JVM shares, and remove their key in a finally block so that no later test sees
 * it.
 */
package com.melrelia.rcs;

import com.melrelia.BaseContextTest;
import com.melrelia.wcs.WarnInfo;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.nullValue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

/**
 * The AGV command/description calls and the task lists under /agv/task.
 */
class TaskQueryTest extends BaseContextTest {

    /**
     * Reads the id of a freshly seeded row so it can be written into another table's link column.
     * Spring's queryForObject throws when it finds no row or more than one, so the where clause
     * must match exactly one row.
     */
    private long id(String sql, Object... args) {
        return jdbcTemplate.queryForObject(sql, Long.class, args);
    }

    @Test
    void functionalCommandIsForwardedToAgvSystem() throws Exception {
        // Passes only if the explanation names both the function code RFID_READ and the area code
        // A7 from the request.
        postJson("jsFunctionalCommand", "{\"functionCode\":\"RFID_READ\",\"salverType\":\"1\",\"areaCode\":\"A7\",\"properties\":\"p\"}")
                .andExpect(jsonPath("$.result").value(true))
                .andExpect(jsonPath("$.explain").value(containsString("RFID_READ")))
                .andExpect(jsonPath("$.explain").value(containsString("A7")));
    }

    @Test
    void jsSendTaskDescribesStartAndFirstFreeEndLocation() throws Exception {
        String s = String.valueOf(System.nanoTime());
        // two locations share the start column, as rows and layers do
        jdbcTemplate.update("INSERT INTO wcs_base_location (location_code, location_status, location_row, location_layer, location_column) VALUES "
                        + "(?, 1, '1', '2', ?), (?, 1, '2', '2', ?), (?, 1, '3', '1', ?), (?, 0, '4', '2', ?)",
                "S" + s, "CB" + s, "S2" + s, "CB" + s, "E1" + s, "CE" + s, "E2" + s, "CE" + s);
        // beginLoc and endLoc are column values, not location codes. Column CB holds S (row 1) and
        // S2 (row 2), and the text names row 1, layer 2. Column CE holds E1 with status 1 and E2
        // with status 0, and the text names E2's row 4, layer 2, so status 0 marks the free end.
        postJson("jsSendTask", "{\"interCode\":\"JS" + s + "\",\"beginLoc\":\"CB" + s + "\",\"endLoc\":\"CE" + s + "\",\"taskType\":\"取放货\"}")
                .andExpect(jsonPath("$.result").value(true))
                .andExpect(jsonPath("$.explain").value("给AGV下发任务：起点货位为：1排CB" + s + "列2层终点货位为：4排CE" + s + "列2层"));
    }

    @Test
    void jsSendTaskRejectsKnownCodeAndMissingLocations() {
        String s = String.valueOf(System.nanoTime());
        // The existing task JSD makes the first interCode a duplicate, and the free CE location
        // seeded next shows that the duplicate check, not a missing end, rejects it.
        jdbcTemplate.update("INSERT INTO wcs_agv_task_info (task_code, task_type, task_status, create_time) VALUES (?, 1, 1, NOW())", "JSD" + s);
        jdbcTemplate.update("INSERT INTO wcs_base_location (location_code, location_status, location_column) VALUES (?, 0, ?)", "E" + s, "CE" + s);
        // The two later requests share interCode JSN. The third expects the missing-end message,
        // not the duplicate one, so a rejected request must leave no task row.
        assertEquals("任务号重复...", failure("jsSendTask", "{\"interCode\":\"JSD" + s + "\",\"endLoc\":\"CE" + s + "\",\"taskType\":\"充电任务\"}"));
        // a type that needs both ends, with no start location
        assertEquals("没有起点货位或空闲终点货位...", failure("jsSendTask", "{\"interCode\":\"JSN" + s + "\",\"beginLoc\":\"CB" + s + "\",\"endLoc\":\"CE" + s + "\",\"taskType\":\"取放货\"}"));
        // a type that needs only a free end, with none free
        assertEquals("没有空闲终点货位...", failure("jsSendTask", "{\"interCode\":\"JSN" + s + "\",\"endLoc\":\"CX" + s + "\",\"taskType\":\"充电任务\"}"));
    }

    @Test
    void historyPageFiltersAndListsNewestFirst() throws Exception {
        String s = String.valueOf(System.nanoTime());
        // Both history rows carry id 7 and the same codes; the state '1' row is two minutes older.
        jdbcTemplate.update("INSERT INTO wcs_agv_task_info_his (id, task_code, task_type, tray_code, state, task_status, create_time) VALUES "
                + "(7, ?, 1, ?, '1', 1, NOW() - INTERVAL 2 MINUTE), (7, ?, 1, ?, '2', 2, NOW())", "H" + s, "T" + s, "H" + s, "T" + s);
        // Both rows come back, newest (state '2') first, with the stored id unchanged.
        postJson("page", "{\"taskCode\":\"H" + s + "\",\"pageNum\":1,\"pageSize\":10}")
                .andExpect(jsonPath("$.total").value(2))
                .andExpect(jsonPath("$.rows[0].state").value("2"))
                .andExpect(jsonPath("$.rows[1].state").value("1"))
                .andExpect(jsonPath("$.rows[0].id").value(7));
        // Tray code plus state '1' narrows the result to the older row, without any paging fields.
        postJson("page", "{\"trayCode\":\"T" + s + "\",\"state\":\"1\"}")
                .andExpect(jsonPath("$.total").value(1))
                .andExpect(jsonPath("$.rows[0].taskStatus").value(1));
    }

    @Test
    void realTimeListAddsGoodsCreatorsAndStationRemarks() throws Exception {
        String s = String.valueOf(System.nanoTime());
        jdbcTemplate.update("INSERT INTO base_goods (good_no, good_name) VALUES (?, '铜线'), (?, '铝线')", "G1" + s, "G2" + s);
        jdbcTemplate.update("INSERT INTO wcs_base_in_task_info (task_code, box_id, product_code, create_by) VALUES (?, ?, ?, '张三'), (?, ?, ?, '王五')",
                "D" + s, "A" + s, "G1" + s, "D" + s, "B" + s, "G2" + s);
        long in1 = id("SELECT id FROM wcs_base_in_task_info WHERE box_id = ?", "A" + s);
        long in2 = id("SELECT id FROM wcs_base_in_task_info WHERE box_id = ?", "B" + s);
        jdbcTemplate.update("INSERT INTO wcs_base_out_task_info (task_code, box_id, product_name, create_by) VALUES (?, ?, '钢丝', '李四')", "O" + s, "C" + s);
        long out = id("SELECT id FROM wcs_base_out_task_info WHERE box_id = ?", "C" + s);
        jdbcTemplate.update("INSERT INTO base_station (station_no, station_code, remark) VALUES (?, ?, '一号站'), (?, ?, '二号站')",
                "N1" + s, "R1" + s, "N2" + s, "R2" + s);
        // RI links in-tasks in1,in2, and its start and end hold station codes R1 and R2 between
        // dashes. RO links the out-task, and its end names no station. RX is three hours old, and
        // RD has state '4'.
        jdbcTemplate.update("INSERT INTO wcs_agv_task_info (task_code, task_type, tray_code, state, task_status, start, end, wcs_base_task_info_id, create_time) VALUES "
                        + "(?, 1, ?, '1', 1, ?, ?, ?, NOW()), (?, 2, ?, '2', 2, ?, 'X-none-X', ?, NOW() - INTERVAL 1 MINUTE), "
                        + "(?, 1, ?, '1', 1, NULL, NULL, NULL, NOW() - INTERVAL 3 HOUR), (?, 1, ?, '4', 2, NULL, NULL, NULL, NOW())",
                "RI" + s, "A" + s + ",B" + s, "X-R1" + s + "-Y", "X-R2" + s + "-Y", in1 + "," + in2,
                "RO" + s, "C" + s, "X-R2" + s + "-Y", String.valueOf(out),
                "RX" + s, "A" + s, "RD" + s, "A" + s);
        // The filter is only the suffix, so it matches all four codes; total 2 shows RX and RD are
        // left out, and RI comes before the older RO. RI's good names follow its id list, and its
        // creator is 王五, the creator of the last in-task listed. RO takes its product_name
        // directly. An unknown station gives null.
        postJson("realTimeList", "{\"taskCode\":\"" + s + "\"}")
                .andExpect(jsonPath("$.total").value(2))
                .andExpect(jsonPath("$.rows[0].taskCode").value("RI" + s))
                .andExpect(jsonPath("$.rows[0].goodName1").value("铜线"))
                .andExpect(jsonPath("$.rows[0].goodName2").value("铝线"))
                .andExpect(jsonPath("$.rows[0].createBy").value("王五"))
                .andExpect(jsonPath("$.rows[0].start").value("一号站"))
                .andExpect(jsonPath("$.rows[0].end").value("二号站"))
                .andExpect(jsonPath("$.rows[1].taskCode").value("RO" + s))
                .andExpect(jsonPath("$.rows[1].goodName1").value("钢丝"))
                .andExpect(jsonPath("$.rows[1].createBy").value("李四"))
                .andExpect(jsonPath("$.rows[1].start").value("二号站"))
                .andExpect(jsonPath("$.rows[1].end").value(nullValue()));
    }

    @Test
    void testCallAgvAnswersSuccess() throws Exception {
        postJson("testCallAgv", "{}").andExpect(jsonPath("$.code").value(200));
    }

    @Test
    void inTrackingJoinsStackerTasksAndShowsNewestWarning() throws Exception {
        String s = String.valueOf(System.nanoTime());
        jdbcTemplate.update("INSERT INTO base_goods (good_no, good_name, specifications) VALUES (?, '铜杆', '8mm')", "G" + s);
        long good = id("SELECT id FROM base_goods WHERE good_no = ?", "G" + s);
        // Order lines give the quantities reported as actualQty: 5 for box A and 7 for box B.
        jdbcTemplate.update("INSERT INTO busin_in_order_d (order_no, line_status, box_id, good_id, qty, batch_no) VALUES (?, 2, ?, ?, 5, 'B1'), (?, 2, ?, ?, 7, 'B1')",
                "ORD" + s, "A" + s, good, "ORD" + s, "B" + s, good);
        // the in-tasks name the receiving line (as confirmReceivingNew stores them), which names the order
        jdbcTemplate.update("INSERT INTO busin_in_receiving_d (order_no, line_id, upper_order_no, box_id) VALUES (?, '1', ?, ?), (?, '2', ?, ?)", "SH" + s, "ORD" + s, "A" + s, "SH" + s, "ORD" + s, "B" + s);
        // In-task D (box A) supplies dest D1 and target area T2, which come back as
        // stackerDestLocation and tunnel.
        jdbcTemplate.update("INSERT INTO wcs_base_in_task_info (task_code, box_id, status, dest, target_area_no, product_code, upper_order_no, upper_order_line_id) VALUES "
                + "(?, ?, 1, 'D1', 'T2', ?, ?, '1'), (?, ?, 1, 'D2', 'T2', ?, ?, '2')", "D" + s, "A" + s, "G" + s, "SH" + s, "E" + s, "B" + s, "G" + s, "SH" + s);
        long in1 = id("SELECT id FROM wcs_base_in_task_info WHERE box_id = ?", "A" + s);
        // Only box A gets a container row, and its location 3 comes back as the string "3" in
        // wcsLocationId.
        jdbcTemplate.update("INSERT INTO base_container_info (box_id, task_id, location, in_out_state) VALUES (?, ?, 3, '1')", "A" + s, in1);
        // one in-task is joined by the id list, the other by the task code alone (as the stacker scan leaves it)
        jdbcTemplate.update("INSERT INTO wcs_agv_task_info (task_code, task_type, tray_code, state, task_status, wcs_base_task_info_id, wcs_base_task_info_task_code, tunnel, create_time) VALUES (?, 1, ?, '1', 2, ?, ?, 'agv', NOW())",
                "AI" + s, "A" + s + ",B" + s, String.valueOf(in1), "E" + s);
        // A filter path yields a list, and Spring's value() unwraps it only when it has exactly
        // one element, so each tray must match a single row.
        String a = "$.rows[?(@.trayCode == 'A" + s + "')]";
        String key = "W-A" + s;
        // The warning list is keyed by "W-" plus the tray code, and the row should show its last
        // entry.
        WarnInfo.warnInfoMap.put(key, Arrays.asList("旧告警", "新告警"));
        try {
            // With page size 1, total still counts both rows while the page holds one.
            postJson("getInAllInfo?pageNum=1&pageSize=1", "{\"orderNo\":\"ORD" + s + "\"}")
                    .andExpect(jsonPath("$.total").value(2))
                    .andExpect(jsonPath("$.rows.length()").value(1));
            // The expected tunnel is T2 from the in-task, not the AGV task's own 'agv'.
            postJson("getInAllInfo", "{\"taskCode\":\"AI" + s + "\"}")
                    .andExpect(jsonPath("$.total").value(2))
                    .andExpect(jsonPath(a + ".productName").value("铜杆"))
                    .andExpect(jsonPath(a + ".orderNo").value("ORD" + s))
                    .andExpect(jsonPath("$.rows[?(@.trayCode == 'B" + s + "')].actualQty").value(7.0))
                    .andExpect(jsonPath(a + ".actualQty").value(5.0))
                    .andExpect(jsonPath(a + ".tunnel").value("T2"))
                    .andExpect(jsonPath(a + ".stackerDestLocation").value("D1"))
                    .andExpect(jsonPath(a + ".wcsLocationId").value("3"))
                    .andExpect(jsonPath(a + ".warnInfo").value("新告警"));
        } finally {
            WarnInfo.warnInfoMap.remove(key);
        }
    }

    @Test
    void outTrackingShowsOutTaskColumnsAndNewestWarning() throws Exception {
        String s = String.valueOf(System.nanoTime());
        // Both out-tasks share code D. Only box A carries a target area and a wave flag.
        jdbcTemplate.update("INSERT INTO wcs_base_out_task_info (task_code, box_id, status, souce, station_no, target_area_no, wave_flag, product_name) VALUES "
                + "(?, ?, 2, 'L1', 'ST1', 'A2', 'W9', '钢丝'), (?, ?, 2, 'L2', 'ST1', NULL, NULL, '钢丝')", "D" + s, "A" + s, "D" + s, "B" + s);
        long out1 = id("SELECT id FROM wcs_base_out_task_info WHERE box_id = ?", "A" + s);
        long out2 = id("SELECT id FROM wcs_base_out_task_info WHERE box_id = ?", "B" + s);
        // Container location 0 must come back as the string "0".
        jdbcTemplate.update("INSERT INTO base_container_info (box_id, location) VALUES (?, 0)", "A" + s);
        jdbcTemplate.update("INSERT INTO wcs_agv_task_info (task_code, task_type, tray_code, state, task_status, wcs_base_task_info_id, tunnel, create_time) VALUES (?, 2, ?, '2', 2, ?, 'T1', NOW())",
                "AO" + s, "A" + s + ",B" + s, out1 + "," + out2);
        String key = "W-B" + s;
        WarnInfo.warnInfoMap.put(key, Arrays.asList("旧告警", "新告警"));
        try {
            // taskStation comes from station_no, and agvTaskCode comes from the linking AGV task.
            postJson("getOutAllInfo", "{\"taskCode\":\"AO" + s + "\"}")
                    .andExpect(jsonPath("$.total").value(2))
                    .andExpect(jsonPath("$.rows[?(@.boxId == 'A" + s + "')].targetAreaNo").value("A2"))
                    .andExpect(jsonPath("$.rows[?(@.boxId == 'A" + s + "')].waveFlag").value("W9"))
                    .andExpect(jsonPath("$.rows[?(@.boxId == 'A" + s + "')].taskStation").value("ST1"))
                    .andExpect(jsonPath("$.rows[?(@.boxId == 'A" + s + "')].agvTaskCode").value("AO" + s))
                    .andExpect(jsonPath("$.rows[?(@.boxId == 'A" + s + "')].wcsLocationId").value("0"))
                    .andExpect(jsonPath("$.rows[?(@.boxId == 'B" + s + "')].warnInfo").value("新告警"));
        } finally {
            WarnInfo.warnInfoMap.remove(key);
        }
    }
}
