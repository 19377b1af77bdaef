package quran.tilawatequran.azkarsabahsaadelghamidi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of the list screens and the episode screens. onCreate sets the screen's layout and its
 * toolbar as the action bar, with Up where the parent is reachable. Up finishes a detail screen
 * and takes a list screen back to the home screen (MainActivity).
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether Up leads somewhere from a screen.
     */
    public static class ParentChecker {

        /**
         * A detail screen goes back to its list; a list screen is reachable when its class is
         * one of those the home screen lists (getParentClassNamesArray). groupName is the
         * navigation style, "material" on every screen.
         */
        public boolean isReachable(AndromoActivity activity, String groupName) {
            return activity.isDetailActivity()
                    || Arrays.asList(activity.getParentClassNamesArray()).contains(activity.getClass().getName());
        }
    }

    private Toolbar toolbar;

    /**
     * Sets the screen's layout; onCreate calls it first.
     */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    /**
     * The class names of the screens that the home screen lists.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * Called once the subclass's onCreate is done, with a background colour for the screen's
     * bars and a colour for the text and icons on them; -1 means none.
     */
    protected abstract void onToolbarSwatchReady(int color, int textColor);

    // The screens still declare these; there are no analytics and no custom window colour here.
    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                getActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The theme's toolbar colour; -1 lets each screen take the text colour from its
        // toolbar theme.
        onToolbarSwatchReady(ThemeUtils.getColor(this, R.attr.colorPrimary), -1);
        onDelayedAdLoad();
    }

    protected void setToolbarTitle(int titleId) {
        if (toolbar != null) {
            toolbar.setTitle(titleId);
        }
    }

    /**
     * The screen's ads may load now; subclasses load their content ad after this.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Finishes onCreateOptionsMenu(Menu) after the subclass has inflated its menu. Screens whose
     * menu has no Preferences item of their own pass false, and the item is added here.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hasPreferences) {
        if (!hasPreferences) {
            menu.add(Menu.NONE, R.id.preferences, Menu.NONE, R.string.options_menu_preferences);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (!isDetailActivity()) {
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            finish();
            return true;
        }
        if (item.getItemId() == R.id.preferences) {
            startActivity(new Intent(this, PodcastPreferences.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
