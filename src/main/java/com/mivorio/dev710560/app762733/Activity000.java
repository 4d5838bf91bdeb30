/*
 * Start screen that lists fifteen playlist screens plus one store entry and opens the one tapped.
 * onCreate builds the row labels in the same order as SCREENS, so a row's position doubles as an
 * index into SCREENS. onItemClick relies on that: the single extra last row is the store, and
 * every other row is resolved to an activity class by name.
 */
package com.mivorio.dev710560.app762733;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start screen: lists the playlist screens and the store entry.
 */
public class Activity000 extends MivorioActivity implements AdapterView.OnItemClickListener
{
    static final String[] SCREENS = {
            "Audio277793", "Audio277794", "Audio277796", "Audio277798", "Audio277801",
            "Audio277804", "Audio277805", "Audio277807", "Audio277813", "Audio277816",
            "Audio277818", "Audio277820", "Audio277821", "Audio277823", "Audio277824"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // One slot more than SCREENS holds the store entry, so 15 screens give 16 rows with the
        // store at position 15.
        final String[] entries = new String[SCREENS.length + 1];
        for (int i = 0; i < SCREENS.length; i++) {
            // Each title is looked up by resource name. For example, "Audio277793" reads the
            // string "Audio277793_activity_title" from this package.
            entries[i] = getString(getResources().getIdentifier(SCREENS[i] + "_activity_title", "string", getPackageName()));
        }
        entries[SCREENS.length] = getString(R.string.Market235180_title);
        final ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, entries));
        list.setOnItemClickListener(this);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.activity_000);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // With the current 15 screens, position 15 is the store row; positions 0 to 14 index
        // SCREENS directly.
        if (position == SCREENS.length) {
            new Market235180().runIntent(this);
            return;
        }
        try {
            // The class name is the package name, a dot, then the screen name, for example the
            // package name followed by ".Audio277793".
            startActivity(new Intent(this, Class.forName(getPackageName() + "." + SCREENS[position])));
        } catch (ClassNotFoundException e) {
            // The screen is not in this build.
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Home";
    }
}
