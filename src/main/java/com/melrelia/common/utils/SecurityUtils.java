package com.melrelia.common.utils;

import com.melrelia.common.utils.spring.SpringUtils;

import org.springframework.core.env.Environment;

public class SecurityUtils {

    /**
     * This service has no login, so there is no current user: null leaves createBy columns empty.
     */
    public static String getUsername() {
        return null;
    }

    /**
     * The branch this service works for, from the setting user.branch-id (1 when unset).
     */
    public static Long getCurrentBranchId() {
        return SpringUtils.getBean(Environment.class).getProperty("user.branch-id", Long.class, 1L);
    }
}
