package cn.net.dorrifen.transport.server.controller.mapping;

/**
 * Strategy interface for resolving a request path into a handler method name.
 */
public interface MethodNameResolver {

	String getHandlerMethodName(String path);
}
