/*
 * Drives the point-to-point endpoints through MockMvc against the database shared through
 * BaseContextTest. Each test seeds rows with jdbcTemplate, makes its calls, and then reads back
 * what the call wrote. Station numbers carry a System.nanoTime() suffix so that rows from earlier
 * runs never match. The helpers station, lockFlag, task and record each write or read one table,
 * keyed by those numbers. Within a test the order of calls matters: a first task locks its start
 * station, so a second call from the same start is refused. The last test runs two main methods
 * with System.out captured and checks the order of the lines they print.
 */
package com.melrelia.rcs;

import com.melrelia.BaseContextTest;
import com.melrelia.rcs.xinJingsong.AsyncExecutionExample;
import com.melrelia.rcs.xinJingsong.utils.AgvServiceClient;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.xpath;

/**
 * /pointToPoint, TestAGVController's /api answers, /wcs/js, /mes/js and /test/mes/js; the mains.
 */
class PointToPointTest extends BaseContextTest {

    /**
     * Inserts one base_station row whose station code is the number prefixed with "C-". That is
     * why the expected positions read like "00-C-" + s + "-1". The number is returned so the
     * result can be used directly as a start or end. type may be null; tests seed lockFlag 0 and
     * expect 1 once a task has taken the station.
     */
    private String station(String no, Integer type, int lockFlag, String level, String area, String remark) {
        jdbcTemplate.update("INSERT INTO base_station(station_no, station_code, station_area, station_type, lock_flag, level, remark) VALUES (?,?,?,?,?,?,?)",
                no, "C-" + no, area, type, lockFlag, level, remark);
        return no;
    }

    /**
     * queryForObject throws if the station row is missing, and unboxing to int fails on a null
     * lock_flag, so the station must exist with a flag set.
     */
    private int lockFlag(String no) {
        return jdbcTemplate.queryForObject("SELECT lock_flag FROM base_station WHERE station_no = ?", Integer.class, no);
    }

    /**
     * queryForMap needs exactly one matching row; a second task from the same start would make it
     * throw, which is one reason every test uses a fresh start number.
     */
    private Map<String, Object> task(String startNo) {
        return jdbcTemplate.queryForMap("SELECT * FROM wcs_agv_task_info WHERE location_start_code = ?", startNo);
    }

    /**
     * Same one-row rule as task, applied to the point_to_point record written alongside or instead
     * of the AGV task.
     */
    private Map<String, Object> record(String startNo) {
        return jdbcTemplate.queryForMap("SELECT * FROM point_to_point WHERE start_station_no = ?", startNo);
    }

    /**
     * trays is appended after endStationNo, so it must be empty or begin with a comma. Example:
     * json("a", "b", "") gives {"startStationNo":"a","endStationNo":"b"}. Values are not escaped,
     * so they must not contain quotes.
     */
    private String json(String start, String end, String trays) {
        return "{\"startStationNo\":\"" + start + "\",\"endStationNo\":\"" + end + "\"" + trays + "}";
    }

    @Test
    void queryStationByAreaGivesOneStationPerRemark() throws Exception {
        // The area name is unique per run, so only the three stations inserted below belong to it.
        String s = "P2A" + System.nanoTime();
        station(s + "a", null, 0, "1", s, "r1");
        station(s + "b", null, 0, "1", s, "r1");
        station(s + "c", null, 0, "1", s, "r2");
        // a and b share remark r1 and c has r2. The expected data holds only a and c, so the
        // answer keeps one station per remark, a for r1. Either order of the two is accepted.
        mockMvc.perform(get("/pointToPoint/queryStationByArea/" + s))
                .andExpect(jsonPath("$.code").value(200))
                .andExpect(jsonPath("$.data", containsInAnyOrder(s + "a", s + "c")));
    }

    @Test
    void testAgvControllerGivesFixedAnswers() throws Exception {
        // These /api paths need no seeded rows; only the first vehicle's status and x are checked.
        mockMvc.perform(get("/api/Vehicle/GetAllVehicleStatus"))
                .andExpect(jsonPath("$[0].status").value("06"))
                .andExpect(jsonPath("$[0].x").value(1));
        // interCode is arbitrary here; the answer does not depend on it.
        mockMvc.perform(post("/api/InterfaceTask/CancelTask").contentType(MediaType.APPLICATION_JSON).content("{\"interCode\":\"X\"}"))
                .andExpect(jsonPath("$.result").value(true))
                .andExpect(jsonPath("$.explain").value("任务已取消"));
        mockMvc.perform(post("/api/InterfaceTask/SendTask").contentType(MediaType.APPLICATION_JSON).content("{\"interCode\":\"X\"}"))
                .andExpect(jsonPath("$.result").value(true))
                .andExpect(jsonPath("$.explain").value("接收陈工"));
    }

    @Test
    void releaseTaskSavesOutboundTask() throws Exception {
        // Only the source station number is unique. The target "T" may repeat across runs, which
        // is harmless because task() looks the row up by start.
        String s = "P2R" + System.nanoTime();
        String body = "{\"sourceBS\":{\"stationNo\":\"" + s + "\",\"stationCode\":\"CS\",\"level\":\"1\"},"
                + "\"targetBS\":{\"stationNo\":\"T\",\"stationCode\":\"CT\",\"level\":\"2\"},"
                + "\"agvTaskType\":\"PICK_AND_DROP\",\"stackerTaskId\":\"STK1\",\"bosIds\":\"B1,B2\"}";
        // The generated task code comes back in $.data. It is pulled from the raw body with
        // JsonPath so it can be compared with the saved row.
        String code = com.jayway.jsonpath.JsonPath.read(mockMvc.perform(post("/wcs/js/releaseTask").contentType(MediaType.APPLICATION_JSON).content(body))
                .andExpect(jsonPath("$.code").value(200))
                .andReturn().getResponse().getContentAsString(), "$.data");
        Map<String, Object> t = task(s);
        assertEquals(code, t.get("task_code"));
        // releaseTask stores task_type 2, whereas pointToPont below stores 3.
        assertEquals(2, ((Number) t.get("task_type")).intValue());
        // Positions are "00-" + stationCode + "-" + level: source code CS at level 1 gives
        // "00-CS-1", target CT at level 2 gives "00-CT-2".
        assertEquals("00-CS-1", t.get("start"));
        assertEquals("00-CT-2", t.get("end"));
        // stackerTaskId lands in wcs_base_task_info_id, and bosIds is kept unchanged as tray_code.
        assertEquals("STK1", t.get("wcs_base_task_info_id"));
        assertEquals("B1,B2", t.get("tray_code"));
    }

    @Test
    void pointToPontLocksStartAndSavesPickAndDropTask() throws Exception {
        // Start at level 1 and end at level 2, both in area P2 with no station type.
        String s = station("P2P" + System.nanoTime(), null, 0, "1", "P2", null);
        String e = station(s + "e", null, 0, "2", "P2", null);
        // Inside and outside tray codes are sent as separate nodes.
        mockMvc.perform(post("/wcs/js/pointToPont").contentType(MediaType.APPLICATION_JSON)
                        .content(json(s, e, ",\"insideTrayNodeDetails\":{\"trayCode\":\"I1\"},\"outsideTrayNodeDetails\":{\"trayCode\":\"O1\"}")))
                .andExpect(jsonPath("$.code").value(200));
        // The call sets the start's lock_flag to 1, and that lock is what makes the second call
        // below fail.
        assertEquals(1, lockFlag(s));
        Map<String, Object> t = task(s);
        assertEquals(3, ((Number) t.get("task_type")).intValue());
        assertEquals("3", t.get("get_put_type"));
        // Built from station code "C-" + s and level 1: for s = "P2P123" the start is
        // "00-C-P2P123-1".
        assertEquals("00-C-" + s + "-1", t.get("start"));
        assertEquals("00-C-" + e + "-2", t.get("end"));
        // The inside tray code comes first, then the outside one, joined by a comma.
        assertEquals("I1,O1", t.get("tray_code"));
        // The point_to_point record carries the same task code as the AGV task.
        assertEquals(t.get("task_code"), record(s).get("task_code"));
        // the start is now taken: a second call is refused
        mockMvc.perform(post("/wcs/js/pointToPont").contentType(MediaType.APPLICATION_JSON)
                        .content(json(s, e, ",\"trayNodeDetails\":{\"trayCode\":\"I2\"}")))
                .andExpect(jsonPath("$.code").value(400))
                .andExpect(jsonPath("$.msg").value("执行错误，请查询日志两点纯搬运，起始位已被锁定！" + s));
    }

    @Test
    void pointToPontRefusesMissingTraysAndUnknownStations() throws Exception {
        // The same station serves as start and end in both refused calls.
        String s = station("P2N" + System.nanoTime(), null, 0, "1", "P2", null);
        // No tray node at all: the call is refused on the empty tray details, before stations are
        // compared.
        mockMvc.perform(post("/wcs/js/pointToPont").contentType(MediaType.APPLICATION_JSON).content(json(s, s, "")))
                .andExpect(jsonPath("$.msg").value("执行错误，请查询日志盘具信息为空"));
        // The end s + "x" was never inserted, so the station lookup fails.
        mockMvc.perform(post("/wcs/js/pointToPont").contentType(MediaType.APPLICATION_JSON)
                        .content(json(s, s + "x", ",\"trayNodeDetails\":{\"trayCode\":\"T\"}")))
                .andExpect(jsonPath("$.msg").value("执行错误，请查询日志接驳口信息获取失败！"));
        // Neither refused call locked the start or wrote a point_to_point record.
        assertEquals(0, lockFlag(s));
        assertEquals(0, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM point_to_point WHERE start_station_no = ?", Integer.class, s));
    }

    @Test
    void pointToPontOnlyRecordsWhenDictionarySaysSo() throws Exception {
        String s = station("P2D" + System.nanoTime(), null, 0, "1", "P2", null);
        String e = station(s + "e", null, 0, "2", "P2", null);
        // A station_create_agv_task dictionary row labelled with the start's station code "C-" + s
        // and valued '1' switches the call to writing only a record.
        jdbcTemplate.update("INSERT INTO sys_dict_data(dict_label, dict_value, dict_type) VALUES (?, '1', 'station_create_agv_task')", "C-" + s);
        mockMvc.perform(post("/wcs/js/pointToPont").contentType(MediaType.APPLICATION_JSON)
                        .content(json(s, e, ",\"trayNodeDetails\":{\"trayCode\":\"T1\",\"createBy\":\"pda\"}")))
                .andExpect(jsonPath("$.code").value(200));
        // task_code holds a fixed text instead of a generated code, because no AGV task is made in
        // this mode.
        Map<String, Object> r = record(s);
        assertEquals("未生成", r.get("task_code"));
        assertEquals("pda", r.get("create_by"));
        // The tray node is stored as JSON with createBy before trayCode, the reverse of the order
        // sent.
        assertEquals("{\"createBy\":\"pda\",\"trayCode\":\"T1\"}", r.get("inside_tray_node"));
        // With no task made, the start stays unlocked and wcs_agv_task_info gains no row.
        assertEquals(0, lockFlag(s));
        assertEquals(0, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM wcs_agv_task_info WHERE location_start_code = ?", Integer.class, s));
    }

    @Test
    void pointToPontToEndTwoGoesToNewestFreeBillingStation() throws Exception {
        String s = station("P2B" + System.nanoTime(), null, 0, "1", "P2", null);
        // bill is a free station of type 2. The next line adds a locked type-2 station, which must
        // be passed over even though it was inserted later.
        String bill = station(s + "b", 2, 0, "2", "P2", null);
        station(s + "x", 2, 1, "2", "P2", null);
        // endStationNo "2" is not a station number. The service resolves it to a free station of
        // type 2.
        mockMvc.perform(post("/wcs/js/pointToPont").contentType(MediaType.APPLICATION_JSON)
                        .content(json(s, "2", ",\"trayNodeDetails\":{\"trayCode\":\"T1\"}")))
                .andExpect(jsonPath("$.code").value(200));
        // The resolved station number, not "2", ends up in location_end_code.
        assertEquals(bill, task(s).get("location_end_code"));
        // leave no free billing station behind for other tests
        jdbcTemplate.update("UPDATE base_station SET lock_flag = 1 WHERE station_no = ?", bill);
    }

    @Test
    void mesPointToPontTakesAndAnswersXml() throws Exception {
        // An XML body with root PointToPontVo; the answer is also XML, with root AjaxResult.
        String s = station("P2X" + System.nanoTime(), null, 0, "1", "P2", null);
        String e = station(s + "e", null, 0, "2", "P2", null);
        String xml = "<PointToPontVo><startStationNo>" + s + "</startStationNo><endStationNo>" + e + "</endStationNo>"
                + "<trayNodeDetails><trayCode>X1</trayCode></trayNodeDetails></PointToPontVo>";
        mockMvc.perform(post("/mes/js/mesPointToPont").contentType(MediaType.APPLICATION_XML).accept(MediaType.APPLICATION_XML).content(xml))
                .andExpect(xpath("/AjaxResult/code").string("200"));
        // The single tray X1 becomes tray_code, and the start is locked as on the JSON path.
        assertEquals("X1", task(s).get("tray_code"));
        assertEquals(1, lockFlag(s));
    }

    @Test
    void testMesPointToPontSavesTaskAndHistoryWithSimulatedAnswer() throws Exception {
        String s = station("P2T" + System.nanoTime(), null, 0, "1", "P2", null);
        String e = station(s + "e", null, 0, "2", "P2", null);
        // No tray node is sent to the /test path.
        String xml = "<PointToPontVo><startStationNo>" + s + "</startStationNo><endStationNo>" + e + "</endStationNo></PointToPontVo>";
        mockMvc.perform(post("/test/mes/js/mesPointToPont").contentType(MediaType.APPLICATION_XML).accept(MediaType.APPLICATION_XML).content(xml))
                .andExpect(xpath("/AjaxResult/code").string("200"));
        Map<String, Object> t = task(s);
        // tray_code "1" is filled in by the test endpoint's simulated answer although the request
        // had no tray.
        assertEquals("1", t.get("tray_code"));
        assertEquals("00-C-" + e + "-2", t.get("end"));
        // Exactly one copy of the task is written to the history table.
        assertEquals(1, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM wcs_agv_task_info_his WHERE task_code = ?", Integer.class, t.get("task_code")));
        assertEquals(t.get("task_code"), record(s).get("task_code"));
    }

    /** The two mains; the service's own output (polling, logs) is printed in between. */
    @Test
    void mainsPrintAsWritten() throws Exception {
        // The real stream is kept so the finally block can restore it; otherwise later tests would
        // print into this buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush is on so each println reaches the buffer at once, before the polling loop
        // reads it.
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            AgvServiceClient.main(new String[0]);
            AsyncExecutionExample.main(new String[0]);
            // AsyncExecutionExample finishes on another thread. The loop polls at most 50 times,
            // 100 ms apart (about 5 s), for the last line. If that line never appears the loop
            // just ends, and the assertions below fail.
            for (int i = 0; i < 50 && !printed.toString(StandardCharsets.UTF_8).contains("Thread B completed.6"); i++) {
                Thread.sleep(100);
            }
        } finally {
            System.setOut(out);
        }
        List<String> lines = printed.toString(StandardCharsets.UTF_8).lines().toList();
        // The task code printed by AgvServiceClient must be exactly 32 letters or digits.
        assertTrue(lines.stream().anyMatch(l -> l.matches("Generated Task Code: [A-Za-z0-9]{32}")));
        int a = lines.indexOf("Method A completed."), c = lines.indexOf("ccc"), b = lines.indexOf("Thread B completed.6");
        // indexOf gives -1 for a missing line, so the chain 0 <= a < c < b holds only if all three
        // lines are present and in this order. Failures print every captured line.
        assertTrue(0 <= a && a < c && c < b, lines.toString());
    }
}
