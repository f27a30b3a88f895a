/*
 * Radio player states; connecting, buffering and playing make the widget show a pause button.
 */
package app.services;

public enum PlayerState
{
    RADIO_STATE_STOPPED,
    RADIO_STATE_CONNECTING,
    RADIO_STATE_BUFFERING,
    RADIO_STATE_PLAYING,
    RADIO_STATE_ERROR,
}
