package com.melrelia.rcs;

import com.melrelia.BaseContextTest;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

/**
 * getAgvStatus records a vehicle's status when it moves into or out of "07" (the stand-in's
 * vehicles report "06" or "01"); the call never returns, so it runs in a thread until interrupted.
 */
class AgvStatusTest extends BaseContextTest {

    private long lastId(String code) {
        return jdbcTemplate.queryForObject("SELECT COALESCE(MAX(id), 0) FROM wcs_agv_status WHERE code = ?", Long.class, code);
    }

    @Test
    void getAgvStatusWritesRowOnlyWhenLeavingStatus07() throws Exception {
        // vehicle 1 and 3 were last seen in 07, vehicle 2 in 06
        jdbcTemplate.update("INSERT INTO wcs_agv_status (code, status, create_time) VALUES ('1', '07', NOW() - INTERVAL 1 SECOND), ('2', '06', NOW() - INTERVAL 1 SECOND), ('3', '07', NOW() - INTERVAL 1 SECOND)");
        long first = lastId("1");
        long second = lastId("2");
        long third = lastId("3");

        Thread call = new Thread(() -> {
            try {
                mockMvc.perform(get("/agv/task/getAgvStatus"));
            } catch (Exception e) {
                // interrupted while sleeping between passes
            }
        });
        call.start();
        try {
            for (int i = 0; i < 100 && lastId("3") == third; i++) {
                Thread.sleep(100);
            }
        } finally {
            call.interrupt();
            call.join(5000);
        }

        assertEquals(1, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM wcs_agv_status WHERE code = '1' AND id > ? AND status <> '07'", Integer.class, first));
        assertEquals(1, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM wcs_agv_status WHERE code = '3' AND id > ? AND status <> '07'", Integer.class, third));
        assertEquals(second, lastId("2"));
    }
}
