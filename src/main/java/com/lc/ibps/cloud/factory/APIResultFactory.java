package com.lc.ibps.cloud.factory;

import com.lc.ibps.cloud.entity.APIResult;

import org.springframework.beans.BeanUtils;

/**
 * 描述：{@code APIResult}工厂。
 */
public class APIResultFactory {

	/**
	 * 创建{@code type}实例，并设置状态码、原因码和消息。
	 * 
	 * @param type    {@code APIResult}或其子类
	 * @param state   状态码
	 * @param cause   原因码
	 * @param message 消息
	 * @return APIResult
	 */
	public static APIResult build(Class<?> type, Integer state, String cause, String message) {
		APIResult result = (APIResult) BeanUtils.instantiateClass(type);
		result.setState(state);
		result.setCause(cause);
		result.setMessage(message);
		return result;
	}
}
