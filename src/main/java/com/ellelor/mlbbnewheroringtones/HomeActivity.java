/*
 * Shows the home_screen_titles string array as a plain list and, when a row is tapped, starts the
 * activity whose class name sits at the same position in home_screen_classes.
 */
package com.ellelor.mlbbnewheroringtones;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start: lists the soundboard screens by their titles and opens the one tapped.
 */
public class HomeActivity extends AndromoActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void setContentView() {
        ListView list = new ListView(this);
        list.setId(android.R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.home_screen_titles)));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The two arrays are matched by position, so they must have the same order and length; a
        // tap on row 2 opens the class name at index 2.
        String screen = getResources().getStringArray(R.array.home_screen_classes)[position];
        startActivity(new Intent().setClassName(this, screen));
    }
}
