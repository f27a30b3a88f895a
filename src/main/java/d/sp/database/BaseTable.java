package d.sp.database;

/**
 * A table whose columns are only the ones its contract declares with @Column.
 */
public interface BaseTable {
}
