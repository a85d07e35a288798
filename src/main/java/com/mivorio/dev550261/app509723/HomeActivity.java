/*
 * Builds the home list from the class-name array, showing each screen's title string where one
 * exists, and starts the chosen class by name.
 */
package com.mivorio.dev550261.app509723;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists the screens named in R.array.activity_000_classes by their titles and
 * opens the one chosen.
 */
public class HomeActivity extends MivorioActivity {

    private String[] classNames;

    @Override
    protected void setContentView() {
        setContentView(R.layout.home);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);
        // Kept in a field so a clicked row position maps to the class its title was built from;
        // titles and classNames share indexes.
        classNames = getParentClassNamesArray();
        String[] titles = new String[classNames.length];
        for (int i = 0; i < classNames.length; i++) {
            // For "com.x.PlayerActivity" this looks up the string "PlayerActivity_activity_title";
            // when getIdentifier returns 0 the simple name itself is shown. A name with no dot is
            // kept whole, since lastIndexOf gives -1.
            String simpleName = classNames[i].substring(classNames[i].lastIndexOf('.') + 1);
            int titleId = getResources().getIdentifier(simpleName + "_activity_title", "string", getPackageName());
            titles[i] = titleId != 0 ? getString(titleId) : simpleName;
        }
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The class is resolved within this app's package, so it must be declared in its
                // manifest for startActivity to find it.
                startActivity(new Intent().setClassName(HomeActivity.this, classNames[position]));
            }
        });
    }
}
