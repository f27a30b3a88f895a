/*
 * Drives the app from its launcher intent through the setup wizard into the main screen and a
 * search, printing each screen's visible texts and lists. launch builds an activity and settles
 * it. settle advances the main looper in 20 ms steps and serves the intents Robolectric only
 * records: each started service is created once, or taken from the bound ones, and given
 * onStartCommand. A started activity is followed only when no screen is open or the current one is
 * finishing. click and print work on the screen field, which launch replaces.
 */
package app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.radio.online.fm.am.internet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.Map;

import app.services.RadioChannelPlayerService;
import app.services.RadioChannelsUpdaterService;
import app.widgets.SearchViewEx;

/**
 * The start example (README): does the host's part only. It starts the replacement server, launches
 * the launcher activity as Android would, creates the services and activities the app starts
 * (Robolectric only records those intents), idles the loopers, and prints what each screen shows.
 * On the wizard it picks the first (detected) country and presses OK, as a user would.
 * Run: mvn -B -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class StartExample
{
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Services by class name: the ones Host bound, plus each one settle creates. There is one
     * controller per class, so repeated starts reach the same instance.
     */
    private Map<String, ServiceController<? extends Service>> services;
    /**
     * The activity being driven; settle replaces it when it finishes and another activity was
     * started.
     */
    private Activity screen;

    @Test
    public void start() throws Exception
    {
        System.out.println("replacement server: " + ReplacementServer.start());
        // Screens bind these services; Android creates them for them
        services = Host.createBoundServices(RadioChannelPlayerService.class, RadioChannelsUpdaterService.class);

        // The launch intent names the launcher activity's component, which launch turns into a
        // class.
        launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // The wizard: from the welcome page to the country page
        click(R.id.button__go_forward);
        // This is a wall-clock wait, long enough for the server's replies to reach the country
        // page.
        settle(3000);
        print();
        // Position 0 is the first row of the country list, which the class comment says is the
        // detected country.
        final RecyclerView countries = screen.findViewById(R.id.fad7_f5f48ccd__recycler_view);
        // findViewHolderForAdapterPosition returns null for a row with no view laid out, so the
        // list must have been laid out by the settle above.
        countries.findViewHolderForAdapterPosition(0).itemView.performClick();
        click(R.id.button__ok);
        // MainActivity, while the channels download
        settle(8000);
        print();
        // The browse tab's search finds a station of a region never opened
        ((SearchViewEx) screen.findViewById(R.id.search)).setQuery("Wales Jazz", false);
        settle(1000);
        print();
    }

    /** Starts an activity as Android would, and follows what the app starts from it. */
    private void launch(Intent intent) throws Exception
    {
        // asSubclass throws ClassCastException if the named class is not an Activity.
        final Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs the lifecycle through resume and makes the window visible, so the views
        // exist for print.
        screen = Robolectric.buildActivity(type, intent).setup().get();
        print();
        settle(1000);
    }

    private void click(int id) throws Exception
    {
        screen.findViewById(id).performClick();
        // A short settle lets the click's work run and lets any activity it opens be followed.
        settle(500);
    }

    /** Idles the main looper for a while, creating each service the app starts and following each activity it opens. */
    private void settle(long millis) throws Exception
    {
        // The deadline is wall time while the looper's clock moves by 20 ms per round. The sleep
        // at the end of each round gives other threads real time to run.
        final long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end)
        {
            // Frames and delayed tasks run on the looper's own clock
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // getNextStartedService removes each intent it returns, so every round handles all the
            // starts recorded since the last one.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            {
                final String name = intent.getComponent().getClassName();
                ServiceController<? extends Service> controller = services.get(name);
                if (controller == null)
                {
                    // A service Host did not bind is built with its start intent and created on
                    // its first start.
                    controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                    services.put(name, controller);
                }
                System.out.println("service: " + name + " " + intent.getAction());
                // services.size() serves as the start id.
                controller.get().onStartCommand(intent, 0, services.size());
            }
            final Intent next = shadowOf(app).getNextStartedActivity();
            // An intent without a component, or one started while the current screen is still
            // open, has already been taken off the list, so it is dropped.
            if (next != null && next.getComponent() != null && (screen == null || screen.isFinishing()))
            {
                launch(next);
                // Returning here ends the caller's wait early; launch has already settled the new
                // screen for a second.
                return;
            }
            Thread.sleep(20);
        }
    }

    private void print()
    {
        System.out.println("== " + screen.getClass().getSimpleName() + (screen.isFinishing() ? " (finishing)" : "")
                + ": " + screen.getTitle());
        // Starting from the decor view covers everything in the window.
        print(screen.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent)
    {
        // A hidden or gone view skips its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // Item count against laid-out children, plus the list's size, shows whether the list has
        // room to show its rows.
        if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() != null)
            System.out.println(indent + "list of " + ((RecyclerView) view).getAdapter().getItemCount() + ", " + ((RecyclerView) view).getChildCount() + " shown, " + view.getWidth() + "x" + view.getHeight());
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent);
    }
}
