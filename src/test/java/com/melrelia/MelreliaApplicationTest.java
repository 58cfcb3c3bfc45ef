package com.melrelia;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import java.util.concurrent.ScheduledThreadPoolExecutor;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The context starts against MariaDB, and EnterStashTask has scheduled the PLC polling.
 */
class MelreliaApplicationTest extends BaseContextTest {

    @Autowired
    private ScheduledThreadPoolExecutor executor;

    @Test
    void startSchedulesPlcPolling() {
        assertTrue(executor.getTaskCount() > 0);
    }
}
