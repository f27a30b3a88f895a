/*
 * Holds one stored message, built from a provider row by the downloader and carried to receivers
 * as a Serializable intent extra.
 */
package app.app_messages;

import java.io.Serializable;

public final class Message implements Serializable {
    /**
     * Provider row _ID, cast to int by the downloader to use as the notification id.
     */
    public final long id;
    public final String strId;
    public final String title;
    public final String body;
    public final String positiveButton;
    public final String negativeButton;
    public final String neutralButton;
    public Message(long id, String strId, String title, String body,
                   String positiveButton, String negativeButton, String neutralButton) {
        this.id = id;
        this.strId = strId;
        this.title = title;
        this.body = body;
        this.positiveButton = positiveButton;
        this.negativeButton = negativeButton;
        this.neutralButton = neutralButton;
    }
}
