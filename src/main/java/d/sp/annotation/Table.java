/*
 * Runtime class annotation that DatabaseProvider reads to map URI path segments to contracts and
 * to sort queries that give no order.
 */
package d.sp.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a table contract: value is the table name, which is also the first path segment of its
 * content URIs. An empty defaultSortOrder leaves the rows unsorted when a query gives no order.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table {

    String value();

    String defaultSortOrder() default "";
}
