/*
 * Abstract NamedElement subtype that adds no members of its own.
 */
package com.torlelin.image;

public abstract class NamedNode extends NamedElement {

}
