/*
 * Checks, against the local ApiServer, that the vector map packages of guide 7035 can be
 * downloaded, deleted and downloaded again from the multiple-map screen. It reuses MapJobTest's
 * static helpers for starting the app, moving between screens and idling. Started services are run
 * by JobTests.runStartedServices, whose controller is kept in mTasks between calls. The server's
 * request log, the SDK's installed packages and the LocationMapEntry table show each step's
 * effect.
 */
package com.garsavex.map;

import static com.garsavex.map.MapJobTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.app.AlertDialog;
import android.widget.Button;
import android.widget.TextView;

import com.garsavex.JobTests;
import com.garsavex.R;
import com.garsavex.activities.*;
import com.garsavex.background.DownloadManagerService;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.models.Guide;
import com.garsavex.models.LocationMapEntry;
import com.skobbler.ngx.packages.SKPackage;
import com.skobbler.ngx.packages.SKPackageManager;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowDialog;

import server.ApiServer;

/** The guide's vector map packages from its download screen, against the server's stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MapPackageJobTest {

    private final ByteArrayOutputStream mOutput = new ByteArrayOutputStream();
    private ApiServer mServer;
    /**
     * Null until the first runStartedServices call; each call receives the controller from the
     * previous one and returns the one to keep.
     */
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
    public void theGuidesVectorMapsAreListedOneDownloadsInstallsAndIsDeleted() throws Exception {
        MainActivity first = startApp();
        Guide guide = downloadGuide(first);

        // A newer guide version is published; at the next start the guide's screen shows it
        // pending, and its indicator opens the download screen, which asks for the vector maps.
        HttpURLConnection publish = (HttpURLConnection) new URL(mServer.baseUrl() + "/admin/publish_update/7035").openConnection();
        publish.setRequestMethod("POST");
        assertEquals(200, publish.getResponseCode());
        MainActivity main = startApp();
        Activity start = start(GuideStartActivity.newIntent(guide, main));
        Activity download = next(start, start.findViewById(R.id.pending_update_indicator_container));
        idle(3_000);
        shot(download, "map", "11-guide-download");
        // The query must name map_provider_id before map_version, with anything in between.
        assertLogged("GET /en/api/maps/available/7035\\?.*map_provider_id=2&.*map_version=1 -> 200");

        // Two maps: the map button manages them on the screen of several maps.
        Button maps = (Button) download.findViewById(R.id.GuideDownloadFragment_Button_Map);
        assertEquals("Manage", maps.getText().toString());
        Activity several = next(download, maps);
        assertEquals(MultipleMapDownloadActivity.class, several.getClass());
        idle(1_000);
        assertEquals("Lindmark", ((TextView) several.findViewById(R.id.MultipleMapDownloadFragment_UpdateTitle)).getText().toString());
        assertNotNull("the second map listed", find(several.getWindow().getDecorView(), "Lindmark Castle Hill"));

        // The guide's map downloads through MapDownloadTask and the vector map provider: its
        // blueprint, meta and components, the package handed to the SDK, its record stored.
        several.findViewById(R.id.MultipleMapDownloadFragment_FullContainer).performClick();
        mTasks = JobTests.runStartedServices(mTasks, 20_000);
        shot(several, "map", "12-map-downloaded");
        assertLogged("GET /en/api/maps/blueprint/7035\\?.*map_provider_id=2&.*map_version=1 -> 200");
        assertLogged("GET /api/maps/component/7035/1/meta-1.tar -> 200 \\d+ bytes application/x-tar");
        // Dots are escaped because assertLogged takes a regex.
        for (String component : new String[] {"7035.skm", "7035.ngi", "7035.ngi.dat", "7035.txg"}) {
            assertLogged("GET /api/maps/component/7035/1/" + component.replace(".", "\\.") + " -> 200 ");
        }
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("The map Lindmark has been downloaded.", message.getText().toString());
        // Compares the installed package names as one string, so their order counts.
        assertEquals("[7035]", packages());
        LocationMapEntry stored = DBHelperFactory.getHelper().getLocationMapEntryDao().queryForId(7035);
        assertEquals("1", stored.getVersion());
        assertTrue(stored.getLastUpdated() > 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Deleted from the same screen: the package and its record go (MapDeleteTask).
        several.findViewById(R.id.MultipleMapDownloadFragment_FullContainer).performClick();
        idle(500);
        assertEquals("What do you want to do with the map Lindmark?", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        mTasks = JobTests.runStartedServices(mTasks, 5_000);
        shot(several, "map", "13-map-deleted");
        assertEquals("[]", packages());
        assertNull(DBHelperFactory.getHelper().getLocationMapEntryDao().queryForId(7035));
        // The screen shows it not downloaded (its size, no tick), and a new tap downloads it again.
        TextView subtitle = (TextView) several.findViewById(R.id.MultipleMapDownloadFragment_UpdateSubtitle);
        // The subtitle text is passed as the message, so a failure shows what it said.
        assertFalse(subtitle.getText().toString(), subtitle.getText().toString().startsWith("Last update"));
        assertEquals(android.view.View.INVISIBLE, several.findViewById(R.id.MultipleMapDownloadFragment_CheckDownloaded).getVisibility());
        several.findViewById(R.id.MultipleMapDownloadFragment_FullContainer).performClick();
        mTasks = JobTests.runStartedServices(mTasks, 20_000);
        shot(several, "map", "14-map-downloaded-again");
        // Splitting on the pattern gives one more piece than matches when text follows the last
        // one: two blueprint requests give three pieces, hence 2.
        assertEquals(2, mOutput.toString("UTF-8").split("GET /en/api/maps/blueprint/7035\\?").length - 1);
        assertEquals("The map Lindmark has been downloaded.", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals("[7035]", packages());

        // The maps upgrade check: at the first start, the guide only listed, it records the vector
        // map version as current; with the guide's preview taken it skips. The upgrade never starts.
        for (MainActivity started : new MainActivity[] {first, main}) {
            // Drains every intent each MainActivity started and fails if any was the upgrade
            // screen.
            for (Intent next; (next = shadowOf(started).getNextStartedActivity()) != null; ) {
                assertNotEquals(MapUpgradeActivity.class.getName(), next.getComponent().getClassName());
            }
        }
        assertEquals("1", new UserSharedPreferences(main).getSkobblerCurrentVersion());
    }

    /**
     * Names of the SDK's installed packages in its order, "[]" when none is installed.
     */
    private static String packages() {
        List<String> names = new ArrayList<>();
        for (SKPackage installed : SKPackageManager.getInstance().getInstalledPackages()) {
            names.add(installed.getName());
        }
        return names.toString();
    }

    private void assertLogged(String line) throws Exception {
        // Same search as MapJobTest's: anywhere in the whole log, read again on each call.
        assertTrue(line + " not in the server log", java.util.regex.Pattern.compile(line).matcher(mOutput.toString("UTF-8")).find());
    }
}
