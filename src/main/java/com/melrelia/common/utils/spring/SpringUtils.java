/*
 * Keeps Spring's bean factory and application context in static fields so code that is not a bean
 * can fetch beans by type.
 */
package com.melrelia.common.utils.spring;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Static access to Spring beans; works from the bean factory while the context is still being built.
 */
@Component
public final class SpringUtils implements BeanFactoryPostProcessor, ApplicationContextAware {

    /**
     * Set during the bean-factory post-processing phase, before ordinary beans exist, which is why
     * getBean prefers it.
     */
    private static ConfigurableListableBeanFactory beanFactory;

    private static ApplicationContext applicationContext;

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
        SpringUtils.beanFactory = beanFactory;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // Assigned once the context is ready; used only if the factory was never set.
        SpringUtils.applicationContext = applicationContext;
    }

    /**
     * Throws BeansException when no bean, or more than one bean, matches the type.
     */
    public static <T> T getBean(Class<T> clz) throws BeansException {
        if (beanFactory != null) {
            return beanFactory.getBean(clz);
        }
        return applicationContext.getBean(clz);
    }
}
