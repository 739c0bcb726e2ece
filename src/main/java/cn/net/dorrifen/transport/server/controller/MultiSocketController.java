/*
 * Dispatches a request to a handler method chosen by operation code. At construction every public
 * method of the delegate is indexed by name. invokeNamedMethod then checks its four arguments,
 * looks the method up, passes the XML and streams according to the method's parameter count, and
 * returns its String result. The delegate is either the subclass itself or a wrapped
 * ISocketController.
 */
package cn.net.dorrifen.transport.server.controller;

import cn.net.dorrifen.exception.SinoImageException;
import cn.net.dorrifen.transport.server.controller.mapping.MethodNameResolver;
import cn.net.dorrifen.util.StringUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基于handler代理(delegate)的，根据参数<code>operCode</code>调用与其对应名字的方法的控制器。
 * @project sino-image
 * 
 * 
 * @file MultiSocketController.java
 */
public abstract class MultiSocketController implements ISocketController {

	private static final Logger _log = LoggerFactory.getLogger(MultiSocketController.class);
	
	/**
	 * Optional; when absent, the operation code itself is used as the method name.
	 */
	private MethodNameResolver resolver;
	
	
	
	public void setResolver(MethodNameResolver resolver) {
		this.resolver = resolver;
	}

	protected Object delegate;
	/**
	 * Holds one entry per name, so for overloaded names only the last method returned by
	 * getMethods is kept.
	 */
	protected final Map<String, Method> handlerMethodMap = new HashMap<String, Method>();

	/**
	 * getClass reports the runtime subclass even inside this constructor, so the subclass's public
	 * handlers are indexed, together with public methods inherited from Object.
	 */
	public MultiSocketController() {
		this.delegate = this;
		// 注册所有符合条件的处理函数。
		registerHandlerMethods(delegate);
	}

	public MultiSocketController(ISocketController controller) {
		this.delegate = controller;
		registerHandlerMethods(delegate);
	}

	public String invokeNamedMethod(String operCode, String xml, InputStream in, OutputStream out)
			throws SinoImageException {
		if (!StringUtils.hasText(operCode)) {
			throw new SinoImageException("SINO-20207");
		}
		if (!StringUtils.hasText(xml)) {
			throw new SinoImageException("SINO-20208");
		}
		if (in == null) {
			throw new SinoImageException("SINO-20209");
		}
		if (out == null) {
			throw new SinoImageException("SINO-20210");
		}
		
		Method method = null;
		
		// Both paths end in SINO-20211 when no method is registered under the resulting name.
		if(this.resolver!=null){
			method = this.handlerMethodMap.get(resolver.getHandlerMethodName(operCode));
		}else{
			_log.warn("未启用操作码映射解析器,将启用默认方法名映射！");
			method = this.handlerMethodMap.get(operCode);
		}

		if (method == null) {
			throw new SinoImageException("SINO-20211", operCode);
		}

		// Handlers take one to three parameters in the order xml, input stream, output stream; for
		// example, a two-parameter method receives (xml, in).
		Class<?>[] paramTypes = method.getParameterTypes();
		if (paramTypes.length == 0 || paramTypes.length > 3)
			throw new SinoImageException(method.getName() + "不符合调用规则，参数列表为空！");

		List<Object> params = new ArrayList<Object>(3);
		params.add(xml);
		if (paramTypes.length >= 2) {
			params.add(in);
		}
		if (paramTypes.length == 3) {
			params.add(out);
		}

		try {
			// A void method yields null here. An exception thrown by the handler arrives as
			// InvocationTargetException and is rewrapped with the method name, keeping the
			// original as cause.
			Object returnValue = method.invoke(delegate, params.toArray(new Object[paramTypes.length]));
			return (String) returnValue;
		} catch (IllegalArgumentException e) {
			throw new SinoImageException(method.getName() + "参数无效！", e.getCause());
		} catch (IllegalAccessException e) {
			throw new SinoImageException(method.getName() + "无效的方法调用！", e.getCause());
		} catch (InvocationTargetException e) {
			throw new SinoImageException(method.getName() + "调用失败！", e.getCause());
		}
	}

	/**
	 * 注册所有符合条件的处理函数。
	 * @param delegate
	 */
	private void registerHandlerMethods(Object delegate) {

		// Cleared so that each registration pass starts from an empty map.
		this.handlerMethodMap.clear();
		Method[] methods = delegate.getClass().getMethods();

		for (Method method : methods) {
			registerHandlerMethod(method);
		}
	}

	private void registerHandlerMethod(Method method) {
		if (_log.isDebugEnabled()) {
			_log.debug("Found action method [" + method + "]");
		}
		this.handlerMethodMap.put(method.getName(), method);
	}

}
