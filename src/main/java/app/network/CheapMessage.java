/*
 * An immutable pair of kind and text, carried inside fragment arguments and so Serializable.
 * Equality and hash depend only on kind, so a HashSet keeps one message per kind.
 */
package app.network;

import java.io.Serializable;

public final class CheapMessage implements Serializable
{
    public enum MessageKind
    {
        ICON_URI,
        TITLE,
        SUBTITLE,
        MAIN_COMMAND,
        MAIN_COMMAND_URI
    }

    public final MessageKind kind;
    public final String text;

    protected CheapMessage(MessageKind kind, String text)
    {
        this.kind = kind;
        this.text = text;
    }

    // Messages are equal by kind only
    @Override
    public boolean equals(Object obj)
    {
        if (obj == null) return false;
        if (obj.getClass() != CheapMessage.class) return false;
        CheapMessage m = (CheapMessage) obj;
        if (this.kind == null && m.kind == null) return true;
        if (this.kind == null || m.kind == null) return false;
        return this.kind.equals(m.kind);
    }

    @Override
    public int hashCode()
    {
        // Consistent with equals, since the same kind gives the same ordinal. A null kind hashes
        // to 0 like ICON_URI, and equals still tells the two apart.
        return this.kind == null ? 0 : this.kind.ordinal();
    }
}
