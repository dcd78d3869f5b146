/*
 * Builds each tweet type through TweetMessageBuilderFactory and checks the two-element result,
 * with the message text at index 0 and the link at index 1. It then passes those links through
 * URLShortenerService, whose requests are answered by the local web services started in setUp. The
 * location test first gets a real Location from TrackRouteService by feeding a simulated GPS
 * reading to the shadow LocationManager, so LocationData wraps what the service delivered. It then
 * registers a recording handler for the bit.ly path to see which long URL the shortener sends.
 */
package com.fenlatro.mobile.tripjournal.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.fenlatro.mobile.tripjournal.common.MeasurementsUtil;
import com.fenlatro.mobile.tripjournal.exporter.ExportType;
import com.fenlatro.mobile.tripjournal.gps.TrackRouteService;
import com.fenlatro.mobile.tripjournal.model.LocationData;
import com.fenlatro.mobile.tripjournal.twitter.util.URLShortenerService;

import host.BitlyHandler;
import host.Host;
import host.WebServices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLDecoder;


/**
 * The three tweets the editor builds, each with its long link shortened by the bit.ly stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TweetBuilderTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        // Read in setUp, so each test hands its own Application to the builders and to the
        // shortener.
        app = RuntimeEnvironment.getApplication();
        // Must run before any shorten call, because the shortener's HTTP requests are answered by
        // these services.
        Host.startWebServices();
    }

    @SuppressWarnings("unchecked")
    private String[] build(TweetType type, BuildContext context) throws Exception {
        // The returned array holds the message text at index 0 and the link at index 1, which is
        // how every assertion below reads it.
        return TweetMessageBuilderFactory.getTweetMessageBuilder(type).buildTweetMessage(context, app);
    }

    private String shorten(String longUrl) throws Exception {
        String shortUrl = new URLShortenerService(app).shortenUrl(longUrl);
        assertTrue(shortUrl, shortUrl.matches("http://bit\\.ly/[0-9a-zA-Z]{6}"));
        return shortUrl;
    }

    @Test
    public void currentLocationIsNamedByCityOrLeftToTheCoordinates() throws Exception {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A one-element array lets the anonymous callback store the location, because a local
        // captured by an inner class must be effectively final.
        final Location[] fix = new Location[1];
        // the service of this test's application (TrackRouteClient's outlives the application of an earlier test)
        new TrackRouteService(app).getCurrentLocation(new TrackRouteService.LocationCallback() {
            public void onDataReceived(Location location) {
                fix[0] = location;
            }

            public void onDataUnavailable() {
            }
        }, 10000L);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.8566);
        here.setLongitude(2.3522);
        // The simulated reading reaches the callback only after the main looper is idled, so the
        // idle call must come before the context reads the stored location.
        shadowOf(locationManager).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();

        CurrentLocationBuildContext context = new CurrentLocationBuildContext();
        // Wraps the delivered location, so latitude 48.8566 and longitude 2.3522 come through the
        // service rather than being set here.
        LocationData location = new LocationData(fix[0]);
        location.setCity("Paris");
        location.setCountry("France");
        context.setLocationData(location);
        String[] named = build(TweetType.CURRENT_LOCATION_TWEET, context);
        assertEquals("I am in Paris, France", named[0]);
        // The map link puts the city before the @ and the coordinates after it; %26 is an encoded
        // ampersand, so the rest of the query stays inside the q value.
        assertTrue(named[1], named[1].startsWith("http://maps.google.com./maps?q=Paris@48.8566,2.3522%26"));

        // With no place name, the city and country fields hold the formatted latitude and
        // longitude. The message then reads 48.85660 ° N, 2.35220 ° E, and q starts directly at
        // the @.
        location.setCity(MeasurementsUtil.getLatitudeString(location.getLatitude(), app));
        location.setCountry(MeasurementsUtil.getLongitudeString(location.getLongitude(), app));
        String[] coordinates = build(TweetType.CURRENT_LOCATION_TWEET, context);
        assertEquals("I am in 48.85660 \u00b0 N, 2.35220 \u00b0 E", coordinates[0]);
        assertTrue(coordinates[1], coordinates[1].startsWith("http://maps.google.com./maps?q=@48.8566,2.3522%26"));

        String shortUrl = shorten(named[1]);
        // Shortening the same long URL twice must return the same short link.
        assertEquals(shortUrl, shorten(named[1]));
        // the long URL that bit.ly receives, decoded once as the server does
        final String[] received = new String[1];
        final BitlyHandler bitly = new BitlyHandler();
        WebServices.register("api.bit.ly", "/shorten", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            // The + 8 skips the eight characters of longUrl=, and the value ends at &login=. A
            // single decode turns each %26 back into &.
            received[0] = URLDecoder.decode(query.substring(query.indexOf("longUrl=") + 8, query.indexOf("&login=")), "UTF-8");
            bitly.handle(exchange);
        });
        // A different long URL must get a different short link, and this call also fills received
        // through the handler registered above.
        assertNotEquals(shortUrl, shorten(coordinates[1]));
        // After one decode the coordinate link carries ll=48.8566,2.3522 and zoom z=17 as separate
        // parameters, bounded by ampersands.
        assertTrue(received[0], received[0].contains("&ll=48.8566,2.3522&") && received[0].contains("&z=17&"));
    }

    @Test
    public void albumAndTripViewerTweetsLinkTheExport() throws Exception {
        AlbumExportBuildContext album = new AlbumExportBuildContext();
        album.setExportType(ExportType.FLICKR);
        album.setAlbumUrl("http://www.flickr.com/photos/traveller/sets/72157");
        String[] albumTweet = build(TweetType.ALBUM_EXPORT_TWEET, album);
        // The album tweet names the export service in its text and passes the album URL through
        // unchanged as its link.
        assertEquals("My trip album on Flickr:", albumTweet[0]);
        assertEquals("http://www.flickr.com/photos/traveller/sets/72157", albumTweet[1]);

        SNServerBuildContext trip = new SNServerBuildContext();
        trip.setFacebookId("1234567");
        trip.setTripId("8901234");
        String[] tripTweet = build(TweetType.SNSERVER_EXPORT_TWEET, trip);
        assertEquals("My trip on Trip Journal:", tripTweet[0]);
        // The trip link is built by placing the Facebook id and the trip id into the query as
        // facebookId and tripIdentifier.
        assertEquals("http://apps.facebook.com/tripjournal/?&action=viewXMLTrip&facebookId=1234567&tripIdentifier=8901234",
                tripTweet[1]);

        // The two export links must shorten to distinct codes.
        assertNotEquals(shorten(albumTweet[1]), shorten(tripTweet[1]));
    }
}
