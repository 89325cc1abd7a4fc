/*
 * Generic callback receiving each result, an error, or completion.
 */
package com.torlelin.monitor;

public interface ResultCallback<T> {

	void onNext(T result);

	void onError(Throwable e);

	void onComplete();


}
