/*
 * Runtime field annotation that ProviderUris.getCreateSql reads to write one column definition:
 * the type name from Type, followed by PRIMARY KEY, NOT NULL, UNIQUE and DEFAULT clauses as
 * flagged.
 */
package d.sp.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public static String field of a table contract; the field's value is the column name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {

    Type type();

    boolean notNull() default false;

    boolean primaryKey() default false;

    boolean unique() default false;

    boolean hasDefaultValue() default false;

    long defaultValueAsLong() default 0L;

    enum Type {
        INTEGER,
        TEXT
    }
}
