package d.sp.database;

/**
 * A table that also gets the columns _id (INTEGER PRIMARY KEY), _date_created and _date_modified;
 * the provider fills the two dates on insert and _date_modified on update.
 */
public interface TableContract extends BaseTable {
}
