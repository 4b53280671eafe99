/*
 * Unchecked exception that carries another throwable as its cause.
 */
package com.lc.ibps.base.core.exception;

/**
 * 描述：基础运行时异常。
 */
public class BaseException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public BaseException(Throwable cause) {
		super(cause);
	}
}
