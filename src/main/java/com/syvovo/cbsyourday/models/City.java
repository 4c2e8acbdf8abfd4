/*
 * Models one city's configuration, read from a JSON object. The constructor copies scalar values
 * through JSONHelper and builds lists of VideoStation, FeedCollection and RadioStation objects
 * from nested arrays. For the logo, the Android-specific URL is used when present, and logo_url is
 * the fallback. getCellJournalistId falls back lazily to the "selected_city" object in
 * RemoteConfig when the city's own value is null. Equality and hashing use only key, latitude,
 * longitude, marketId, name, tag and zip.
 */
package com.syvovo.cbsyourday.models;

import com.syvovo.cbsyourday.utils.JSONHelper;

import is.gangverk.remoteconfig.RemoteConfig;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class City {
	
	
	//////////////////////////////////////////////////////////////////////
	// private fields
	
	private String name;
	private String tag;
	private String key;
	private int marketId;
	private double longitude;
	private double latitude;
	private String tremorId;
	private String zip;
	private String videoPersonalityImageIpadUrl;
	private String liveVideoUrl;
	private String videoPersonalityImageIphoneUrl;
	private String androidTremorId;
	private String trafficUrl;
	private String newsletterSiteCode;
	private String logoUrl;
	private String weatherFlowId;
	private String termsUrl;
	private String facebookAppId;
	private String privacyUrl;
	private String flowApiUrl;
	private int newsletterSiteId;
	private int prerollFrequency;
	private int articlePagingLimit;
	private int articlePreviewLimit;
	private String podcastUrl;
	private String cellJournalistId;

	/**
	 * The lists start empty, so their getters return an empty list rather than null when the JSON
	 * has no such array.
	 */
	private ArrayList<VideoStation> videoStations = new ArrayList<VideoStation>();
	private ArrayList<FeedCollection> feedCollections = new ArrayList<FeedCollection>();
	private ArrayList<RadioStation> radioStations = new ArrayList<RadioStation>();
	
	//////////////////////////////////////////////////////////////////////
	// constructors
	
	public City(JSONObject json) {
		this.name = JSONHelper.getString(json, "name");
		this.tag = JSONHelper.getString(json, "tag");
		this.key = JSONHelper.getString(json, "key");
		this.marketId = JSONHelper.getInt(json, "market_id");
		this.longitude = JSONHelper.getDouble(json, "longitude");
		this.latitude = JSONHelper.getDouble(json, "latitude");
		this.tremorId = JSONHelper.getString(json, "tremor_id");
		this.zip = JSONHelper.getString(json, "zip");
		this.liveVideoUrl = JSONHelper.getString(json, "live_video_url");
		this.videoPersonalityImageIpadUrl = JSONHelper.getString(json, "video_personality_image_ipad_url");
		this.videoPersonalityImageIphoneUrl = JSONHelper.getString(json, "video_personality_image_iphone_url");
		this.androidTremorId = JSONHelper.getString(json, "android_tremor_id");
		this.trafficUrl = JSONHelper.getString(json, "traffic_url");
		this.newsletterSiteCode = JSONHelper.getString(json, "newsletter_site_code");
		this.logoUrl = JSONHelper.getString(json, "android_logo_url");
		// The fallback runs for both a missing and an empty value, so an android_logo_url of ""
		// makes logo_url the value used.
		if ( (logoUrl == null) || logoUrl.isEmpty() ) {
			this.logoUrl = JSONHelper.getString(json, "logo_url");
		}

		this.weatherFlowId = JSONHelper.getString(json, "weather_flow_id");
		this.termsUrl = JSONHelper.getString(json, "terms_url");
		this.facebookAppId = JSONHelper.getString(json, "facebook_app_id");
		this.privacyUrl = JSONHelper.getString(json, "privacy_url");
		this.flowApiUrl = JSONHelper.getString(json, "flowthings_api_url");
		this.newsletterSiteId = JSONHelper.getInt(json, "newsletter_site_id");
		this.prerollFrequency = JSONHelper.getInt(json, "preroll_frequency");
		this.articlePagingLimit = JSONHelper.getInt(json, "article_paging_limit");
		this.articlePreviewLimit = JSONHelper.getInt(json, "article_preview_limit");
		// Unlike the JSONHelper reads, this uses optString with a null fallback, so a missing
		// podcast_url key leaves the field null.
		this.podcastUrl = json.optString("podcast_url", null);
		this.cellJournalistId = JSONHelper.getString(json, "cell_journalist_id");

		JSONArray arrVideoStations = JSONHelper.getJSONArray(json, "video_stations");
		if (arrVideoStations != null) {
			// An element that throws JSONException while it is read or converted is logged and
			// skipped, so the list can be shorter than the array. For example, 3 elements with one
			// bad element give 2 stations.
			for (int i = 0; i < arrVideoStations.length(); ++i) {
				try {
					this.videoStations.add(new VideoStation(arrVideoStations.getJSONObject(i)));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		// Each element is skipped in the same way on JSONException, and every FeedCollection built
		// here stamps its own feeds with its flow type, order and name.
		JSONArray arrFeedCollections = JSONHelper.getJSONArray(json, "feed_collections");
		if (arrFeedCollections != null) {
			for (int i = 0; i < arrFeedCollections.length(); ++i) {
				try {
					this.feedCollections.add(new FeedCollection(arrFeedCollections.getJSONObject(i)));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

        // Radio stations follow the same rule, so a bad element is skipped and the remaining
        // elements are still added.
        JSONArray arrRadioStations = JSONHelper.getJSONArray(json, "radio_stations");
        if (arrRadioStations != null) {
            for (int i = 0; i < arrRadioStations.length(); i++) {
				try {
					this.radioStations.add(new RadioStation(arrRadioStations.getJSONObject(i)));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	//////////////////////////////////////////////////////////////////////
	// getters / setters

	
	public String getName() {
		return name;
	}

	/**
	 * name, tag, key, marketId, latitude and longitude feed equals and hashCode, so changing them
	 * with these setters while a City sits in a hash-based collection makes it unfindable there.
	 */
	public void setName(String name) {
		this.name = name;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public int getMarketId() {
		return marketId;
	}

	public void setMarketId(int marketId) {
		this.marketId = marketId;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public String getTremorId() {
		return tremorId;
	}

	public String getZip() {
		return zip;
	}

	public String getVideoPersonalityImageIpadUrl() {
		return videoPersonalityImageIpadUrl;
	}

	public String getLiveVideoUrl() {
		return liveVideoUrl;
	}

	public String getVideoPersonalityImageIphoneUrl() {
		return videoPersonalityImageIphoneUrl;
	}

	public String getAndroidTremorId() {
		return androidTremorId;
	}

	public String getTrafficUrl() {
		return trafficUrl;
	}

	public String getNewsletterSiteCode() {
		return newsletterSiteCode;
	}

	public String getLogoUrl() {
		return logoUrl;
	}

	public String getWeatherFlowId() {
		return weatherFlowId;
	}

	public String getTermsUrl() {
		return termsUrl;
	}

	public String getFacebookAppId() {
		return facebookAppId;
	}

	public String getPrivacyUrl() {
		return privacyUrl;
	}

	public String getFlowApiUrl() {
		return flowApiUrl;
	}
	
	public int getNewsletterSiteId() {
		return newsletterSiteId;
	}

	public int getPrerollFrequency() {
		return prerollFrequency;
	}

	public int getArticlePagingLimit() {
		return articlePagingLimit;
	}

	public int getArticlePreviewLimit() {
		return articlePreviewLimit;
	}

	public String getPodcastUrl() {
		return podcastUrl;
	}

	public String getCellJournalistId() {
		if (cellJournalistId == null) {
			// The value found in RemoteConfig is cached in the field, so later calls skip the
			// lookup unless that value was null too.
			JSONObject selectedCityJson = JSONHelper.getJSONObject(RemoteConfig.getInstance().getConfig(), "selected_city");
			cellJournalistId = JSONHelper.getString(selectedCityJson, "cell_journalist_id");
		}
		return cellJournalistId;
	}

	public ArrayList<VideoStation> getVideoStations() {
		return videoStations;
	}
	
	/**
	 * Stops at the first live station and returns true, so an empty list gives false.
	 */
	public Boolean hasLiveVideoStation() {
		for (VideoStation vs : getVideoStations()) {
			if (vs.isLive())
				return true;
		}
		
		return false;
	}

	public ArrayList<FeedCollection> getFeedCollections() {
		return feedCollections;
	}

    public ArrayList<RadioStation> getRadioStations() { return radioStations; }

	@Override
	public int hashCode() {
		// Covers the same seven fields that equals compares, which keeps equal cities at equal
		// hashes, and folds each double's 64 bits to 32 by XOR-ing the high and low halves.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((key == null) ? 0 : key.hashCode());
		long temp;
		temp = Double.doubleToLongBits(latitude);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(longitude);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + marketId;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((tag == null) ? 0 : tag.hashCode());
		result = prime * result + ((zip == null) ? 0 : zip.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		City other = (City) obj;
		if (key == null) {
			if (other.key != null)
				return false;
		} else if (!key.equals(other.key))
			return false;
		// Comparing raw bits makes two NaN coordinates equal and makes 0.0 differ from -0.0, which
		// matches how hashCode treats doubles.
		if (Double.doubleToLongBits(latitude) != Double
				.doubleToLongBits(other.latitude))
			return false;
		if (Double.doubleToLongBits(longitude) != Double
				.doubleToLongBits(other.longitude))
			return false;
		if (marketId != other.marketId)
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (tag == null) {
			if (other.tag != null)
				return false;
		} else if (!tag.equals(other.tag))
			return false;
		if (zip == null) {
			if (other.zip != null)
				return false;
		} else if (!zip.equals(other.zip))
			return false;
		return true;
	}


}
