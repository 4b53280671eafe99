/*
 * Spring Boot application that is both caller and callee. /call/{client}/{method} dispatches to
 * one of three Feign clients, which call back into this service's own /remote endpoints or fail to
 * reach anything. The remote endpoints echo the x-authorization- headers they receive or sleep for
 * a requested time, so tests can see what a Feign call sent and how timeouts behave.
 */
package com.lc.ibps.cloud.feign.example;

import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.factory.APIResultFactory;
import com.lc.ibps.cloud.feign.annotation.ServiceConsume;

import java.util.Map;
import java.util.TreeMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.http.HttpHeaders;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Example service that plays the library's host: its Feign clients declare no fallback, and the
 * service itself also plays the remote they call.
 */
@SpringBootApplication
@EnableFeignClients
@RestController
public class ExampleApplication {
	/**
	 * Keyed by the {client} path segment; filled once in the constructor and only read afterwards.
	 */
	private final Map<String, RemoteApi> clients = new TreeMap<>();

	public interface RemoteApi {
		@GetMapping("/remote/headers")
		APIResult headers();

		@GetMapping("/remote/log/apiInvoke")
		APIResult apiInvoke();

		@GetMapping("/remote/missing")
		APIResult missing();

		@GetMapping("/remote/slow")
		APIResult slow(@RequestParam("ms") long ms);

		@ServiceConsume(timeoutMills = 500)
		@GetMapping("/remote/slow")
		APIResult slowGuarded(@RequestParam("ms") long ms);
	}

	/** This service itself. */
	@FeignClient(name = "self", url = "http://localhost:${server.port}")
	public interface SelfClient extends RemoteApi {
	}

	/** A port where nothing listens. */
	@FeignClient(name = "dead", url = "${example.dead-url}")
	public interface DeadClient extends RemoteApi {
	}

	/** Ribbon client by name: servers from remote.ribbon.listOfServers. */
	@FeignClient(name = "remote")
	public interface RibbonClient extends RemoteApi {
	}

	public static void main(String[] args) {
		SpringApplication.run(ExampleApplication.class, args);
	}

	/**
	 * Constructor injection fills the map with the three client proxies before any request can
	 * reach call.
	 */
	@Autowired
	public ExampleApplication(SelfClient self, DeadClient dead, RibbonClient ribbon) {
		clients.put("self", self);
		clients.put("dead", dead);
		clients.put("ribbon", ribbon);
	}

	/**
	 * Makes the outgoing Feign call inside this incoming request.
	 */
	@GetMapping("/call/{client}/{method}")
	public APIResult call(@PathVariable String client, @PathVariable String method, @RequestParam(defaultValue = "0") long ms) {
		RemoteApi api = clients.get(client);
		switch (method) {
		case "apiInvoke":
			return api.apiInvoke();
		case "missing":
			return api.missing();
		case "slow":
			return api.slow(ms);
		case "slowGuarded":
			return api.slowGuarded(ms);
		// Any other method name, headers included, calls headers().
		default:
			return api.headers();
		}
	}

	@GetMapping({ "/remote/headers", "/remote/log/apiInvoke" })
	public APIResult remoteHeaders(@RequestHeader HttpHeaders headers) {
		// TreeMap keeps the names sorted, which gives the fixed order the header test compares
		// against.
		Map<String, String> received = new TreeMap<>();
		headers.forEach((name, values) -> {
			// The name test ignores case, and only the first value of each header is kept.
			if (name.toLowerCase().startsWith("x-authorization-")) {
				received.put(name, values.get(0));
			}
		});
		// The echo travels in message as the map's toString, e.g. {x-authorization-inner=inner},
		// with state 200.
		return APIResultFactory.build(APIResult.class, 200, null, received.toString());
	}

	@GetMapping("/remote/slow")
	public APIResult remoteSlow(@RequestParam long ms) throws InterruptedException {
		// Blocks the request thread for ms milliseconds so that callers can trigger timeouts; ms=0
		// returns at once.
		Thread.sleep(ms);
		return APIResultFactory.build(APIResult.class, 200, null, "slept " + ms + " ms");
	}
}
