/*
 * Keeps Hystrix command properties in an in-memory map and exposes them to Spring as a property
 * source named "hystrixCodingPropertySource". Each setter builds the key "hystrix.command.<Feign
 * config key>.<property>" and puts the value into that map. When Spring supplies a
 * ConfigurableEnvironment, the source appends itself to the environment's property sources.
 * Entries added later, for example by the annotation processor, are then readable through the
 * environment, because lookups read the same map.
 */
package com.lc.ibps.cloud.feign.hystrix;

import com.lc.ibps.cloud.feign.annotation.ServiceConsume;

import feign.Feign;

import java.lang.reflect.Method;
import java.util.HashMap;

import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.Environment;
import org.springframework.core.env.MapPropertySource;

public class HystrixCodingPropertySource extends MapPropertySource implements EnvironmentAware {
	private static final String HYSTRIX_PREFIX = "hystrix";

	/**
	 * 超时时间是否有效 true or false
	 */
	private static final String HYSTRIX_COMMAND_TIMEOUT_ENABLE = "execution.timeout.enabled";
	/**
	 * 超时时间（毫秒）
	 */
	private static final String HYSTRIX_COMMAND_TIMEOUT_MILLS = "execution.isolation.thread.timeoutInMilliseconds";

	/**
	 * 隔离策略 THREAD|SEMAPHORE
	 */
	private static final String HYSTRIX_COMMAND_ISOLATION_STRATEGY = "execution.isolation.strategy";

	/**
	 * 基于信号量的最大并发请求 <br>
	 * 只有当execution.isolation.strategy属性的值为SEMAPHORE时，当前属性才会生效
	 */
	private static final String HYSTRIX_COMMAND_SEMAPHORE_MAXCONCURRENTREQUESTS = "execution.isolation.semaphore.maxConcurrentRequests";

	private Environment environment;

	public HystrixCodingPropertySource() {
		// The map starts empty; only setCommandProperty fills it.
		super("hystrixCodingPropertySource", new HashMap<>());
	}

	public void setCommandIsolationStrategy(Class<?> targetType, Method method, ServiceConsume.IsolationStrategy isolationStrategy) {
		// The value is stored as the enum constant itself, not as its name string.
		setCommandProperty(targetType, method, HYSTRIX_COMMAND_ISOLATION_STRATEGY, isolationStrategy);
	}

	public void setCommandSemaphoreMaxConcurrentRequests(Class<?> targetType, Method method, int semaphoreMaxRequest) {
		// Only takes effect when the isolation strategy for the same command is SEMAPHORE.
		setCommandProperty(targetType, method, HYSTRIX_COMMAND_SEMAPHORE_MAXCONCURRENTREQUESTS, semaphoreMaxRequest);
	}

	public void setCommandTimeoutEnable(Class<?> targetType, Method method, boolean enable) {
		setCommandProperty(targetType, method, HYSTRIX_COMMAND_TIMEOUT_ENABLE, enable);
	}

	public void setCommandTimeoutMills(Class<?> targetType, Method method, int timeoutMills) {
		setCommandProperty(targetType, method, HYSTRIX_COMMAND_TIMEOUT_MILLS, timeoutMills);
	}

	@Override
	public void setEnvironment(Environment environment) {
		this.environment = environment;
		// addLast gives this source the lowest precedence, so the same key defined in any earlier
		// source, such as application properties, wins. With a non-configurable environment the
		// source is never registered, and its values are not visible through the environment.
		if (this.environment instanceof ConfigurableEnvironment) {
			((ConfigurableEnvironment) this.environment).getPropertySources().addLast(this);
		}
	}

	/**
	 * 构建Hystrix Command 单个Property值
	 */
	protected void setCommandProperty(Class<?> targetType, Method method, String propertyKey, Object value) {
		String key = generateCommandKey(targetType, method, propertyKey);
		// source is the map handed to the superclass constructor; writing the same key again
		// replaces the earlier value.
		source.put(key, value);
	}

	/**
	 * 构造属性key
	 */
	private String generateCommandKey(Class<?> targetType, Method method, String propertyKey) {
		// Feign.configKey yields the interface's simple name, "#", the method name and its
		// parameter types. For UserClient.get(String) this gives
		// "hystrix.command.UserClient#get(String).execution.timeout.enabled".
		return HYSTRIX_PREFIX + ".command." + Feign.configKey(targetType, method) + "." + propertyKey;
	}
}
