/*
 * Fixed list of service-call codes 6000 to 6009, each paired with a Chinese message. The tests
 * expect a fallback result to carry 6000 in APIResult.state and the reason's code, as a decimal
 * string, in APIResult.cause.
 */
package com.lc.ibps.api.base.constants;

/**
 * 描述：服务调用状态码。
 * <pre>
 * HYSTRIX_FALLBACK是fallback结果的状态，其余为fallback的原因码。
 * </pre>
 */
public enum StateEnum {
	HYSTRIX_FALLBACK(6000, "服务调用失败，已降级处理"),
	CLIENT_INVOKE_EXCEPTION(6001, "服务调用异常"),
	CONNECT_ERROR(6002, "服务连接失败"),
	SOCKET_READ_TIMEOUT(6003, "服务响应读取超时"),
	UNAVAILABLE_SERVICE(6004, "没有可用的服务实例"),
	HYSTRIX_TIMEOUT(6005, "服务调用超时"),
	HYSTRIX_THREAD_POOL_FULL(6006, "服务调用线程池已满"),
	REQUEST_404(6007, "请求的服务地址不存在"),
	HYSTRIX_CIRCUITBREAKER_OPEN(6008, "服务已熔断"),
	HYSTRIX_SEMAPHORE_NOT_ACQUIRED(6009, "服务并发请求数已达上限");

	/**
	 * The codes run without gaps from 6000, and no two constants share one.
	 */
	private final int code;
	private final String text;

	StateEnum(int code, String text) {
		this.code = code;
		this.text = text;
	}

	public int getCode() {
		return code;
	}

	public String getText() {
		return text;
	}
}
