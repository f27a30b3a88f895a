/*
 * Turns a byte count into short text with decimal prefixes, ignoring the sign.
 */
package format.size;

public final class SizeFormatter
{
    // Formats a byte count with decimal (SI) prefixes
    public static String formatBytes(double bytes)
    {
        final double absBytes = Math.abs(bytes);

        // Below 1000 the fraction is truncated, so 999.9 prints as "999 bytes".
        if (absBytes < 1000.0) return Integer.toString((int) absBytes) + " bytes";

        // exp counts thousand-powers above kilo. For 1,500,000, log10 is 6.18, divided by 3 and
        // minus 1 gives 1.06, and the floor is 1, so the prefix is 'M' and the result is 1.50 MB.
        // exp is capped at 7, for Y.
        final int exp = Math.min(7, (int) Math.floor(Math.log10(absBytes) / 3.0 - 1.0));
        final char prefix;
        switch (exp)
        {
            case 0x7:
                prefix = 'Y';
                break;
            case 0x6:
                prefix = 'Z';
                break;
            case 0x5:
                prefix = 'E';
                break;
            case 0x4:
                prefix = 'P';
                break;
            case 0x3:
                prefix = 'T';
                break;
            case 0x2:
                prefix = 'G';
                break;
            case 0x1:
                prefix = 'M';
                break;
            case 0x0:
            default:
                prefix = 'k';
                break;
        }
        final String unit = Character.toString(prefix) + "B";

        // String.format uses the default locale, so the decimal separator can be a comma.
        return String.format("%.2f %s", absBytes / Math.pow(10, exp * 3 + 3), unit);
    }
}
