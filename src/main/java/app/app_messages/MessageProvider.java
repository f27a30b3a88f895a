/*
 * Declares the SQLite database file and the messages table schema that the downloader reads and
 * writes through the content resolver.
 */
package app.app_messages;

import d.sp.DatabaseProvider;
import d.sp.annotation.Column;
import d.sp.annotation.Table;
import d.sp.database.TableContract;

public final class MessageProvider extends DatabaseProvider {
    @Override
    protected String getDatabaseName() {
        return "messages.sqlite";
    }

    /**
     * Declares start_time descending as the table's default sort; the downloader's query passes no
     * sort order of its own.
     */
    @Table(value = MessagesContract.TABLE_NAME, defaultSortOrder = MessagesContract.COLUMN_START_TIME + " DESC")
    public interface MessagesContract extends TableContract {
        String TABLE_NAME = "messages";
        /**
         * Defaults to 0, which is STATUS_UNREAD, so inserted rows that omit status match the
         * downloader's unread query.
         */
        @Column(type = Column.Type.INTEGER,
            hasDefaultValue = true, defaultValueAsLong = 0, notNull = true)
        String COLUMN_STATUS = "status";
        @Column(type = Column.Type.INTEGER, notNull = true)
        String COLUMN_START_TIME = "start_time";
        @Column(type = Column.Type.INTEGER, notNull = true)
        String COLUMN_END_TIME = "end_time";
        /**
         * The unique server key; under ignore-on-conflict inserts, a repeated str_id leaves the
         * stored row unchanged.
         */
        @Column(type = Column.Type.TEXT, notNull = true, unique = true)
        String COLUMN_STR_ID = "str_id";
        @Column(type = Column.Type.TEXT, notNull = true)
        String COLUMN_TITLE = "title";
        @Column(type = Column.Type.TEXT, notNull = true)
        String COLUMN_BODY = "body";
        @Column(type = Column.Type.TEXT)
        String COLUMN_POSITIVE_BUTTON = "positive_button";
        @Column(type = Column.Type.TEXT)
        String COLUMN_NEGATIVE_BUTTON = "negative_button";
        @Column(type = Column.Type.TEXT)
        String COLUMN_NEUTRAL_BUTTON = "neutral_button";
        /**
         * The downloader's query selects only STATUS_UNREAD rows.
         */
        int STATUS_UNREAD = 0;
        int STATUS_READ = 1;
    }
}
