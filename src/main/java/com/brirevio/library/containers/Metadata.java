/*
 * Builds a description of one now-playing item from one of four sources: an AMF0-encoded cue point
 * byte array, a flat string map, a JSON cue point, or an explicit image, URL and duration. The
 * type it assigns is a track, a commercial, a TargetSpot spot or an item to ignore. The byte-array
 * and JSON paths both go through assignMetadataValues, which acts only on an "onCuePoint" method
 * with a "parameters" map. It picks the type and fields by event name and, for ads, sets
 * commercialType to say what imageURL holds. parseAds then uses commercialType to fetch or parse
 * ad XML and replaces imageURL, imageClickURL and trackingURLs from the resulting Advertisement.
 * The static TARGETSPOT_CONDITIONALS is shared by all instances and must be set before the cue
 * point paths run for any item to be classed as TargetSpot.
 */
package com.brirevio.library.containers;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;

import com.brirevio.library.utils.SystemUtils;
import com.brirevio.library.xml.AndoDomParser;
import com.brirevio.library.xml.DoubleClickHandler;
import com.brirevio.library.xml.VastDomParser;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Metadata implements Serializable {
    private static final long serialVersionUID = -3450012268750023325L;
    private final static String LOG_TAG = "Metadata";
    /**
     * Stays IGNORE when a cue point cannot be read; description prints both IGNORE and UNKNOWN as
     * "UNKNOWN".
     */
    public MetadataType type = MetadataType.IGNORE;
    public String title = "";
    public String album = "";
    public String artist = "";
    /**
     * For ads this holds a VAST URL, inline VAST XML or a pipe-separated ANDO string until
     * parseAds replaces it; cue point fields copied from missing keys leave it null.
     */
    public String imageURL = "";
    public String imageClickURL = "";
    public float duration;
    /**
     * The byte-array path sets it from its argument; the JSON path reads a "timestamp" entry,
     * which must be an Integer.
     */
    public long timeStamp;
    /**
     * Null until a successful parseAds copies the list from the parsed Advertisement.
     */
    public List<String> trackingURLs = null;
    public String impressionConfirmationUrl = "";
    public String trackID = "";
    public String trackHash = "";
    public CommercialType commercialType = CommercialType.UNKNOWN;
    public String adType = "";
    public String cueId = "";
    public String customAndoXMLType = "";
    public String programID = "";
    /**
     * Each element is an object with "key" and "value" strings; while null, isTargetSpot always
     * returns false.
     */
    public static JSONArray TARGETSPOT_CONDITIONALS;

    /**
     * commercialType stays UNKNOWN, so parseAds matches no branch and keeps imageURL and
     * imageClickURL as given.
     */
    public Metadata(String image, String url, float duration) {
        this.timeStamp = 0;
        this.duration = 0;
        this.imageURL = image;
        this.imageClickURL = url;
        this.duration = duration;
        type = MetadataType.COMMERCIAL;
    }

    /**
     * Expects two AMF values in sequence: the method name, then a map of cue point data.
     */
    public Metadata(byte[] byteArray, long timestamp) {
        this.timeStamp = 0;
        this.duration = 0;
        Object str = null;
        Map<String, Object> map = null;
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(byteArray));
        try {
            str = readAMFData(dis);
            // A second value that is not a Map throws ClassCastException, and truncated data
            // throws an IOException such as EOFException. Either way map stays null, nothing is
            // assigned and type stays IGNORE.
            map = (Map<String, Object>) readAMFData(dis);
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (ClassCastException ex) {
            ex.printStackTrace();
        }
        // The timestamp is set even when parsing failed.
        this.timeStamp = timestamp;
        assignMetadataValues(str, map, false);
    }

    /**
     * Starts as TRACK and overrides each field only when its key is present; commercialType stays
     * UNKNOWN on this path.
     */
    public Metadata(Map<String, String> map) {
        type = MetadataType.TRACK;
        if (map.containsKey("Line2")) artist = map.get("Line2");
        if (map.containsKey("Line3")) album = map.get("Line3");
        if (map.containsKey("Line1")) title = map.get("Line1");
        if (map.containsKey("Image")) imageURL = map.get("Image");
        if (map.containsKey("ImageClickUrl")) imageClickURL = map.get("ImageClickUrl");
        if (map.containsKey("Duration")) {
            try {
                duration = Float.parseFloat(map.get("Duration"));
            } catch (NumberFormatException e) {
                duration = 0;
            }
        }
        if (map.containsKey("ID")) trackID = map.get("ID");
        if (map.containsKey("ContentType")) {
            String contentType = map.get("ContentType");
            // Any ContentType other than "Track" (case-insensitive), including a null value, makes
            // the item a commercial.
            if (contentType == null || !contentType.equalsIgnoreCase("Track")) {
                type = MetadataType.COMMERCIAL;
                if (contentType != null && contentType.equalsIgnoreCase("Archival")) {
                    // Archival content drops its image.
                    imageURL = "";
                }
            }
        }
        // TARGETSPOT wins over ContentType and its value is the duration, e.g. "30" gives 30.0.
        if (map.containsKey("TARGETSPOT")) {
            type = MetadataType.TARGETSPOT;
            try {
                duration = Float.parseFloat(map.get("TARGETSPOT"));
            } catch (NumberFormatException e) {
                // an empty or non-numeric TARGETSPOT keeps the Duration read above
            }
        }
    }

    /**
     * Feeds the JSON through the same cue point logic as AMF data, with a fixed method name and
     * the timestamp read enabled; it expects top-level "name" and "parameters" entries. If
     * conversion throws, outMap is null and type stays IGNORE.
     */
    public Metadata(JSONObject parameters){
        String nsME = "onCuePoint";
        Map<String, Object> outMap = null;
        try {
            outMap = SystemUtils.jsonToMap(parameters);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.assignMetadataValues(nsME, outMap, true);
    }

    /**
     * Does nothing unless nsME is the string "onCuePoint" (any case) and Values is non-null.
     * Fields are set only from the "parameters" map, whose values must be strings.
     */
    private void assignMetadataValues(Object nsME, Map<String, Object> Values, boolean hasTimestamp) {
        if (Values != null && nsME != null && nsME instanceof String) {
            String method = (String) nsME;
            Log.d(LOG_TAG, method + Values.toString());
            if (method.equalsIgnoreCase("onCuePoint")) {
                if (hasTimestamp && Values.get("timestamp") != null) {
                    // Read only on the JSON path; the AMF path passes false, since AMF numbers are
                    // decoded as Double and this cast to Integer would fail on them.
                    timeStamp = (Integer) Values.get("timestamp");
                }
                Map<String, String> cuePointParams = (Map<String, String>) Values.get("parameters");
                if (cuePointParams != null) {
                    // With parameters present the type starts as UNKNOWN and keeps that value
                    // unless a branch below sets it; without parameters it stays IGNORE.
                    type = MetadataType.UNKNOWN;
                    String eventName = (String) Values.get("name");
                    if (eventName != null) {
                        // These three event names use the Time, IMGURL and Type keys; all other
                        // names use the cue_* keys below.
                        if (eventName.equalsIgnoreCase("ads") || eventName.equalsIgnoreCase("NowPlaying") || eventName.equalsIgnoreCase("unknown")) {
                            try {
                                String timeValue = cuePointParams.get("Time");
                                if (timeValue != null) {
                                    // For example, Time "15.5" gives 15.5 seconds.
                                    duration = Float.parseFloat(timeValue);
                                }
                            } catch (NumberFormatException e) {
                                duration = 0;
                            }
                            imageURL = cuePointParams.get("IMGURL");
                            String featureValue = cuePointParams.get("Type");
                            if (featureValue != null) {
                                // MUS, PRO and SONG are tracks; any other non-null Type is an ANDO
                                // commercial. A missing Type leaves the type UNKNOWN, though
                                // duration and imageURL are still set.
                                if (featureValue.equalsIgnoreCase("MUS") || featureValue.equalsIgnoreCase("PRO") || featureValue.equalsIgnoreCase("SONG")) {
                                    type = MetadataType.TRACK;
                                    // Keys absent from the map set these fields to null, replacing
                                    // the empty-string defaults.
                                    title = cuePointParams.get("Title");
                                    album = cuePointParams.get("Album");
                                    artist = cuePointParams.get("Artist");
                                } else {
                                    type = MetadataType.COMMERCIAL;
                                    commercialType = CommercialType.ANDO;
                                    if (isTargetSpot(cuePointParams, TARGETSPOT_CONDITIONALS)) {
                                        type = MetadataType.TARGETSPOT;
                                    }
                                }
                            }
                        } else if (eventName.equalsIgnoreCase("hls")) {
                            type = MetadataType.IGNORE;
                        } else {
                            // Event names other than "track" and "ad" keep the type UNKNOWN but
                            // still set title and duration.
                            title = cuePointParams.get("cue_title");
                            try {
                                String timeValue = cuePointParams.get("cue_time_duration");
                                if (timeValue != null) {
                                    duration = Float.parseFloat(timeValue);
                                }
                            } catch (NumberFormatException e) {
                                duration = 0;
                            }
                            if (eventName.equalsIgnoreCase("track")) {
                                type = MetadataType.TRACK;
                                artist = cuePointParams.get("track_artist_name");
                                trackHash = cuePointParams.get("track_product_url");
                                album = cuePointParams.get("track_album_name");
                                imageURL = cuePointParams.get("track_cover_url");
                                trackID = cuePointParams.get("track_id");
                                customAndoXMLType = cuePointParams.get("custom_andoxml_type");
                                programID = cuePointParams.get("program_id");
                            } else if (eventName.equalsIgnoreCase("ad")) {
                                type = MetadataType.COMMERCIAL;
                                trackID = cuePointParams.get("ad_id");
                                adType = cuePointParams.get("ad_type");
                                cueId = cuePointParams.get("cue_id");
                                // The TargetSpot check runs before the ad source is chosen, so a
                                // TargetSpot ad still gets a commercialType.
                                if (isTargetSpot(cuePointParams, TARGETSPOT_CONDITIONALS)) {
                                    type = MetadataType.TARGETSPOT;
                                }
                                // The ad source is chosen in this order: ad_vast_url (VAST,
                                // fetched later), ad_vast (VAST_INLINE, XML text), then ad_url or
                                // IMGURL (ANDO).
                                imageURL = cuePointParams.get("ad_vast_url");
                                if (imageURL != null) {
                                    commercialType = CommercialType.VAST;
                                } else {
                                    imageURL = cuePointParams.get("ad_vast");
                                    if (imageURL != null) {
                                        commercialType = CommercialType.VAST_INLINE;
                                    } else {
                                        imageURL = cuePointParams.get("ad_url");
                                        if (imageURL == null) {
                                            imageURL = cuePointParams.get("IMGURL");
                                        }
                                        if (imageURL != null)
                                            imageURL = imageURL.trim();
                                        if (imageURL != null && imageURL.length() > 0) {
                                            commercialType = CommercialType.ANDO;
                                        } else {
                                            commercialType = CommercialType.UNKNOWN;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public String description() {
        String result = "";
        String typeStr = "UNKNOWN";
        switch (type) {
            case COMMERCIAL:
                typeStr = "Commercial";
                break;
            case TRACK:
                typeStr = "Track";
                break;
            case TARGETSPOT:
                typeStr = "Targetspot";
                break;
            default:
                break;
        }
        // timeStamp is a long, which matches %d.
        result = String.format("Metadata Type:%s title:%s artist:%s timeStamp:%d", typeStr, title, artist, timeStamp);

        return result;
    } //Provide text description

    /**
     * Blocks the calling thread on a network read for ANDO, DOUBLECLICK and VAST ads; VAST_INLINE
     * parses in memory, and RAW or UNKNOWN leave the fields untouched.
     */
    public void parseAds() {
        if (imageURL != null) {
            Advertisement song = null;
            InputStream content = null;
            if (commercialType == CommercialType.ANDO) {                            //Request ando xml
                Log.d(LOG_TAG, "Parse ando:" + imageURL);
                String comp[] = imageURL.split("\\|");
                if (comp != null && comp.length > 0) {
                    String url = comp[comp.length - 1];
                    // An empty or invalid last segment fetches nothing, so song stays null.
                    if (!TextUtils.isEmpty(url) && URLUtil.isValidUrl(url)) {
                        Log.d(LOG_TAG, String.format("parseAds:ANDO %s", url));
                        try {
                            URLConnection connection = SystemUtils.openConnection(url);
                            if (connection != null) {
                                content = connection.getInputStream();
                                song = AndoDomParser.parse(content);
                                content.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                // Closes the stream on the error path as well; any exception from
                                // closing, including when no stream was opened, is swallowed.
                                content.close();
                            } catch (Exception e) {
                            }
                        }
                    }
                } else {
                    Log.d(LOG_TAG, "Unable to split imageURL:" + imageURL);
                }
            } else if (commercialType == CommercialType.DOUBLECLICK) {
                Log.d(LOG_TAG, "parseAds:DBLCLICK");
                DoubleClickHandler dbl = (DoubleClickHandler) fetchAdInfo(imageURL.substring(imageURL.indexOf("http://")), new DoubleClickHandler());
                if (dbl != null)
                    song = dbl.getAdvertisement();
            } else if (commercialType == CommercialType.VAST) {
                Log.d(LOG_TAG, "parseAds:VAST");
                try {
                    URLConnection connection = SystemUtils.openConnection(imageURL);
                    if (connection != null) {
                        content = connection.getInputStream();
                        // Unlike ANDO, the whole imageURL is used as the address, with no pipe
                        // splitting.
                        song = VastDomParser.parse(content);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        content.close();
                    } catch (Exception e) {
                    }
                }
            } else if (commercialType == CommercialType.VAST_INLINE) {
                Log.d(LOG_TAG, "parseAds:VAST_INLINE");
                try {
                    // Here imageURL holds the VAST XML itself, encoded to bytes in the platform
                    // default charset.
                    content = new ByteArrayInputStream(imageURL.getBytes());
                    song = VastDomParser.parse(content);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // A successful parse replaces all three fields, even with nulls the Advertisement
            // holds; a failure keeps the values from the cue point.
            if (song != null) {    //Replace imageURL with content from parsed XML
                Log.d(LOG_TAG, String.format("parseAds:success %s", song.getImageurl()));
                imageURL = song.getImageurl();
                imageClickURL = song.getClickUrl();
                trackingURLs = song.getTrackingurls();
            } else {
                Log.d(LOG_TAG, "parseAds:RAW or failed to parse");
            }
            Log.d(LOG_TAG, String.format("after parseAds. imageURL=%s, imageClickURL=%s, trackingURL=%s", imageURL, imageClickURL, trackingURLs));
        }
    } //Parses and assigns imageURL in the case of ando extended xml info or replaces image content and URL for doubleclick ads. In the case of regular ads the URL is kept as is

    /**
     * Lets SAX fetch and parse the document straight from the URL string, filling the handler
     * through its callbacks. It returns that same handler on success and null on any
     * configuration, parse or I/O error.
     */
    private DefaultHandler fetchAdInfo(String urlString, DefaultHandler handler) {
        Log.d(LOG_TAG, String.format("fetchAdInfo:%s", urlString));
        SAXParserFactory factory = SAXParserFactory.newInstance();
        SAXParser parser;
        DefaultHandler info = null;
        try {
            parser = factory.newSAXParser();
            parser.parse(urlString, handler);
            info = handler;
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * Returns true at the first rule whose "key" maps in source to exactly its "value". For
     * example, a rule {key:"Type", value:"TS"} matches Type "TS" but not "ts". A malformed rule
     * stops the scan with false.
     */
    private static boolean isTargetSpot(Map<String, String> source, JSONArray VALUES) { //Check if metadata is TargetSpot
        boolean result = false;
        if (VALUES != null) {
            try {
                for (int i = 0; i < VALUES.length(); i++) {
                    JSONObject object = VALUES.getJSONObject(i);
                    String value = source.get(object.getString("key"));
                    if (value != null) {
                        if (value.equals(object.getString("value"))) {
                            result = true;
                            break;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Selects which parseAds branch interprets imageURL.
     */
    public enum CommercialType {
        VAST, VAST_INLINE, ANDO, DOUBLECLICK, RAW, UNKNOWN
    }

    public enum MetadataType {
        TRACK, COMMERCIAL, TARGETSPOT, UNKNOWN, IGNORE
    }

    /**
     * The mask keeps the 32 bits unsigned, so bytes FF FF FF FF give 4294967295, not -1.
     */
    private static long readUInt32(DataInputStream input) throws IOException {
        return (input.readInt() & 0xffffffffL);
    }

    /**
     * Reads name, marker and value triples until marker 9; the empty name before that marker is
     * consumed as "". At end of stream read() returns -1, and the next readAMFString throws
     * EOFException, so missing data ends in an IOException.
     */
    private static Object readAMFObject(DataInputStream input) throws IOException {
        Map<String, Object> keyValues = new HashMap<String, Object>();
        while (true) {
            String name = readAMFString(input);
            int typeID = input.read();
            if (typeID == 9) break;
            Object value = readAMFData(input, typeID);
            keyValues.put(name, value);
        }
        return keyValues;
    }

    /**
     * Reads exactly the declared count of name/value pairs; a count larger than the data ends in
     * EOFException.
     */
    private static Object readAMFEcmaArray(DataInputStream input) throws IOException {
        long length = readUInt32(input);
        Map<String, Object> keyValues = new HashMap<String, Object>();
        for (int i = 0; i < length; i++) {
            String name = readAMFString(input);
            int typeID = input.read();
            Object value = readAMFData(input, typeID);
            keyValues.put(name, value);
        }
        // The array ends with the object-end marker (an empty name and type 9), as an object does.
        input.skipBytes(3);
        return keyValues;
    }

    /**
     * Elements carry their own type markers but no names, so each is read with the one-argument
     * readAMFData.
     */
    private static Object readAMFStrictArray(DataInputStream input) throws IOException {
        long length = readUInt32(input);
        List<Object> objects = new ArrayList<Object>();
        for (int i = 0; i < length; i++) {
            Object object = readAMFData(input);
            objects.add(object);
        }
        return objects;
    }

    /**
     * A big-endian unsigned 16-bit length precedes the bytes, e.g. 00 02 'o' 'k' gives "ok"; bytes
     * are decoded with the platform default charset.
     */
    private static String readAMFString(DataInputStream input) throws IOException {
        int length = input.readUnsignedShort();
        byte bytearray[] = new byte[length];
        input.readFully(bytearray);
        return new String(bytearray);
    }

    private static Object readAMFData(DataInputStream input, int typeID) throws IOException {
        Object obj = null;
        // Any marker not listed returns null and reads no further bytes.
        switch (typeID) {
            case 0: //Number
                obj = input.readDouble();
                break;
            case 1: //Boolean
                int b = input.readUnsignedByte();
                obj = (b == 1);
                break;
            case 2: //String
                obj = readAMFString(input);
                break;
            case 3: //Object
                obj = readAMFObject(input);
                break;
            case 8: //ECMA array
                obj = readAMFEcmaArray(input);
                break;
            case 10: //Strict array
            {
                obj = readAMFStrictArray(input);
            }
            break;
            case 11: //Date
                double milliseconds = input.readDouble(); // Milliseconds since epoch
                input.readShort(); // Ignore local-time offset to UTC
                // The double is truncated to whole milliseconds, e.g. 1500.9 gives Date(1500).
                obj = new Date((long) milliseconds);
                break;
            case 13: {
                // Marker 13 yields the literal string "UNDEFINED" rather than null.
                obj = "UNDEFINED";
                break;
            }
        }
        return obj;
    }

    private static Object readAMFData(DataInputStream input) throws IOException {
        // Each value begins with a one-byte type marker, read here before dispatch.
        int type = input.readUnsignedByte();
        return readAMFData(input, type);
    }
}
