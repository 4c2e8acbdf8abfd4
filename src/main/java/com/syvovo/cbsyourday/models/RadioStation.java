/*
 * Extends MediaStation with radio details parsed from JSON: category, website, numeric id, logo
 * flag, callsign, playable mountpoints and genres. toJSON and writeToParcel append these fields
 * after the base class's, and the Parcel constructor and toJSON mirror that layout so a station
 * can be rebuilt from either. Static lookups search the radio stations of the selected city in the
 * application's market.
 */
package com.syvovo.cbsyourday.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import com.syvovo.cbsyourday.SyvoVoApplication;
import com.syvovo.cbsyourday.utils.JSONHelper;
import com.brirevio.library.audio.RadioLibrary;
import com.brirevio.library.models.Mountpoint;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RadioStation extends MediaStation implements Parcelable {

    /**
     * Holds only mountpoints whose format was recognised, so every entry has a non-null stream
     * format.
     */
    private ArrayList<Mountpoint> mountpoints;
    private ArrayList<String> genres;
    private String category,websiteUrl,callsign;
    private int avalonId;
    private boolean showLogo;

    //Constructor
    private RadioStation(Parcel in) {
        super(in);

        // The lists must exist before readTypedList and readStringList, because those calls fill a
        // list that is passed in.
        mountpoints = new ArrayList<Mountpoint>();
        genres = new ArrayList<String>();

        this.category = in.readString();
        this.websiteUrl = in.readString();
        // These reads must mirror writeToParcel field for field. The boolean travels as a byte,
        // where 1 means true.
        this.avalonId = in.readInt();
        this.showLogo = in.readByte() != 0;
        this.callsign = in.readString();

        //Get mountpoints
        in.readTypedList(this.mountpoints, Mountpoint.CREATOR);

        //Get genres
        in.readStringList(this.genres);

    }

    public RadioStation(JSONObject json) {
        super(json);

        mountpoints = new ArrayList<Mountpoint>();
        genres = new ArrayList<String>();

        this.category = JSONHelper.getString(json, "category");
        this.websiteUrl = JSONHelper.getString(json, "website_url");
        this.avalonId = JSONHelper.getInt(json, "avalon_id");
        this.showLogo = JSONHelper.getBoolean(json,"show_logo");
        // Unlike the other fields, this uses optString, which gives an empty string for a missing
        // key, so callsign is not null after JSON construction.
        this.callsign = json.optString("callsign");

        //Get the Mountpoints
        JSONArray jsonMountpoints = JSONHelper.getJSONArray(json, "mountpoints");
        if ( jsonMountpoints != null ) {
            for (int i=0; i < jsonMountpoints.length(); i++ ) {
                try {
                    JSONObject jsonMountpoint = jsonMountpoints.getJSONObject(i);

                    String name = JSONHelper.getString(jsonMountpoint, "name");
                    String streamFormatName = JSONHelper.getString(jsonMountpoint,"format");
                    int bitrate = JSONHelper.getInt(jsonMountpoint,"bitrate");
                    RadioLibrary.Format streamFormat = null;
                    if (streamFormatName != null ) {
                        // The format is matched by substring, and MP3 is tested first. For
                        // example, "HE-AAC" maps to AAC, while a name containing both "MP3" and
                        // "AAC" maps to MP3.
                        if (streamFormatName.contains("MP3")) {
                            streamFormat = RadioLibrary.Format.MP3;
                        } else if (streamFormatName.contains("AAC")) {
                            streamFormat = RadioLibrary.Format.AAC;
                        }

                        // A mountpoint with a missing or unrecognised format is dropped without
                        // any log entry.
                        if ( streamFormat != null ) {
                            Mountpoint mp = new Mountpoint(name,bitrate,streamFormat);
                            this.mountpoints.add(mp);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        //Get the Genres
        JSONArray jsonGenres = JSONHelper.getJSONArray(json, "genres");
        if ( jsonGenres != null ) {
            for (int i=0; i < jsonGenres.length(); i++ ) {
                try {
                    // A genre that cannot be read as a string is logged and skipped, and the rest
                    // are kept.
                    String genre = jsonGenres.getString(i);
                    this.genres.add(genre);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    //Statics
    @Nullable
    public static RadioStation getStationWithCallsign(String callsign) {
        // Requires the market and its selected city to be set. Returns the first station whose
        // callsign matches exactly, or null if there is none.
        City currentCity = SyvoVoApplication.getMarket().getSelectedCity();
        ArrayList<RadioStation> stations = currentCity.getRadioStations();

        //Try to find the matching station
        for (RadioStation station: stations) {
            if ( station.callsign.equals(callsign) ) {
                return station;
            }
        }

        return null;
    }

    @Nullable
    public static RadioStation getStationWithAvalonId(int avalonId) {
        // Same search as getStationWithCallsign but by numeric id. If two stations share an id,
        // the earlier one in the list wins.
        ArrayList<RadioStation> stations = SyvoVoApplication.getMarket().getSelectedCity().getRadioStations();
        //Try to find the matching station
        for (RadioStation station: stations) {
            if ( station.avalonId == avalonId ) {
                return station;
            }
        }
        return null;
    }

    //Output
    @Override
    public JSONObject toJSON() {
        JSONObject json = super.toJSON();
        try {
            json.put("category",this.category);
            json.put("website_url",this.websiteUrl);
            json.put("avalon_id",this.avalonId);
            json.put("show_logo",this.showLogo);
            json.put("callsign",this.callsign);

            //Add the genres
            JSONArray genres = new JSONArray();
            for (int g=0; g < this.genres.size(); g++ ) {
                genres.put(this.genres.get(g));
            }
            json.put("genres",genres);

            //Add mountpoints
            JSONArray mountpoints = new JSONArray();
            for (int m=0; m < this.mountpoints.size(); m++ ) {
                Mountpoint mp = this.mountpoints.get(m);
                JSONObject jsonMp = new JSONObject();
                jsonMp.put("name",mp.getName());
                jsonMp.put("bitrate",mp.getBitrate());
                // The format is written back as the plain strings "AAC" or "MP3", so the JSON
                // constructor's substring match recovers the same format when it reads this
                // output.
                if ( mp.getStreamFormat() != null ) {
                    if ( mp.getStreamFormat() == RadioLibrary.Format.AAC ) {
                        jsonMp.put("format","AAC");
                    } else if ( mp.getStreamFormat() == RadioLibrary.Format.MP3 ) {
                        jsonMp.put("format","MP3");
                    }
                }
                mountpoints.put(jsonMp);
            }
            json.put("mountpoints",mountpoints);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    //Getters
    public String getCategory() {return category;}
    public String getWebsiteUrl() {return websiteUrl;}
    public int getAvalonId() {return avalonId;}
    public String getCallsign() {return callsign;}
    public boolean isShowLogo() {return showLogo;}
    public ArrayList<Mountpoint> getMountpoints() {return mountpoints;}
    public ArrayList<String> getGenres() {return genres;}

    @Override
    public String toString() {
        return "RadioStation [avalonId=" + avalonId + ", name=" + getName() + "]";
    }

    //Parcelable Adherence
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeString(this.category);
        dest.writeString(this.websiteUrl);
        dest.writeInt(this.avalonId);
        dest.writeByte((byte) (this.showLogo ? 1 : 0));
        dest.writeString(this.callsign);

        // The mountpoints and genres go last, matching the order in which the Parcel constructor
        // reads them.
        dest.writeTypedList(this.mountpoints);
        dest.writeStringList(this.genres);
    }

    public static final Creator<RadioStation> CREATOR = new Creator<RadioStation>() {
        @Override
        public RadioStation createFromParcel(Parcel in) {
            return new RadioStation(in);
        }

        @Override
        public RadioStation[] newArray(int size) {
            return new RadioStation[size];
        }
    };

    @Override
    public int hashCode() {
        final int prime = 31;
        // Builds on the name-only hash of the base class. Two stations named "X" with ids 5 and 6
        // share a base hash but end up with different results here.
        int result = super.hashCode();
        result = prime * result + avalonId;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // The base check compares name and exact class, so equality needs the same name, the same
        // class and the same avalonId.
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        RadioStation other = (RadioStation) obj;
        if (avalonId != other.avalonId)
            return false;
        return true;
    }

}
