/*
 * An immutable pair handed to NativeAds.createNativeAdFor; both fields are set once in the
 * constructor.
 */
package app.ads;

/**
 * A layout resource (key) paired with a text; for native ads the text is the ad unit id, null for
 * the default unit.
 */
public final class IdentifiedText
{
    public final int key;
    public final String text;

    public IdentifiedText(final int key, final String text)
    {
        this.key = key;
        this.text = text;
    }
}
