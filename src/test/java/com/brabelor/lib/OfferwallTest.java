/*
 * Robolectric tests that drive the offerwall the way the charge screen opens it. setUp registers a
 * fresh user over HTTP with the test API server and keeps its uid. startList sets up
 * BrabelorSession on a host activity, checks that it launched AdSyncList and builds that activity
 * from the same intent, and openList then waits for the list's adapter and lays the list out so
 * its rows can be read. A test runs against the shared API server or against a local stub from
 * listServer, and waitFor pumps the main looper between checks until a condition holds or ten
 * seconds pass.
 */
package com.brabelor.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import com.brabelor.R;
import com.brabelor.http.HttpManager;
import com.google.gson.JsonParser;
import com.ixlefen.meeting.TestServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/** The offerwall, opened as the charge tab opens it, against the API server's offerwall (OfferwallApi). */
@RunWith(RobolectricTestRunner.class)
public class OfferwallTest {
    /**
     * The Robolectric application, used for string resources and for its package manager.
     */
    private Application app;
    /**
     * The id the API server gave the user in setUp; the tests send it and read its points by it.
     */
    private int uid;

    /**
     * Runs before each test with a new random device id each time.
     */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A user of the API server, as the app's login makes one.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + TestServer.api().port() + "/api/user/register").openConnection();
        // With output enabled, writing the body makes HttpURLConnection send a POST.
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            // Form-encoded body; a UUID has only hex digits and hyphens, so it needs no escaping.
            out.write(("device_id=" + UUID.randomUUID() + "&nickname=offerwall&sex=0").getBytes(StandardCharsets.UTF_8));
        }
        // The reply must carry result_data.uid; if it does not, the Gson calls throw and setup
        // fails.
        uid = new JsonParser().parse(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonObject("result_data").get("uid").getAsInt();
    }

    /** Opens the list as ChargeFragment does from its activity, against api (null: the API server's). */
    private AdSyncList startList(String api) {
        // A plain Activity, taken through its lifecycle, acts as the host that starts the
        // offerwall.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        BrabelorSession.init(host);
        // A null api leaves HttpManager's server URL as it is.
        if (api != null) HttpManager.getInstance().setServerUrl(api);
        BrabelorSession.setMarket("google");
        BrabelorSession.setUserId(String.valueOf(uid));
        BrabelorSession.showAdsyncList(host, "Free charge");
        // Robolectric records the activities the host starts instead of running them, and the next
        // one must be the list.
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(AdSyncList.class.getName(), started.getComponent().getClassName());
        // The list is built from the recorded intent, so it gets the extras the session put in it.
        return Robolectric.buildActivity(AdSyncList.class, started).setup().get();
    }

    /** startList, then waits for the server's answer. */
    private AdSyncList openList(String api) throws Exception {
        AdSyncList list = startList(api);
        final RecyclerView rv = (RecyclerView) list.findViewById(R.id.as2_sdk_ad_list);
        // The adapter appears once the list data has arrived; waitFor runs main-looper tasks
        // meanwhile so the callbacks can run.
        waitFor(new Check() {
            public boolean done() {
                return rv.getAdapter() != null;
            }
        });
        // A fixed 480x4000 measure and layout makes the list bind its rows, so row() can find them
        // by position.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 4000);
        return list;
    }

    private AdSyncList openList() throws Exception {
        return openList(null);
    }

    /** A server that has no packages to ask about and answers the ad list with adList (null: HTTP 500); its base URL. */
    private static String listServer(final String adList) throws Exception {
        // Port 0 lets the system pick a free port, and the base URL is built from the port
        // actually bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/offerwall/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                // Only paths ending in /ad_list get adList; any other request under /offerwall/
                // gets an empty success with data [].
                boolean list = ex.getRequestURI().getPath().endsWith("/ad_list");
                byte[] body = (list && adList != null ? adList : "{\"result\":true,\"data\":[],\"package_num\":\"1\"}").getBytes(StandardCharsets.UTF_8);
                // With adList null the ad-list request gets status 500 and the empty body instead.
                ex.sendResponseHeaders(list && adList == null ? 500 : 200, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private static View row(AdSyncList list, int position) {
        // The position must be bound by the layout in openList; if it is not, the holder is null
        // and this throws.
        return ((RecyclerView) list.findViewById(R.id.as2_sdk_ad_list)).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Clicks the first ad (an install ad: its CPI is registered first) and returns the detail screen's intent. */
    private Intent openFirstAd(final AdSyncList list) throws Exception {
        // Position 1, because the header is at 0.
        row(list, 1).performClick();
        // A one-element array lets the anonymous Check hand back the intent, since captured locals
        // cannot be assigned.
        final Intent[] detail = new Intent[1];
        waitFor(new Check() {
            public boolean done() {
                // getNextStartedActivity consumes the record, so the assignment keeps the one that
                // ended the wait.
                return (detail[0] = shadowOf(list).getNextStartedActivity()) != null;
            }
        });
        return detail[0];
    }

    @Test
    public void listShowsServersAdsAndBanners() throws Exception {
        AdSyncList list = openList();
        RecyclerView rv = (RecyclerView) list.findViewById(R.id.as2_sdk_ad_list);
        // header, 3 ads with 2 banners at seq 2 and 4, footer
        assertEquals(7, rv.getAdapter().getItemCount());
        // The seq values count ads and banners together from 1, and with the header at 0 seq 2 and
        // 4 become rows 2 and 4, leaving the ads at 1, 3 and 5.
        assertEquals("Puzzle Garden: install and play", text(row(list, 1), R.id.ad_title));
        assertEquals("Daily Budget: install and sign up", text(row(list, 3), R.id.ad_title));
        assertTrue(row(list, 2).findViewById(R.id.img_banner) != null);
        assertTrue(row(list, 4).findViewById(R.id.img_banner) != null);
        // The header total starts at 0 for a newly registered user.
        assertEquals("My 0 points earned here", text(row(list, 0), R.id.total_point));
    }

    @Test
    public void adOpensItsDetail() throws Exception {
        Intent detail = openFirstAd(openList());
        assertEquals(FreePangPang.class.getName(), detail.getComponent().getClassName());
        FreePangPang page = Robolectric.buildActivity(FreePangPang.class, detail).setup().get();
        // The detail screen's WebView is the first child of its content view.
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        String url = shadowOf(web).getLastLoadedUrl();
        // endsWith keeps the check free of the server's host and port while still requiring ad 101
        // and this user's id.
        assertTrue(url, url.endsWith("/offerwall/detail/101?uid=" + uid));
    }

    @Test
    public void completedAdIsCreditedAndListed() throws Exception {
        openFirstAd(openList());
        // Points read before the install, so the check below measures only this ad's credit.
        int points = TestServer.api().points(uid);
        // The advertised app gets installed; the list's next package check finds it.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.puzzlegarden";
        // Robolectric's shadow package manager now lists the package as installed to the app.
        shadowOf(app.getPackageManager()).installPackage(installed);
        // By the time the reopened list returns, the ad is credited and sits in the completed
        // section.
        AdSyncList list = openList();
        assertEquals(points + 300, TestServer.api().points(uid));
        // header, 2 ads, 2 banners, completed header, the completed ad, footer
        assertEquals(8, ((RecyclerView) list.findViewById(R.id.as2_sdk_ad_list)).getAdapter().getItemCount());
        // Header at 0, two ads and two banners at 1 to 4 and the completed header at 5 put the
        // completed ad at 6.
        assertEquals("Puzzle Garden: install and play", text(row(list, 6), R.id.ad_title));
        assertEquals("300 points received", text(row(list, 6), R.id.ad_point));
        // The user started at 0, so the header total now equals this one credit of 300.
        assertEquals("My 300 points earned here", text(row(list, 0), R.id.total_point));
    }

    @Test
    public void adWithoutColourAndBannerPastTheAdsAreListed() throws Exception {
        // The placeholders are the ad number, the number in its subject, and extra fields such as
        // the colour; all three ads are install ads worth 100.
        String ad = "{\"ad_no\":%d,\"ad_subject\":\"Ad %d\",\"front_point\":\"100\",\"click_code\":10,\"action_type\":\"I\"%s}";
        // 3 ads, the last without a colour; a banner at 5 (ads + banners) and one at 9: with 9 dropped, 5 is past the ads
        AdSyncList list = openList(listServer("{\"result\":true,\"ad_list\":[" + String.format(ad, 1, 1, ",\"color\":\"#FF7043\"") + ","
                + String.format(ad, 2, 2, ",\"color\":\"#43A047\"") + "," + String.format(ad, 3, 3, "")
                + "],\"banner_list\":[{\"seq\":5,\"ad_type\":1},{\"seq\":9,\"ad_type\":1}],\"done_list\":[],\"saving_point\":0}"));
        // header, 3 ads, footer
        assertEquals(5, ((RecyclerView) list.findViewById(R.id.as2_sdk_ad_list)).getAdapter().getItemCount());
        // Position 3 is the ad without a colour, so a missing colour still gives a row, and no
        // banner row comes between the ads and the footer.
        assertEquals("Ad 3", text(row(list, 3), R.id.ad_title));
        // Position 4 is the footer, found by its guide_enquiry view.
        assertTrue(row(list, 4).findViewById(R.id.guide_enquiry) != null);
    }

    @Test
    public void listServerErrorShowsNetworkError() throws Exception {
        // startList alone, because this test waits for the toast and not for an adapter.
        startList(listServer(null));
        waitFor(new Check() {
            public boolean done() {
                // Compared with the app's err_network string, so the check follows the resource
                // text.
                return app.getString(R.string.err_network).equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /** The partner page (AdsyncDetail) as opened for an ad. */
    private WebView partnerPage(AdsyncDetail[] page) {
        // The intent carries the partner number and the user id as strings, under the com.brabelor
        // extra keys.
        Intent intent = new Intent(app, AdsyncDetail.class).putExtra("com.brabelor.partner_no", "1").putExtra("com.brabelor.cust_id", String.valueOf(uid));
        page[0] = Robolectric.buildActivity(AdsyncDetail.class, intent).setup().get();
        // The WebView sits two levels down: the first child of the content view's first child.
        return (WebView) ((ViewGroup) ((ViewGroup) page[0].findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    @Test
    public void partnerPageGivesLocationToItsOwnOriginAlone() {
        WebChromeClient chrome = shadowOf(partnerPage(new AdsyncDetail[1])).getWebChromeClient();
        final List<String> granted = new ArrayList<>();
        GeolocationPermissions.Callback callback = new GeolocationPermissions.Callback() {
            public void invoke(String origin, boolean allow, boolean retain) {
                // Only allowed origins are recorded, so a denied prompt or a callback never
                // invoked leaves the list unchanged.
                if (allow) granted.add(origin);
            }
        };
        // One prompt for the partner's own origin and one for another; only the first may end up
        // granted.
        chrome.onGeolocationPermissionsShowPrompt("https://partner.rewardhub.example/", callback);
        chrome.onGeolocationPermissionsShowPrompt("https://elsewhere.example/", callback);
        assertEquals(Arrays.asList("https://partner.rewardhub.example/"), granted);
    }

    @Test
    public void backOnPartnersFirstPageLeaves() {
        AdsyncDetail[] page = new AdsyncDetail[1];
        partnerPage(page);
        // Back on the page first opened, with nothing to go back to, must finish the activity.
        page[0].onBackPressed();
        assertTrue(page[0].isFinishing());
    }

    /**
     * A condition for waitFor, written as anonymous classes in the tests.
     */
    private interface Check {
        boolean done();
    }

    private static void waitFor(Check check) throws InterruptedException {
        // Polls every 10 ms for up to 10 seconds; the check runs before each sleep, so a condition
        // already true returns at once.
        for (long end = System.currentTimeMillis() + 10000; !check.done(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs the tasks queued on the main looper, so results posted there by background work
            // arrive between checks.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
