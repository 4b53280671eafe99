/*
 * Unit checks, without starting Spring Boot, of the rules the example tests rely on. The nested
 * Api interface serves all three tests. Its @ServiceConsume methods are the input for the property
 * processor, and its nested FallbackFactory is the class the fallback processor should find.
 * ProxyFallbackFactory.create builds fallbacks for it directly, so the reason code chosen for each
 * cause can be read off.
 */
package com.lc.ibps.cloud.feign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.feign.annotation.ServiceConsume;
import com.lc.ibps.cloud.feign.annotation.ServiceConsume.IsolationStrategy;
import com.lc.ibps.cloud.feign.fallback.FeignClientFallbackProcessor;
import com.lc.ibps.cloud.feign.fallback.ProxyFallbackFactory;
import com.lc.ibps.cloud.feign.hystrix.FeignHystrixAnnotationProptiesProcessor;
import com.lc.ibps.cloud.feign.hystrix.HystrixCodingPropertySource;
import com.netflix.hystrix.HystrixCircuitBreaker;
import com.netflix.hystrix.HystrixCommandGroupKey;
import com.netflix.hystrix.HystrixCommandKey;
import com.netflix.hystrix.HystrixCommandMetrics;
import com.netflix.hystrix.HystrixCommandProperties;
import com.netflix.hystrix.strategy.properties.HystrixPropertiesFactory;

import feign.FeignException;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.RejectedExecutionException;

import org.junit.Test;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.core.env.StandardEnvironment;
import org.springframework.util.ClassUtils;

/**
 * The rules the features rest on: the fallback's reason codes, the Hystrix keys of
 * {@code @ServiceConsume}, and a fallback factory already on the classpath.
 */
public class FeignHystrixRulesTest {

	interface Api {
		@ServiceConsume(isolationStrategy = IsolationStrategy.THREAD, timeoutMills = 300)
		APIResult thread();

		@ServiceConsume(isolationStrategy = IsolationStrategy.SEMAPHORE, timeoutMills = 300, semaphoreMaxConcurrentRequests = 5)
		APIResult semaphore();

		/**
		 * SEMAPHORE without a limit, to show that no maxConcurrentRequests key is written.
		 */
		@ServiceConsume(isolationStrategy = IsolationStrategy.SEMAPHORE)
		APIResult semaphoreNoLimit();

		/**
		 * No isolation strategy is given, so only the timeout should be written.
		 */
		@ServiceConsume(timeoutMills = 300)
		APIResult byDefault();

		/**
		 * Nested in Api and named FallbackFactory: the class the fallback processor is expected to
		 * find and use unchanged.
		 */
		class FallbackFactory extends ProxyFallbackFactory {
			@Override
			protected String getClientClassName() {
				return Api.class.getName();
			}
		}
	}

	/**
	 * Reason codes travel as strings in APIResult.cause, so 6002 becomes "6002"; the method is
	 * package-visible because FeignHystrixExampleTest imports it.
	 */
	static String code(StateEnum state) {
		return String.valueOf(state.getCode());
	}

	private static String reason(Throwable cause) {
		// Calls thread() on a fallback built for the given cause and keeps only the reason code it
		// chose.
		return ProxyFallbackFactory.create(Api.class, cause).thread().getCause();
	}

	private static Object factoryBeanOf(Class<?> clientType) throws Exception {
		// Builds a bare FeignClientFactoryBean by class name through reflection and sets only its
		// type field to the client interface.
		Object factoryBean = BeanUtils.instantiateClass(ClassUtils.forName("org.springframework.cloud.openfeign.FeignClientFactoryBean", null));
		FeignClientFactoryBeanAccessor.setFieldValue(factoryBean, "type", clientType);
		return factoryBean;
	}

	@Test
	public void fallbackReasonFollowsTheCause() {
		// The cause chain is searched, so a SocketTimeoutException two levels down still gives
		// 6003.
		assertEquals(code(StateEnum.SOCKET_READ_TIMEOUT), reason(new RuntimeException(new IOException(new SocketTimeoutException("Read timed out")))));
		// Hystrix raises RejectedExecutionException when its thread pool is full, which gives
		// 6006.
		assertEquals(code(StateEnum.HYSTRIX_THREAD_POOL_FULL), reason(new RejectedExecutionException("queue full")));
		// The anonymous subclass is needed because this FeignException constructor is protected; a
		// non-404 status and any other exception both give the generic 6001.
		assertEquals(code(StateEnum.CLIENT_INVOKE_EXCEPTION), reason(new FeignException(500, "status 500") {
			private static final long serialVersionUID = 1L;
		}));
		assertEquals(code(StateEnum.CLIENT_INVOKE_EXCEPTION), reason(new IllegalStateException("other")));

		// Matched by message text: a plain RuntimeException worded like Hystrix's semaphore
		// rejection gives 6009.
		RuntimeException semaphore = new RuntimeException("could not acquire a semaphore for execution");
		assertEquals(code(StateEnum.HYSTRIX_SEMAPHORE_NOT_ACQUIRED), reason(semaphore));
		// The key Api#semaphore() uses the Class#method() form the fallback is expected to look
		// up.
		HystrixCommandKey key = HystrixCommandKey.Factory.asKey("Api#semaphore()");
		HystrixCommandGroupKey group = HystrixCommandGroupKey.Factory.asKey("rules");
		// With no volume and no error threshold, the breaker trips open when asked.
		HystrixCommandProperties properties = HystrixPropertiesFactory.getCommandProperties(key,
				HystrixCommandProperties.Setter().withCircuitBreakerRequestVolumeThreshold(0).withCircuitBreakerErrorThresholdPercentage(0));
		// Hystrix's breaker cache is static, so this breaker stays registered for the rest of the
		// JVM run. The same semaphore cause then gives 6008 instead of 6009, so an open breaker
		// outranks the message match.
		HystrixCircuitBreaker.Factory.getInstance(key, group, properties, HystrixCommandMetrics.getInstance(key, group, properties));
		APIResult open = ProxyFallbackFactory.create(Api.class, semaphore).semaphore();
		assertEquals(FeignHystrixExampleTest.FALLBACK, open.getState());
		assertEquals(code(StateEnum.HYSTRIX_CIRCUITBREAKER_OPEN), open.getCause());
	}

	@Test
	public void serviceConsumeWritesHystrixKeys() throws Exception {
		// A fresh environment receives the written properties, so the assertions read what the
		// processor added on top of the system values.
		StandardEnvironment environment = new StandardEnvironment();
		HystrixCodingPropertySource source = new HystrixCodingPropertySource();
		source.setEnvironment(environment);
		// Passing null for the bean factory shows that this processor runs without one.
		new FeignHystrixAnnotationProptiesProcessor(source).processFeignClientBean(factoryBeanOf(Api.class), null);

		// Keys take the form hystrix.command.<SimpleName>#<method>().<property>.
		String prefix = "hystrix.command.Api#";
		assertEquals("THREAD", environment.getProperty(prefix + "thread().execution.isolation.strategy"));
		assertEquals("300", environment.getProperty(prefix + "thread().execution.isolation.thread.timeoutInMilliseconds"));
		// With thread isolation the timeout goes to the thread timeout key, and timeout.enabled is
		// left unset.
		assertNull(environment.getProperty(prefix + "thread().execution.timeout.enabled"));

		assertEquals("SEMAPHORE", environment.getProperty(prefix + "semaphore().execution.isolation.strategy"));
		// With semaphore isolation the timeout is not written and the execution timeout is
		// switched off instead; the limit 5 goes to maxConcurrentRequests.
		assertEquals("false", environment.getProperty(prefix + "semaphore().execution.timeout.enabled"));
		assertNull(environment.getProperty(prefix + "semaphore().execution.isolation.thread.timeoutInMilliseconds"));
		assertEquals("5", environment.getProperty(prefix + "semaphore().execution.isolation.semaphore.maxConcurrentRequests"));
		// Without a limit in the annotation no key is written, so whatever default is configured
		// applies.
		assertNull(environment.getProperty(prefix + "semaphoreNoLimit().execution.isolation.semaphore.maxConcurrentRequests"));

		// When no strategy is given none is written, but the timeout still goes to the thread
		// timeout key.
		assertNull(environment.getProperty(prefix + "byDefault().execution.isolation.strategy"));
		assertEquals("300", environment.getProperty(prefix + "byDefault().execution.isolation.thread.timeoutInMilliseconds"));
	}

	@Test
	public void fallbackFactoryOnTheClasspathIsUsedAsIs() throws Exception {
		Object factoryBean = factoryBeanOf(Api.class);
		// A plain DefaultListableBeanFactory is enough to receive the singleton the processor
		// registers.
		DefaultListableBeanFactory beanFactory = new DefaultListableBeanFactory();
		// The processor is expected to find Api$FallbackFactory on the classpath, set it on the
		// factory bean and register an instance under the simple name FallbackFactory.
		new FeignClientFallbackProcessor().processFeignClientBean(factoryBean, beanFactory);
		assertSame(Api.FallbackFactory.class, FeignClientFactoryBeanAccessor.getFieldValue(factoryBean, "fallbackFactory"));
		assertTrue(beanFactory.getSingleton("FallbackFactory") instanceof Api.FallbackFactory);
	}
}
