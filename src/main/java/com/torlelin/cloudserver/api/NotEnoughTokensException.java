package com.torlelin.cloudserver.api;

public class NotEnoughTokensException extends RuntimeException {
}
