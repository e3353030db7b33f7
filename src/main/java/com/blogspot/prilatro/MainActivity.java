/*
 * Fills the list from the parts string array using the platform's one-line row layout. A click
 * reads that row's string back from the ListView and sends it to PartActivity as the MESSAGE
 * extra.
 */
package com.blogspot.prilatro;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Launcher: lists the parts by display name; choosing one opens it in PartActivity.
 */
public class MainActivity extends ListActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.parts)));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        Intent intent = new Intent(this, PartActivity.class);
        // For example, row 4 sends "Disc Brakes", and PartActivity receives that name unchanged.
        intent.putExtra("com.blogspot.prilatro.MESSAGE", (String) l.getItemAtPosition(position));
        startActivity(intent);
    }
}
