package com.zenneria.datamanagerandinternetspeed;

import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.zenneria.datamanagerandinternetspeed.Activity.AboutUs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

    @Test
    public void aboutShowsTitleAndVersion() {
        AboutUs about = Robolectric.buildActivity(AboutUs.class).setup().get();
        assertEquals("About Us", String.valueOf(((Toolbar) about.findViewById(R.id.toolbar)).getTitle()));
        assertEquals("Version: 2.4.6", ((TextView) about.findViewById(R.id.txtVersion)).getText().toString());
    }
}
