package com.torlelin.image.agent;

import java.lang.reflect.Method;

import org.apache.xmlrpc.server.PropertyHandlerMapping;

/**
 * PropertyHandlerMapping exports public methods to XML RPC calls. This
 * implementation filters out such public methods that were annotated with
 * the {@link RpcHidden} marker.
 */
final class AnnotationFilteringHandlerMapping extends PropertyHandlerMapping {
	@Override
	protected boolean isHandlerMethod(Method method) {
		// A method is exported only if the base mapping accepts it and it does not carry
		// @RpcHidden.
		return !method.isAnnotationPresent(RpcHidden.class) && super.isHandlerMethod(method);
	}
}
