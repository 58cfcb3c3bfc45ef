package com.melrelia.rcs.task;

import com.melrelia.rcs.properties.PlcProperties;
import com.melrelia.rcs.runnable.ReadEnterStashSignalRunnable;
import com.melrelia.rcs.service.IWcsAgvTaskInfoService;

import java.util.Date;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.stereotype.Component;

/**
 * As a CommandLineRunner, this runs once after the Spring Boot context has started.
 */
@Component
public class EnterStashTask implements CommandLineRunner {

    private final ScheduledThreadPoolExecutor executor; // 执行者：线程池

    private final PlcProperties plcProperties;  //plc配置
    private final IWcsAgvTaskInfoService wcsAgvTaskInfoService; //agv任务服务

    @Autowired
    public EnterStashTask(ScheduledThreadPoolExecutor executor, PlcProperties plcProperties,
                          IWcsAgvTaskInfoService wcsAgvTaskInfoService) {
        this.executor = executor;
        this.plcProperties = plcProperties;
        this.wcsAgvTaskInfoService = wcsAgvTaskInfoService;
    }

    /**
     * Prints the inbound-signal message with the current time, then schedules the PLC polling pass
     * on the executor every second. Startup is not blocked beyond that.
     */
    @Override
    public void run(String... args) throws Exception {
        System.out.println("读取入库信号" + new Date());
        executor.scheduleWithFixedDelay(new ReadEnterStashSignalRunnable(plcProperties, wcsAgvTaskInfoService), 0, 1, TimeUnit.SECONDS);
    }
}
