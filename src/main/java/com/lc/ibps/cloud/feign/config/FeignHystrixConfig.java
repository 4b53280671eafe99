/*
 * Spring configuration, active only when Feign is on the classpath, that registers the beans
 * wiring Hystrix fallbacks into Feign clients and sets two Hystrix defaults. Once the Environment
 * is injected, afterPropertiesSet writes a system property for each of those keys the Environment
 * does not already define, so configured values take precedence. The
 * FeignClientBeanFactoryPostProcessor bean receives every FeignClientBeanProcessor bean, including
 * the fallback processor declared here, and applies them to each Feign client bean.
 */
package com.lc.ibps.cloud.feign.config;

import com.lc.ibps.cloud.feign.FeignClientBeanFactoryPostProcessor;
import com.lc.ibps.cloud.feign.FeignClientBeanProcessor;
import com.lc.ibps.cloud.feign.fallback.FeignClientFallbackProcessor;
import com.lc.ibps.cloud.feign.hystrix.FeignHystrixAnnotationProptiesProcessor;
import com.lc.ibps.cloud.feign.hystrix.HystrixCodingPropertySource;
import com.lc.ibps.cloud.feign.hystrix.strategy.concurrency.FeignHystrixConcurrencyStrategyIntellif;
import com.lc.ibps.cloud.feign.interceptor.GlobalFeignInterceptor;
import com.netflix.hystrix.strategy.concurrency.HystrixConcurrencyStrategy;

import feign.Feign;
import feign.RequestInterceptor;
import feign.Retryer;

import java.util.List;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

/**
 * Feign Hystrix config.
 *
 */
@Configuration
@ConditionalOnClass(Feign.class)
public class FeignHystrixConfig implements InitializingBean, EnvironmentAware {
	private Environment environment;

	@Override
	public void afterPropertiesSet() throws Exception {
		// Spring calls setEnvironment before initialization callbacks, so environment is already
		// set when these two run.
		enableFeignHystrixIfNessary();
		setDefaultHystrixFallbackSemaphoreMaxConcurrentRequestsIfNessary();
	}

	@Bean
	public RequestInterceptor globalFeignInterceptor() {
		return new GlobalFeignInterceptor();
	}
	
	@Bean
	public HystrixConcurrencyStrategy feignHystrixConcurrencyStrategyIntellif() {
		return new FeignHystrixConcurrencyStrategyIntellif();
	}
	
	/**
	 * @param feignClientBeanProcessors
	 * @return BeanFactoryPostProcessor 
	 */
	@Bean
	public FeignClientBeanFactoryPostProcessor feignClientBeanFactoryPostProcessor(List<FeignClientBeanProcessor> feignClientBeanProcessors) {
		// The list is resolved by type from the context, so a FeignClientBeanProcessor bean
		// declared anywhere else also runs.
		return new FeignClientBeanFactoryPostProcessor(feignClientBeanProcessors);
	}
	
	/**
	 * @return FeignClientFallbackProcessor 
	 */
	@Bean
	public FeignClientFallbackProcessor feignClientFallbackProcessor() {
		return new FeignClientFallbackProcessor();
	}
	
	@Bean
	public FeignHystrixAnnotationProptiesProcessor feignHystrixAnnotationProptiesProcessor(HystrixCodingPropertySource hystrixCodingPropertySource) {
		return new FeignHystrixAnnotationProptiesProcessor(hystrixCodingPropertySource);
	}
	
	/**
	 * @return HystrixCodingPropertySource 
	 */
	@Bean
	public HystrixCodingPropertySource hystrixCodingPropertySource() {
		return new HystrixCodingPropertySource();
	}

	@Override
	public void setEnvironment(Environment environment) {
		this.environment = environment;
	}

	@Bean
	public Retryer feignRetryer() {
		// Retryer.Default makes Feign retry failed requests, with a growing interval between
		// attempts.
		return new Retryer.Default();
	}
	
	/**
	 * 1 启用Feign的Hystrix集成
	 */
	private void enableFeignHystrixIfNessary() {
		String key = "feign.hystrix.enabled";
		// When no property source sets the key, Hystrix support in Feign is switched on through a
		// system property.
		if(!environment.containsProperty(key)) {
			System.setProperty(key, "true");
		}
	}
	
	/**
	 * 2 设置Hystrix Fallback处理方式的并发请求数
	 */
	private void setDefaultHystrixFallbackSemaphoreMaxConcurrentRequestsIfNessary() {
		String key = "hystrix.command.default.fallback.isolation.semaphore.maxConcurrentRequests";
		if(!environment.containsProperty(key)) {
			// Example: with nothing configured, fallbacks of every command may run 1000 at a time
			// under semaphore isolation.
			System.setProperty(key, "1000");
		}
	}
}
