/*
 * Hands each bean name carrying FeignClient to every configured FeignClientBeanProcessor while the
 * bean factory is post-processed, before ordinary beans are created. The processor list is fixed
 * at construction; the outer loop walks bean names and the inner loop runs the processors, in list
 * order, on the same object.
 */
package com.lc.ibps.cloud.feign;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.util.CollectionUtils;

public class FeignClientBeanFactoryPostProcessor implements BeanFactoryPostProcessor {
	private Logger logger = LoggerFactory.getLogger(getClass());
	private List<FeignClientBeanProcessor> feignClientBeanProcessors;
	
	public FeignClientBeanFactoryPostProcessor(List<FeignClientBeanProcessor> feignClientBeanProcessors) {
		this.feignClientBeanProcessors = feignClientBeanProcessors;
	}
	
	@Override
	public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
		// With no processors there is nothing to apply, so the annotation scan is skipped
		// entirely.
		if (CollectionUtils.isEmpty(feignClientBeanProcessors)) {
			return;
		}

		String[] feignClientBeanNames = beanFactory.getBeanNamesForAnnotation(FeignClient.class);
		logger.debug("Starting to reflection FeignClient FallbackFactory.");
		for (final String beanName : feignClientBeanNames) {
			// getSingleton returns only an instance the factory already holds under that name, so
			// this may be null and every processor must accept a null bean.
			Object feignClientFactoryBean = beanFactory.getSingleton(beanName);
			for(FeignClientBeanProcessor processor : feignClientBeanProcessors) {
				processor.processFeignClientBean(feignClientFactoryBean,beanFactory);
			}
		}
		logger.debug("Finished of reflection FeignClient FallbackFactory.");
	}
}
