/*
 * Starts with no range, so the base class leaves the values empty, then shows the date buttons,
 * each of which opens a DatePickerDialog. The chosen days are kept in start and end. Once both are
 * set and end is later, showRange fills the values, and every new pick repeats this. SIM two
 * appears when the stored IsDualSim flag is true.
 */
package com.zenneria.datamanagerandinternetspeed.fragments;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Toast;

import com.zenneria.datamanagerandinternetspeed.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The user picks a start and an end date; the totals from the start day 00:00 to the end of the
 * end day follow, for the whole device (DataUsageActivity) or for the "PackageId" uid
 * (AppUsageStatisticsActivity). SIM two is shown on dual-SIM devices.
 */
public class CustomRangeFragment extends AppPeriodFragment {

    /**
     * Each is null until its date is picked. end holds 00:00 of the day after the picked end day.
     */
    private Calendar start, end;

    @Override
    Calendar[] range() {
        return null;
    }

    @Override
    boolean showsSimTwo() {
        // Defaults to false when the flag was never stored.
        return getContext().getSharedPreferences("MultipleSim", Context.MODE_PRIVATE).getBoolean("IsDualSim", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        view.findViewById(R.id.rangeButtons).setVisibility(View.VISIBLE);
        setPicker((Button) view.findViewById(R.id.btnStartDate), true);
        setPicker((Button) view.findViewById(R.id.btnEndDate), false);
        return view;
    }

    private void setPicker(final Button button, final boolean isStart) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens on today's date every time, not on the earlier pick.
                Calendar now = Calendar.getInstance();
                new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker picker, int year, int month, int day) {
                        Calendar picked = Calendar.getInstance();
                        // clear drops the current time of day, so the picked date starts at
                        // 00:00:00.000. DatePicker's month is zero-based, like Calendar's.
                        picked.clear();
                        picked.set(year, month, day);
                        // Locale.US keeps English month abbreviations in the button label whatever
                        // the device language.
                        button.setText(new SimpleDateFormat("dd-MMM-yyyy", Locale.US).format(picked.getTime()));
                        if (isStart) {
                            start = picked;
                        } else {
                            // The end day counts in full, up to the next day's 00:00.
                            picked.add(Calendar.DATE, 1);
                            end = picked;
                        }
                        if (start != null && end != null) {
                            // Because end has already moved one day on, picking the same day for
                            // both gives a full one-day range from that day's 00:00 to the next
                            // day's 00:00. An end day before the start day is rejected with a
                            // toast and nothing is queried.
                            if (end.after(start)) {
                                showRange(start, end);
                            } else {
                                Toast.makeText(getContext(), R.string.range_end_before_start, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
    }
}
