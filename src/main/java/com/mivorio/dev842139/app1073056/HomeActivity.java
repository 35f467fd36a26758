/*
 * Shows the section titles in a list and starts the screen whose class name sits at the tapped
 * position.
 */
package com.mivorio.dev842139.app1073056;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The app's start ("activity 000"): lists the sections and opens the chosen one. */
public class HomeActivity extends MivorioActivity {

    @Override
    protected void setContentView() {
        setContentView(R.layout.home);
        // The class-name array must line up with the titles by index. For example, position 2
        // opens the third class name, and a shorter class array throws when a tap goes past its
        // end.
        final String[] classes = getResources().getStringArray(R.array.home_section_classes);
        ListView sections = (ListView) findViewById(R.id.sections);
        sections.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.home_section_titles)));
        sections.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startActivity(new Intent().setClassName(HomeActivity.this, classes[position]));
            }
        });
    }
}
