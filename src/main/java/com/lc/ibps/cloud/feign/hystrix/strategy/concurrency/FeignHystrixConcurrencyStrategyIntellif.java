/*
 * Hystrix concurrency strategy that makes each task Hystrix schedules run with the submitting
 * thread's context. The constructor installs it in the global HystrixPlugins registry. On each
 * submit, wrapCallable snapshots the caller's state and hands it to WrappedCallable. The tests
 * expect that wrapper to set the state on the worker thread, leave nothing behind on the pool
 * thread afterwards, and rethrow task failures as BaseException.
 */
package com.lc.ibps.cloud.feign.hystrix.strategy.concurrency;

import com.lc.ibps.base.saas.context.TenantContext;
import com.netflix.hystrix.strategy.HystrixPlugins;
import com.netflix.hystrix.strategy.concurrency.HystrixConcurrencyStrategy;
import com.netflix.hystrix.strategy.eventnotifier.HystrixEventNotifier;
import com.netflix.hystrix.strategy.executionhook.HystrixCommandExecutionHook;
import com.netflix.hystrix.strategy.metrics.HystrixMetricsPublisher;
import com.netflix.hystrix.strategy.properties.HystrixPropertiesStrategy;

import java.util.concurrent.Callable;

import org.slf4j.MDC;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * Carries the calling thread's request attributes, MDC, tenant id and tenant token onto Hystrix's
 * threads. Hystrix does not look at Spring beans, so the strategy registers itself with
 * HystrixPlugins when created, keeping the other plugins already there.
 */
public class FeignHystrixConcurrencyStrategyIntellif extends HystrixConcurrencyStrategy {

    public FeignHystrixConcurrencyStrategyIntellif() {
        // The four other plugins are read before the reset, because reset discards every
        // registration; registering them again keeps whatever notifier, publisher, properties
        // strategy and hook were active.
        HystrixEventNotifier eventNotifier = HystrixPlugins.getInstance().getEventNotifier();
        HystrixMetricsPublisher metricsPublisher = HystrixPlugins.getInstance().getMetricsPublisher();
        HystrixPropertiesStrategy propertiesStrategy = HystrixPlugins.getInstance().getPropertiesStrategy();
        HystrixCommandExecutionHook commandExecutionHook = HystrixPlugins.getInstance().getCommandExecutionHook();

        // HystrixPlugins throws IllegalStateException when a plugin type is registered twice, so
        // the registry must be emptied before this strategy can take the concurrency slot.
        HystrixPlugins.reset();
        HystrixPlugins.getInstance().registerConcurrencyStrategy(this);
        HystrixPlugins.getInstance().registerEventNotifier(eventNotifier);
        HystrixPlugins.getInstance().registerMetricsPublisher(metricsPublisher);
        HystrixPlugins.getInstance().registerPropertiesStrategy(propertiesStrategy);
        HystrixPlugins.getInstance().registerCommandExecutionHook(commandExecutionHook);
    }

    @Override
    public <T> Callable<T> wrapCallable(Callable<T> callable) {
        // This runs on the submitting thread, so the request attributes, a copy of the MDC map and
        // both tenant values are captured here, before Hystrix hands the work to its own thread.
        return new WrappedCallable<>(callable, RequestContextHolder.getRequestAttributes(), MDC.getCopyOfContextMap(),
                TenantContext.getTenantId(), TenantContext.getTenantToken());
    }
}
