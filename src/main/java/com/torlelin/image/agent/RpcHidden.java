package com.torlelin.image.agent;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Denotes that the annotated method should not be exported as remotely accessible by the web server.
 */
@Inherited @Target(ElementType.METHOD) @Retention(RetentionPolicy.RUNTIME)
public @interface RpcHidden {}
