/*
 * Feign Hystrix FallbackFactory that answers every failed call with a JDK dynamic proxy of the
 * client interface backed by FallbackInvocationHandler. Subclasses supply only the interface's
 * class name; create(Throwable) loads that class and delegates to the static create methods, which
 * check their arguments and build the proxy.
 */
package com.lc.ibps.cloud.feign.fallback;

import feign.hystrix.FallbackFactory;

import java.lang.reflect.Proxy;

import org.springframework.util.Assert;
import org.springframework.util.ClassUtils;

/** 
 *	 动态代理FallbackFactory，根据指定的Feign的Client动态生成处理异常的代理类。
 *  <pre>
 *    特殊用法：<br/>
 *		1：修改@FeignClient的属性，fallbackFactory为自定义的FallbackFactory。<br/>
 *		2：自定义的FallbackFactory继承ProxyFallbackFactory，<br/>
 *		3：实现getClientClassName()方法，为FallbackFactory设置其Client对应的类名。<br/>
 * 	</pre> 
 */
public abstract class ProxyFallbackFactory implements FallbackFactory<Object> {
	/**
	 * 创建{@code clientType}代理对象，并完成Fallback错误码定义。
	 * 
	 * @param clientType       服务类型
	 * @param invocationHandler handler
	 * @return 代理对象
	 */
	@SuppressWarnings("unchecked")
	public static <T> T create(Class<T> clientType, FallbackInvocationHandler invocationHandler) {
		Assert.notNull(clientType, "parameter 'clientType' is required");
		// JDK dynamic proxies implement interfaces only, so a class type is rejected here.
		Assert.isTrue(clientType.isInterface(), "parameter 'clientType' must be a interface!");
		Assert.notNull(invocationHandler, "parameter 'invocationHandler' is required");
		Assert.notNull(invocationHandler.getCause(), "parameter 'invocationHandler.getCause()' is required");

		// The proxy uses the interface's own class loader and implements just that one interface.
		return (T) Proxy.newProxyInstance(clientType.getClassLoader(), new Class[] { clientType }, invocationHandler);
	}

	/**
	 * 创建{@code clientType}代理对象，并完成Fallback错误码定义。
	 * 
	 * @param clientType 服务类型
	 * @param cause      fallback原因
	 * @return 代理对象
	 */
	public static <T> T create(Class<T> clientType, Throwable cause) {
		Assert.notNull(clientType, "parameter 'clientType' is required");
		Assert.notNull(cause, "parameter 'cause' is required");

		return create(clientType, new FallbackInvocationHandler(clientType, cause));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * feign.hystrix.FallbackFactory#create(java.lang.Throwable)
	 */
	@Override
	public Object create(Throwable cause) {
		try {
			String clientClassName = getClientClassName();
			// A null class loader lets ClassUtils use its default class loader.
			Class<?> clientType = ClassUtils.forName(clientClassName, null);
			return create(clientType, cause);
		} catch (ClassNotFoundException e) {
			// A name that cannot be loaded becomes an unchecked error naming the class; the
			// ClassNotFoundException is not attached as its cause.
			throw new RuntimeException("fallback class:'" + getClientClassName() + "' is not found");
		}
	}

	/**
	 * 子类实现以便FeignClient异常时，动态代理的调用获取其接口。
	 * 
	 * @return FeignClient class name
	 */
	protected abstract String getClientClassName();
}
