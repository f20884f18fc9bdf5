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
 * Marks a field of a {@link com.activeandroid.Model} subclass that is stored in a column of the
 * model's table. Supported field types: {@link String}, {@link Long} / {@code long},
 * {@code byte[]} and another model, which is stored as the id of its row.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {

    /**
     * Name of the column.
     */
    String name();

    /**
     * The column gets a NOT NULL constraint.
     */
    boolean notNull() default false;

    /**
     * The column gets a UNIQUE constraint.
     */
    boolean unique() default false;

    /**
     * Names of the groups this column belongs to; the table gets one UNIQUE constraint over the
     * columns of each group.
     */
    String[] uniqueGroups() default {};
}
