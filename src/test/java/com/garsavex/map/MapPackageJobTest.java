package com.garsavex.map;

import static com.garsavex.map.MapJobTest.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.Button;
import android.widget.TextView;

import com.garsavex.JobTests;
import com.garsavex.R;
import com.garsavex.activities.*;
import com.garsavex.background.DownloadManagerService;
import com.garsavex.helpers.StorageHelper;
import com.garsavex.models.Guide;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowDialog;

import server.ApiServer;

/** Issue 14: the guide's map packages from its download screen, against the server's stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = MapJobTest.GpsStatusLocationManager.class)
public class MapPackageJobTest {

    private final ByteArrayOutputStream mOutput = new ByteArrayOutputStream();
    private ApiServer mServer;
    private ServiceController<DownloadManagerService> mTasks;

    @Before
    public void setUp() throws Exception {
        mServer = startServer(mOutput);
    }

    @After
    public void tearDown() throws Exception {
        mServer.stop();
        System.out.println(mOutput.toString("UTF-8"));
    }

    @Test
    public void theGuidesMapsAreListedAndOneDownloads() throws Exception {
        Guide guide = downloadGuide(startApp());

        // A newer guide version is published; at the next start the guide's screen shows it
        // pending, and its indicator opens the download screen, which asks for the guide's maps.
        HttpURLConnection publish = (HttpURLConnection) new URL(mServer.baseUrl() + "/admin/publish_update/7035").openConnection();
        publish.setRequestMethod("POST");
        assertEquals(200, publish.getResponseCode());
        MainActivity main = startApp();
        Activity start = start(GuideStartActivity.newIntent(guide, main));
        Activity download = next(start, start.findViewById(R.id.pending_update_indicator_container));
        idle(3_000);
        shot(download, "job14", "11-guide-download");
        assertLogged("GET /en/api/maps/available/7035\\?.*map_provider_id=2&.*map_version=1 -> 200");

        // Two maps: the map button manages them on the screen of several maps.
        Button maps = (Button) download.findViewById(R.id.GuideDownloadFragment_Button_Map);
        assertEquals("Manage", maps.getText().toString());
        Activity several = next(download, maps);
        assertEquals(MultipleMapDownloadActivity.class, several.getClass());
        idle(1_000);
        shot(several, "job14", "12-maps");
        assertEquals("Lindmark", ((TextView) several.findViewById(R.id.MultipleMapDownloadFragment_UpdateTitle)).getText().toString());
        assertNotNull("the second map listed", find(several.getWindow().getDecorView(), "Lindmark Castle Hill"));

        // The guide's own map downloads through MapDownloadTask: the stand-in's tile package.
        several.findViewById(R.id.MultipleMapDownloadFragment_FullContainer).performClick();
        mTasks = JobTests.runStartedServices(mTasks, 20_000);
        shot(several, "job14", "13-map-downloaded");
        assertLogged("GET /api/maps/download/7035\\?.* -> 200 \\d+ bytes application/x-tar");
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString(), message.getText().toString().contains("Lindmark"));
        File tiles = new File(StorageHelper.getMapPath(several, 7035), "tiles/15");
        assertTrue("no tiles in " + tiles, tiles.isDirectory() && tiles.list().length > 0);
    }

    private void assertLogged(String line) throws Exception {
        assertTrue(line + " not in the server log", java.util.regex.Pattern.compile(line).matcher(mOutput.toString("UTF-8")).find());
    }
}
