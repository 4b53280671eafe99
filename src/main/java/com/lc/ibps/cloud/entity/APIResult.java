/*
 * Serializable call result with a numeric state, a string reason code and a message. The fallback
 * tests expect state 6000 and a reason such as "6002".
 */
package com.lc.ibps.cloud.entity;

import java.io.Serializable;

/**
 * 描述：服务接口返回结果。
 */
public class APIResult implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * 状态码
	 */
	private Integer state;
	/**
	 * 原因码
	 */
	private String cause;
	/**
	 * 消息
	 */
	private String message;

	public Integer getState() {
		return state;
	}

	public void setState(Integer state) {
		this.state = state;
	}

	public String getCause() {
		return cause;
	}

	public void setCause(String cause) {
		this.cause = cause;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
