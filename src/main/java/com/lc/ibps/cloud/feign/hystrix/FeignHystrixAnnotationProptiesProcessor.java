/*
 * Reads the @ServiceConsume annotation on each public method of a Feign client interface and turns
 * it into per-method Hystrix command properties. The interface is taken from the factory bean's
 * "type" field. Each annotated method is handled on its own: the isolation strategy is written
 * first. Semaphore isolation then turns the timeout off and may set a concurrency cap, and any
 * positive timeout is written last. Everything goes into the shared HystrixCodingPropertySource
 * passed to the constructor.
 */
package com.lc.ibps.cloud.feign.hystrix;

import com.lc.ibps.cloud.feign.FeignClientBeanProcessor;
import com.lc.ibps.cloud.feign.FeignClientFactoryBeanAccessor;
import com.lc.ibps.cloud.feign.annotation.ServiceConsume;

import java.lang.reflect.Method;
import java.util.stream.Stream;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;

/**
 * Feign Hystrix 配置处理器.
 */
public class FeignHystrixAnnotationProptiesProcessor implements FeignClientBeanProcessor {
	private HystrixCodingPropertySource hystrixCodingPropertySource;

	public FeignHystrixAnnotationProptiesProcessor(HystrixCodingPropertySource hystrixCodingPropertySource) {
		this.hystrixCodingPropertySource = hystrixCodingPropertySource;
	}

	@Override
	public void processFeignClientBean(Object feignClientFactoryBean, ConfigurableListableBeanFactory beanFactory) {
		if (feignClientFactoryBean == null) {
			return;
		}
		// The factory bean's "type" field holds the client interface; getMethods returns its
		// public methods, including those declared on super-interfaces.
		Class<?> targetType = (Class<?>) FeignClientFactoryBeanAccessor.getFieldValue(feignClientFactoryBean, "type");
		Stream.of(targetType.getMethods()).forEach(m -> readCommandProperties(targetType, m));
	}

	private void readCommandProperties(Class<?> targetType, Method method) {
		ServiceConsume serviceConsume = method.getAnnotation(ServiceConsume.class);
		if (serviceConsume == null) {
			return;
		}
		ServiceConsume.IsolationStrategy isolationStrategy = serviceConsume.isolationStrategy();
		// No isolation key is written for DEFAULT, so that property is left to whatever other
		// property sources define.
		if (!isolationStrategy.equals(ServiceConsume.IsolationStrategy.DEFAULT)) {
			hystrixCodingPropertySource.setCommandIsolationStrategy(targetType, method, isolationStrategy);
		}

		int timeoutMills = serviceConsume.timeoutMills();

		// Forcing timeoutMills to -1 makes the check below skip the timeout. For example,
		// SEMAPHORE with timeoutMills=3000 writes enabled=false and no timeout value.
		if (isolationStrategy.equals(ServiceConsume.IsolationStrategy.SEMAPHORE)) {
			// 信号量隔离时关闭超时，且不再设置超时时间
			timeoutMills = -1;
			hystrixCodingPropertySource.setCommandTimeoutEnable(targetType, method, false);

			int semaphoreMaxConcurrentRequests = serviceConsume.semaphoreMaxConcurrentRequests();
			// A cap of zero or below writes no max-concurrent-requests key.
			if (semaphoreMaxConcurrentRequests > 0) {
				hystrixCodingPropertySource.setCommandSemaphoreMaxConcurrentRequests(targetType, method, semaphoreMaxConcurrentRequests);
			}
		}
		// Only positive timeouts are written; zero or a negative value leaves the key absent.
		if (timeoutMills > 0) {
			hystrixCodingPropertySource.setCommandTimeoutMills(targetType, method, timeoutMills);
		}

	}

}
