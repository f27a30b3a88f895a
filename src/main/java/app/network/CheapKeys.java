/*
 * Holds one integer resource constant, inlined into any class reading it.
 */
package app.network;

public final class CheapKeys
{
    public static final int d_cheap__key = 0x7f110000;
}
