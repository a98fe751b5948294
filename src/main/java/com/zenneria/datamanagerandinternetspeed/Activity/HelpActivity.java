package com.zenneria.datamanagerandinternetspeed.Activity;

import android.os.Bundle;
import android.support.v7.app.e;
import android.support.v7.widget.Toolbar;

import com.zenneria.datamanagerandinternetspeed.R;

public class HelpActivity extends e {

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The toolbar title is the fixed text "Help" rather than a string resource.
        setContentView(R.layout.activity_help);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        a(toolbar);
        android.support.v7.app.a ab = g();
        if (ab != null) {
            ab.b(true);
            ab.a("Help");
        }
        g().a(true);
        g().c(true);
    }
}
