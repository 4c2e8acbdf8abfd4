/*
 * Holds one day of a weekly forecast read from JSON: its label, condition, icon id and nullable
 * high and low. Weather copies the high and low of the first two entries into the current forecast
 * only when isValid is true. Parcel support writes and reads the same five fields in the same
 * order.
 */
package com.syvovo.cbsyourday.models.flow.weather;

import android.os.Parcel;
import android.os.Parcelable;

import com.syvovo.cbsyourday.models.flow.Weather;
import com.syvovo.cbsyourday.utils.JSONHelper;

import org.json.JSONObject;

public class WeekForecast implements Parcelable {
    private String mDay;
    private String mCondition;
    private int mIconResource;
    private Integer mMaxTemperature;
    private Integer mMinTemperature;

    public WeekForecast(final JSONObject jsonObject) {
        // -1 when the code is absent or unknown.
        mIconResource = Weather.mapIconStringToResource(JSONHelper.getString(jsonObject, "icon"));

        // This reads the key "conditions", whereas current and hourly entries read "condition".
        mCondition = JSONHelper.getString(jsonObject, "conditions");
        mDay = JSONHelper.getString(jsonObject, "day");
        mMaxTemperature = JSONHelper.getOptionalInt(jsonObject, "high");
        mMinTemperature = JSONHelper.getOptionalInt(jsonObject, "low");
    }

    public String getDay() {
        return mDay;
    }

    public String getCondition() {
        return mCondition;
    }

    public int getIconResource() {
        return mIconResource;
    }

    public Integer getMaxTemperature() {
        return mMaxTemperature;
    }

    public Integer getMinTemperature() {
        return mMinTemperature;
    }

    /**
     * Both bounds are required; a day missing either one is skipped when Weather copies its
     * values.
     */
    public boolean isValid() {
        return mMaxTemperature != null && mMinTemperature != null;
    }

    private WeekForecast(Parcel in) {
        mDay = in.readString();
        mCondition = in.readString();
        mIconResource = in.readInt();
        mMaxTemperature = (Integer) in.readValue(null);
        mMinTemperature = (Integer) in.readValue(null);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor field for field.
        dest.writeString(mDay);
        dest.writeString(mCondition);
        dest.writeInt(mIconResource);
        dest.writeValue(mMaxTemperature);
        dest.writeValue(mMinTemperature);
    }

    public static final Creator<WeekForecast> CREATOR = new Creator<WeekForecast>() {
        @Override
        public WeekForecast createFromParcel(Parcel in) {
            return new WeekForecast(in);
        }

        @Override
        public WeekForecast[] newArray(int size) {
            return new WeekForecast[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
