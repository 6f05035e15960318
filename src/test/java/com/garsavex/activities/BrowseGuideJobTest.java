/*
 * Drives one user journey through a downloaded guide with Robolectric. openGuide starts the app
 * with the preview and taps into the guide's start screen. tapItem and gridRow then walk the
 * SscGridFragment grid into chapters, places, walks, the gallery, search and tours. Checks read
 * the grid adapter's data source through items, titles, places and named, the HTML handed to
 * WebViews through webText, and the intents the taps start, and shot saves screenshots along the
 * way. startServer opens an ApiServer before the test and stopServer closes it; its output
 * collects in mOutput. Background loading is waited for by await and assertPlaces, which idle the
 * main looper in 200 ms steps for up to 10 s.
 */
package com.garsavex.activities;

import static com.garsavex.AppStartTest.idle;
import static com.garsavex.AppStartTest.waitForStartedActivity;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import com.garsavex.JobTests;
import com.garsavex.R;
import com.garsavex.adapters.SscGridAdapter;
import com.garsavex.sscdisplay.SscDisplayItem;
import com.garsavex.sscdisplay.SscPoiItem;
import com.garsavex.activities.placedetail.PlaceDetailActivity;
import com.garsavex.preview.PreviewRestrictionManager;
import com.garsavex.preview.RestrictedPoiDisplayMode;

import java.io.*;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowPopupMenu;

import server.ApiServer;

/** A user opens the downloaded Lindmark guide and reads it through the app's screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BrowseGuideJobTest {

    /**
     * Directory, relative to the working directory, that shot and the dialog drawing pass to
     * JobTests.draw for this journey's screenshots.
     */
    private static final File SHOTS = new File("target/screenshots-browse-guide");
    /**
     * Collects everything the server prints; the gallery step searches it for the image request,
     * and stopServer echoes it.
     */
    private final ByteArrayOutputStream mOutput = new ByteArrayOutputStream();
    private ApiServer mServer;

    @Before
    public void startServer() throws Exception {
        // Autoflush is on, so each printed line reaches mOutput at once, and UTF-8 matches the
        // later toString("UTF-8") decoding.
        mServer = JobTests.serve(new PrintStream(mOutput, true, "UTF-8"));
    }

    @After
    public void stopServer() throws Exception {
        // Stopping first and printing afterwards shows the server's log even when the test failed,
        // because @After runs either way.
        mServer.stop();
        System.out.println(mOutput.toString("UTF-8"));
    }

    @Test
    public void userOpensTheGuideAndReadsItsChaptersPlacesGalleryAndSearch() throws Exception {
        Activity start = openGuide();
        shot(start, "01-guide-start");
        // The preview's first chapter screen offers the upgrade: PreviewRestrictionInfoFragment in a
        // dialog (behind it the billing's "store unreachable" message, as the host has no store).
        android.support.v4.app.DialogFragment container = (android.support.v4.app.DialogFragment)
                ((android.support.v4.app.FragmentActivity) start).getSupportFragmentManager().findFragmentByTag("ContainerDialogFragment");
        // The info fragment lives in the dialog's own window, so its decor view, not the
        // activity's, is searched and drawn.
        View info = container.getDialog().getWindow().getDecorView();
        assertNotNull(info.findViewById(R.id.PreviewRestrictionInfoFragment_SlidePager));
        JobTests.draw(info, SHOTS, "02-preview-restriction-info");
        // Dismissed so the chapter grid behind the dialog can be read and tapped.
        container.dismiss();
        assertEquals("Lindmark", start.getTitle().toString());
        // Only the first eight entries are compared, so later chapters such as "Nightlife" and
        // "Guided tours", tapped further on, can follow without breaking this check.
        assertEquals(Arrays.asList("Introduction", "Quick facts", "Sights", "Food & drink", "Walks", "Essentials", "Gallery", "Near me now"),
                titles(start).subList(0, 8));
        // The quick-facts card's items one after another, not run together.
        String cards = JobTests.texts(start.getWindow().getDecorView()).toString();
        // A list's toString separates entries with ", ", so this phrase must sit inside one view's
        // text, with the card's items joined by " - ".
        assertTrue(cards, cards.contains("Lindmark at a glance - Population: 64,300 - Language: Lindish"));

        // Every chapter is tapped from the same start screen; tapItem returns the newly opened
        // screen and leaves start as it was.
        Activity intro = tapItem(start, "Introduction", LocationChapterActivity.class);
        assertTrue(webText(intro).contains("Lindmark grew up where the old salt road crossed the Ljuta"));
        // The preview locks the essentials texts (a full-screen overlay whose Upgrade opens the
        // purchase screen) and, in the real-freemium display mode "visible" that the
        // import sets, shows the restrictable places but locks every place's description.
        Activity facts = tapItem(start, "Quick facts", EssentialsWebViewActivity.class);
        // webText returns the raw HTML given to loadDataWithBaseURL, so markup such as the closing
        // </b> is part of the compared text.
        assertTrue(webText(facts).contains("Population:</b> 64,300"));
        shot(facts, "03-quick-facts-locked");
        assertEquals(View.VISIBLE, facts.findViewById(R.id.PreviewRestrictionOverlay_FullScreen).getVisibility());
        // The overlay's Upgrade button must start PurchaseActivity, which tapTo checks.
        JobTests.tapTo(facts, facts.findViewById(R.id.PreviewRestrictionOverlay_FullScreen_Upgrade), PurchaseActivity.class);

        Activity sights = tapItem(start, "Sights", PoiGridActivity.class);
        shot(sights, "04-sights");
        assertEquals(Arrays.asList("Lindmark Castle", "Three Bridges", "Cathedral of St. Aurel", "Old Town Hall",
                "Museum of the Ljuta Valley", "Tivara Park"), places(sights));
        assertEquals(RestrictedPoiDisplayMode.VISIBLE, PreviewRestrictionManager.getInstance().getRestrictedPoiDisplayMode());
        for (SscDisplayItem item : items(sights)) {
            if (item instanceof SscPoiItem) {
                // The title is the failure message. A place counts as restricted exactly when its
                // title starts with "Museum" or is "Tivara Park": "Museum of the Ljuta Valley"
                // gives true, "Lindmark Castle" gives false.
                assertEquals(item.getTitle(), item.getTitle().matches("Museum.*|Tivara Park"), item.isRestricted());
            }
        }
        Activity museum = tapItem(sights, "Museum of the Ljuta Valley", PlaceDetailActivity.class);
        shot(museum, "05-museum-description-locked");
        // The opening hours stay readable although the description below them is covered by the
        // overlay that the next line finds.
        assertTrue(JobTests.texts(museum.getWindow().getDecorView()).contains("Tue-Sun 10:00-18:00, closed Mondays"));
        assertNotNull(museum.findViewById(R.id.PreviewRestrictionOverlay_PoiDetail_Description));

        Activity walks = tapItem(start, "Walks", SscActivity.class);
        Activity walk = tapItem(walks, "Old Town Walk", PoiGridActivity.class);
        shot(walk, "07-walk");
        // A walk is its own grid of places in route order; it includes "Market Hall Café", which
        // the Sights grid does not.
        assertEquals(Arrays.asList("Three Bridges", "Market Hall Café", "Cathedral of St. Aurel", "Old Town Hall", "Lindmark Castle"), places(walk));

        Activity essentials = tapItem(start, "Essentials", SscActivity.class);
        assertEquals(Arrays.asList("Getting there", "Getting around", "Money and tipping"), titles(essentials).subList(0, 3));
        Activity there = tapItem(essentials, "Getting there", EssentialsWebViewActivity.class);
        assertTrue(webText(there).contains("buses leave every hour"));
        // In front of the text, the script that makes its addresses and numbers links.
        assertTrue(webText(there).startsWith(com.garsavex.helpers.StorageHelper.readStringAsset(there.getAssets(), "linkify_all.html")));

        Activity gallery = tapItem(start, "Gallery", ServerSideChapterGalleryActivity.class);
        // The zooming image view takes its parent's size from the last layout: a second pass, as a
        // device's window makes, gives it its size.
        gallery.findViewById(R.id.scc_gallery__content).requestLayout();
        // The wait gives the looper time to run the requested second layout and the image load
        // before the drawable is read.
        idle(3_000);
        shot(gallery, "08-gallery");
        assertNotNull(((ImageView) gallery.findViewById(R.id.scc_gallery__content)).getDrawable());
        // Proves the picture came from the server's media endpoint; the "?" requires query
        // parameters after the id.
        assertTrue(mOutput.toString("UTF-8").contains("GET /api/images/media/70351?"));

        // Place search over the guide: a typed query finds its places, an empty one keeps all.
        assertTrue(shadowOf(start).clickMenuItem(R.id.action_search));
        Activity search = JobTests.start(waitForStartedActivity(start, 5_000), 1_500);
        assertEquals(TopLevelGuidePoiSearchActivity.class, search.getClass());
        // The SearchView may only appear after background loading, so await keeps searching until
        // find returns one.
        android.support.v7.widget.SearchView query = await(() -> find(search.getWindow().getDecorView(), android.support.v7.widget.SearchView.class));
        // Passing false sets the text without submitting, so the grid filters as the user types.
        query.setQuery("bridge", false);
        assertPlaces(search, "Three Bridges");
        shot(search, "09-search-bridge");
        // Places only: no gallery picture, chapter, essentials text or tour beside them.
        query.setQuery("tivara", false);
        assertPlaces(search, "Tivara Bandstand", "Tivara Park", "Open-Air Cinema Tivara");
        shot(search, "09-search-tivara");
        // Every titled entry is a place, so no chapter, picture, text or tour shares the results.
        assertEquals(places(search), named(search));
        query.setQuery("", false);
        // await stops on any non-null value, so the conditional turns a wrong count into null and
        // polling continues until all 27 places are back.
        await(() -> places(search).size() == 27 ? true : null);
        assertTrue(places(search).containsAll(Arrays.asList("Lindmark", "Tivara Park", "Sweet Corner Bakery", "Gostilna Pri Mlinu", "Velvet Room")));
        assertEquals(places(search), named(search));

        // A chapter of more than 15 places (Nightlife, 16) has the in-chapter search, filters and
        // sort; its list comes sorted by the first sort option, "Most wanted" (added to trips).
        Activity night = tapItem(start, "Nightlife", PoiGridActivity.class);
        // The filter row appears only in this chapter of more than 15 places and may arrive after
        // loading, hence await.
        await(() -> night.findViewById(R.id.items_container));
        shot(night, "12-nightlife");
        // Kept as the unfiltered order to compare against once the typed search is cleared.
        List<String> all = places(night);
        assertEquals(16, all.size());
        assertEquals(Arrays.asList("Rooftop 64", "Stara Elektrarna", "Kino Lindmark"), all.subList(0, 3));
        night.findViewById(R.id.action_search).performClick();
        idle(1_000);
        // After the search click the query field sits inside the app bar; the first EditText found
        // there is used.
        EditText typed = find(night.findViewById(R.id.garsavex_AppBar), EditText.class);
        typed.setText("cellar");
        assertPlaces(night, "Ljuta Wine Cellar", "Jazz Cellar Aurel");
        shot(night, "13-nightlife-search-cellar");
        typed.setText("");
        // Clearing the text must bring back all 16 places in their original sort order.
        assertPlaces(night, all.toArray(new String[0]));
        choose(night, night.getString(R.string.ssc_category), "Live music");
        // The category filter keeps four places; the sort choices below reorder only these four.
        assertPlaces(night, "Stara Elektrarna", "Riverside Blues House", "Jazz Cellar Aurel", "Tivara Bandstand");
        choose(night, night.getString(R.string.ssc_filter_sort_by), night.getString(R.string.ssc_sort_by_votes));
        // The category filter stays in force across sort changes, so the same four places return
        // in a new order.
        assertPlaces(night, "Jazz Cellar Aurel", "Stara Elektrarna", "Riverside Blues House", "Tivara Bandstand");
        choose(night, night.getString(R.string.ssc_filter_sort_by), night.getString(R.string.common_alphabet));
        assertPlaces(night, "Jazz Cellar Aurel", "Riverside Blues House", "Stara Elektrarna", "Tivara Bandstand");
        // Price level ascending; equal levels keep the order they had.
        choose(night, night.getString(R.string.ssc_filter_sort_by), night.getString(R.string.ssc_price_level));
        assertPlaces(night, "Stara Elektrarna", "Tivara Bandstand", "Jazz Cellar Aurel", "Riverside Blues House");
        // The Music filter narrows the Live music result to two places, still in price order.
        choose(night, "Music", "Jazz");
        assertPlaces(night, "Jazz Cellar Aurel", "Riverside Blues House");
        shot(night, "14-nightlife-live-jazz-by-price");

        // Guided tours: the chapter's grid, and a place's related tours.
        Activity tours = tapItem(start, "Guided tours", ToursGridActivity.class);
        shot(tours, "10-guided-tours");
        assertEquals(Arrays.asList("Castle by Night", "Three Bridges Boat Trip", "Old Mill Food Tasting"), titles(tours).subList(0, 3));
        // A tour opens its provider's page in the browser.
        gridRow(tours, "Castle by Night").findViewById(R.id.primary_tap_detector).performClick();
        Intent page = waitForStartedActivity(tours, 5_000);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertTrue(page.getDataString(), page.getDataString().startsWith("https://tours.example.org/lindmark/castle-by-night?source="));

        // A fresh Sights screen is opened from start to reach the castle's detail page.
        Activity castle = tapItem(tapItem(start, "Sights", PoiGridActivity.class), "Lindmark Castle", PlaceDetailActivity.class);
        Activity related = JobTests.tapTo(castle, castle.findViewById(R.id.PoiDetailFragment_ButtonRelatedTours), RelatedToursListActivity.class);
        shot(related, "11-castle-related-tours");
        assertEquals(Arrays.asList("Castle by Night", "Three Bridges Boat Trip"), titles(related));
        gridRow(related, "Three Bridges Boat Trip").findViewById(R.id.primary_tap_detector).performClick();
        // The source parameter names where the tour was opened from, here the related-tours list.
        assertTrue(waitForStartedActivity(related, 5_000).getDataString().contains("three-bridges-boat?source=RelatedTours"));
    }

    /** The started app's guide screen, from the guide's card on the home page. */
    private Activity openGuide() throws Exception {
        // The app is started with the preview; welcomeAction is the home page's guide card that
        // tapTo follows.
        Activity main = JobTests.startWithPreview();
        View action = JobTests.welcomeAction(main);
        return JobTests.tapTo(main, action, GuideStartActivity.class);
    }

    private static List<String> titles(Activity activity) {
        // Includes entries with empty titles; named filters those out.
        return items(activity).stream().map(SscDisplayItem::getTitle).collect(java.util.stream.Collectors.toList());
    }

    /** The places the grid shows, in its order. */
    private static List<String> places(Activity activity) {
        // Keeps only SscPoiItem entries, in adapter order.
        return items(activity).stream().filter(i -> i instanceof SscPoiItem).map(SscDisplayItem::getTitle).collect(java.util.stream.Collectors.toList());
    }

    /** The titles of the grid's entries that have one (places, chapters, pictures, texts, tours). */
    private static List<String> named(Activity activity) {
        // Compared with places() to show that every entry carrying a title is a place.
        return titles(activity).stream().filter(t -> !t.isEmpty()).collect(java.util.stream.Collectors.toList());
    }

    private static List<SscDisplayItem> items(Activity activity) {
        // Reads the adapter's data source, so entries scrolled out of view count too, not only
        // bound rows.
        return ((SscGridAdapter) ((RecyclerView) activity.findViewById(R.id.SscGridFragment_RecyclerView)).getAdapter()).getDataSource();
    }

    private static String webText(Activity activity) {
        // Uses the data of the last loadDataWithBaseURL call on the first WebView found;
        // String.valueOf turns absent data into "null".
        return String.valueOf(shadowOf(find(activity.getWindow().getDecorView(), WebView.class)).getLastLoadDataWithBaseURL().data);
    }

    /**
     * Depth-first and pre-order: the view itself, then each child's subtree in child order, so the
     * first match in layout order wins; returns null when nothing matches.
     */
    static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        // The instanceof test in the condition makes plain views run no iterations.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** What the screen shows once its loading on background threads is done (up to 10 s). */
    private static <T> T await(java.util.function.Supplier<T> shown) throws Exception {
        // Tries once before waiting, so a result already on screen returns without idling.
        T found = shown.get();
        for (long end = System.currentTimeMillis() + 10_000; found == null && System.currentTimeMillis() < end; ) {
            idle(200);
            found = shown.get();
        }
        // Still null after 10 s fails the test here.
        assertNotNull(found);
        return found;
    }

    /** The grid's places, in its order, once its reload after a typed query or a filter is done. */
    private static void assertPlaces(Activity activity, String... expected) throws Exception {
        // Polls until the grid matches or 10 s pass; the assertion below then reports the actual
        // list against the expected one.
        for (long end = System.currentTimeMillis() + 10_000; !places(activity).equals(Arrays.asList(expected)) && System.currentTimeMillis() < end; ) {
            idle(200);
        }
        assertEquals(Arrays.asList(expected), places(activity));
    }

    /** Taps the filter row's entry of this name and picks this value from the menu it pops up. */
    private static void choose(Activity activity, String name, String value) throws Exception {
        // items_container holds one child per filter entry, each with its name in
        // FilterCategory_name.
        ViewGroup row = (ViewGroup) activity.findViewById(R.id.items_container);
        for (int i = 0; i < row.getChildCount(); i++) {
            if (name.equals(((TextView) row.getChildAt(i).findViewById(R.id.FilterCategory_name)).getText().toString())) {
                row.getChildAt(i).performClick();
                // The click shows a popup menu, which Robolectric records as the latest one.
                PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
                for (int j = 0; j < menu.getMenu().size(); j++) {
                    if (value.equals(menu.getMenu().getItem(j).getTitle().toString())) {
                        // The chosen item goes to the menu's click listener as a tap on it would;
                        // the method returns after the first match.
                        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(j));
                        return;
                    }
                }
            }
        }
        // Reached when no entry has this name or its menu lacks the value.
        fail(name + ": " + value + " not offered");
    }

    /** Taps the grid entry with this title (scrolled into view) and builds the screen it opens. */
    private Activity tapItem(Activity from, String title, Class<? extends Activity> expected) throws Exception {
        return JobTests.tapTo(from, gridRow(from, title).findViewById(R.id.primary_tap_detector), expected);
    }

    private static View gridRow(Activity from, String title) throws Exception {
        // gridPosition gives a negative value when the title is not in the grid.
        int position = JobTests.gridPosition(from, title);
        assertTrue(title + " not in the grid", position >= 0);
        RecyclerView grid = (RecyclerView) from.findViewById(R.id.SscGridFragment_RecyclerView);
        // Scrolling makes the RecyclerView bind a holder for the position; an off-screen row would
        // have no holder to return.
        grid.scrollToPosition(position);
        idle(300);
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void shot(Activity activity, String name) throws Exception {
        // Draws the whole window, including app bar and overlays, into SHOTS under this name.
        JobTests.draw(activity.getWindow().getDecorView(), SHOTS, name);
    }
}
