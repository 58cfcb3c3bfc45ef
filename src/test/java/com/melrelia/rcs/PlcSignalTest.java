package com.melrelia.rcs;

import com.github.xingshuangs.iot.protocol.s7.enums.EPlcType;
import com.github.xingshuangs.iot.protocol.s7.service.S7PLC;
import com.melrelia.BaseContextTest;
import com.melrelia.rcs.service.impl.WcsAgvTaskInfoServiceImpl;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

/**
 * The PLC polling, /agv/task/isTakeOrPut and sendToPlcPutGoodsSignal, against the PLC stand-in.
 */
class PlcSignalTest extends BaseContextTest {

    @Autowired
    private WcsAgvTaskInfoServiceImpl wcsAgvTaskInfoService;

    @Test
    void allowSignalOfArea1135CreatesTaskForOutArea1() throws Exception {
        long n = System.nanoTime();
        String row = "R1135-" + n;
        // L1135 is an ordinary location in row R with column '5'. LE is a station location
        // (station_flag 1) in row RE. The test waits for a task whose start is row R.
        jdbcTemplate.update("INSERT INTO wcs_base_location (location_code, location_row, location_column, location_status, station_flag) VALUES (?, ?, '5', 0, 0), (?, ?, NULL, 0, 1)",
                "L1135-" + n, row, "LE-" + n, "RE-" + n);
        S7PLC plc = new S7PLC(EPlcType.S1200, "127.0.0.1");
        // The current value is kept so the finally block can put the PLC back as it was.
        boolean allow = plc.readBoolean("DB101.0.3");
        try {
            plc.writeBoolean("DB101.0.3", true);
            // This polls up to 100 times at 100 ms intervals, about ten seconds, and stops as soon
            // as one task with this start exists.
            for (int i = 0; i < 100 && count(row) == 0; i++) {
                Thread.sleep(100);
            }
        } finally {
            plc.writeBoolean("DB101.0.3", allow);
            plc.close();
            // Both locations are deleted even when the wait fails, because the delete runs in
            // finally.
            jdbcTemplate.update("DELETE FROM wcs_base_location WHERE location_code IN (?, ?)", "L1135-" + n, "LE-" + n);
        }
        assertTrue(count(row) > 0);
        // The first task created from this row is expected to have task_status 1.
        assertEquals(1, jdbcTemplate.queryForObject("SELECT task_status FROM wcs_agv_task_info WHERE start = ? LIMIT 1", Integer.class, row));
    }

    private int count(String start) {
        return jdbcTemplate.queryForObject("SELECT COUNT(*) FROM wcs_agv_task_info WHERE start = ?", Integer.class, start);
    }

    @Test
    void isTakeOrPutReadsAllowBitOfLocation() throws Exception {
        long n = System.nanoTime();
        // The location is found by location_row, which is the address parameter. Its
        // allow_plc_address 'DB90.DBX0.1' is the bit the test writes as "DB90.0.1". The second
        // location's address is expected to be refused.
        jdbcTemplate.update("INSERT INTO wcs_base_location (location_code, location_row, allow_plc_address) VALUES (?, ?, 'DB90.DBX0.1'), (?, ?, 'DB90.DBX9.9')",
                "L1114-" + n, "A" + n, "LX-" + n, "X" + n);
        S7PLC plc = new S7PLC(EPlcType.S1200, "127.0.0.1");
        boolean allow = plc.readBoolean("DB90.0.1");
        try {
            plc.writeBoolean("DB90.0.1", true);
            // The endpoint returns the bit's current value in data, so flipping the bit between
            // the two calls flips the result.
            mockMvc.perform(post("/agv/task/isTakeOrPut").param("address", "A" + n)).andExpect(jsonPath("$.data").value(true));
            plc.writeBoolean("DB90.0.1", false);
            mockMvc.perform(post("/agv/task/isTakeOrPut").param("address", "A" + n)).andExpect(jsonPath("$.data").value(false));
        } finally {
            plc.writeBoolean("DB90.0.1", allow);
            plc.close();
        }
        // an allow address the code does not know, or no location at the address: no exception handler is
        // registered, so the exception reaches the caller
        Throwable t = assertThrows(Exception.class, () -> mockMvc.perform(post("/agv/task/isTakeOrPut").param("address", "X" + n)));
        // MockMvc rethrows an unhandled exception wrapped in a servlet exception, so the message
        // is read from getCause().
        assertEquals("plc地址有误", t.getCause().getMessage());
        t = assertThrows(Exception.class, () -> mockMvc.perform(post("/agv/task/isTakeOrPut").param("address", "NONE" + n)));
        assertEquals("地址有误", t.getCause().getMessage());
    }

    @Test
    void sendToPlcPutGoodsSignalSetsReleaseCompletedBit() {
        S7PLC plc = new S7PLC(EPlcType.S1200, "127.0.0.1");
        boolean released = plc.readBoolean("DB90.0.2");
        try {
            // The bit is cleared first, so a true reading afterwards can only come from the call.
            plc.writeBoolean("DB90.0.2", false);
            wcsAgvTaskInfoService.sendToPlcPutGoodsSignal();
            assertTrue(plc.readBoolean("DB90.0.2"));
        } finally {
            plc.writeBoolean("DB90.0.2", released);
            plc.close();
        }
    }
}
