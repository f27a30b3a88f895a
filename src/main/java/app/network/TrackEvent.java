/*
 * Analytics event kinds, each carrying its lowercase string in value.
 */
package app.network;

public enum TrackEvent
{
    CLICK("click"),
    SHOW("show");

    protected final String value;

    TrackEvent(String value)
    {
        this.value = value;
    }
}
