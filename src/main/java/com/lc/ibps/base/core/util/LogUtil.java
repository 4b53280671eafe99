/*
 * Installs a given map as the calling thread's SLF4J MDC, or clears the MDC when the map is null.
 */
package com.lc.ibps.base.core.util;

import java.util.Map;

import org.slf4j.MDC;

/**
 * 描述：日志工具类。
 */
public class LogUtil {

	/**
	 * 把{@code contextMap}设为当前线程的MDC，为null时清空MDC。
	 * 
	 * @param contextMap MDC内容
	 */
	public static void setMDC(Map<String, String> contextMap) {
		if (contextMap == null) {
			MDC.clear();
		} else {
			MDC.setContextMap(contextMap);
		}
	}
}
