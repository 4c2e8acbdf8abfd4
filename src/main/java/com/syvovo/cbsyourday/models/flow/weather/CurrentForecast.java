/*
 * Holds one snapshot of current weather plus derived values for today, tonight and tomorrow. The
 * JSON constructor fills only the "now" values: icon, temperature, feels-like, humidity,
 * condition, pressure and wind. populateSunPhase and the setters, which Weather calls after
 * construction, fill the rest. Boxed fields use null for "absent". The three icon ids are
 * primitive ints: -1 marks an unknown code, and 0 is left when a setter never ran. Parcelable
 * support writes and reads the fields in one fixed order that both sides must share.
 */
package com.syvovo.cbsyourday.models.flow.weather;

import android.os.Parcel;
import android.os.Parcelable;

import com.syvovo.cbsyourday.models.flow.Weather;
import com.syvovo.cbsyourday.utils.JSONHelper;

import org.json.JSONObject;

public class CurrentForecast implements Parcelable {
    private String mConditionNow;
    private String mConditionTonight;
    private String mConditionTomorrow;

    /**
     * The now icon comes from mapIconStringToResource and is -1 when the code is unknown. The
     * tonight and tomorrow icons stay 0 until Weather sets them.
     */
    private int mIconNowResource;
    private int mIconTonightResource;
    private int mIconTomorrowResource;


    /**
     * Boxed so that null can mean "missing from the JSON" or "not derived"; the preview checks
     * these for null before showing them.
     */
    private Integer mTemperatureNow;
    private Integer mTemperatureMaxToday;
    private Integer mTemperatureMinToday;
    private Integer mTemperatureMaxTonight;
    private Integer mTemperatureMinTomorrow;
    private Integer mTemperatureMaxTomorrow;
    private Integer mTemperatureFeelsLike;
    private Integer mWind;
    /**
     * Kept as the string read from JSON, without numeric parsing.
     */
    private String mHumidity;
    private Double mPressure;

    private Integer mSunriseHour;
    private Integer mSunriseMinute;
    private Integer mSunsetHour;
    private Integer mSunsetMinute;

    /**
     * Expects the "currentObservation" object. The tonight, today and tomorrow fields and the sun
     * times stay unset here and are filled afterwards by Weather.
     */
    public CurrentForecast(final JSONObject currentObjects) {
        mIconNowResource = Weather.mapIconStringToResource(JSONHelper.getString(currentObjects, "icon"));
        mTemperatureNow = JSONHelper.getOptionalInt(currentObjects, "temp");
        mTemperatureFeelsLike = JSONHelper.getOptionalInt(currentObjects, "feelsLike");
        mHumidity = JSONHelper.getString(currentObjects, "humidity");
        mConditionNow = JSONHelper.getString(currentObjects, "condition");
        mPressure = JSONHelper.getOptionalDouble(currentObjects, "pressure");
        mWind = JSONHelper.getOptionalInt(currentObjects, "wind");
    }

    public int getIconNowResource() {
        return mIconNowResource;
    }

    public Integer getTemperatureNow() {
        return mTemperatureNow;
    }

    public Integer getTemperatureFeelsLike() {
        return mTemperatureFeelsLike;
    }

    public Double getPressure() {
        return mPressure;
    }

    public Integer getWind() {
        return mWind;
    }

    public String getHumidity() {
        return mHumidity;
    }

    public String getConditionNow() {
        return mConditionNow;
    }

    public String getConditionTonight() {
        return mConditionTonight;
    }

    public void setConditionTonight(String conditionTonight) {
        mConditionTonight = conditionTonight;
    }

    public String getConditionTomorrow() {
        return mConditionTomorrow;
    }

    public Integer getTemperatureMaxToday() {
        return mTemperatureMaxToday;
    }

    /**
     * This setter and the other temperature setters take a primitive int, so callers must never
     * pass a null Integer. Weather copies today and tomorrow values only after isValid has
     * confirmed that they are present.
     */
    public void setTemperatureMaxToday(int temperatureMaxToday) {
        mTemperatureMaxToday = temperatureMaxToday;
    }

    public Integer getTemperatureMinToday() {
        return mTemperatureMinToday;
    }

    public void setTemperatureMinToday(int temperatureMinToday) {
        mTemperatureMinToday = temperatureMinToday;
    }

    public int getIconTonightResource() {
        return mIconTonightResource;
    }

    public void setIconTonightResource(int iconTonightResource) {
        mIconTonightResource = iconTonightResource;
    }

    public int getIconTomorrowResource() {
        return mIconTomorrowResource;
    }

    public void setIconTomorrowResource(int iconTomorrowResource) {
        mIconTomorrowResource = iconTomorrowResource;
    }

    public Integer getTemperatureMaxTonight() {
        return mTemperatureMaxTonight;
    }

    public void setTemperatureMaxTonight(int temperatureMaxTonight) {
        mTemperatureMaxTonight = temperatureMaxTonight;
    }

    public Integer getTemperatureMaxTomorrow() {
        return mTemperatureMaxTomorrow;
    }

    public void setTemperatureMaxTomorrow(int temperatureMaxTomorrow) {
        mTemperatureMaxTomorrow = temperatureMaxTomorrow;
    }

    public Integer getTemperatureMinTomorrow() {
        return mTemperatureMinTomorrow;
    }

    public void setTemperatureMinTomorrow(int temperatureMinTomorrow) {
        mTemperatureMinTomorrow = temperatureMinTomorrow;
    }

    public Integer getSunriseHour() {return mSunriseHour; }
    public Integer getSunriseMinute() {return mSunriseMinute; }

    public Integer getSunsetHour() {return mSunsetHour; }
    public Integer getSunsetMinute() {return mSunsetMinute; }

    public void setConditionTomorrow(String conditionTomorrow) {
        mConditionTomorrow = conditionTomorrow;
    }

    /**
     * Weather calls this right after construction with the top-level "sun_phase" object; the keys
     * address the hour and minute of sunrise and sunset.
     */
    public void populateSunPhase(final JSONObject sunPhase) {
        mSunriseHour = JSONHelper.getOptionalInt(sunPhase, "sunrise.hour");
        mSunriseMinute = JSONHelper.getOptionalInt(sunPhase, "sunrise.minute");
        mSunsetHour = JSONHelper.getOptionalInt(sunPhase, "sunset.hour");
        mSunsetMinute = JSONHelper.getOptionalInt(sunPhase, "sunset.minute");
    }

    /**
     * The read order must match writeToParcel field for field. Nullable fields are written as
     * values, so a missing one comes back null.
     */
    private CurrentForecast(Parcel in) {
        mConditionNow = in.readString();
        mConditionTomorrow = in.readString();
        mConditionTonight = in.readString();
        mHumidity = in.readString();

        // The icon ids are primitives and are written with writeInt, so they need no null marker.
        mIconNowResource = in.readInt();
        mIconTomorrowResource = in.readInt();
        mIconTonightResource = in.readInt();


        // readValue restores the type tag written by writeValue, so a null written there comes
        // back as null and a number comes back as Integer or Double.
        mTemperatureNow = (Integer) in.readValue(null);
        mTemperatureFeelsLike = (Integer) in.readValue(null);
        mTemperatureMaxToday = (Integer) in.readValue(null);
        mTemperatureMaxTomorrow = (Integer) in.readValue(null);
        mTemperatureMaxTonight = (Integer) in.readValue(null);
        mTemperatureMinToday = (Integer) in.readValue(null);
        mTemperatureMinTomorrow = (Integer) in.readValue(null);
        mWind = (Integer) in.readValue(null);
        mPressure = (Double) in.readValue(null);
        mSunriseHour = (Integer) in.readValue(null);
        mSunriseMinute = (Integer) in.readValue(null);
        mSunsetHour = (Integer) in.readValue(null);
        mSunsetMinute = (Integer) in.readValue(null);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mConditionNow);
        dest.writeString(mConditionTomorrow);
        dest.writeString(mConditionTonight);
        dest.writeString(mHumidity);

        dest.writeInt(mIconNowResource);
        dest.writeInt(mIconTomorrowResource);
        dest.writeInt(mIconTonightResource);


        // writeValue is used for the nullable fields because writeInt cannot carry null.
        dest.writeValue(mTemperatureNow);
        dest.writeValue(mTemperatureFeelsLike);
        dest.writeValue(mTemperatureMaxToday);
        dest.writeValue(mTemperatureMaxTomorrow);
        dest.writeValue(mTemperatureMaxTonight);
        dest.writeValue(mTemperatureMinToday);
        dest.writeValue(mTemperatureMinTomorrow);
        dest.writeValue(mWind);
        dest.writeValue(mPressure);
        dest.writeValue(mSunriseHour);
        dest.writeValue(mSunriseMinute);
        dest.writeValue(mSunsetHour);
        dest.writeValue(mSunsetMinute);
    }

    /**
     * Android's Parcelable mechanism requires this static CREATOR to rebuild instances and arrays
     * from a Parcel.
     */
    public static final Creator<CurrentForecast> CREATOR = new Creator<CurrentForecast>() {
        @Override
        public CurrentForecast createFromParcel(Parcel in) {
            return new CurrentForecast(in);
        }

        @Override
        public CurrentForecast[] newArray(int size) {
            return new CurrentForecast[size];
        }
    };

    /**
     * 0 declares that no file descriptors are written into the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }
}
