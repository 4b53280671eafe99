/*
 * Drives each feature end to end through real HTTP calls: the auto-configured properties, the
 * headers added to outgoing calls, fallbacks generated for clients that declare none, a custom
 * fallback factory left in place, per-method timeouts, and the context carried to Hystrix threads.
 * A request interceptor writes the static seenOnCall map on the thread that runs each Feign call,
 * and the tests read it once the call returns. clearCaller resets the test thread's request, MDC
 * and tenant state after each test.
 */
package com.lc.ibps.cloud.feign;

import static com.lc.ibps.cloud.feign.FeignHystrixRulesTest.code;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.feign.config.FeignHystrixConfig;
import com.lc.ibps.cloud.feign.example.ExampleApplication;
import com.lc.ibps.cloud.feign.fallback.ProxyFallbackFactory;
import com.netflix.hystrix.exception.HystrixRuntimeException;
import com.netflix.hystrix.strategy.HystrixPlugins;

import feign.RequestInterceptor;
import feign.hystrix.FallbackFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.util.TestPropertyValues;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.NestedExceptionUtils;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.mock.env.MockEnvironment;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.util.SocketUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * One test per feature, through the example service on a random local port, with two more clients.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = { ExampleApplication.class, FeignHystrixExampleTest.TestClients.class }, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
@ContextConfiguration(initializers = FeignHystrixExampleTest.RandomPort.class)
public class FeignHystrixExampleTest {
	// 6000, the state every fallback result carries; FeignHystrixRulesTest compares against it
	// too.
	static final Integer FALLBACK = StateEnum.HYSTRIX_FALLBACK.getCode();
	// Never cleared, so entries from an earlier call stay until the next call overwrites them.
	static final Map<String, Object> seenOnCall = new HashMap<>();

	@Autowired
	private ApplicationContext context;
	@Autowired
	private Environment environment;
	@Autowired
	private ExampleApplication.SelfClient self;
	@Autowired
	private ExampleApplication.DeadClient dead;
	@Autowired
	private ExampleApplication.RibbonClient ribbon;
	@Autowired
	private PlainClient plain;
	@Autowired
	private CustomClient custom;

	// The name comes from plain.name and defaults to plain, which feignUtils expects back as the
	// service name. No fallback is declared, so the generated one applies.
	@FeignClient(name = "${plain.name:plain}", url = "http://localhost:${server.port}")
	public interface PlainClient {
		@GetMapping("/remote/headers")
		APIResult headers(@RequestHeader("X-Authorization-traceid") String traceId);

		/**
		 * Returns String rather than APIResult, so the generated fallback cannot build a result
		 * and automaticFallback expects the call to fail.
		 */
		@GetMapping("/remote/missing")
		String missing();
	}

	// Declares its own fallback factory; customFallbackFactoryIsKept checks that it is left in
	// place.
	@FeignClient(name = "custom", url = "http://localhost:${server.port}", fallbackFactory = CustomFallbackFactory.class)
	public interface CustomClient extends ExampleApplication.RemoteApi {
	}

	// Returns the client interface's name, as the nested factory in FeignHystrixRulesTest does for
	// Api.
	public static class CustomFallbackFactory extends ProxyFallbackFactory {
		@Override
		protected String getClientClassName() {
			return CustomClient.class.getName();
		}
	}

	@Configuration
	@EnableFeignClients(clients = { PlainClient.class, CustomClient.class })
	static class TestClients {
		// Spring Cloud OpenFeign takes the fallback factory instance from the application context,
		// so the class named in the annotation must also be a bean.
		@Bean
		public CustomFallbackFactory customFallbackFactory() {
			return new CustomFallbackFactory();
		}

		/** Records, on the thread that runs the call, the context carried there. */
		@Bean
		public RequestInterceptor contextRecorder() {
			// Interceptors run on the thread that executes the Feign call, which with Hystrix
			// enabled is a Hystrix worker, so this records what the concurrency strategy carried
			// over.
			return template -> {
				seenOnCall.put("thread", Thread.currentThread().getName());
				seenOnCall.put("request", RequestContextHolder.getRequestAttributes());
				seenOnCall.put("mdc", MDC.get("traceId"));
				seenOnCall.put("tenantId", TenantContext.getTenantId());
				seenOnCall.put("tenantToken", TenantContext.getTenantToken());
			};
		}
	}

	public static class RandomPort implements ApplicationContextInitializer<ConfigurableApplicationContext> {
		@Override
		public void initialize(ConfigurableApplicationContext applicationContext) {
			// The port is chosen before the context starts, so the server binds it (DEFINED_PORT)
			// and the clients' ${server.port} URLs resolve to that same port.
			TestPropertyValues.of("server.port=" + SocketUtils.findAvailableTcpPort()).applyTo(applicationContext);
		}
	}

	@After
	public void clearCaller() {
		// JUnit runs every test on the same thread, so leftover request attributes, MDC or tenant
		// values would otherwise reach later tests' calls.
		RequestContextHolder.resetRequestAttributes();
		MDC.clear();
		TenantContext.clearTenantId();
		TenantContext.clearTenantToken();
	}

	private void incomingRequest(String name, String value) {
		// Binds a mock request with one header to the current thread, as a servlet would for a
		// real incoming request.
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.addHeader(name, value);
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
	}

	@Test
	public void autoConfigurationDefaultsUnlessSet() throws Exception {
		// The started context is expected to have Feign's Hystrix support on and the default
		// fallback semaphore limit raised to 1000.
		assertEquals("true", environment.getProperty("feign.hystrix.enabled"));
		assertEquals("1000", environment.getProperty("hystrix.command.default.fallback.isolation.semaphore.maxConcurrentRequests"));

		// The system property is cleared first, so the null check shows that an explicit false in
		// the environment stops afterPropertiesSet from writing it again.
		System.clearProperty("feign.hystrix.enabled");
		try {
			FeignHystrixConfig config = new FeignHystrixConfig();
			config.setEnvironment(new MockEnvironment().withProperty("feign.hystrix.enabled", "false"));
			config.afterPropertiesSet();
			assertNull(System.getProperty("feign.hystrix.enabled"));
		} finally {
			// Restores the value, because the running context still expects Hystrix to be on.
			System.setProperty("feign.hystrix.enabled", "true");
		}
	}

	@Test
	public void outgoingHeaders() {
		HttpHeaders headers = new HttpHeaders();
		headers.set("X-Authorization-access_token", "tok");
		headers.set("X-Authorization-traceid", "trace");
		headers.set("X-Other", "other");
		// The calls go through /call/self/..., so the headers arrive as an incoming request and
		// the Feign call made inside it must pass them on.
		String base = "http://localhost:" + environment.getProperty("local.server.port") + "/call/self/";
		RestTemplate rest = new RestTemplate();
		String plainCall = rest.exchange(base + "headers", HttpMethod.GET, new HttpEntity<>(headers), APIResult.class).getBody().getMessage();
		// The remote echoes only x-authorization- names, sorted, so X-Other cannot appear; the
		// expected text holds the access token and trace id passed on plus inner added by the
		// call.
		assertEquals("{x-authorization-access_token=tok, x-authorization-inner=inner, x-authorization-traceid=trace}", plainCall);
		String logCall = rest.exchange(base + "apiInvoke", HttpMethod.GET, new HttpEntity<>(headers), APIResult.class).getBody().getMessage();
		// Only the anonymous header is asserted for the /remote/log/apiInvoke call.
		assertTrue(logCall, logCall.contains("x-authorization-anonymous=anonymous"));

		// The trace id copied from a parent request must lose to the traceid argument passed
		// explicitly to the call.
		incomingRequest("X-Authorization-traceid", "parent");
		assertTrue(plain.headers("own").getMessage().contains("x-authorization-traceid=own"));
	}

	@Test
	public void automaticFallback() {
		// Nothing listens at DeadClient's URL, so the call returns a fallback with state 6000 and
		// reason 6002 instead of throwing.
		APIResult result = dead.headers();
		assertEquals(FALLBACK, result.getState());
		assertEquals(code(StateEnum.CONNECT_ERROR), result.getCause());
		// A 404 from the remote gives reason 6007.
		assertEquals(code(StateEnum.REQUEST_404), self.missing().getCause());
		// The Ribbon client named remote has no server to call, giving reason 6004 and a message
		// that names the service.
		APIResult noServer = ribbon.headers();
		assertEquals(code(StateEnum.UNAVAILABLE_SERVICE), noServer.getCause());
		assertTrue(noServer.getMessage(), noServer.getMessage().contains("服务remote不可用"));
		// The & prefix returns the FeignClientFactoryBean itself rather than the client proxy; its
		// fallbackFactory field shows which factory class was filled in.
		Object factoryBean = context.getBean("&" + ExampleApplication.DeadClient.class.getName());
		Class<?> factoryClass = (Class<?>) FeignClientFactoryBeanAccessor.getFieldValue(factoryBean, "fallbackFactory");
		// For a client that declares no fallback, the factory class is named after the client with
		// the suffix $FallbackFactory.
		assertEquals(ExampleApplication.DeadClient.class.getName() + "$FallbackFactory", factoryClass.getName());
		// The fallback answers Object's own methods, e.g. when logged or used as a map key.
		Object fallback = ((FallbackFactory<?>) context.getBean(factoryClass)).create(new IllegalStateException("down"));
		assertTrue(fallback.equals(fallback));
		Map<Object, String> logged = new HashMap<>();
		logged.put(fallback, fallback.toString());
		assertTrue(logged.containsKey(fallback));

		try {
			// The generated fallback cannot return a String, so the fallback itself fails and
			// Hystrix raises HystrixRuntimeException.
			plain.missing();
			fail("a fallback for a String method");
		} catch (HystrixRuntimeException e) {
			// The innermost cause of the fallback failure carries a message naming the method and
			// its return type.
			String message = NestedExceptionUtils.getMostSpecificCause(e.getFallbackException()).getMessage();
			assertEquals("方法：PlainClient#missing()的返回值:java.lang.String不合法。", message);
		}
	}

	@Test
	public void customFallbackFactoryIsKept() {
		// The custom factory must be left as declared and still map the 404 to reason 6007.
		Object factoryBean = context.getBean("&" + CustomClient.class.getName());
		assertSame(CustomFallbackFactory.class, FeignClientFactoryBeanAccessor.getFieldValue(factoryBean, "fallbackFactory"));
		APIResult result = custom.missing();
		assertEquals(FALLBACK, result.getState());
		assertEquals(code(StateEnum.REQUEST_404), result.getCause());
	}

	@Test
	public void serviceConsumeTimeout() {
		// Without @ServiceConsume a 1000 ms call is not cut off and returns state 200; the same
		// call through slowGuarded passes its 500 ms limit and falls back with reason 6005.
		assertEquals(Integer.valueOf(200), self.slow(1000).getState());
		assertEquals(code(StateEnum.HYSTRIX_TIMEOUT), self.slowGuarded(1000).getCause());
	}

	@Test
	public void contextOnHystrixThread() throws Exception {
		// Every kind of caller context is set before the call, so each can be checked on the
		// Hystrix thread.
		incomingRequest("X-Authorization-access_token", "tok");
		MDC.put("traceId", "t1");
		TenantContext.setTenantId("tenant");
		TenantContext.setTenantToken("token");
		String message = plain.headers("own").getMessage();

		assertTrue(message, message.contains("x-authorization-access_token=tok"));
		// The interceptor ran on a thread whose name starts with hystrix-, yet it saw the caller's
		// own request attributes object, MDC trace id and tenant values.
		assertTrue(seenOnCall.toString(), seenOnCall.get("thread").toString().startsWith("hystrix-"));
		assertSame(RequestContextHolder.getRequestAttributes(), seenOnCall.get("request"));
		assertEquals("t1", seenOnCall.get("mdc"));
		assertEquals("tenant", seenOnCall.get("tenantId"));
		assertEquals("token", seenOnCall.get("tenantToken"));

		ExecutorService pool = Executors.newSingleThreadExecutor();
		try {
			// Calling wrapCallable directly captures the test thread's tenant, so the pool thread
			// returns it.
			Callable<String> wrapped = HystrixPlugins.getInstance().getConcurrencyStrategy().wrapCallable(() -> TenantContext.getTenantId());
			assertEquals("tenant", pool.submit(wrapped).get());
			// A plain task on the same pool thread afterwards sees neither tenant nor request
			// attributes, so the wrapper is expected to leave nothing behind.
			assertArrayEquals(new Object[2], pool.submit(() -> new Object[] { TenantContext.getTenantId(), RequestContextHolder.getRequestAttributes() }).get());
			// An exception thrown inside a wrapped callable is expected to come back wrapped in
			// BaseException.
			Callable<String> failing = HystrixPlugins.getInstance().getConcurrencyStrategy().wrapCallable(() -> {
				throw new IllegalStateException("failed");
			});
			pool.submit(failing).get();
			fail("the failing callable");
		} catch (ExecutionException e) {
			// ExecutionException holds whatever the task threw, here the wrapper's exception.
			assertTrue(e.getCause() instanceof BaseException);
		} finally {
			pool.shutdown();
		}
	}

	// Never registered as a client; only its annotation is read, where the service name comes from
	// the value attribute.
	@FeignClient("byValue")
	interface ByValue {
	}

	@Test
	public void feignUtils() {
		// FeignUtils resolves the interface and the service name from a client proxy, and returns
		// null for an object that is not one.
		assertSame(PlainClient.class, FeignUtils.getFeignClientType(plain));
		assertEquals("plain", FeignUtils.getServiceApplicationName(plain));
		assertEquals("byValue", FeignUtils.getServiceApplicationName(ByValue.class.getAnnotation(FeignClient.class)));
		assertNull(FeignUtils.getServiceApplicationName(new Object()));
		assertNull(FeignUtils.getFeignClientType(new Object()));
	}
}
