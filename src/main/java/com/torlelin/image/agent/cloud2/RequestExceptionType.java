/*
 * Package-private set of request failure kinds, from interruption to generic.
 */
package com.torlelin.image.agent.cloud2;

enum RequestExceptionType {
    InterruptedRequestException,
    RemoteAccessRequestException,
    ExecutionRequestException,
    TimeoutRequestException,
    RequestException
}
