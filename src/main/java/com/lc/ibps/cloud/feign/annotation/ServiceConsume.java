package com.lc.ibps.cloud.feign.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Service consume annotation.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ServiceConsume {
	/**
	 * Service process timeout milliseconds.
	 * @return int 
	 */
	public int timeoutMills() default -1;

	/**
	 * Semaphore maximum concurrent requests.
	 * @return int 
	 */
	public int semaphoreMaxConcurrentRequests() default -1;

	/**
	 * Isolation strategy
	 * @return IsolationStrategy 
	 */
	public IsolationStrategy isolationStrategy() default IsolationStrategy.DEFAULT;

	/**
	 * Isolation strategy.
	 */
	public enum IsolationStrategy {
		/**
		 * THREAD and SEMAPHORE mirror Hystrix's two isolation strategies. DEFAULT is what the
		 * annotation carries when none is chosen.
		 */
		THREAD, SEMAPHORE, DEFAULT
	}
}
