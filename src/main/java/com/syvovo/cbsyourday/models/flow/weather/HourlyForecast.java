/*
 * Holds one hour of forecast read from JSON: the icon id, the am/pm marker, date parts, the
 * condition, the raw hour and the temperature. getHour converts the stored hour to 12-hour form,
 * and Weather pairs that value with the am/pm string to find night hours. isValid gates every such
 * use, and Parcel support keeps one field order on both sides.
 */
package com.syvovo.cbsyourday.models.flow.weather;

import android.os.Parcel;
import android.os.Parcelable;

import com.syvovo.cbsyourday.models.flow.Weather;
import com.syvovo.cbsyourday.utils.JSONHelper;

import java.util.Locale;

import org.json.JSONObject;

public class HourlyForecast implements Parcelable {
    private String mAmpm;
    private String mDay;
    private String mMonth;
    private String mYear;
    private String mCondition;
    /**
     * Holds the value from mapIconStringToResource, which is -1 for an unknown code.
     */
    private Integer mIconResource;
    private Integer mHour;
    private Integer mTemperature;

    public HourlyForecast(final JSONObject jsonObject) {
        mIconResource = Weather.mapIconStringToResource(JSONHelper.getString(jsonObject, "icon"));
        mAmpm = JSONHelper.getString(jsonObject, "ampm");
        mDay = JSONHelper.getString(jsonObject, "mday");
        mMonth = JSONHelper.getString(jsonObject, "monthName");
        mYear = JSONHelper.getString(jsonObject, "year");
        mCondition = JSONHelper.getString(jsonObject, "condition");
        mHour = JSONHelper.getOptionalInt(jsonObject, "hour");
        mTemperature = JSONHelper.getOptionalInt(jsonObject, "temp");
    }

    public String getAmpm() {
        return mAmpm;
    }

    public String getDay() {
        return mDay;
    }

    public String getMonth() {
        return mMonth;
    }

    public String getYear() {
        return mYear;
    }

    public String getCondition() {
        return mCondition;
    }

    public int getIconResource() {
        return mIconResource;
    }

    /**
     * Values above 12 lose 12 and 0 becomes 12; everything else passes through. So 23 gives 11, 0
     * gives 12, and 12 and 9 stay unchanged. AM or PM is never derived here and comes only from
     * mAmpm.
     */
    public Integer getHour() {
        if (mHour == null) {
            return null;
        }
        else if (mHour > 12){
            return mHour - 12;
        } else if (mHour == 0) {
            return 12;
        }

        return mHour;
    }

    public Integer getTemperature() {
        return mTemperature;
    }

    /**
     * Weather reads only hours that pass this check, because its comparisons unbox getHour and
     * getTemperature.
     */
    public boolean isValid() {
        return mAmpm != null && mHour != null && mTemperature != null;
    }

    /**
     * True only for hour 11 with "PM" in any letter case.
     */
    public boolean isLastHourOfTheDay() {
        return getHour() != null && getHour() == 11 && mAmpm != null && mAmpm.equalsIgnoreCase("PM");
    }

    /**
     * Produces "Month Day, Year" from the three stored strings, and an empty string if any of them
     * is null.
     */
    public String dateString() {
        if (mDay != null && mMonth != null && mYear != null) {
            return String.format(Locale.US, "%s %s, %s", mMonth, mDay, mYear);
        }
        return "";
    }

    /**
     * The read order must match writeToParcel exactly.
     */
    private HourlyForecast(Parcel in) {
        mAmpm = in.readString();
        mDay = in.readString();
        mMonth = in.readString();
        mYear = in.readString();

        mCondition = in.readString();

        mIconResource = in.readInt();

        mHour = (Integer) in.readValue(null);
        mTemperature = (Integer) in.readValue(null);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mAmpm);
        dest.writeString(mDay);
        dest.writeString(mMonth);
        dest.writeString(mYear);

        dest.writeString(mCondition);

        dest.writeInt(mIconResource);

        // writeValue lets a null hour or temperature come back as null.
        dest.writeValue(mHour);
        dest.writeValue(mTemperature);
    }

    public static final Creator<HourlyForecast> CREATOR = new Creator<HourlyForecast>() {
        @Override
        public HourlyForecast createFromParcel(Parcel in) {
            return new HourlyForecast(in);
        }

        @Override
        public HourlyForecast[] newArray(int size) {
            return new HourlyForecast[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
