package com.melrelia;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

/**
 * J32: the context starts against MariaDB with the schema in place.
 */
class MelreliaApplicationTest extends BaseContextTest {

    @Test
    void contextStartsWithSchema() throws Exception {
        Integer tables = jdbcTemplate.queryForObject(
                "SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = DATABASE() AND table_name IN ('wcs_agv_task_info', 'wcs_base_location', 'wcs_base_in_task_info', 'busin_in_order_d')",
                Integer.class);
        assertEquals(4, tables);
        mockMvc.perform(post("/agv/task/queryAddress")).andExpect(jsonPath("$.code").value(200));
    }
}
