/*
 * Reads and writes private fields of a FeignClientFactoryBean by name through reflection. The
 * first get or set call scans the declared fields of the passed object's class into one shared
 * static map, each made accessible; every later call, for any object, looks names up in that same
 * map.
 */
package com.lc.ibps.cloud.feign;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.springframework.util.Assert;
import org.springframework.util.ReflectionUtils;

/**
 * 描述：{@code FeignClientFactoryBean}访问器
 */
public class FeignClientFactoryBeanAccessor {

	/**
	 * Volatile so a thread that reads true also sees the map entries that initialFields put before
	 * setting it.
	 */
	private static volatile boolean FIELDS_INITIALED = false;
	private static final Map<String, Field> fields = new HashMap<>();

	/**
	 * 获取{@code name}字段的值。
	 * @param feignClientFactoryBean {@code FeignClientFactoryBean}
	 * @param name 字段名
	 * @return 指定字段的值
	 */
	public static Object getFieldValue(Object feignClientFactoryBean, String name) {
		assertBeanNotNull(feignClientFactoryBean);
		// Only the declared fields of the first class seen are cached, so a name declared only in
		// a superclass is not found and assertField throws IllegalArgumentException.
		if (!FIELDS_INITIALED) {
			initialFields(feignClientFactoryBean.getClass());
		}
		Field field = fields.get(name);
		assertField(name, field);
		return ReflectionUtils.getField(field, feignClientFactoryBean);
	}

	/**
	 * 设置{@code name}字段的值
	 * @param feignClientFactoryBean {@code FeignClientFactoryBean}
	 * @param name 字段名
	 * @param value 字段值
	 */
	public static void setFieldValue(Object feignClientFactoryBean, String name, Object value) {
		assertBeanNotNull(feignClientFactoryBean);
		if (!FIELDS_INITIALED) {
			initialFields(feignClientFactoryBean.getClass());
		}
		Field field = fields.get(name);
		assertField(name, field);
		ReflectionUtils.setField(field, feignClientFactoryBean, value);
	}

	private static void assertBeanNotNull(Object feignClientFactoryBean) {
		Assert.notNull(feignClientFactoryBean, "parameter 'feignClientFactoryBean' is required");
	}

	private static void assertField(String name, Field field) {
		if (field == null) {
			throw new IllegalArgumentException(name + " is not found in FeignClientFactoryBean!");
		}
	}

	/**
	 * Synchronized so two first callers never fill the HashMap at once; a caller that waited scans
	 * again and simply overwrites the same entries.
	 */
	private synchronized static void initialFields(Class<? extends Object> beanClass) {
		Field[] declaredFields = beanClass.getDeclaredFields();
		for (Field field : declaredFields) {
			field.setAccessible(true);
			fields.put(field.getName(), field);
		}
		FIELDS_INITIALED = true;
	}
}
