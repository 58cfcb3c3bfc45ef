/*
 * Provides one Spring-managed scheduled executor with ten core threads, which other beans inject
 * to run delayed or periodic jobs.
 */
package com.melrelia.rcs.config;

import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class TaskSchedulerConfig {
    @Bean
    public ScheduledThreadPoolExecutor scheduledThreadPoolExecutor(){
        return new ScheduledThreadPoolExecutor(10);
    }
}
