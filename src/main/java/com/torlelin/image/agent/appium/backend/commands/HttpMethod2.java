/*
 * The three request methods a RestRequest can carry, named in lowercase.
 */
package com.torlelin.image.agent.appium.backend.commands;

enum HttpMethod2 {
	get, post, delete
}
