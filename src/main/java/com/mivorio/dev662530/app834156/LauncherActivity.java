/*
 * Shows the entry titles in a plain list and, on a tap, opens the class named at the same
 * position: as an activity when the package manager resolves it, otherwise by creating it and
 * calling its runIntent with this activity.
 */
package com.mivorio.dev662530.app834156;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists the top-level entries of R.array.activity_000_classes by their titles and
 * opens the chosen one, an activity, or an entry such as Market265584 through its runIntent.
 */
public class LauncherActivity extends ListActivity {
    /**
     * Matched to the titles by index, so both arrays must keep the same order and the class array
     * must be at least as long.
     */
    private String[] classNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        classNames = getResources().getStringArray(R.array.activity_000_classes);
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.activity_000_titles)));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        Intent intent = new Intent().setClassName(this, classNames[position]);
        // A class that is not a declared activity resolves to null and takes the reflection path
        // below.
        if (getPackageManager().resolveActivity(intent, 0) != null) {
            startActivity(intent);
            return;
        }
        try {
            Class<?> entry = Class.forName(classNames[position]);
            // Needs a public runIntent(Context) and a no-argument constructor.
            entry.getMethod("runIntent", Context.class)
                    .invoke(entry.getDeclaredConstructor().newInstance(), this);
        } catch (ReflectiveOperationException e) {
            // A reflection failure crashes with the class name as the message.
            throw new IllegalStateException(classNames[position], e);
        }
    }
}
