package com.torlelin.cloudserver.api;

public enum CloudServerLicenseInfo {
    LICENSE_ACCESS_ALLOWED,
}
