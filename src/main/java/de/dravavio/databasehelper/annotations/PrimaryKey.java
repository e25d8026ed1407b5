package de.dravavio.databasehelper.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to mark the primary key of a database object.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {

    /**
     * Whether the primary key should autoincrement.
     *
     * @return <code>true</code> if the primary key should be autoincrement, <code>false</code> otherwise.
     */
    boolean autoIncrement() default true;
}
