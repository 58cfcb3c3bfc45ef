package com.melrelia;

import com.sun.net.httpserver.HttpServer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import stubs.AgvStandIn;
import stubs.PlcStandIn;
import stubs.WcsWebStandIn;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/**
 * One Spring context for all tests: MariaDB database melrelia_rcs_test (or -Dtest.db.url), the AGV
 * and WCS web stand-ins on free ports, the PLC stand-in on port 102 of this machine.
 */
@SpringBootTest(properties = {
        "spring.datasource.url=${test.db.url:jdbc:mariadb://127.0.0.1:3306/melrelia_rcs_test?createDatabaseIfNotExist=true}",
        "plc.ip=127.0.0.1", "stacker.plc-ip=127.0.0.1"})
@AutoConfigureMockMvc
public abstract class BaseContextTest {

    protected static final HttpServer AGV;
    protected static final HttpServer WCS_WEB;

    static {
        try {
            AGV = AgvStandIn.start(0);
            WCS_WEB = WcsWebStandIn.start(0, System.getProperty("test.db.url", "jdbc:mariadb://127.0.0.1:3306/melrelia_rcs_test?createDatabaseIfNotExist=true"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        try {
            PlcStandIn.start(102);
        } catch (Exception e) {
            // another run on this machine already serves the PLC stand-in
        }
    }

    @DynamicPropertySource
    static void standIns(DynamicPropertyRegistry registry) {
        registry.add("agv.url", () -> "http://127.0.0.1:" + AGV.getAddress().getPort());
        registry.add("wcs.web.url", () -> "http://127.0.0.1:" + WCS_WEB.getAddress().getPort());
    }

    @Autowired
    protected MockMvc mockMvc;

    @Autowired
    protected JdbcTemplate jdbcTemplate;

    protected ResultActions postJson(String path, String body) throws Exception {
        return mockMvc.perform(post("/agv/task/" + path).contentType(MediaType.APPLICATION_JSON).content(body));
    }

    /** The message of the exception the controller let through (no exception handler is registered). */
    protected String failure(String path, String body) {
        Throwable t = assertThrows(Exception.class, () -> postJson(path, body));
        while (t.getCause() != null) {
            t = t.getCause();
        }
        return t.getMessage();
    }

    /** Free locations of the freest enabled tunnel, the one divideTunnelXin would take. */
    protected int freestTunnel() {
        return jdbcTemplate.queryForObject("SELECT COALESCE(MAX(c), 0) FROM (SELECT COUNT(*) c FROM wcs_base_location l JOIN wcs_base_tunnel t ON t.tunnel_key = l.tunnel AND t.status = 1 "
                + "WHERE l.lock_flag = 0 AND l.location_status = 0 AND (l.station_flag IS NULL OR l.station_flag <> 1) GROUP BY l.tunnel) x", Integer.class);
    }

    /**
     * Tunnel T{n}, enabled, with more free locations than any other (columns from 101, clear of the
     * signal columns 3-7), linked to the INKU station E{n}1 (row 2) of the pair E{n}1 / E{n}2, whose
     * locations are LS1-{n} / LS2-{n}. Callers disable the tunnel when done.
     */
    protected void inkuRows(long n) {
        jdbcTemplate.update("INSERT INTO wcs_base_location (location_code, tunnel, location_row, location_column, location_layer, lock_flag, location_status) SELECT CONCAT(?, seq), ?, '1', seq + 100, '1', 0, 0 FROM seq_1_to_" + (freestTunnel() + 2),
                "LF" + n + "-", "T" + n);
        jdbcTemplate.update("INSERT INTO wcs_base_location (location_code, tunnel, location_row, location_column, location_layer, lock_flag, location_status, station_flag) VALUES (?, ?, '2', '1', '1', 0, 0, 1), (?, ?, '1', '1', '1', 0, 0, 1)",
                "LS1-" + n, "T" + n, "LS2-" + n, "T" + n);
        jdbcTemplate.update("INSERT INTO base_station (station_no, station_code, station_type, station_row, lock_flag, status, level, location_code) VALUES (?, ?, 1, '2', 0, 1, '2', ?), (?, ?, 1, '1', 0, 1, '2', ?)",
                "E" + n + "1", "EC" + n, "LS1-" + n, "E" + n + "2", "EC" + n, "LS2-" + n);
        jdbcTemplate.update("INSERT INTO wcs_base_tunnel (tunnel_key, status) VALUES (?, 1)", "T" + n);
        jdbcTemplate.update("INSERT INTO wcs_base_station_tunnel (station_id, tunnel_id, link_type) SELECT s.id, t.id, 1 FROM base_station s, wcs_base_tunnel t WHERE s.station_no = ? AND t.tunnel_key = ?",
                "E" + n + "1", "T" + n);
    }

    protected void disableTunnel(long n) {
        jdbcTemplate.update("UPDATE wcs_base_tunnel SET status = 0 WHERE tunnel_key = ?", "T" + n);
    }
}
