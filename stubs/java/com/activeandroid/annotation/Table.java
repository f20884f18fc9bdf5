/*
 * Stand-in for ActiveAndroid (com.activeandroid): a small working replacement written for this
 * project.
 */
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the database table that keeps the rows of a {@link com.activeandroid.Model} subclass.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table {

    /**
     * Name of the table.
     */
    String name();
}
