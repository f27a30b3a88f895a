/*
 * Shows one promotional screen built from localized messages passed in its arguments.
 * createArguments packs a language-keyed map of message sets into a Bundle. onCreateView inflates
 * the layout and caches four views. onViewCreated then reports SHOW, picks one set through
 * getMessages and applies each message to the view for its kind. Tapping the button opens the
 * configured URI and reports CLICK.
 */
package app.network;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

public final class CheapFragment extends Fragment
{
    private static final String EXTRA_MESSAGES = "sys::0.6.0.FragmentCheap.EXTRA_MESSAGES";

    public static Bundle createArguments(HashMap<String, HashSet<CheapMessage>> messages)
    {
        Bundle args = new Bundle();
        // The map is stored as Serializable, so every nested value, including each CheapMessage,
        // must be serializable for the Bundle to be saved.
        args.putSerializable(EXTRA_MESSAGES, messages);
        return args;
    }

    /**
     * Set in onCreateView and read in onViewCreated, which runs after it.
     */
    private SimpleDraweeView imageView;
    private TextView titleView;
    private TextView subtitleView;
    private Button commandButton;

    // Picks the messages for the current language, falling back to English, then to any entry
    private HashSet<CheapMessage> getMessages()
    {
        try
        {
            Bundle args = this.getArguments();
            @SuppressWarnings("unchecked")
            HashMap<String, HashSet<CheapMessage>> messages = args == null ? null : (HashMap<String, HashSet<CheapMessage>>) args.getSerializable(EXTRA_MESSAGES);
            // Missing arguments, a missing entry or an empty map all yield null, which leaves the
            // layout's default content in place.
            if (messages == null || messages.isEmpty()) return null;
            String lang = Locale.getDefault().getLanguage();
            HashSet<CheapMessage> candidate = null;
            for (String key : messages.keySet())
            {
                HashSet<CheapMessage> value = messages.get(key);
                // An exact match returns at once, so it wins even if an English key was seen
                // earlier in the loop.
                if (key.equalsIgnoreCase(lang)) return value;
                for (char delim : new char[]{'-', '_'})
                {
                    int index = lang.indexOf(delim);
                    // Matches the part before a '-' or '_', so a language of "pt-BR" matches a key
                    // "PT". The check index > 0 skips a delimiter at position zero.
                    if (index > 0 && key.equalsIgnoreCase(lang.substring(0, index))) return value;
                }
                // English is only remembered, not returned, because a later key may still match
                // the device language. With several English keys, the last one iterated is kept.
                if (key.equalsIgnoreCase(Locale.ENGLISH.getLanguage()) || key.equalsIgnoreCase("en")) candidate = value;
            }
            // Without any match or English key, the first value in HashMap iteration order is
            // used, and that order is not insertion order.
            return candidate != null ? candidate : messages.values().iterator().next();
        }
        catch (Throwable anyError)
        {
            // Failures, such as a cast error from a differently typed map, are logged and treated
            // as no messages.
            Logger.logError(anyError.getMessage());
            return null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(CheapLayouts.d_cheap__fragment__cheap, container, false);
        this.imageView = rootView.findViewById(CheapIds.d_cheap__drawee);
        this.titleView = rootView.findViewById(CheapIds.d_cheap__text__title);
        this.subtitleView = rootView.findViewById(CheapIds.d_cheap__text__subtitle);
        this.commandButton = rootView.findViewById(CheapIds.d_cheap__cmd__main);
        return rootView;
    }

    @Override
    public void onViewCreated(View v, Bundle bundle)
    {
        super.onViewCreated(v, bundle);
        try
        {
            // SHOW is sent before any message is applied, so it is reported even when no message
            // set is found.
            RemoteConfigClient.sendEventAsync(this.requireContext(), TrackEvent.SHOW);
            HashSet<CheapMessage> messages = this.getMessages();
            // Because CheapMessage equality is by kind, a set holds at most one message per kind,
            // so each view is set at most once.
            if (messages != null) for (CheapMessage message : messages)
                switch (message.kind)
                {
                    case ICON_URI:
                        this.imageView.setImageURI(message.text);
                        break;
                    case TITLE:
                        this.titleView.setText(message.text);
                        break;
                    case SUBTITLE:
                        this.subtitleView.setText(message.text);
                        break;
                    case MAIN_COMMAND:
                        this.commandButton.setText(message.text);
                        break;
                    case MAIN_COMMAND_URI:
                        this.commandButton.setOnClickListener((View view) ->
                        {
                            try
                            {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(message.text));
                                this.startActivity(intent);
                                // CLICK is reported only after startActivity returns. If no
                                // activity handles the URI, the exception skips it and is only
                                // logged.
                                RemoteConfigClient.sendEventAsync(this.requireContext(), TrackEvent.CLICK);
                            }
                            catch (Throwable anyError)
                            {
                                Logger.logError(anyError.getMessage());
                            }
                        });
                        break;
                }
        }
        catch (Throwable anyError)
        {
            Logger.logError(anyError.getMessage());
        }
    }
}
