/*
 * Wraps a Callable so that it runs with context captured elsewhere: an MDC map, Spring request
 * attributes, a tenant id and an access token. call() installs that context on the executing
 * thread, runs the target, rethrows any failure wrapped in BaseException, and finally clears the
 * tenant values and request attributes.
 */
package com.lc.ibps.cloud.feign.hystrix.strategy.concurrency;

import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.LogUtil;
import com.lc.ibps.base.saas.context.TenantContext;

import java.util.Map;
import java.util.concurrent.Callable;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

public class WrappedCallable<T> implements Callable<T> {
    private final Callable<T> target;
    private final RequestAttributes requestAttributes;
    private final Map<String, String> contextMap;
    private final String tenantId;
    private final String accessToken;

    public WrappedCallable(Callable<T> target, RequestAttributes requestAttributes, Map<String, String> contextMap, String tenantId, String accessToken) {
        this.target = target;
        this.requestAttributes = requestAttributes;
        this.contextMap = contextMap;
        this.tenantId = tenantId;
        this.accessToken = accessToken;
    }

    @Override
    public T call() throws Exception {
        try {
            // The context must be installed before target.call so that code inside the target sees
            // it on this worker thread.
            LogUtil.setMDC(contextMap);
            RequestContextHolder.setRequestAttributes(requestAttributes);
            TenantContext.setTenantToken(accessToken);
            TenantContext.setTenantId(tenantId);

            return target.call();
        } catch (Exception e) {
            // Every Exception, unchecked ones included, leaves as a BaseException wrapping the
            // original.
            throw new BaseException(e);
        } finally {
            // Clearing in finally keeps a reused worker thread from carrying this task's tenant
            // and request into the next task, even when the target throws.
            TenantContext.clearTenantId();
            TenantContext.clearTenantToken();
            RequestContextHolder.resetRequestAttributes();
        }
    }
}
