/*
 * Shows a static about screen. onCreate installs a toolbar as the action bar with an up arrow and
 * the about title, then fills the version label; the up arrow goes through the normal back
 * handling.
 */
package com.zenneria.datamanagerandinternetspeed.Activity;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.zenneria.datamanagerandinternetspeed.R;

public class AboutUs extends AppCompatActivity {

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us_new);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // getColor(int, Theme) exists only from API 23, so older devices take the single-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            toolbar.setTitleTextColor(getResources().getColor(R.color.selectedTabIndicatorColor, null));
        } else {
            toolbar.setTitleTextColor(getResources().getColor(R.color.selectedTabIndicatorColor));
        }

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.about_us);
        }
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        TextView version = findViewById(R.id.txtVersion);

        // The version shown is a fixed literal joined to the localized label; it is not read from
        // the installed package.
        version.setText(getResources().getString(R.string.version) + ": 2.4.6");


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Treating the up arrow as Back closes this screen and returns to whatever opened it.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


}
