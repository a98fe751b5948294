/*
 * Shows a feedback form and turns a valid entry into an e-mail. onCreate sets the label from the
 * optional "Title" extra, or from the feedback string when that extra is absent, and wires the
 * submit button. On submit the text is checked, and an ACTION_SEND intent is filled with a
 * subject, device details and the message. prepareEmailIntent then adds the type and recipient and
 * pins a Gmail handler when one resolves. The intent is started, with a toast if nothing can take
 * it.
 */
package com.zenneria.datamanagerandinternetspeed.Activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenneria.datamanagerandinternetspeed.R;

import java.util.List;

public class ContactUsActivity extends ToolbarActivity {


    /**
     * Builds the header placed before the message body: manufacturer in upper case, model, then
     * the SDK level with the release name in brackets, each on its own line.
     */
    private static String getDeviceInfo() {
        return "Manufacturer: " + Build.MANUFACTURER.toUpperCase() + " \n Model: " + Build.MODEL + "\n SDK Version: " + Build.VERSION.SDK_INT + " (" + Build.VERSION.RELEASE + ")\n";
    }

    public void prepareEmailIntent(Intent intent) {
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
        Toast.makeText(this, "Preparing an E-Mail", Toast.LENGTH_SHORT).show();
        // Prefer the Gmail app when it can handle the intent
        ResolveInfo best = null;
        // The query uses the type set above. When several handlers match, the last one in the
        // returned list wins. With no match the intent stays implicit, so the system picks a
        // handler or shows its chooser.
        List<ResolveInfo> matches = getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo info : matches) {
            if (info.activityInfo.packageName.endsWith(".gm") || info.activityInfo.name.toLowerCase().contains("gmail"))
                best = info;
        }
        if (best != null) {
            intent.setClassName(best.activityInfo.packageName, best.activityInfo.name);

        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle("Contact Us");
        }
        Intent intent = getIntent();
        final String title = intent.getStringExtra("Title");
        TextView chooseOption = (TextView) findViewById(R.id.suggestion);
        chooseOption.setText(title != null ? title + ": " : getResources().getString(R.string.feedback));
        // Any exception in this block is printed and skips the rest of it, so the submit button
        // would then have no listener.
        try {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            Button btnSubmit = (Button) findViewById(R.id.btnSubmit);
            final EditText textField = (EditText) findViewById(R.id.textField);
            btnSubmit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Whitespace-only text gets the first error. The 20-character minimum counts
                    // the untrimmed text, so 19 characters are rejected and 20 are sent.
                    if (textField.getText().toString().length() == 0 || textField.getText().toString().trim().isEmpty()) {
                        textField.setError("Please describe your problem");
                    } else if (textField.getText().toString().length() < 20) {
                        textField.setError("Please describe your issue at least in 6 words");
                    } else {

                        final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        // Uses the same title-or-feedback fallback as the label, with the fixed
                        // version string appended.
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, (title != null ? title + ":" : getResources().getString(R.string.feedback)) + "  Data Manager  2.4.6 (13)");
                        // The body is the device header, a newline and a space, then the trimmed
                        // message.
                        sendIntent.putExtra(Intent.EXTRA_TEXT, getDeviceInfo() + "\n " + textField.getText().toString().trim());
                        prepareEmailIntent(sendIntent);
                        try {
                            startActivity(sendIntent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(ContactUsActivity.this, "No E-Mail app found", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
