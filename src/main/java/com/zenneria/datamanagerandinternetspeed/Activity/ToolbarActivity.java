/*
 * Base class for the app's screens. Subclasses call setupToolbar after setContentView so the
 * layout's toolbar view exists, and the up arrow it enables is handled here as Back.
 */
package com.zenneria.datamanagerandinternetspeed.Activity;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.zenneria.datamanagerandinternetspeed.R;

/**
 * A screen whose layout's Toolbar is its action bar, with a title and an up arrow that goes back.
 */
public abstract class ToolbarActivity extends AppCompatActivity {

    protected void setupToolbar(int titleRes) {
        // Needs a Toolbar with id toolbar in the current content view. Before setContentView there
        // is none to find.
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        // The null check guards the up arrow and title when no action bar is available.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(titleRes);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
