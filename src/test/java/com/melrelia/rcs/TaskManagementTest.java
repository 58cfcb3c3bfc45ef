/*
 * Exercises the task management endpoints under /agv/task, mostly by inserting wcs_agv_task_info
 * rows with insertTask, calling through postJson or failure, and reading the rows back. Some
 * checks go to the HTTP server whose port AGV gives, through agvStandIn. One test points
 * AGVProperties at a local HttpServer for a single call. Tests that change shared state (the AGV
 * url, AGVTask.taskSwitch) put it back in finally blocks. Task codes registered on the AGV side
 * are cancelled at the end so they are not left held.
 */
package com.melrelia.rcs;

import com.melrelia.BaseContextTest;
import com.melrelia.rcs.properties.AGVProperties;
import com.melrelia.rcs.task.AGVTask;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.not;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * The task management calls under /agv/task.
 */
class TaskManagementTest extends BaseContextTest {

    /**
     * Injected so one test can redirect the AGV url and restore it.
     */
    @Autowired
    private AGVProperties agvProperties;

    /**
     * Inserts a type-1 task with state '1' and is_execute 0 and returns its generated id, which
     * the endpoints take as interCode or ids. Tests name status 2 issued and status 1 generated.
     */
    private int insertTask(String taskCode, String trayCode, int taskStatus) {
        jdbcTemplate.update("INSERT INTO wcs_agv_task_info (task_code, tray_code, task_type, task_status, state, start, end, is_execute, create_time, update_time) VALUES (?, ?, 1, ?, '1', 'S', 'E', 0, NOW(), NOW())",
                taskCode, trayCode, taskStatus);
        // The lookup by task_code needs the code to be unique, which the nanoTime suffix in every
        // caller gives.
        return jdbcTemplate.queryForObject("SELECT id FROM wcs_agv_task_info WHERE task_code = ?", Integer.class, taskCode);
    }

    private Map<String, Object> task(int id) {
        return jdbcTemplate.queryForMap("SELECT * FROM wcs_agv_task_info WHERE id = ?", id);
    }

    /**
     * Posts straight to AGV's port, bypassing the application, to see what that server holds for
     * an InterCode.
     */
    private String agvStandIn(String path, String body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + AGV.getAddress().getPort() + path))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
    }

    @Test
    void sendTaskBuildsGeneratedTaskFromSignalLocation() throws Exception {
        long n = System.nanoTime();
        // n % 800000 is 0 to 799999, so the signal is 100000 to 899999. For example, n = 1234567
        // gives 434567 and a signal of 534567. Adding 900000 below always reaches at least
        // 1000000, a value no seeded location has.
        int signal = 100000 + (int) (n % 800000);
        String tray = "J3-" + n;
        // The first location has location_column equal to the signal and location_row J3R; the
        // second has station_flag 1 and no column.
        jdbcTemplate.update("INSERT INTO wcs_base_location (location_code, tunnel, location_row, location_column, location_status, station_flag) VALUES (?, 'x', ?, ?, 0, 0), (?, 'x', ?, NULL, 0, 1)",
                "J3S" + n, "J3R" + n, String.valueOf(signal), "J3E" + n, "J3T" + n);

        postJson("sendTask", "{\"signalType\":" + signal + ",\"trayCode\":\"" + tray + "\"}")
                .andExpect(jsonPath("$.code").value(200));

        Map<String, Object> row = jdbcTemplate.queryForMap("SELECT * FROM wcs_agv_task_info WHERE tray_code = ?", tray);
        // start is the location_row of the location whose column equals the signal.
        assertEquals("J3R" + n, row.get("start"));
        assertNotNull(row.get("end"));
        assertEquals(1, row.get("task_status"));
        assertEquals(1, row.get("task_type"));
        // New tasks get status 1, type 1 and a code starting with "AGV".
        assertTrue(((String) row.get("task_code")).startsWith("AGV"));

        // A signal with no matching column is refused.
        assertEquals("信号不合法", failure("sendTask", "{\"signalType\":" + (signal + 900000) + ",\"trayCode\":\"" + tray + "\"}"));
    }

    @Test
    void getAgvInfoListsStandInVehicles() throws Exception {
        // The vehicle list comes from the AGV side and is expected to contain code "1".
        mockMvc.perform(get("/agv/task/getAgvInfo"))
                .andExpect(jsonPath("$.code").value(200))
                .andExpect(jsonPath("$.data[*].code").value(hasItem("1")))
                .andExpect(jsonPath("$.data[0].status").exists());
    }

    @Test
    void bigScreenSumsOfflineTimeOfLastDaysAndListsVehicles() throws Exception {
        String code = "J6-" + System.nanoTime();
        // Two status rows from yesterday: '07' at 10:00:00 and '06' at 36125 s after midnight,
        // i.e. 10:02:05. The expected total is their gap, 125 s, shown as 2 minutes 5 seconds.
        jdbcTemplate.update("INSERT INTO wcs_agv_status (code, status, create_time) VALUES (?, '07', CURDATE() - INTERVAL 1 DAY + INTERVAL 10 HOUR), (?, '06', CURDATE() - INTERVAL 1 DAY + INTERVAL 36125 SECOND)", code, code);

        mockMvc.perform(get("/agv/task/bigScreen"))
                .andExpect(jsonPath("$.code").value(200))
                .andExpect(jsonPath("$.data.divideNumBoList[?(@.code == '" + code + "')].totalTime").value(hasItem("2分钟5秒")))
                .andExpect(jsonPath("$.data.agvInfoList[*].code").value(hasItem("1")))
                .andExpect(jsonPath("$.data.locationNum").exists());
    }

    @Test
    void cancelTaskCancelsOnlyIssuedTasks() throws Exception {
        long n = System.nanoTime();
        int issued = insertTask("J7A" + n, "J7", 2);
        int generated = insertTask("J7B" + n, "J7", 1);

        // interCode is the numeric row id, not the task code.
        postJson("cancelTask", "{\"interCode\":" + issued + "}")
                .andExpect(jsonPath("$.code").value(200))
                .andExpect(jsonPath("$.data.result").value(true));
        Map<String, Object> row = task(issued);
        // A cancelled task gets status 4 and error_code "1", and its state is cleared.
        assertEquals(4, row.get("task_status"));
        assertEquals("1", row.get("error_code"));
        assertNull(row.get("state"));

        assertEquals("任务已经取消过了", failure("cancelTask", "{\"interCode\":" + issued + "}"));
        // A status-1 task is refused and keeps its status.
        assertEquals("该任务没有被AGV执行，无需取消", failure("cancelTask", "{\"interCode\":" + generated + "}"));
        assertEquals(1, task(generated).get("task_status"));

        // the AGV system refuses the cancel: asked once, the task stays issued
        int refused = insertTask("J7C" + n, "J7", 2);
        // Port 0 lets the system choose a free port.
        HttpServer agv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        agv.createContext("/", ex -> {
            // Every request gets the same refusal, whatever its path.
            byte[] answer = "{\"result\":false,\"explain\":\"任务已完成\"}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, answer.length);
            ex.getResponseBody().write(answer);
            ex.close();
        });
        agv.start();
        String url = agvProperties.getUrl();
        // The original url is saved first so the finally block can restore it.
        agvProperties.setUrl("http://127.0.0.1:" + agv.getAddress().getPort());
        try {
            // The call runs under a 10 s limit so a hanging AGV request fails the test instead of
            // blocking. The message joins a fixed prefix with the explain text of the answer.
            assertEquals("AGV取消任务失败：任务已完成", assertTimeoutPreemptively(Duration.ofSeconds(10), () -> failure("cancelTask", "{\"interCode\":" + refused + "}")));
        } finally {
            // The url is restored before the server stops, even if the assertion failed.
            agvProperties.setUrl(url);
            agv.stop(0);
        }
        // A refused cancel leaves the task issued.
        assertEquals(2, task(refused).get("task_status"));
    }

    @Test
    void switchOnSendsTopTaskOnceAndSwitchOffSendsNothing() throws Exception {
        // Kept so the switch can be set back to its value before the test.
        boolean before = AGVTask.taskSwitch;
        long n = System.nanoTime();
        int id = insertTask("J8A" + n, "J8", 1);
        // A very high priority puts this task ahead of other waiting ones.
        jdbcTemplate.update("UPDATE wcs_agv_task_info SET priority = 2000000000 WHERE id = ?", id);
        // already issued, and first in the order if the status were not looked at
        int issued = insertTask("J8X" + n, "J8", 2);
        // The issued task ranks higher still, so only the status check keeps it from being sent.
        jdbcTemplate.update("UPDATE wcs_agv_task_info SET priority = 2100000000 WHERE id = ?", issued);
        try {
            postJson("startOrStopSendTaskToAgv", "{\"startOrStop\":false}").andExpect(jsonPath("$.code").value(200));
            // Gives the sender 1.5 s in which it could have run; with the switch off nothing must
            // be sent.
            Thread.sleep(1500);
            assertEquals(0, task(id).get("is_execute"));

            postJson("startOrStopSendTaskToAgv", "{\"startOrStop\":true}").andExpect(jsonPath("$.code").value(200));
            assertTrue(AGVTask.taskSwitch);
            // Polls up to 50 times, 100 ms apart (about 5 s), for the sender to mark the task.
            for (int i = 0; i < 50 && !Integer.valueOf(1).equals(task(id).get("is_execute")); i++) {
                Thread.sleep(100);
            }
            assertEquals(1, task(id).get("is_execute"));
            // The higher-priority task with status 2 is not sent again.
            assertEquals(0, task(issued).get("is_execute"));
        } finally {
            // Restores the switch through the endpoint, which the check after the block confirms.
            postJson("startOrStopSendTaskToAgv", "{\"startOrStop\":" + before + "}");
        }
        assertEquals(before, AGVTask.taskSwitch);
        // the stand-in holds it: the same InterCode is refused as already there
        assertTrue(agvStandIn("/api/InterfaceTask/SendTask", "{\"InterCode\":\"J8A" + n + "\"}").contains("已存在"));
        // Cancels J8A on the AGV side so the code is not left held.
        agvStandIn("/api/InterfaceTask/CancelTask", "{\"InterCode\":\"J8A" + n + "\"}");
    }

    @Test
    void saveTaskLocksStartStationGroupAndSavesOutTask() throws Exception {
        long n = System.nanoTime();
        String group = "J9G" + n;
        // Two stations share code group, in rows 1 and 2 with priority 7; the end station is at
        // level 2.
        jdbcTemplate.update("INSERT INTO base_station (station_no, station_code, station_row, level, priority, lock_flag) VALUES (?, ?, '1', '1', 7, 0), (?, ?, '2', '1', 7, 0), (?, ?, '1', '2', NULL, 0)",
                group + "-1", group, group + "-2", group, "J9E" + n, "J9EC" + n);
        String body = "{\"start\":\"A\",\"end\":\"B\",\"trayCode\":\"J9-" + n + "\",\"locationStartCode\":\"" + group + "-1\",\"locationEndCode\":\"J9E" + n + "\"}";

        // The response body is the new task code as plain text.
        String taskCode = postJson("saveTask", body).andExpect(status().isOk()).andReturn().getResponse().getContentAsString();

        Map<String, Object> row = jdbcTemplate.queryForMap("SELECT * FROM wcs_agv_task_info WHERE task_code = ?", taskCode);
        assertEquals("J9-" + n, row.get("tray_code"));
        // Start at level 1 and end at level 2 give agv_task_type 0; same levels give 1 in the next
        // test.
        assertEquals(0, row.get("agv_task_type"));
        assertEquals(1, row.get("task_status"));
        // The priority is taken from the start station.
        assertEquals(7, row.get("priority"));
        // Both stations sharing the group code are locked, not only the start.
        assertEquals(List.of(1, 1), jdbcTemplate.queryForList("SELECT lock_flag FROM base_station WHERE station_code = ?", Integer.class, group));

        // the group is locked now: a second task from it is refused
        assertEquals("入库任务占用起始接驳口失败！接驳口编码：" + group + "-1", failure("saveTask", body.replace("J9-", "J9X-")));
        // The refused call saved nothing.
        assertEquals(0, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM wcs_agv_task_info WHERE tray_code = ?", Integer.class, "J9X-" + n));

        // a group of one station is locked the same way
        jdbcTemplate.update("INSERT INTO base_station (station_no, station_code, station_row, level, lock_flag) VALUES (?, ?, '1', '1', 0)", "J9O" + n, "J9OC" + n);
        // A station whose code no other station shares is locked too.
        postJson("saveTask", body.replace(group + "-1", "J9O" + n).replace("J9-", "J9O-")).andExpect(status().isOk());
        assertEquals(1, jdbcTemplate.queryForObject("SELECT lock_flag FROM base_station WHERE station_no = ?", Integer.class, "J9O" + n));
    }

    @Test
    void saveTaskRulesSameLevelBlankStartAndSameEnds() throws Exception {
        long n = System.nanoTime();
        jdbcTemplate.update("INSERT INTO base_station (station_no, station_code, station_row, level, lock_flag) VALUES (?, ?, '1', '1', 0), (?, ?, '1', '1', 0)",
                "J9L" + n, "J9LC" + n, "J9M" + n, "J9MC" + n);

        String taskCode = postJson("saveTask", "{\"start\":\"A\",\"end\":\"B\",\"locationStartCode\":\"J9L" + n + "\",\"locationEndCode\":\"J9M" + n + "\"}")
                .andReturn().getResponse().getContentAsString();
        // Both stations are at level 1, so agv_task_type is 1 and the start is not locked.
        assertEquals(1, jdbcTemplate.queryForObject("SELECT agv_task_type FROM wcs_agv_task_info WHERE task_code = ?", Integer.class, taskCode));
        assertEquals(0, jdbcTemplate.queryForObject("SELECT lock_flag FROM base_station WHERE station_no = ?", Integer.class, "J9L" + n));

        // A blank start is rejected with HTTP 400 before the service runs.
        postJson("saveTask", "{\"start\":\" \",\"end\":\"B\",\"trayCode\":\"J9B-" + n + "\"}").andExpect(status().isBadRequest());
        // Equal start and end are refused, and neither call saves a row.
        assertEquals("起始和终点位置相同", failure("saveTask", "{\"start\":\"C\",\"end\":\"C\",\"trayCode\":\"J9B-" + n + "\"}"));
        assertEquals(0, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM wcs_agv_task_info WHERE tray_code = ?", Integer.class, "J9B-" + n));
    }

    @Test
    void removeTaskCancelsIssuedTaskAtAgvAndDeletes() throws Exception {
        long n = System.nanoTime();
        int issued = insertTask("J10A" + n, "J10", 2);
        int generated = insertTask("J10B" + n, "J10", 1);
        // Registers J10A on the AGV side so removing the issued task has something to cancel
        // there.
        agvStandIn("/api/InterfaceTask/SendTask", "{\"InterCode\":\"J10A" + n + "\"}");

        postJson("removeTask", "{\"ids\":" + issued + "}").andExpect(jsonPath("$.code").value(200));
        postJson("removeTask", "{\"ids\":" + generated + "}").andExpect(jsonPath("$.code").value(200));

        // Both rows are deleted, whatever their status.
        assertEquals(0, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM wcs_agv_task_info WHERE id IN (?, ?)", Integer.class, issued, generated));
        // cancelled at the stand-in: the InterCode is free again
        assertTrue(agvStandIn("/api/InterfaceTask/SendTask", "{\"InterCode\":\"J10A" + n + "\"}").contains("\"result\":true"));
        // Cancels the code registered just above, leaving the AGV side clear.
        agvStandIn("/api/InterfaceTask/CancelTask", "{\"InterCode\":\"J10A" + n + "\"}");
    }

    @Test
    void updateTaskChangesGivenFieldsOnly() throws Exception {
        int id = insertTask("J11" + System.nanoTime(), "J11", 1);

        postJson("updateTask", "{\"id\":" + id + ",\"start\":\"S2\",\"end\":\"E2\",\"trayCode\":\"J11B\"}").andExpect(jsonPath("$.code").value(200));
        // Only end is sent, so start and tray_code keep the values from the first update.
        postJson("updateTask", "{\"id\":" + id + ",\"end\":\"E3\"}").andExpect(jsonPath("$.code").value(200));
        Map<String, Object> row = task(id);
        assertEquals("S2", row.get("start"));
        assertEquals("E3", row.get("end"));
        assertEquals("J11B", row.get("tray_code"));

        assertEquals("起始和终点位置相同", failure("updateTask", "{\"id\":" + id + ",\"start\":\"Q\",\"end\":\"Q\"}"));
        // Without an id the call is rejected with 400, and start stays unchanged.
        postJson("updateTask", "{\"start\":\"Q\"}").andExpect(status().isBadRequest());
        assertEquals("S2", task(id).get("start"));
    }

    @Test
    void pageTaskFiltersAndPagesNewestFirst() throws Exception {
        String tray = "J12-" + System.nanoTime();
        // Three status-1 tasks created 10, 9 and 8 minutes ago: -0 is oldest, -2 newest.
        for (int i = 0; i < 3; i++) {
            jdbcTemplate.update("INSERT INTO wcs_agv_task_info (task_code, tray_code, task_type, task_status, create_time) VALUES (?, ?, 1, 1, NOW() - INTERVAL ? MINUTE)",
                    tray + "-" + i, tray, 10 - i);
        }
        // A status-4 row with the same tray, which the status filter must drop.
        jdbcTemplate.update("INSERT INTO wcs_agv_task_info (task_code, tray_code, task_type, task_status, create_time) VALUES (?, ?, 1, 4, NOW())", tray + "-c", tray);

        // Page 1 of size 2 filtered to status 1: total 3, newest first, so -2 then -1.
        postJson("pageTask", "{\"pageNum\":1,\"pageSize\":2,\"taskStatus\":1,\"trayCode\":\"" + tray + "\"}")
                .andExpect(jsonPath("$.total").value(3))
                .andExpect(jsonPath("$.rows.length()").value(2))
                .andExpect(jsonPath("$.rows[0].taskCode").value(tray + "-2"))
                .andExpect(jsonPath("$.rows[1].taskCode").value(tray + "-1"));
        // Without pageNum and pageSize a tray with no rows gives total 0.
        postJson("pageTask", "{\"trayCode\":\"" + tray + "-none\"}")
                .andExpect(jsonPath("$.total").value(0));
    }

    @Test
    void queryAddressListsAgvLocationsOnly() throws Exception {
        long n = System.nanoTime();
        // Only the location whose tunnel is 'agv' may be listed; the T1 location must not.
        jdbcTemplate.update("INSERT INTO wcs_base_location (location_code, tunnel) VALUES (?, 'agv'), (?, 'T1')", "J13A" + n, "J13B" + n);

        postJson("queryAddress", "")
                .andExpect(jsonPath("$.code").value(200))
                .andExpect(jsonPath("$.data[*].locationCode").value(hasItem("J13A" + n)))
                .andExpect(jsonPath("$.data[*].locationCode").value(not(hasItem("J13B" + n))));
    }
}
