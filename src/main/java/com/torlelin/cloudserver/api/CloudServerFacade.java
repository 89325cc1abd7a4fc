package com.torlelin.cloudserver.api;

public interface CloudServerFacade {
}
