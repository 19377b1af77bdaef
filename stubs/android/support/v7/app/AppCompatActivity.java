// Stand-in for the support library's AppCompatActivity, handing on to android.app.Activity.
package android.support.v7.app;

import android.app.Activity;
import android.app.FragmentManager;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends Activity {
    /** The toolbar becomes the action bar; the theme must have no window action bar. */
    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    /** The action bar, or null when the activity has none. */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        return bar == null ? null : new ActionBar(bar);
    }

    public FragmentManager getSupportFragmentManager() {
        return getFragmentManager();
    }

    public void supportInvalidateOptionsMenu() {
        invalidateOptionsMenu();
    }

    /** What to keep across a configuration change; none unless a subclass says. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    /** Hands on to onRetainCustomNonConfigurationInstance; getLastNonConfigurationInstance gives it back. */
    @Override
    public Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }
}
