/*
 * Adds a Jackson XML converter to Spring MVC so controllers can read and write XML bodies, such as
 * the application/xml MES endpoints.
 */
package com.melrelia.rcs.xinJingsong.config;

import java.util.List;

import org.springframework.context.annotation.Configuration;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.xml.MappingJackson2XmlHttpMessageConverter;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
public class WebXmlConfig implements WebMvcConfigurer {
    /**
     * Appending here keeps the default converters in place instead of replacing them.
     */
    @Override
    public void extendMessageConverters(List<HttpMessageConverter<?>> converters) {
        // 用来接收XML格式的数据
        converters.add(new MappingJackson2XmlHttpMessageConverter());
    }
}
