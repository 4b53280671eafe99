/*
 * Finds the FeignClient-annotated interface behind a Spring AOP proxy and derives a service name
 * from its annotation. getServiceApplicationName(Object) chains the lookups, proxy to interface,
 * interface to annotation, annotation to name, and returns null as soon as a step finds nothing.
 */
package com.lc.ibps.cloud.feign;

import java.util.function.Function;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.aop.framework.AopProxyUtils;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.util.Assert;
import org.springframework.util.SystemPropertyUtils;

/**
 * 描述：{@link FeignClient}工具类
 */
public class FeignUtils {
	/**
	 * Returns the first proxied interface, in the order AopProxyUtils reports them, that carries
	 * FeignClient; null when the object is not a proxy, proxies no interface, or none is
	 * annotated.
	 */
	private static final Function<Object, Class<?>> FIND_FEIGNCLIENT_TYPE = (Object proxyObject) -> {
		Class<?>[] interfaces = null;
		try {
			interfaces = AopProxyUtils.proxiedUserInterfaces(proxyObject);
			if (ArrayUtils.isEmpty(interfaces)) {
				return null;
			}
		} catch (IllegalArgumentException e) {
			// 非代理对象时，AopProxyUtils.proxiedUserInterfaces抛出异常，此处捕捉异常
			return null;
		}
		for (Class<?> inter : interfaces) {
			FeignClient feignClient = inter.getAnnotation(FeignClient.class);
			if (feignClient != null) {
				return inter;
			}
		}

		return null;

	};

	/**
	 * 根据代理对象，获取@{@code FeignClient}上声明的注解。
	 * 
	 * @param proxyObject 代理对象
	 * @return {@code FeignClient}
	 */
	public static FeignClient getFeignClientAnnotation(Object proxyObject) {
		Class<?> type = getFeignClientType(proxyObject);
		return type != null ? type.getAnnotation(FeignClient.class) : null;
	}

	/**
	 * 根据代理对象，获取声明了@{@code FeignClient}的接口类型。
	 * 
	 * @param proxyObject 代理对象
	 * @return 接口类型
	 */
	public static Class<?> getFeignClientType(Object proxyObject) {
		return FIND_FEIGNCLIENT_TYPE.apply(proxyObject);
	}

	/**
	 * 根据{@code FeignClient}注解获取服务名
	 * 
	 * @param feignClient
	 * @return 服务name
	 */
	public static String getServiceApplicationName(FeignClient feignClient) {
		Assert.notNull(feignClient, "parameter 'feignClient' is required");
		String name = feignClient.name();
		// name wins when non-empty, otherwise value is used; for example name "" with value
		// "user-service" gives "user-service".
		name = StringUtils.isEmpty(name) ? feignClient.value() : name;
		// Only a whole-string placeholder such as "${svc.name}" is resolved, against system
		// properties; a name like "a-${x}" is returned as written.
		if (name.startsWith("${") && name.endsWith("}")) {
			name = SystemPropertyUtils.resolvePlaceholders(name);
		}
		return name;
	}

	/***
	 * 根据服务类型（代理对象）获取服务名称
	 * 
	 * @param proxyObject 代理对象
	 * @return 服务名
	 */
	public static String getServiceApplicationName(Object proxyObject) {
		FeignClient annotation = getFeignClientAnnotation(proxyObject);
		return annotation != null ? getServiceApplicationName(annotation) : null;
	}
}
