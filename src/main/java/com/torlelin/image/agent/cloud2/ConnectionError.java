/*
 * Failure reasons that CloudConnectionStatus.getErrorMessage maps to user text, with empty text
 * for GENERAL_FAILURE.
 */
package com.torlelin.image.agent.cloud2;

public enum ConnectionError {
	BAD_CREDENTIALS,
	ACCOUNT_LOCKED,
	ACCOUNT_EXPIRED,
	ACCOUNT_TEMPORARY,
	CLOUD_SERVER_NOT_DEFINED,
	GENERAL_FAILURE,
	NOT_ASSIGNED_TO_PROJECT,
	SECURITY_EXCEPTION,
	ACCOUNT_NEEDS_ADMIN_PACKAGE;
}
