/*
 * Boots the Spring Boot service with scheduled jobs switched on and registers shared
 * infrastructure beans: an HTTP client and two separate pagination plugins, one for MyBatis-Plus
 * Page arguments and one for PageHelper's thread-bound paging.
 */
package com.melrelia;

import com.baomidou.mybatisplus.annotation.DbType;
import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.PaginationInnerInterceptor;
import com.github.pagehelper.PageInterceptor;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.web.client.RestTemplate;

/**
 * 启动程序
 */
@SpringBootApplication
@EnableScheduling
public class MelreliaApplication {

    public static void main(String[] args) {
        SpringApplication.run(MelreliaApplication.class, args);
    }

    /**
     * A RestTemplate built from Spring Boot's builder, so any configured customizers apply to it.
     */
    @Bean
    public RestTemplate restTemplate(RestTemplateBuilder builder) {
        return builder.build();
    }

    @Bean
    public MybatisPlusInterceptor mybatisPlusInterceptor() {
        MybatisPlusInterceptor interceptor = new MybatisPlusInterceptor();
        // The MARIADB dialect makes paged queries use MariaDB's LIMIT syntax.
        interceptor.addInnerInterceptor(new PaginationInnerInterceptor(DbType.MARIADB));
        return interceptor;
    }

    /**
     * Serves BaseController.startPage; it pages only the query run after PageHelper.startPage on
     * the same thread.
     */
    @Bean
    public PageInterceptor pageInterceptor() {
        return new PageInterceptor();
    }
}
