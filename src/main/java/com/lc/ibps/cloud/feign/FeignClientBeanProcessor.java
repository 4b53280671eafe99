package com.lc.ibps.cloud.feign;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;

/**
 * Called once per FeignClient bean name. The first argument may be null.
 */
public interface FeignClientBeanProcessor {
	/**
	 * 处理FeignClient对应的{@code FeignClientFactoryBean}
	 * @param feignClientFactoryBean {@code FeignClientFactoryBean}
	 * @param beanFactory ConfigurableListableBeanFactory.
	 */
	void processFeignClientBean(Object feignClientFactoryBean, ConfigurableListableBeanFactory beanFactory);
}
