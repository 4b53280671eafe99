/*
 * Adds headers to every outgoing Feign request. If a servlet request is bound to the current
 * thread, its access-token and trace-id headers are copied onto the template unless the template
 * already has them. An inner-secret header is then always set. An anonymous-secret header is set
 * as well when the target URL ends with "log/apiInvoke".
 */
package com.lc.ibps.cloud.feign.interceptor;

import com.lc.ibps.cloud.utils.SecrectUtil;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import java.util.Enumeration;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class GlobalFeignInterceptor implements RequestInterceptor {
    private final static Logger LOGGER = LoggerFactory.getLogger(GlobalFeignInterceptor.class);

    public GlobalFeignInterceptor() {
        LOGGER.debug(this.getClass().getName() + " initial.");
    }

    @Override
    public void apply(RequestTemplate requestTemplate) {
        LOGGER.debug("<=========================== start set global default header ===========================>");
        LOGGER.debug("== feign thread id: {}.", Thread.currentThread().getId());
        // 把父请求Headers的关于Access token和 traceId 添加至现请求的Headers, 如果没有，则设置
        ServletRequestAttributes requestAttributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        // With no bound request, for example on a thread without request attributes, nothing is
        // copied, but the secret headers below are still added.
        if (null == requestAttributes) {
            LOGGER.warn("== ServletRequestAttributes is null.");
        } else {
            HttpServletRequest request = requestAttributes.getRequest();
            Enumeration<String> headerNames = request.getHeaderNames();
            if (headerNames != null) {
                while (headerNames.hasMoreElements()) {
                    String name = headerNames.nextElement();
                    // getHeader returns only the first value when the parent header has several.
                    String values = request.getHeader(name);
                    LOGGER.trace("== parent request header name:{}.", name);
                    // access_token or traceid
                    if ("X-Authorization-access_token".equalsIgnoreCase(name) || "X-Authorization-traceid".equalsIgnoreCase(name)) {
                        // A header the template already carries is kept unchanged; the parent's
                        // value never overrides it.
                        if (this.hasNotHeader(requestTemplate, name)) {
                            requestTemplate.header(name, values);
                            LOGGER.debug("== set global default header name:{}.", name);
                        }
                    }
                }
            }
        }
        String secrectValue = SecrectUtil.getInnerSecretValue();
        // 内部标识
        requestTemplate.header("X-Authorization-inner", secrectValue);
        LOGGER.debug("== set global default header name:{}.", "X-Authorization-inner");

        String uri = requestTemplate.url();
        // This is a plain suffix match on the template URL, so only URLs ending exactly in
        // "log/apiInvoke" get the anonymous header.
        if (uri.endsWith("log/apiInvoke")) {
            secrectValue = SecrectUtil.getAnonymousSecretValue();
            // 匿名标识
            requestTemplate.header("X-Authorization-anonymous", secrectValue);
            LOGGER.debug("== set global default header name:{}.", "X-Authorization-anonymous");
        }

        LOGGER.debug("<=========================== end set global default header ===========================>");
    }

    private boolean hasNotHeader(RequestTemplate requestTemplate, String name) {
        return !hasHeader(requestTemplate, name);
    }

    private boolean hasHeader(RequestTemplate requestTemplate, String name) {
        // The keys are scanned one by one so that the name comparison can ignore case.
        Set<String> headerNames = requestTemplate.headers().keySet();
        for (String headerName : headerNames) {
            if (headerName.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }
}
