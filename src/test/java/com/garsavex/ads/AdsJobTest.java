/*
 * Runs the app under Robolectric against a local ApiServer that is started before each test and
 * stopped after it; the server's request log is captured in mOutput. The single test opens a
 * downloaded guide and then checks the whole ad path. It checks that the config was fetched and
 * that the free-tier ad priority list is only AdNetwork.GUJ. It checks that the provider's request
 * toast appeared and that the presenter logged a failed load. Finally it checks that the banner
 * container stayed empty while the chapter grid still lists and lays out its items.
 */
package com.garsavex.ads;

import static com.garsavex.AppStartTest.idle;
import static com.garsavex.AppStartTest.waitForStartedActivity;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.garsavex.DataController;
import com.garsavex.JobTests;
import com.garsavex.R;
import com.garsavex.activities.GuideStartActivity;
import com.garsavex.helpers.TwLog;
import com.garsavex.sscdisplay.SscDisplayItem;

import java.io.*;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import server.ApiServer;

/**
 * Ads: the stand-in's config serves ad_networks_free=GUJ, so the guide grid's banner
 * placement asks the G+J provider (its stand-in answers "empty", with no outside host contacted);
 * no ad shows and the grid stays whole.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AdsJobTest {

    /**
     * Screenshots drawn by JobTests.draw are written under the build's target directory.
     */
    private static final File SHOTS = new File("target/screenshots-ads");
    /**
     * Receives everything the server prints, so the test can assert which requests were made.
     */
    private final ByteArrayOutputStream mOutput = new ByteArrayOutputStream();
    private ApiServer mServer;

    @Before
    public void startServer() throws Exception {
        // The PrintStream flushes automatically, so each request line is already in mOutput when
        // the test reads it.
        mServer = JobTests.serve(new PrintStream(mOutput, true, "UTF-8"));
    }

    @After
    public void stopServer() throws Exception {
        mServer.stop();
        // The server log is printed after stopping, so it is shown whether the test passed or
        // failed.
        System.out.println(mOutput.toString("UTF-8"));
    }

    @Test
    public void guideGridBannerAsksGujGetsNoneAndGridStaysWhole() throws Exception {
        // The developer options' "ad request toast" and logging switches, to see the request.
        DataController.getInstance().getUserSharedPreferences().setShowAdRequestToast(true);
        // Logging must be on for ShadowLog to hold the presenter message asserted below.
        TwLog.setLoggingEnabled(true);
        Activity guideStart = openGuide();
        // Gives queued main-looper work 1.5 s to finish before the screenshot and the assertions.
        idle(1_500);
        JobTests.draw(guideStart.getWindow().getDecorView(), SHOTS, "guide-grid");

        // The full server log doubles as the failure message, so a missing request can be
        // diagnosed.
        assertTrue(mOutput.toString("UTF-8"), mOutput.toString("UTF-8").contains("GET /en/api/config"));
        assertEquals(Collections.singletonList(AdNetwork.GUJ),
                com.garsavex.AppState.getInstance().getServerConfig().getAdNetworkPrioritiesFree());
        // The placement asked the G+J provider ...
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.showedToast("GujAdProvider requesting ad:\nadId = , test ad = false"));
        // ... which answered empty: the presenter gives up without showing anything.
        List<String> presenterLog = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RecyclerViewAdPresenter")) {
            presenterLog.add(item.msg);
        }
        // The message is looked up among all messages logged under the presenter's tag, not only
        // the last one.
        assertTrue(presenterLog.toString(), presenterLog.contains("Ad loading failed, aborting ad display!"));
        ViewGroup banner = (ViewGroup) guideStart.findViewById(R.id.TwBannerAdContainer);
        // Zero children in the banner container means no ad view was ever attached.
        assertEquals(0, banner.getChildCount());

        // The grid is whole: its chapters are listed and laid out.
        RecyclerView grid = (RecyclerView) guideStart.findViewById(R.id.SscGridFragment_RecyclerView);
        List<String> titles = new ArrayList<>();
        for (SscDisplayItem item : JobTests.gridItems(guideStart)) {
            titles.add(item.getTitle());
        }
        assertTrue(titles.toString(), titles.containsAll(Arrays.asList("Sights", "Food & drink")));
        assertTrue(grid.getChildCount() > 0);
        assertTrue(grid.isShown());
    }

    /** Starts the app, takes the free preview, downloads the guide through DownloadService and opens it. */
    private Activity openGuide() throws Exception {
        Activity main = JobTests.startWithPreview();
        View action = JobTests.welcomeAction(main);
        action.performClick();
        Intent intent = waitForStartedActivity(main, 10_000);
        assertEquals(GuideStartActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric does not launch started activities by itself, so the intent caught from main
        // is used to build and set up GuideStartActivity here.
        Activity start = Robolectric.buildActivity(GuideStartActivity.class, intent).setup().get();
        idle(1_500);
        // An upgrade dialog may cover the grid; it is dismissed when present, and its absence is
        // also accepted.
        DialogFragment upgrade = (DialogFragment) ((FragmentActivity) start).getSupportFragmentManager().findFragmentByTag("ContainerDialogFragment");
        if (upgrade != null) {
            upgrade.dismiss();
        }
        return start;
    }
}
