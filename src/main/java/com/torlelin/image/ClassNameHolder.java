/*
 * Shows a class reference as its fully qualified name wherever the holder is turned into a string.
 */
package com.torlelin.image;

public class ClassNameHolder {

    private Class<?> classRef;

    ClassNameHolder(Class<?> classRef) {
        this.classRef = classRef;
    }

    @Override
    public String toString() {
        return classRef.getName();
    }
}
