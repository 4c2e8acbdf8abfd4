package com.syvovo.cbsyourday.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.syvovo.cbsyourday.R;
import com.syvovo.cbsyourday.SyvoVoApplication;
import com.syvovo.cbsyourday.models.RadioStation;
import com.syvovo.cbsyourday.utils.AlarmUtils;
import com.syvovo.cbsyourday.utils.AnalyticsUtils;
import com.syvovo.cbsyourday.utils.SystemUtils;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.TimeZone;

/**
 * The alarm clock's settings: on or off, the time, the days it repeats on (none: once) and the
 * station it plays, saved where AlarmUtils and AlarmReceiver read them.
 */
public class AlarmActivity extends BaseActivity {

    private SharedPreferences mPrefs;
    private ArrayList<RadioStation> mStations;
    private CheckBox mEnabled;
    private TimePicker mTime;
    private Spinner mStation;
    private TextView mSummary;
    private final CheckBox[] mDays = new CheckBox[AlarmUtils.BINARY_DAYS.length];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm);
        setSupportActionBar((Toolbar) ButterKnife.findById(this, R.id.toolbar));
        getSupportActionBar().setTitle(R.string.alarm_clock);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        mStations = SyvoVoApplication.getMarket().getSelectedCity().getRadioStations();
        mEnabled = ButterKnife.findById(this, R.id.checkbox_alarm_enabled);
        mTime = ButterKnife.findById(this, R.id.timepicker_alarm);
        mStation = ButterKnife.findById(this, R.id.spinner_alarm_station);
        mSummary = ButterKnife.findById(this, R.id.textview_alarm_summary);

        mEnabled.setChecked(mPrefs.getBoolean("sp_alarm_enabled", false));
        // The stored time is seconds after UTC midnight (AlarmUtils adds it to that); shown local.
        int seconds = floorMod(mPrefs.getInt("sp_alarm_time", 0) + TimeZone.getDefault().getRawOffset() / 1000, (int) AlarmUtils.DAY_IN_SECONDS);
        mTime.setCurrentHour(seconds / 3600);
        mTime.setCurrentMinute(seconds % 3600 / 60);

        LinearLayout days = ButterKnife.findById(this, R.id.linearlayout_alarm_days);
        String[] names = new DateFormatSymbols().getShortWeekdays();
        int repeat = mPrefs.getInt("sp_alarm_repeat", 0);
        for (int i = 0; i < mDays.length; i++) {
            mDays[i] = new CheckBox(this);
            mDays[i].setText(names[i + 1]);
            mDays[i].setChecked((repeat & AlarmUtils.BINARY_DAYS[i]) != 0);
            days.addView(mDays[i]);
        }

        ArrayList<String> stationNames = new ArrayList<>();
        RadioStation saved = SystemUtils.getAlarmStation(this);
        for (RadioStation station : mStations) {
            if (saved != null && station.getName().equals(saved.getName())) {
                mStation.setTag(stationNames.size());
            }
            stationNames.add(station.getName());
        }
        mStation.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, stationNames));
        if (mStation.getTag() != null) {
            mStation.setSelection((Integer) mStation.getTag());
        }

        ButterKnife.findById(this, R.id.button_alarm_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });
        mSummary.setText(AlarmUtils.getAlarmSummary(this));
    }

    private void save() {
        int repeat = 0;
        for (int i = 0; i < mDays.length; i++) {
            repeat |= mDays[i].isChecked() ? AlarmUtils.BINARY_DAYS[i] : 0;
        }
        int local = mTime.getCurrentHour() * 3600 + mTime.getCurrentMinute() * 60;
        RadioStation station = mStations.get(mStation.getSelectedItemPosition());
        boolean enabled = mEnabled.isChecked();

        mPrefs.edit().putBoolean("sp_alarm_enabled", enabled)
                .putInt("sp_alarm_time", floorMod(local - TimeZone.getDefault().getRawOffset() / 1000, (int) AlarmUtils.DAY_IN_SECONDS))
                .putInt("sp_alarm_repeat", repeat)
                .putString("sp_alarm_station", station.toJSON().toString())
                .commit();
        AlarmUtils.setNextAlarm(this);
        AnalyticsUtils.getInstance().trackAlarm(station, enabled, repeat);

        mSummary.setText(AlarmUtils.getAlarmSummary(this));
        if (enabled) {
            Toast.makeText(this, AlarmUtils.generateToast(this, mPrefs.getLong("sp_alarm_date", 0)), Toast.LENGTH_LONG).show();
        }
    }

    private static int floorMod(int value, int modulus) {
        return ((value % modulus) + modulus) % modulus;
    }
}
