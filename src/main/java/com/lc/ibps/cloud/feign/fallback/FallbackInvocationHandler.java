/*
 * Answers calls on a Feign client proxy after the real call has failed, turning the stored failure
 * into an APIResult error rather than a thrown exception. invoke passes each client method to
 * resolveCauseReason, which unwraps the failure to its deepest cause and maps its type, and
 * sometimes its message or the Hystrix circuit breaker state, to a state code and message;
 * getReturnValue then builds the result. Any failure while doing so is logged under the method's
 * Feign config key and rethrown unchecked.
 */
package com.lc.ibps.cloud.feign.fallback;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.factory.APIResultFactory;
import com.netflix.client.ClientException;
import com.netflix.hystrix.HystrixCircuitBreaker;
import com.netflix.hystrix.HystrixCommandKey;
import com.netflix.hystrix.exception.HystrixTimeoutException;

import feign.Feign;
import feign.FeignException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.concurrent.RejectedExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fallback message hanler.
 *
 */
public class FallbackInvocationHandler implements InvocationHandler {
	private final static Logger logger = LoggerFactory.getLogger(FallbackInvocationHandler.class);

	private Class<?> clientType;
	private Throwable cause;

	public FallbackInvocationHandler(Class<?> clientType, Throwable cause) {
		this.clientType = clientType;
		this.cause = cause;
	}

	public Throwable getCause() {
		return cause;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.reflect.InvocationHandler#invoke(java.lang.Object,
	 * java.lang.reflect.Method, java.lang.Object[])
	 */
	@Override
	public final Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		if (method.getDeclaringClass().equals(Object.class)) {
			// Object's methods answer for the handler; the proxy equals only itself.
			return "equals".equals(method.getName()) ? proxy == args[0] : method.invoke(this, args);
		}
		try {
			CauseReason reason = resolveCauseReason(method);
			if (logger.isErrorEnabled()) {
				logger.error(reason.asString(), cause);
			}
			return getReturnValue(method, reason);
		} catch (Throwable e) {
			String configKey = Feign.configKey(clientType, method);
			if (logger.isErrorEnabled()) {
				logger.error("服务：{}的fallback方式出现异常，{}", configKey, e.getMessage(), e);
			}
			// Throwable is caught, so checked exceptions and Errors come out wrapped in a
			// RuntimeException; runtime exceptions pass through unchanged.
			throw e instanceof RuntimeException ? e : new RuntimeException(e);
		}
	}

	public void setCause(Throwable cause) {
		this.cause = cause;
	}

	protected Object getReturnValue(Method method, CauseReason reason) {
		Class<?> returnType = method.getReturnType();
        // Only methods returning APIResult or a subtype get a value, carrying status
        // HYSTRIX_FALLBACK plus the resolved code and message; any other return type throws below,
        // and invoke logs and rethrows that.
        if (APIResult.class.isAssignableFrom(returnType)) {
            return APIResultFactory.build(returnType, reason.getStatus(), reason.getReasonCode(), reason.getMessage());
        }

        throw new RuntimeException("方法：" + Feign.configKey(clientType, method) + "的返回值:" + returnType.getName() + "不合法。");
	}

	private boolean circuitBreakerIsOpen(Method method) {
		String configKey = Feign.configKey(clientType, method);
		// The command key is the Feign config key, such as "UserClient#get(String)", so this is
		// the breaker Hystrix keeps for this method; with none registered it counts as closed.
		HystrixCommandKey key = HystrixCommandKey.Factory.asKey(configKey);
		HystrixCircuitBreaker breaker = HystrixCircuitBreaker.Factory.getInstance(key);
		boolean isOpen = breaker != null ? breaker.isOpen() : false;
		logger.debug("方法：{}，熔断状态：{}！", configKey, isOpen);
		return isOpen;
	}

	private Throwable findCause(Throwable cause) {
		// Follows getCause until it is null or points back at the same throwable; a wrapper around
		// a FeignException around a SocketTimeoutException yields the SocketTimeoutException.
		if (cause.getCause() == null) {
			return cause;
		}
		if (cause.getCause().equals(cause)) {
			return cause;
		} else {
			return findCause(cause.getCause());
		}
	}

	private CauseReason resolveCauseReason(Method method) {
		// Defaults are code CLIENT_INVOKE_EXCEPTION and the top-level cause's message; the
		// branches below replace one or both for known deepest causes.
		String reasonCode = StateEnum.CLIENT_INVOKE_EXCEPTION.getCode() + "";
		String message = cause.getMessage();
		Throwable realCause = findCause(cause);
		if (realCause instanceof ConnectException) {
			reasonCode = StateEnum.CONNECT_ERROR.getCode() + "";
			message = StateEnum.CONNECT_ERROR.getText() + ":" + message;
		} else if (realCause instanceof SocketTimeoutException) {
			reasonCode = StateEnum.SOCKET_READ_TIMEOUT.getCode() + "";
			message = StateEnum.SOCKET_READ_TIMEOUT.getText() + ":" + message;
		} else {
			String realCauseMessage = realCause.getMessage();
			if (realCause instanceof ClientException) {
				// The service name is the text after the first colon: "Load balancer does not have
				// available server for client: user-service" gives "user-service". Other
				// ClientException messages keep the defaults.
				if (realCauseMessage.startsWith("Load balancer does not have available server for client")) {
					reasonCode = StateEnum.UNAVAILABLE_SERVICE.getCode() + "";
					String serviceName = realCauseMessage.split(":")[1].trim();
					message = "服务" + serviceName + "不可用，原因：" + message;
				}
			} else if (realCause instanceof HystrixTimeoutException) {
				reasonCode = StateEnum.HYSTRIX_TIMEOUT.getCode() + "";
				message = StateEnum.HYSTRIX_TIMEOUT.getText();
			} else if (realCause instanceof RejectedExecutionException) {
				reasonCode = StateEnum.HYSTRIX_THREAD_POOL_FULL.getCode() + "";
				message = StateEnum.HYSTRIX_THREAD_POOL_FULL.getText();
			} else if (realCause instanceof FeignException) {
				int status = ((FeignException)realCause).status();
				switch (status) {
				case 404:
					reasonCode = StateEnum.REQUEST_404.getCode() + "";
					message = StateEnum.REQUEST_404.getText();
					break;
				default:
					break;
				}
			} else if (realCause instanceof RuntimeException) {
				// For other runtime exceptions an open breaker is checked first, then the exact
				// semaphore-rejection message; anything else keeps the defaults.
				if (circuitBreakerIsOpen(method)) {
					reasonCode = StateEnum.HYSTRIX_CIRCUITBREAKER_OPEN.getCode() + "";
					message = StateEnum.HYSTRIX_CIRCUITBREAKER_OPEN.getText();
				} else if ("could not acquire a semaphore for execution".equals(realCauseMessage)) {
					reasonCode = StateEnum.HYSTRIX_SEMAPHORE_NOT_ACQUIRED.getCode() + "";
					message = StateEnum.HYSTRIX_SEMAPHORE_NOT_ACQUIRED.getText();
				}
			}
		}
		String configKey = Feign.configKey(clientType, method);
		// Every message gets the config key prefix, e.g. "服务UserClient#get(String)不可用，原因："
		// followed by the resolved text.
		return new CauseReason(reasonCode, "服务" + configKey + "不可用，原因：" + message);
	}

	public static class CauseReason {
		/**
		 * Status starts as the HYSTRIX_FALLBACK code; reasonCode holds a state code rendered as a
		 * string.
		 */
		private Integer status = StateEnum.HYSTRIX_FALLBACK.getCode();
		private String reasonCode;
		private String message;

		public CauseReason(String reasonCode, String message) {
			super();
			this.reasonCode = reasonCode;
			this.message = message;
		}

		public String asString() {
			return toString();
		}

		/**
		 * @return the message
		 */
		public String getMessage() {
			return message;
		}

		/**
		 * @return the reasonCode
		 */
		public String getReasonCode() {
			return reasonCode;
		}

		/**
		 * @return the status
		 */
		public Integer getStatus() {
			return status;
		}

		/**
		 * @param status the status to set
		 */
		public void setStatus(Integer status) {
			this.status = status;
		}

		@Override
		public String toString() {
			return reasonCode + "-" + message;
		}
	}
}
