/*
 * Reads the screen class names once in onCreate and builds one title per name in the same order. A
 * click then starts the class at the clicked position, so the titles and classNames must stay
 * index-aligned.
 */
package quran.tilawatequran.azkarsabahsaadelghamidi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toolbar;

/**
 * The home screen and the app's start: lists the screens of R.array.activity_000_classes by
 * their titles and opens the one chosen. Up on those screens comes back here.
 */
public class MainActivity extends Activity implements AdapterView.OnItemClickListener {

    /**
     * Kept from onCreate so that a click can map its row position back to a class name.
     */
    private String[] classNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_main);
        setTitle(R.string.app_name);
        setActionBar((Toolbar) findViewById(R.id.toolbar));

        classNames = getResources().getStringArray(R.array.activity_000_classes);
        String[] titles = new String[classNames.length];
        for (int i = 0; i < classNames.length; i++) {
            // titles[i] belongs to classNames[i]; the list rows and onItemClick depend on this
            // matching order.
            titles[i] = AppInfo.getName(this, AppInfo.getActivityId(this, classNames[i]));
        }
        ListView list = (ListView) findViewById(R.id.home_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes classNames directly, which holds because the adapter shows titles in
        // array order. setClassName with this context names the class within this app's package.
        startActivity(new Intent().setClassName(this, classNames[position]));
    }
}
