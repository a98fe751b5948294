/*
 * Gatekeeper screen for READ_PHONE_STATE. If the permission is already held, it moves straight on.
 * Otherwise a button starts the system request, and the result callback either moves on or shows a
 * denied message. Moving on always saves the SIM info first, then replaces this screen with
 * HomeActivity.
 */
package com.zenneria.datamanagerandinternetspeed.Activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.TextView;

import com.zenneria.datamanagerandinternetspeed.R;
import com.zenneria.datamanagerandinternetspeed.ui.UsageAccessHelper;
import com.zenneria.datamanagerandinternetspeed.ui.UsageStore;

/** Explains and asks for READ_PHONE_STATE; once granted saves the SIM info and opens HomeActivity. */
public class PhoneStateActivity extends ToolbarActivity {

    /**
     * Request code checked in onRequestPermissionsResult so that results of other requests are
     * ignored.
     */
    private static final int REQUEST_PHONE_STATE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_state);
        setupToolbar(R.string.phone_state_title);
        if (UsageAccessHelper.hasPhoneStatePermission(getApplicationContext())) {
            openHome();
            // Returns early so the button is not wired up on a screen that is already finishing.
            return;
        }
        findViewById(R.id.btnGrantPhoneState).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityCompat.requestPermissions(PhoneStateActivity.this,
                        new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_PHONE_STATE);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_PHONE_STATE) {
            return;
        }
        // An empty grantResults array, which the platform delivers when the request is
        // interrupted, is treated like a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openHome();
        } else {
            ((TextView) findViewById(R.id.txtPhoneStateStatus)).setText(R.string.phone_state_denied);
        }
    }

    /**
     * SIM info is saved before HomeActivity starts. finish keeps this screen off the back stack,
     * so Back from home does not return here.
     */
    private void openHome() {
        UsageStore.saveSimInfo(getApplicationContext());
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }
}
