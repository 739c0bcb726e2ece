/*
 * Keeps the Spring ApplicationContext in a static field when Spring calls setApplicationContext,
 * so code outside the container can look up beans statically.
 */
package cn.net.dorrifen.init;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * 以静态方式取得 Spring 根容器中的 Bean；须在容器中最先定义
 */
public class SpringContextHelper implements ApplicationContextAware {

	/**
	 * Static, so every instance and every static lookup share the single context set last.
	 */
	private static ApplicationContext context;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		context = applicationContext;
	}

	public static Object getBean(String name) {
		// If called before Spring has invoked setApplicationContext, context is still null and
		// this throws NullPointerException; the same holds for the typed overload.
		return context.getBean(name);
	}

	public static <T> T getBean(Class<T> type) {
		return context.getBean(type);
	}
}
