/*
 * Hosts fragments described entirely by extras of the activity's intent. ActivityBuilder and
 * Options write those extras, and onCreate reads them to pick the window feature, layout, action
 * bar, title and up button, then instantiates each recorded fragment spec by class name. Fragments
 * also keep state Bundles in the same intent through getIntentState, so that state lasts as long
 * as this activity instance. The dialog and fragment message callbacks do nothing here.
 */
package d.fad7;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.radio.online.fm.am.internet.R;

import java.util.ArrayList;

import app.intent.ActivityIntentBuilder;
import d.fad7.messaging.FragmentMessageListener;
import d.fad7.messaging.MessageSender;

/**
 * An activity that builds its screen from its own intent: the content layout (by default a
 * toolbar over a fragment container), the toolbar as action bar unless that is disabled, the
 * fragments given to its ActivityBuilder (added on the first create only), the title and the
 * home-as-up button, which finishes the activity.
 */
public class ActivityWithFragments extends AppCompatActivity implements DialogListener, FragmentMessageListener
{
    private static final String PREFIX = "1ef8a5d1-af21271a-db076f0b-e747e2e7.ActivityWithFragments";

    /**
     * Boolean: true shows an action bar (the layout's toolbar, unless the theme has its own), false
     * shows none. Absent means true.
     */
    public static final String EXTRA_USE_TOOLBAR_AS_ACTION_BAR = PREFIX + ".use_toolbar_as_action_bar";
    /**
     * Int layout resource passed to setContentView; when absent, the built-in
     * toolbar-and-container layout is used.
     */
    public static final String EXTRA_LAYOUT = PREFIX + ".layout";
    public static final String EXTRA_DISPLAY_HOME_AS_UP = PREFIX + ".display_home_as_up";
    /**
     * ArrayList of spec Bundles, one per fragment, in the order the fragments are added to their
     * containers.
     */
    public static final String EXTRA_FRAGMENTS = PREFIX + ".fragments";

    /**
     * Keys inside each spec Bundle: the fragment's class name, its container view id and its
     * optional arguments.
     */
    private static final String FRAGMENT_CLASS = PREFIX + ".fragment_class";
    private static final String FRAGMENT_CONTAINER = PREFIX + ".fragment_container";
    private static final String FRAGMENT_ARGUMENTS = PREFIX + ".fragment_arguments";

    /**
     * A Bundle kept under the key in the activity's intent, so it outlives a fragment while the activity lives.
     */
    public static Bundle getIntentState(final Activity activity, final String key)
    {
        // An empty Bundle is stored on first use, so the result is never null. Callers namespace
        // the key, for example with a fragment's state prefix plus its class name.
        final Intent intent = activity.getIntent();
        if(intent.getBundleExtra(key) == null) {
            intent.putExtra(key, new Bundle());
        }
        return intent.getBundleExtra(key);
    }

    /**
     * Changes made to the returned builder before super.onCreate shape this activity.
     */
    public ActivityBuilder getActivityBuilder()
    {
        // Wraps the intent returned by getIntent, so its setters write the same extras that
        // onCreate reads.
        return new ActivityBuilder(this, getIntent());
    }

    public Options getOptions()
    {
        return new Options(getIntent());
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        final boolean actionBarEnabled = intent.getBooleanExtra(EXTRA_USE_TOOLBAR_AS_ACTION_BAR, true);
        if(!actionBarEnabled) {
            // A window feature has to be requested before setContentView, which is why this step
            // comes first.
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        setContentView(intent.getIntExtra(EXTRA_LAYOUT, R.layout.fad7_f5f48ccd__activity_with_fragments));

        // A custom layout may lack the toolbar id; in that case the theme alone decides the action
        // bar.
        final Toolbar toolbar = findViewById(R.id.fad7_f5f48ccd__toolbar);
        if(toolbar != null) {
            // A theme with its own action bar keeps it, and the layout's toolbar is hidden.
            if(actionBarEnabled && !hasWindowActionBar()) {
                setSupportActionBar(toolbar);
            }else {
                toolbar.setVisibility(View.GONE);
            }
        }
        // 0 stands for no title and leaves the activity's current title.
        final int title = intent.getIntExtra(ActivityIntentBuilder.EXTRA_TITLE, 0);
        if(title != 0) {
            setTitle(title);
        }
        // Null when the action bar was disabled or neither the theme nor the layout provides one;
        // the up option is then dropped.
        final ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(intent.getBooleanExtra(EXTRA_DISPLAY_HOME_AS_UP, false));
        }

        // After a recreation the fragment manager restores the fragments itself.
        if(savedInstanceState == null) {
            final ArrayList<Bundle> specs = intent.getParcelableArrayListExtra(EXTRA_FRAGMENTS);
            if(specs != null && !specs.isEmpty()) {
                final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                for(final Bundle spec : specs) {
                    // Fragments are created by class name through the manager's factory, so each
                    // one needs a constructor the factory can call.
                    final Fragment fragment = getSupportFragmentManager().getFragmentFactory()
                        .instantiate(getClassLoader(), spec.getString(FRAGMENT_CLASS));
                    final Bundle args = spec.getBundle(FRAGMENT_ARGUMENTS);
                    if(args != null) {
                        // Merges into arguments the constructor already set, as BaseFragment and
                        // MessageDialogFragment do with an empty Bundle, so the fragment keeps its
                        // own Bundle instance and gains the spec's values.
                        if(fragment.getArguments() != null) {
                            fragment.getArguments().putAll(args);
                        }else {
                            fragment.setArguments(args);
                        }
                    }
                    // A spec without a container id falls back to the default layout's container.
                    transaction.add(spec.getInt(FRAGMENT_CONTAINER, R.id.fad7_f5f48ccd__fragment_container), fragment);
                }
                // All fragments go into one transaction, added in list order.
                transaction.commit();
            }
        }
    }

    private boolean hasWindowActionBar()
    {
        // Reads the theme's windowActionBar attribute, which gives false when the theme does not
        // set it. The TypedArray is recycled in finally even if reading throws.
        final TypedArray a = obtainStyledAttributes(new int[]{androidx.appcompat.R.attr.windowActionBar});
        try {
            return a.getBoolean(0, false);
        }finally {
            a.recycle();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        // The home-as-up button closes this activity rather than navigating to a parent.
        if(item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Empty: dialog results delivered to this activity are dropped unless a subclass overrides
     * this.
     */
    @Override
    public void onDialogResult(final MessageDialogFragment dialog, final String tag, final Message result)
    {
    }

    @Override
    public void onFragmentMessage(final MessageSender sender, final String tag, final Message message)
    {
    }

    /**
     * The screen options kept in an activity's intent.
     */
    public static class Options
    {
        private final Intent intent;

        Options(final Intent intent)
        {
            this.intent = intent;
        }

        public Options setActionBarEnabled(final boolean enabled)
        {
            intent.putExtra(EXTRA_USE_TOOLBAR_AS_ACTION_BAR, enabled);
            return this;
        }

        public Options enableActionBar()
        {
            return setActionBarEnabled(true);
        }

        public Options setContentLayout(final int layoutRes)
        {
            intent.putExtra(EXTRA_LAYOUT, layoutRes);
            return this;
        }
    }

    /**
     * A fragment to create later, by class.
     */
    public static class FragmentSpec
    {
        private final Class<? extends Fragment> fragmentClass;

        public FragmentSpec(final Class<? extends Fragment> fragmentClass)
        {
            this.fragmentClass = fragmentClass;
        }

        public Fragment createFragment()
        {
            try {
                // Needs a public no-argument constructor. Any reflective failure is rethrown
                // unchecked as IllegalStateException, with the cause kept.
                return fragmentClass.newInstance();
            }catch(final ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Builds the intent of an ActivityWithFragments: its layout, fragments, title and action bar.
     */
    public static class ActivityBuilder extends ActivityIntentBuilder
    {
        public ActivityBuilder(final Context context, final Class<? extends Activity> activityClass)
        {
            this(context, new Intent(context, activityClass));
        }

        ActivityBuilder(final Context context, final Intent intent)
        {
            super(context, intent);
        }

        /**
         * Outside an activity the new activity needs a task of its own.
         */
        public <T extends ActivityBuilder> T prepare()
        {
            if(!(getContext() instanceof Activity)) {
                newTask();
            }
            // Unchecked cast: the caller's T must match this builder's real type, or a
            // ClassCastException occurs at the call site.
            return (T)this;
        }

        public <T extends ActivityBuilder> T newTask()
        {
            return addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        public ActivityIntentBuilder getIntentBuilder()
        {
            return this;
        }

        public <T extends ActivityBuilder> T setLayoutId(final int layoutRes)
        {
            getIntent().putExtra(EXTRA_LAYOUT, layoutRes);
            return (T)this;
        }

        /**
         * Only a resource id is supported. onCreate reads ActivityIntentBuilder.EXTRA_TITLE and
         * treats 0 as no title.
         */
        public <T extends ActivityBuilder> T setTitle(final int titleRes)
        {
            return setTitleResId(titleRes);
        }

        public <T extends ActivityBuilder> T setDisplayHomeAsUpEnabled(final boolean enabled)
        {
            getIntent().putExtra(EXTRA_DISPLAY_HOME_AS_UP, enabled);
            return (T)this;
        }

        /**
         * Sets the one fragment of the default layout's container, replacing any given before.
         */
        public <T extends ActivityBuilder> T setFragment(final Class<? extends Fragment> fragmentClass)
        {
            return setFragment(fragmentClass, null);
        }

        public <T extends ActivityBuilder> T setFragment(final Class<? extends Fragment> fragmentClass, final Bundle args)
        {
            // Dropping the list first makes this the only fragment: after addFragment(A) and
            // addFragment(B), setFragment(C) leaves just C, in the default container.
            getIntent().removeExtra(EXTRA_FRAGMENTS);
            return addFragment(fragmentClass, R.id.fad7_f5f48ccd__fragment_container, args);
        }

        public <T extends ActivityBuilder> T addFragment(final Class<? extends Fragment> fragmentClass, final int containerId, final Bundle args)
        {
            // Reads the current list from the intent, appends a new spec and writes the list back,
            // so calls accumulate in order. The class is stored by name and resolved in onCreate
            // with the activity's class loader.
            ArrayList<Bundle> specs = getIntent().getParcelableArrayListExtra(EXTRA_FRAGMENTS);
            if(specs == null) {
                specs = new ArrayList<>();
            }
            final Bundle spec = new Bundle();
            spec.putString(FRAGMENT_CLASS, fragmentClass.getName());
            spec.putInt(FRAGMENT_CONTAINER, containerId);
            if(args != null) {
                spec.putBundle(FRAGMENT_ARGUMENTS, args);
            }
            specs.add(spec);
            getIntent().putParcelableArrayListExtra(EXTRA_FRAGMENTS, specs);
            return (T)this;
        }

        public void startFromFragmentForResult(final Fragment fragment, final int requestCode)
        {
            // build() comes from the base builder; the result returns to the fragment's
            // onActivityResult with this requestCode.
            fragment.startActivityForResult(build(), requestCode);
        }
    }
}
