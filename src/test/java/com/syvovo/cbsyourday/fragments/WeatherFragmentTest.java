/*
 * Robolectric tests that drive MainActivity's weather screen against a local stub HTTP server and
 * check what the now, map, hourly and weekly pages show. Each test builds a fresh MainActivity
 * after loading market 1. It reaches the weather fragment either from the side menu or from the
 * front page's forecast widget, then switches pages with the buttons in button_container. All
 * waiting goes through Wait.until: first for the current temperature text, then for a page's
 * loading image to be gone. Two tests use no UI: one counts SectionAdapter rows, and one parcels
 * forecast arguments built from a feed with missing keys.
 */
package com.syvovo.cbsyourday.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.syvovo.cbsyourday.R;
import com.syvovo.cbsyourday.ShadowGifMovie;
import com.syvovo.cbsyourday.Wait;
import com.syvovo.cbsyourday.activities.MainActivity;
import com.syvovo.cbsyourday.models.flow.Weather;
import com.syvovo.cbsyourday.models.flow.weather.CurrentForecast;
import com.syvovo.cbsyourday.models.flow.weather.HourlyForecast;
import com.syvovo.cbsyourday.models.flow.weather.WeekForecast;
import com.syvovo.cbsyourday.widgets.CategoryWidget;
import com.syvovo.cbsyourday.widgets.GifView;
import com.syvovo.cbsyourday.widgets.SectionAdapter;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.StubServer;
import stubs.WeatherRoutes;

/**
 * ShadowGifMovie stands in for GIF decoding, so the map tests can read the size it decoded at and
 * the time it was last drawn at.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGifMovie.class)
public class WeatherFragmentTest {

    private MainActivity mActivity;

    @BeforeClass
    public static void startServer() throws Exception {
        // The tests call StubServer.start() again later to reach the server's request log and
        // routes.
        StubServer.start();
    }

    @Before
    public void setUp() {
        // lastDecoded is static and survives between tests, so it is cleared here. Otherwise a GIF
        // decoded in an earlier test could fail the null check in
        // aFailedRadarDownloadLeavesTheMapEmpty or spoil the size check in the map test.
        ShadowGifMovie.lastDecoded = null;
        // The activity controller goes through Wait.track, and Wait.finishStarted runs after each
        // test.
        Wait.loadMarket(1);
        mActivity = Wait.track(Robolectric.buildActivity(MainActivity.class).setup()).get();
    }

    @After
    public void finishStarted() {
        Wait.finishStarted();
    }

    /** Opens weather from the side menu and waits for its feed. */
    private WeatherFragment openFromMenu() {
        ListView menu = (ListView) mActivity.findViewById(R.id.listview_menu);
        // Every row is scanned and each one whose entry type is WEATHER is clicked, because the
        // weather row's position in the menu is not fixed here.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MainActivity.MenuEntry) menu.getAdapter().getItem(i)).type == MainActivity.MenuEntry.WEATHER) {
                shadowOf(menu).performItemClick(i);
            }
        }
        return waitForWeather();
    }

    /**
     * Waits until textview_current_temperature exists and holds text, which means the now page has
     * drawn feed data. It then returns the fragment in the container; the cast throws if some
     * other fragment is shown there.
     */
    private WeatherFragment waitForWeather() {
        Wait.until(new Callable<Boolean>() {
            public Boolean call() {
                TextView now = (TextView) mActivity.findViewById(R.id.textview_current_temperature);
                return now != null && now.getText().length() > 0;
            }
        });
        return (WeatherFragment) mActivity.getSupportFragmentManager().findFragmentById(R.id.framelayout_fragment_container);
    }

    /** Shows the page of the n-th button and returns its fragment once its work is done. */
    private BaseFragment page(WeatherFragment weather, int button, final Class<?> type) {
        ((LinearLayout) mActivity.findViewById(R.id.button_container)).getChildAt(button).performClick();
        // Keeps the last child fragment of the requested type. If none matches, found stays null
        // and found.getView() below throws a NullPointerException.
        BaseFragment found = null;
        for (Fragment fragment : weather.getChildFragmentManager().getFragments()) {
            found = type.isInstance(fragment) ? (BaseFragment) fragment : found;
        }
        // The loading image is looked up once and polled until it is GONE, which is how this
        // helper decides that the page has finished its work.
        final View loading = found.getView().findViewById(R.id.imageview_loading);
        Wait.until(new Callable<Boolean>() {
            public Boolean call() {
                return loading.getVisibility() == View.GONE;
            }
        });
        // After loading, the button that was clicked must also show as selected.
        assertTrue(((LinearLayout) mActivity.findViewById(R.id.button_container)).getChildAt(button).isSelected());
        return found;
    }

    /**
     * row can be a whole page or a single list row; findViewById searches its subtree.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void theFrontPagesWeatherOpensOnNowWithTheFeedsConditions() {
        final LinearLayout frontPage = (LinearLayout) mActivity.findViewById(R.id.linearlayout_front_page_container);
        final CategoryWidget[] weatherWidget = new CategoryWidget[1];
        // The front page fills in its widgets asynchronously. So the poll looks for the
        // CategoryWidget whose feed flow id is "forecast" and waits until it has more than one
        // child.
        Wait.until(new Callable<Boolean>() {
            public Boolean call() {
                for (int i = 0; i < frontPage.getChildCount(); i++) {
                    View child = frontPage.getChildAt(i);
                    if (child instanceof CategoryWidget && ((CategoryWidget) child).getFeed().getFlowId().equals("forecast")) {
                        weatherWidget[0] = (CategoryWidget) child;
                    }
                }
                return weatherWidget[0] != null && weatherWidget[0].getChildCount() > 1;
            }
        });
        // The widget's title, then the weather item.
        weatherWidget[0].getChildAt(1).performClick();
        waitForWeather();

        View now = mActivity.findViewById(R.id.viewpager_weather);
        // Expected strings come from the stub weather feed. Temperatures get a degree sign, and
        // the min/max line shows 44 before 31, joined by " / ".
        assertEquals("41°", text(now, R.id.textview_current_temperature));
        assertEquals("Partly Cloudy", text(now, R.id.textview_current_condition));
        assertEquals("44° / 31°", text(now, R.id.textview_current_min_max));
        assertEquals("FEELS LIKE 36°", text(now, R.id.textview_feels_like));
        assertEquals("Humidity: 65%", text(now, R.id.textview_humidity));
        assertEquals("Wind: 12 mph", text(now, R.id.textview_wind));
        // Tonight: the warmest hour from 8 PM to 3 AM (here midnight's), over today's low;
        // tomorrow: the second day.
        assertEquals("39°/31°", text(now, R.id.textview_tonight_min_max));
        assertEquals("36°/28°", text(now, R.id.textview_tomorrow_min_max));
        // The icon is checked by the resource it was created from, since two drawables cannot
        // usefully be compared with each other.
        assertEquals(R.drawable.night_snow, shadowOf(((ImageView) now.findViewById(R.id.imageview_tonight_condition)).getDrawable()).getCreatedFromResId());
        // Opening weather from the widget also sets the action bar title.
        assertEquals("Weather", mActivity.getSupportActionBar().getTitle());
    }

    @Test
    public void mapPlaysTheRadarGifMadeForThePagesSize() throws Exception {
        // Button 1 is the map page, and its content view is a GifView.
        GifView map = (GifView) page(openFromMenu(), 1, WeatherMapFragment.class).getContentView();

        String request = null;
        for (String line : StubServer.start().requests()) {
            // Keeps the last logged request whose line contains /animatedradar/. The expected line
            // shows that the log records the method, host, path and query.
            request = line.contains("/animatedradar/") ? line : request;
        }
        // The radar URL must carry the GifView's laid-out width and height, and the shadow movie
        // must have been decoded at those same sizes.
        assertEquals("GET api.wunderground.com/api/stub-weather-key/animatedradar/q/02108.gif?num=15&width="
                + map.getWidth() + "&height=" + map.getHeight() + "&newmaps=1", request);
        ShadowGifMovie movie = ShadowGifMovie.lastDecoded;
        assertEquals(map.getWidth(), movie.width);
        assertEquals(map.getHeight(), movie.height);

        // Draws into a bitmap the size of the view, so GifView's draw pass reaches the shadow
        // movie, which records the time it drew.
        Canvas canvas = new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888));
        map.draw(canvas);
        // The first draw happens at movie time 0.
        assertEquals(0, movie.drawnTime);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        map.draw(canvas);
        int later = movie.drawnTime;
        // After 1300 ms of main-looper time, the drawn time must have moved forward by at least
        // that much but stay under 3000 ms. 3000 ms is the loop length: 15 frames × 200 ms.
        assertTrue(later >= 1300 && later < 3000);
        // 15 frames of 200 ms, then from the start again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        map.draw(canvas);
        // 1300 + 2000 = 3300 ms passes the 3000 ms loop, so the time has wrapped around and is now
        // below the earlier value.
        assertTrue(movie.drawnTime < later);
    }

    @Test
    public void aFailedRadarDownloadLeavesTheMapEmpty() throws Exception {
        // From here on, every request under /api/, including the radar GIF, gets a 503 with an
        // empty body.
        StubServer.start().route("/api/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                StubServer.send(exchange, 503, "text/plain", new byte[0]);
            }
        });
        try {
            page(openFromMenu(), 1, WeatherMapFragment.class);
            // No GIF reached the shadow, so nothing was decoded.
            assertNull(ShadowGifMovie.lastDecoded);
        } finally {
            // Runs in finally, so the normal weather routes are back on the class's shared server
            // for later tests even if an assertion failed.
            WeatherRoutes.register(StubServer.start());
        }
    }

    @Test
    public void hourlyListsTheHoursInOneSectionPerDay() {
        // Button 2 is the hourly page.
        ListView list = (ListView) page(openFromMenu(), 2, WeatherHourlyFragment.class).getContentView();

        // Today's three hours up to 11 PM under no header, then a header and tomorrow's four.
        assertEquals(3 + 1 + 4, list.getAdapter().getCount());
        // A null convertView makes the adapter inflate a fresh row for each position.
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("9 PM", text(first, R.id.textview_hourly_forecast_hour));
        assertEquals("Partly Cloudy", text(first, R.id.textview_hourly_forecast_condition));
        assertEquals("38°", text(first, R.id.textview_hourly_forecast_temperature));
        // Row 2, the last hour before the next day's header, hides its separator.
        assertEquals(View.GONE, list.getAdapter().getView(2, null, list)
                .findViewById(R.id.view_hourly_forecast_seperator).getVisibility());
        // Position 3 is the header with the next day's date, and position 4 is that day's first
        // hour.
        assertEquals("December 14, 2026", text(list.getAdapter().getView(3, null, list), R.id.textview_hourly_forecast_section));
        assertEquals("12 AM", text(list.getAdapter().getView(4, null, list), R.id.textview_hourly_forecast_hour));
    }

    @Test
    public void weeklyListsTheDays() {
        // Button 3 is the weekly page. The stub feed has seven days, and position 1 is Monday.
        ListView list = (ListView) page(openFromMenu(), 3, WeatherWeeklyFragment.class).getContentView();

        assertEquals(7, list.getAdapter().getCount());
        View monday = list.getAdapter().getView(1, null, list);
        assertEquals("Monday", text(monday, R.id.textview_weekly_forecast_day));
        assertEquals("Snow", text(monday, R.id.textview_weekly_forecast_condition));
        // The weekly format has a space only after the slash, unlike the now page's "44° / 31°".
        assertEquals("36°/ 28°", text(monday, R.id.textview_weekly_forecast_temperature));
    }

    @Test
    public void aSectionListWhoseUntitledSectionComesLaterShowsEveryRow() {
        LinkedHashMap<String, ArrayList<? extends String>> sections = new LinkedHashMap<>();
        sections.put("Today", new ArrayList<>(Arrays.asList("9 PM")));
        sections.put("", new ArrayList<>(Arrays.asList("10 PM")));
        // Both view methods return null because the test only reads the counts and items.
        SectionAdapter<String> adapter = new SectionAdapter<String>(mActivity, sections) {
            public View getSectionView(int position, View convertView, ViewGroup parent, String header) { return null; }
            public View getItemView(int position, View convertView, ViewGroup parent, String item) { return null; }
        };
        // One header plus one item for "Today", then a row for the later untitled section, then
        // its item: 4 rows in all, with "10 PM" at position 3.
        assertEquals(4, adapter.getCount());
        assertEquals("Today", adapter.getItem(0));
        assertEquals("10 PM", adapter.getItem(3));
    }

    @Test
    public void aFeedLackingKeysKeepsItsGapsWhenThePagesAreSaved() throws Exception {
        // The JSON leaves out most keys. The current conditions have only temp and humidity, the
        // one day has only day and high, and the one hour has only hour and ampm.
        Weather weather = new Weather(new JSONObject("{\"currentObservation\": {\"temp\": 50, \"humidity\": \"80%\"},"
                + " \"weeklyForecast\": [{\"day\": \"Sunday\", \"high\": 55}],"
                + " \"hourlyForecast\": [{\"hour\": 23, \"ampm\": \"PM\"}]}"));
        Bundle pages = new Bundle();
        // Only each fragment's arguments Bundle is kept, nested under "now", "hourly" and
        // "weekly".
        pages.putBundle("now", WeatherNowFragment.newInstance(weather.getCurrentForecast()).getArguments());
        pages.putBundle("hourly", WeatherHourlyFragment.newInstance(weather.getHourlyForecasts()).getArguments());
        pages.putBundle("weekly", WeatherWeeklyFragment.newInstance(weather.getWeekForecasts()).getArguments());

        // As when the app goes to the background and its state is written out.
        Parcel parcel = Parcel.obtain();
        // Writing to a Parcel and reading it back sends every forecast through its own write and
        // create code. setDataPosition(0) rewinds before the read, and the test class loader lets
        // the forecast classes be found again.
        pages.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle saved = parcel.readBundle(getClass().getClassLoader());
        parcel.recycle();

        CurrentForecast now = saved.getBundle("now").getParcelable("bundle.weather_now");
        // Values that were present come back. Missing ones come back as null, not as zero or an
        // empty string.
        assertEquals(Integer.valueOf(50), now.getTemperatureNow());
        assertEquals("80%", now.getHumidity());
        assertNull(now.getWind());
        assertNull(now.getTemperatureMaxToday());
        assertNull(now.getSunriseHour());
        ArrayList<HourlyForecast> hours = saved.getBundle("hourly").getParcelableArrayList("bundle.weather_hourly");
        assertNull(hours.get(0).getTemperature());
        ArrayList<WeekForecast> days = saved.getBundle("weekly").getParcelableArrayList("bundle.weather_weekly");
        assertEquals(Integer.valueOf(55), days.get(0).getMaxTemperature());
        assertNull(days.get(0).getMinTemperature());
    }
}
