package com.melrelia;

import com.sun.net.httpserver.HttpServer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import stubs.AgvStandIn;
import stubs.PlcStandIn;
import stubs.WcsWebStandIn;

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
}
