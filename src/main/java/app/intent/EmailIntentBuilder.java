/*
 * Builds a send intent typed message/rfc822 so that mail apps handle it, and fills in its
 * recipients and subject. Recipients build up in the EXTRA_EMAIL string array across addRecipients
 * calls, while setRecipients replaces the whole array.
 */
package app.intent;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class EmailIntentBuilder extends ActivityIntentBuilder
{
    public EmailIntentBuilder(final Context context)
    {
        super(context, new Intent(Intent.ACTION_SEND).setType("message/rfc822"));
    }

    public <T extends EmailIntentBuilder> T addRecipients(String... recipients)
    {
        // Null or empty input leaves the extra untouched; otherwise the new entries go after the
        // stored ones, e.g. stored {r1} plus r2 gives {r1, r2}.
        if((recipients != null) && (recipients.length != 0))
        {
            final String[] extra_email = getIntent().getStringArrayExtra(Intent.EXTRA_EMAIL);

            if(extra_email != null)
            {
                final String[] temp = new String[extra_email.length + recipients.length];

                System.arraycopy(extra_email, 0, temp, 0, extra_email.length);
                System.arraycopy(recipients, 0, temp, extra_email.length, recipients.length);

                recipients = temp;
            }

            setRecipients(recipients);
        }

        return (T)this;
    }

    public <T extends EmailIntentBuilder> T setRecipients(final String... recipients)
    {
        getIntent().putExtra(Intent.EXTRA_EMAIL, recipients);

        return (T)this;
    }

    @Override
    public void start()
    {
        try
        {
            // When no app can handle the intent, the failure is only logged, so the caller gets no
            // signal.
            super.start();
        }

        catch(final ActivityNotFoundException anfe)
        {
            Log.e("res::0.3.4+d", anfe.getMessage(), anfe);
        }
    }

    public <T extends EmailIntentBuilder> T setSubject(final CharSequence subject)
    {
        getIntent().putExtra(Intent.EXTRA_SUBJECT, subject);

        return (T)this;
    }
}
