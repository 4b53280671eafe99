/*
 * Keeps a tenant id and a tenant token per thread in two independent ThreadLocals, so each value
 * is visible only on the thread that set it.
 */
package com.lc.ibps.base.saas.context;

/**
 * 描述：当前线程的租户ID和租户Token。
 */
public class TenantContext {
	private static final ThreadLocal<String> TENANT_ID = new ThreadLocal<>();
	private static final ThreadLocal<String> TENANT_TOKEN = new ThreadLocal<>();

	public static String getTenantId() {
		return TENANT_ID.get();
	}

	public static void setTenantId(String tenantId) {
		TENANT_ID.set(tenantId);
	}

	/**
	 * remove drops the thread's entry, so a pooled thread that runs later work reads null.
	 */
	public static void clearTenantId() {
		TENANT_ID.remove();
	}

	public static String getTenantToken() {
		return TENANT_TOKEN.get();
	}

	public static void setTenantToken(String tenantToken) {
		TENANT_TOKEN.set(tenantToken);
	}

	public static void clearTenantToken() {
		TENANT_TOKEN.remove();
	}
}
