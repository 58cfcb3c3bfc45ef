/*
 * Posts scan events to agvOrDdjScanCode through postJson and failure and checks the database
 * effects. agvDdjScanFlag 0 is a PDA scan, which only checks containers. Flag 1 is an AGV scan,
 * which reroutes a load whose tray does not match. Flag 2 is a stacker scan, which creates
 * in-tasks and allocates locations. The stacker case seeds a chain of rows: station locations
 * mapped to end stations, free locations in the same tunnel, containers linked to goods through a
 * coil-specification dictionary entry, order lines, and an AGV task carrying both trays. All keys
 * carry a System.nanoTime() suffix so other runs' rows never match.
 */
package com.melrelia.rcs;

import com.melrelia.BaseContextTest;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

/**
 * POST /agv/task/agvOrDdjScanCode: PDA (flag 0), AGV (1) and stacker (2) scans.
 */
class ScanCodeTest extends BaseContextTest {

    @Test
    void stackerScanReservesInTasksAtWcsWebAndAllocatesLocations() throws Exception {
        long n = System.nanoTime();
        String a = "K" + n + "1", b = "K" + n + "2", tunnel = "T" + n, machine = "M" + n;
        // LS1 (row 2) and LS2 (row 1) are station locations with station_flag 1. LF1 and LF2
        // (columns 12 and 13) have no station_flag and are the free targets expected as
        // destinations. All four share the tunnel.
        jdbcTemplate.update("INSERT INTO wcs_base_location (location_code, tunnel, location_row, location_column, location_layer, lock_flag, location_status, station_flag) VALUES "
                + "(?, ?, '2', '1', '1', 0, 0, 1), (?, ?, '1', '1', '1', 0, 0, 1), (?, ?, '1', '12', '1', 0, 0, NULL), (?, ?, '1', '13', '1', 0, 0, NULL)",
                "LS1-" + n, tunnel, "LS2-" + n, tunnel, "LF1-" + n, tunnel, "LF2-" + n, tunnel);
        // The two end stations share station code EC + n but sit in rows 2 and 1, each pointing to
        // one station location.
        jdbcTemplate.update("INSERT INTO base_station (station_no, station_code, station_type, station_row, lock_flag, status, level, location_code) VALUES (?, ?, 1, '2', 1, 1, '2', ?), (?, ?, 1, '1', 1, 1, '2', ?)",
                "E" + n + "1", "EC" + n, "LS1-" + n, "E" + n + "2", "EC" + n, "LS2-" + n);
        // extend1 holds the specification value SP + n. It links through the coil_specifications
        // dictionary label SPEC + n to base_goods.specifications.
        jdbcTemplate.update("INSERT INTO base_container (container_code, status, extend1) VALUES (?, 1, ?), (?, 1, ?)", a, "SP" + n, b, "SP" + n);
        jdbcTemplate.update("INSERT INTO sys_dict_data (dict_label, dict_value, dict_type) VALUES (?, ?, 'coil_specifications')", "SPEC" + n, "SP" + n);
        jdbcTemplate.update("INSERT INTO base_goods (good_no, good_name, specifications) VALUES (?, '线圈', ?)", "G" + n, "SPEC" + n);
        for (String box : List.of(a, b)) {
            // INSERT ... SELECT takes good_id from base_goods, giving one order line per box with
            // line_status 20 and qty 5.
            jdbcTemplate.update("INSERT INTO busin_in_order_d (order_no, line_status, machine_code, box_id, good_id, qty, batch_no, group_code, create_time) SELECT ?, 20, ?, ?, id, 5, '20261217A1', ?, NOW() FROM base_goods WHERE good_no = ?",
                    "O" + n, machine, box, "GR" + n, "G" + n);
        }
        // The AGV task starts at the machine and ends at E1, carrying both trays in the order a,
        // b.
        jdbcTemplate.update("INSERT INTO wcs_agv_task_info (task_code, task_type, tray_code, task_status, state, get_put_type, location_start_code, location_end_code, tunnel, pda_in_type, create_time) VALUES (?, 1, ?, 3, '4', '7', ?, ?, ?, 0, NOW())",
                "PT" + n, a + "," + b, machine, "E" + n + "1", tunnel);
        // an in-task of another call, still waiting for its own scan
        jdbcTemplate.update("INSERT INTO wcs_base_in_task_info (task_code, box_id, status) VALUES (?, ?, 0)", "W" + n, "WB" + n);

        // Only tray a is scanned, yet in-tasks are expected for both trays of the task.
        postJson("agvOrDdjScanCode", "{\"taskCode\":\"PT" + n + "\",\"trayCode\":\"" + a + "\",\"agvDdjScanFlag\":2,\"pdaInType\":0,\"endStationNo\":\"E" + n + "1\"}")
                .andExpect(jsonPath("$.code").value(200));

        // The new in-task code is read back from the AGV task's wcs_base_task_info_task_code.
        String code = jdbcTemplate.queryForObject("SELECT wcs_base_task_info_task_code FROM wcs_agv_task_info WHERE task_code = ?", String.class, "PT" + n);
        List<Map<String, Object>> inTasks = jdbcTemplate.queryForList("SELECT * FROM wcs_base_in_task_info WHERE task_code = ? ORDER BY id", code);
        // In id order the in-tasks follow tray_code order: a, then b.
        assertEquals(List.of(a, b), inTasks.stream().map(t -> t.get("box_id")).toList());
        assertEquals(List.of(1L, 1L), inTasks.stream().map(t -> t.get("status")).toList());
        // a goes from LS1 to LF1 and b from LS2 to LF2; souce is the column name as it stands.
        assertEquals(List.of("LF1-" + n, "LF2-" + n), inTasks.stream().map(t -> t.get("dest")).toList());
        assertEquals(List.of("LS1-" + n, "LS2-" + n), inTasks.stream().map(t -> t.get("souce")).toList());
        // Each in-task gets a base_container_info row in the tunnel.
        assertEquals(List.of(tunnel, tunnel), jdbcTemplate.queryForList("SELECT i.tunnel FROM base_container_info i JOIN wcs_base_in_task_info t ON t.id = i.task_id WHERE t.task_code = ?", String.class, code));
        // Both order lines move from 20 to 40.
        assertEquals(List.of(40, 40), jdbcTemplate.queryForList("SELECT line_status FROM busin_in_order_d WHERE order_no = ?", Integer.class, "O" + n));
        // The allocated destinations are locked, so another allocation cannot take them.
        assertEquals(List.of(1, 1), jdbcTemplate.queryForList("SELECT lock_flag FROM wcs_base_location WHERE location_code IN (?, ?)", Integer.class, "LF1-" + n, "LF2-" + n));
        // One stock_lot row per scanned box.
        assertEquals(2, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM stock_lot WHERE box_id IN (?, ?)", Integer.class, a, b));
        // The W in-task keeps status 0 and no destination: the scan touched only its own task's
        // rows.
        assertEquals(Map.of("status", 0L), jdbcTemplate.queryForMap("SELECT status FROM wcs_base_in_task_info WHERE task_code = ? AND dest IS NULL", "W" + n));
    }

    @Test
    void pdaScanChecksContainersOnly() throws Exception {
        long n = System.nanoTime();
        String a = "K" + n + "1", b = "K" + n + "2";
        // a has status 0 and b has status 1; only b fails the check.
        jdbcTemplate.update("INSERT INTO base_container (container_code, status) VALUES (?, 0), (?, 1)", a, b);

        // A blank entry next to a does not make the check fail.
        postJson("agvOrDdjScanCode", "{\"containerCodeList\":[\"" + a + "\",\" \"],\"agvDdjScanFlag\":0,\"pdaInType\":0}")
                .andExpect(jsonPath("$.msg").value("校验成功，可进行下一步操作！"));
        // The failure message lists the whole list as sent, not just the failing code.
        assertEquals("托盘码的状态及库存未通过[" + a + ", " + b + "]",
                failure("agvOrDdjScanCode", "{\"containerCodeList\":[\"" + a + "\",\"" + b + "\"],\"agvDdjScanFlag\":0,\"pdaInType\":0}"));
        // An AGV scan with no tray code is refused before any lookup.
        assertEquals("扫描托盘码为空，请重新扫码", failure("agvOrDdjScanCode", "{\"agvDdjScanFlag\":1,\"pdaInType\":1}"));
    }

    @Test
    void agvScanOfForeignTraySendsLoadToExceptionArea() throws Exception {
        long n = System.nanoTime();
        String a = "X" + n + "1", b = "X" + n + "2", c = "X" + n + "3", station = "M" + n + "A";
        // Two stations sharing code MC + n in rows 1 and 2; the AGV task ends at the first one.
        jdbcTemplate.update("INSERT INTO base_station (station_no, station_code, station_row, lock_flag, status, level) VALUES (?, ?, '1', 0, 1, '1'), (?, ?, '2', 0, 1, '1')",
                station, "MC" + n, "M" + n + "B", "MC" + n);
        // A free station in area 5, which serves as the exception area this test expects the load
        // to go to.
        jdbcTemplate.update("INSERT INTO base_station (station_no, station_code, station_area, station_row, lock_flag, status, level) VALUES (?, ?, '5', '1', 0, 1, '2')", "Z" + n, "ZC" + n);
        // c is the only container not on the task's tray list.
        jdbcTemplate.update("INSERT INTO base_container (container_code, status) VALUES (?, 1), (?, 1), (?, 0)", a, b, c);
        jdbcTemplate.update("INSERT INTO wcs_agv_task_info (task_code, task_type, tray_code, task_status, state, get_put_type, location_end_code, agv_id, create_time) VALUES (?, 1, ?, 3, '4', '6', ?, '3', NOW())",
                "F" + n, a + "," + b, station);

        // AGV scan (flag 1) of c while the task carries a, b.
        postJson("agvOrDdjScanCode", "{\"taskCode\":\"F" + n + "\",\"trayCode\":\"" + c + "\",\"agvDdjScanFlag\":1,\"pdaInType\":1,\"endStationNo\":\"" + station + "\"}")
                .andExpect(jsonPath("$.code").value(200));

        // A new task with get_put_type '7' carrying the original trays starts where the load
        // stands and keeps agv_id 3.
        Map<String, Object> thrown = jdbcTemplate.queryForMap("SELECT * FROM wcs_agv_task_info WHERE tray_code = ? AND get_put_type = '7'", a + "," + b);
        assertEquals(station, thrown.get("location_start_code"));
        assertEquals("3", thrown.get("agv_id"));
        assertTrue(((String) thrown.get("msg")).contains("扫描的盘具码与AGV任务不符，请人工处理"));
        // Its end is a station in area 5.
        assertEquals("5", jdbcTemplate.queryForObject("SELECT station_area FROM base_station WHERE station_no = ?", String.class, thrown.get("location_end_code")));
        // The original trays' containers are set back to status 0.
        assertEquals(List.of(0, 0), jdbcTemplate.queryForList("SELECT status FROM base_container WHERE container_code IN (?, ?)", Integer.class, a, b));
        // No task is made for the scanned tray c.
        assertTrue(jdbcTemplate.queryForList("SELECT 1 FROM wcs_agv_task_info WHERE tray_code LIKE ?", "%" + c + "%").isEmpty());
    }
}
