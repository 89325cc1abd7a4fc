package com.torlelin.cloudserver.api;

public class CloudServerClientFactory {
}
