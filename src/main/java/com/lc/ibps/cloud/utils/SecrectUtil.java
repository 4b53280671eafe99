/*
 * Resolves two header values from JVM properties, using the literal after the colon when a
 * property is unset.
 */
package com.lc.ibps.cloud.utils;

import org.springframework.util.SystemPropertyUtils;

/**
 * 描述：内部调用标识的取值，来自JVM系统属性secret.inner和secret.anonymous。
 */
public class SecrectUtil {

	/**
	 * @return X-Authorization-inner的值
	 */
	public static String getInnerSecretValue() {
		// With no secret.inner set this yields inner, the value the example test expects in
		// x-authorization-inner.
		return SystemPropertyUtils.resolvePlaceholders("${secret.inner:inner}");
	}

	/**
	 * @return X-Authorization-anonymous的值
	 */
	public static String getAnonymousSecretValue() {
		return SystemPropertyUtils.resolvePlaceholders("${secret.anonymous:anonymous}");
	}
}
