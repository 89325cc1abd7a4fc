/*
 * Function shape taking three arguments of types T, U, V and returning R.
 */
package com.torlelin.utils;

public interface TriFunction<T, U, V, R> {

	R apply(T t, U u, V v);

}
