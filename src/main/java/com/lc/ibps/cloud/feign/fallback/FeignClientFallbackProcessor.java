/*
 * Gives each Feign client that declares neither fallback nor fallbackFactory a generated
 * FallbackFactory. For such a factory bean it loads or builds a class named after the client
 * interface plus "$FallbackFactory", a subclass of ProxyFallbackFactory whose getClientClassName
 * returns the client's name, stores that class in the bean's fallbackFactory field, and registers
 * an instance as a singleton. Clients with either attribute set are left unchanged.
 */
package com.lc.ibps.cloud.feign.fallback;

import com.lc.ibps.cloud.feign.FeignClientBeanProcessor;
import com.lc.ibps.cloud.feign.FeignClientFactoryBeanAccessor;

import javassist.CannotCompileException;
import javassist.ClassClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.NotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.cglib.core.ReflectUtils;
import org.springframework.util.ClassUtils;

/**
 * FallbackFactory自动生成器。
 * <pre>
 * 	使用Javassist类库动态生成{@code ProxyFallbackFactory}的子类，
 *1：子类继承{@code ProxyFallbackFactory}的create(Throwable)方法，
 *2：同时实现getClientClassName()方法，指定Client的全类名。
 * 	ProxyFallbackFactory依赖该参数获取Client类，
 *3：该类{@code ProxyFallbackFactory}定义了创建动态代理对象的方法，
 *4：通过动态代理隔离正常调用和fallback处理。
 * </pre>
 */
public class FeignClientFallbackProcessor implements FeignClientBeanProcessor {
	private Logger logger = LoggerFactory.getLogger(getClass());

	@Override
	public void processFeignClientBean(Object feignClientFactoryBean, ConfigurableListableBeanFactory beanFactory) {
		if (feignClientFactoryBean == null) {
			return;
		}
		Class<?> fallbackType = (Class<?>) FeignClientFactoryBeanAccessor.getFieldValue(feignClientFactoryBean, "fallback");
		Class<?> fallbackFactoryType = (Class<?>) FeignClientFactoryBeanAccessor.getFieldValue(feignClientFactoryBean, "fallbackFactory");
		// void.class is the FeignClient default for both attributes, so only clients with no
		// fallback configured are touched.
		if (fallbackType.equals(void.class) && fallbackFactoryType.equals(void.class)) {
			Class<?> clientType = (Class<?>) FeignClientFactoryBeanAccessor.getFieldValue(feignClientFactoryBean, "type");

			try {
				fallbackFactoryType = getFallbakFactoryClass(clientType.getName());

				FeignClientFactoryBeanAccessor.setFieldValue(feignClientFactoryBean, "fallbackFactory", fallbackFactoryType);
				Object fallbackFactory = ReflectUtils.newInstance(fallbackFactoryType);
				// Registered under the generated class's simple name, giving the bean factory an
				// instance of the type just stored in fallbackFactory.
				beanFactory.registerSingleton(fallbackFactoryType.getSimpleName(), fallbackFactory);
			} catch (CannotCompileException | NotFoundException e) {
				throw new RuntimeException(e);
			}
		}
	}

	private Class<?> getFallbakFactoryClass(String clientClassName) throws CannotCompileException, NotFoundException {
		// For client com.x.UserClient the name is com.x.UserClient$FallbackFactory; an already
		// loadable class of that name is returned as is.
		String fallbakFactoryClassName = clientClassName + "$FallbackFactory";

		try {
			return ClassUtils.forName(fallbakFactoryClassName, null);
		} catch (ClassNotFoundException e) {
			logger.trace("Class [{}] cannot found!", fallbakFactoryClassName);
			logger.trace("Creating class [{}] by javassist.", fallbakFactoryClassName);

			ClassPool pool = ClassPool.getDefault();

			pool.insertClassPath(new ClassClassPath(getClass()));

			// A CtClass of that name may already sit in the shared default pool from an earlier
			// call; it is then reused rather than made again.
			CtClass fallbakFactoryClass = pool.getOrNull(fallbakFactoryClassName);
			if (fallbakFactoryClass == null) {
				fallbakFactoryClass = pool.makeClass(fallbakFactoryClassName);

				CtClass defaultFallbackFactoryClass = pool.get(ProxyFallbackFactory.class.getName());

				fallbakFactoryClass.setSuperclass(defaultFallbackFactoryClass);

				CtMethod getClientClassName = defaultFallbackFactoryClass.getMethod("getClientClassName", "()Ljava/lang/String;");

				getClientClassName = new CtMethod(getClientClassName, fallbakFactoryClass, null);
				// The generated body returns the client class name as a literal, e.g. {return
				// "com.x.UserClient";}.
				getClientClassName.setBody("{return \"" + clientClassName + "\";}");

				fallbakFactoryClass.addMethod(getClientClassName);
			}
			// Javassist freezes a CtClass once it has been turned into a class; defrosting lets
			// toClass be called on it again.
			if (fallbakFactoryClass.isFrozen()) {
				logger.trace("Class [{}] is frozen class, defrost it now.", fallbakFactoryClassName);
				fallbakFactoryClass.defrost();
			}
			return fallbakFactoryClass.toClass();
		}
	}
}
