/*
 * Plain Finder subclass with no members of its own; CommandRouter installs it as its finder class.
 */
package com.torlelin.image.agent;

import org.restlet.resource.Finder;

public class RouteFinder extends Finder
{
}
