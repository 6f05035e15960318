/*
 * Runs under Robolectric against a guide that is imported the way a download is. setUp first
 * migrates the app database, then passes the guide DAO a SQLite file that guideDb builds from the
 * project's guide schema script and fills with one guide, a Sights chapter and three places. Each
 * test reads that guide back and checks one part of the chapter grid: which display items are
 * made, how SscSearch filters, sorts and searches, which visual identity applies, how filter
 * values are validated, and how intelligence sorting orders places. The expected orders all follow
 * from the votes, sub categories and facts that guideDb stores.
 */
package com.garsavex.sscdisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Looper;

import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseHelper;
import com.garsavex.database.GuideProductType;
import com.garsavex.helpers.ModelHelper;
import com.garsavex.helpers.SscSearch;
import com.garsavex.migration.MigrationManager;
import com.garsavex.models.DistinctChildCategory;
import com.garsavex.models.Guide;
import com.garsavex.models.HardFactValue;
import com.garsavex.models.Language;
import com.garsavex.models.SSCFilterItemContainer;
import com.garsavex.models.SSCFilterItemContainer.SSCFilterItemType;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.models.SscSortOption;
import com.garsavex.map.MapJobTest;
import com.garsavex.services.download.Mode;
import com.garsavex.view.filtering.FilterValuesValidator;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A guide's chapters as the chapter grid loads, filters, sorts, searches and colours them. The
 * guide is imported the way a download is: a database file built from the asset's schema.
 */
@RunWith(RobolectricTestRunner.class)
public class SscDisplayTest {

    /**
     * Guide id; the place ids derive from it, so CASTLE is 425101, MUSEUM 425102 and PARK 425103.
     */
    private static final int G = 425100;
    /**
     * The app's own core attractions chapter id, so the identity lookup in the visual identity
     * test asks about that chapter.
     */
    private static final int SIGHTS = ServerSideChapter.CORE_CHAPTER_ATTRACTIONS;
    private static final int CASTLE = G + 1, MUSEUM = G + 2, PARK = G + 3;

    private Context mContext;
    /**
     * Shared by setUp and the tests; setUp fetches it from the factory before any guide is
     * imported.
     */
    private DatabaseHelper mHelper;
    private Guide mGuide;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        mHelper = DBHelperFactory.getHelper();
        // Opens the app database before the migration runs against it.
        mHelper.getWritableDatabase();
        MigrationManager.getInstance().migrate();
        // Premium English guide with id G; its id must match the guideId of every row that guideDb
        // writes.
        mGuide = new Guide();
        mGuide.setGuideId(G);
        mGuide.setLanguage(Language.en);
        mGuide.setName("Testland");
        mGuide.setProductType(GuideProductType.PREMIUM);
        File file = guideDb();
        // Imports through the download mode, streaming the built file and passing its length.
        mHelper.getGuideDao().addGuide(mContext, mGuide, Mode.download, new FileInputStream(file), file.length(), null, null);
    }

    /** The Sights chapter and its places, as SscFragment loads them for the grid. */
    private List<ServerSideChapter> places() throws Exception {
        List<ServerSideChapter> top = mGuide.getServerSideChapters();
        // Fails early if the import produced anything but the single Sights chapter.
        assertEquals(1, top.size());
        assertEquals("Sights", top.get(0).getTitle());
        // The cast is unchecked; the tests rely on each child being a ServerSideChapter.
        @SuppressWarnings("unchecked")
        List<ServerSideChapter> children = (List<ServerSideChapter>) top.get(0).getChildChapters();
        return children;
    }

    @Test
    public void importedChaptersLoadAsGridItemsInTheirOrder() throws Exception {
        ServerSideChapter sights = mGuide.getServerSideChapters().get(0);
        // A null parent marks top level, and the test expects Sights to become a category item
        // because it has children.
        List<SscDisplayItem> topItems = SscDisplayItemFactory.makeDisplayItems(null, Collections.singletonList(sights), Color.BLACK);
        assertTrue("a top level chapter with children shows as a category", topItems.get(0) instanceof SscCategoryItem);

        List<ServerSideChapter> places = places();
        // The import order comes from the seqOrder values 1, 2, 3 that guideDb writes for the
        // places.
        assertEquals(titles("Castle", "Museum", "Park"), titles(places));
        List<SscDisplayItem> items = SscDisplayItemFactory.makeDisplayItems(sights, places, Color.BLACK);
        assertEquals(3, items.size());
        for (SscDisplayItem item : items) {
            assertTrue("a place shows as a POI item", item instanceof SscPoiItem);
        }
    }

    @Test
    public void placesAreFilteredSortedAndSearchedByTheAppsRules() throws Exception {
        List<ServerSideChapter> places = places();
        List<DistinctChildCategory> categories = mGuide.getServerSideChapters().get(0).getDistinctChildCategories();
        assertEquals(2, categories.size());
        // The order of the categories is not fixed, so the test picks whichever has id 7, the sub
        // category that Castle and Museum share.
        DistinctChildCategory museums = categories.get(0).getId() == 7 ? categories.get(0) : categories.get(1);
        assertEquals(7, museums.getId());

        SscSearch search = new SscSearch(mContext, places);
        SSCFilterItemContainer category = new SSCFilterItemContainer(SSCFilterItemType.Category);
        category.addValue(all());
        category.addValue(museums);
        SSCFilterItemContainer stars = new SSCFilterItemContainer(SSCFilterItemType.Hardfact);
        // Fact type 28 holds the star values: Castle has "4" and Museum has "3".
        stars.setId(28);
        stars.addValue(all());
        stars.addValue(fact(28, "4"));
        List<SSCFilterItemContainer> filters = new ArrayList<>();
        filters.add(category);
        filters.add(stars);

        // No selection: everything, most voted first.
        search.setFilterParameters(Language.en, SscSortOption.Votes, filters);
        // Votes descend: Park 30, Museum 20, Castle 10.
        assertEquals(titles("Park", "Museum", "Castle"), titles(search.doSearch()));

        // The category facet keeps the museums (Castle and Museum share sub category 7).
        category.setSelected(museums);
        search.setFilterItems(filters);
        // Park is dropped because its sub category is 9.
        assertEquals(titles("Museum", "Castle"), titles(search.doSearch()));

        // Hard fact: only the Castle has 4 stars.
        stars.setSelected(stars.getValues().get(1));
        search.setFilterItems(filters);
        // Museum drops out because its type 28 value is "3".
        assertEquals(titles("Castle"), titles(search.doSearch()));

        // Back to all; text search is a case-insensitive title match.
        category.setSelected(category.getValues().get(0));
        stars.setSelected(stars.getValues().get(0));
        search.setFilterItems(filters);
        search.setSearchQuery("AR");
        // Only "Park" contains "ar" when case is ignored; "Castle" and "Museum" do not.
        assertEquals(titles("Park"), titles(search.doSearch()));

        // A changed query starts again from the whole filtered set.
        search.setSearchQuery("");
        assertEquals(titles("Park", "Museum", "Castle"), titles(search.doSearch()));

        // A new sort keeps the query in force; price level ascends, places without one last.
        search.setSearchQuery("u");
        // Of the three titles, only "Museum" contains "u".
        assertEquals(titles("Museum"), titles(search.doSearch()));
        search.setSortItem(SscSortOption.PriceLevel);
        assertEquals(titles("Museum"), titles(search.doSearch()));
        search.setSearchQuery("");
        // Type 20 facts hold the price levels: Museum has 1 and Castle 3, while Park has no type
        // 20 fact, so it comes last.
        assertEquals(titles("Museum", "Castle", "Park"), titles(search.doSearch()));
    }

    @Test
    public void visualIdentityComesFromTheRawColourSchema() {
        SscVisualIdentityManager manager = SscVisualIdentityManager.getInstance();
        SscVisualIdentity identity = null;
        // The loop advances the main looper in 50 ms steps, for up to ten seconds, until
        // getIdentity returns an identity.
        for (long end = System.currentTimeMillis() + 10000; identity == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            identity = manager.getIdentity(SIGHTS, 0, G);
        }
        assertNotNull("AppState loaded no visual identities", identity);

        // The schema defines only the default and My Guide identities.
        assertTrue(manager.isDefaultIdentity(identity));
        assertEquals("Default", identity.getName());
        // The expected colours are the ones the raw schema gives the default identity.
        assertEquals(Color.rgb(0, 121, 107), identity.getBackColor());
        assertEquals(Color.WHITE, identity.getFrontColor());
        assertFalse(identity.hasIcon());

        // MY_GUIDE_ID_OFFSET plus this guide's id is its My Guide chapter, which gets its own
        // identity.
        SscVisualIdentity myGuide = manager.getIdentity(ServerSideChapter.MY_GUIDE_ID_OFFSET + G, 0, G);
        assertEquals("My Guide", myGuide.getName());
        assertEquals(Color.rgb(230, 81, 0), myGuide.getBackColor());
        assertFalse(manager.isDefaultIdentity(myGuide));
        // Another guide's My Guide id is an ordinary chapter.
        assertSame(identity, manager.getIdentity(ServerSideChapter.MY_GUIDE_ID_OFFSET + G, 0, G + 1));
    }

    @Test
    public void filterValuesAreValidatedWithinTheirBounds() {
        // Only the points tested here are pinned: duration "1" and "4" pass while "5" and "x"
        // fail; price "0" passes while "6" and null fail; stars "5" pass and "0" fails; price
        // level "0" fails and "7" passes.
        assertTrue(FilterValuesValidator.isValidTourDuration("1"));
        assertTrue(FilterValuesValidator.isValidTourDuration("4"));
        assertFalse(FilterValuesValidator.isValidTourDuration("5"));
        assertFalse(FilterValuesValidator.isValidTourDuration("x"));
        assertTrue(FilterValuesValidator.isValidTourPrice("0"));
        assertFalse(FilterValuesValidator.isValidTourPrice("6"));
        assertFalse(FilterValuesValidator.isValidTourPrice(null));
        assertTrue(FilterValuesValidator.isStarRatingValue("5"));
        assertFalse(FilterValuesValidator.isStarRatingValue("0"));
        assertFalse(FilterValuesValidator.isPriceLevel("0"));
        assertTrue(FilterValuesValidator.isPriceLevel("7"));

        // An "all" entry is no filter; any other selection is.
        SSCFilterItemContainer container = new SSCFilterItemContainer(SSCFilterItemType.Hardfact);
        container.addValue(all());
        assertFalse(container.isValid());
        // Before any setSelected, the test expects the selected value to be the id 0 entry, the
        // only value added.
        assertEquals(0, container.getSelectedValue().getId());
        container.setSelected(all());
        assertFalse(container.isValid());
        // Type 28 with the value "3" is a real star selection, so the container becomes a filter.
        container.setSelected(fact(28, "3"));
        assertTrue(container.isValid());
    }

    /**
     * Builds the id 0 "All" entry that the containers treat as no filter; each call makes a new
     * instance, and the test expects a separate instance to count as no filter as well.
     */
    private static DistinctChildCategory all() {
        DistinctChildCategory all = new DistinctChildCategory();
        all.setId(0);
        all.setName("All");
        return all;
    }

    /**
     * The name is set to the value, so the value also serves as the label.
     */
    private static HardFactValue fact(int type, String value) {
        HardFactValue fact = new HardFactValue();
        fact.setFactTypeId(type);
        fact.setValue(value);
        fact.setName(value);
        return fact;
    }

    /**
     * Expected titles in order, in the same list form the overload below yields, so assertEquals
     * compares order as well as content.
     */
    private static List<String> titles(String... titles) {
        List<String> list = new ArrayList<>();
        Collections.addAll(list, titles);
        return list;
    }

    /**
     * Maps chapters to their titles and keeps the list order.
     */
    private static List<String> titles(List<ServerSideChapter> chapters) {
        List<String> list = new ArrayList<>();
        for (ServerSideChapter chapter : chapters) {
            list.add(chapter.getTitle());
        }
        return list;
    }

    /**
     * The guide location, a top level Sights chapter and three places under it: Castle (sub
     * category 7, 4 stars, price level 3, 10 votes), Museum (sub category 7, price level 1, 20
     * votes) and Park (sub category 9, no price level, 30 votes).
     */
    private File guideDb() throws Exception {
        // The file is named by guide id in the cache directory and deleted first, so rows left
        // from an earlier run cannot carry over.
        File file = new File(mContext.getCacheDir(), "ssc-" + G + ".sqlite");
        file.delete();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null,
                SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        // The path is relative to the working directory. Dash comments are stripped before
        // splitting, since a semicolon inside one would otherwise cut a statement in two.
        String schema = new String(Files.readAllBytes(Paths.get("src/main/sql/initial_guidedata.sql")),
                StandardCharsets.UTF_8).replaceAll("(?m)--.*$", "");
        for (String statement : schema.split(";")) {
            // Pieces with nothing but whitespace, such as the text after the final semicolon, are
            // skipped.
            if (!statement.trim().isEmpty()) {
                db.execSQL(statement);
            }
        }
        // Each row holds id, parent id, votes, sub category and name; the guide row has parent 0
        // and no votes.
        Object[][] locations = {
                {G, 0, null, null, "Testland"},
                {SIGHTS, G, null, null, "Sights"},
                {CASTLE, SIGHTS, 10, 7, "Castle"},
                {MUSEUM, SIGHTS, 20, 7, "Museum"},
                {PARK, SIGHTS, 30, 9, "Park"}};
        for (Object[] l : locations) {
            // The guideId column always gets G; l[1] fills parentId.
            db.execSQL("INSERT INTO Location (locationId, guideId, parentId, votes, categorySubId) VALUES (?, ?, ?, ?, ?)",
                    new Object[] {l[0], G, l[1], l[2], l[3]});
            db.execSQL("INSERT INTO GuideLocationMapping (locationId, guideId, parentId) VALUES (?, ?, ?)", new Object[] {l[0], G, l[1]});
            // The sub category name is null without a sub category, "Museums" for 7 and "Parks"
            // for any other value, here 9.
            db.execSQL("INSERT INTO LocationLanguage (locationId, guideId, language, name, categorySubName) VALUES (?, ?, 'en', ?, ?)",
                    new Object[] {l[0], G, l[4], l[3] == null ? null : (Integer) l[3] == 7 ? "Museums" : "Parks"});
        }
        // The columns after language are ancestorViewId, parentViewId, currentViewId, childViewId,
        // listTypeId, seqOrder and count.
        String clm = "INSERT INTO CategoryLocationMapping (guideId, language, ancestorViewId, parentViewId, currentViewId, childViewId, listTypeId, seqOrder, count) VALUES (?, 'en', ?, ?, ?, ?, ?, ?, ?)";
        // Places Sights as child 1 of the guide, with a count of 3 children.
        db.execSQL(clm, new Object[] {G, 0, 0, G, SIGHTS, 0, 1, 3});
        int position = 1;
        for (int place : new int[] {CASTLE, MUSEUM, PARK}) {
            // Each place becomes a child of Sights with listTypeId 1; position fills seqOrder with
            // 1, 2, 3, which fixes the import order.
            db.execSQL(clm, new Object[] {G, 0, G, SIGHTS, place, 1, position++, 0});
        }
        String fact = "INSERT INTO LocationFacts (locationId, guideId, language, typeId, value) VALUES (?, ?, 'en', ?, ?)";
        // Park gets no facts at all, which is why it fails the star filter and sorts last by price
        // level.
        db.execSQL(fact, new Object[] {CASTLE, G, 28, "4"});
        db.execSQL(fact, new Object[] {MUSEUM, G, 28, "3"});
        db.execSQL(fact, new Object[] {CASTLE, G, 20, "3"});
        db.execSQL(fact, new Object[] {MUSEUM, G, 20, "1"});
        // Also records the guide name under the guide_name key for English.
        db.execSQL("INSERT INTO GuideMetaData (guideId, language, key, value) VALUES (?, 'en', 'guide_name', 'Testland Guide')", new Object[] {G});
        db.close();
        return file;
    }

    @Test
    public void aFilterChangeWithoutSortOptionsStillFiltersThePlaces() throws Exception {
        // No sort option, so no sort row: a filter row's change reaches the list as
        // FilteringSscGridFragment hands it on, to its SscSearch.
        SscSearch search = new SscSearch(mContext, places());
        SSCFilterItemContainer category = new SSCFilterItemContainer(SSCFilterItemType.Category);
        category.addValue(all());
        List<SSCFilterItemContainer> filters = new ArrayList<>();
        filters.add(category);
        List<List<ServerSideChapter>> shown = new ArrayList<>();
        // The sort container is empty, so there is no sort row, and the callback runs the search
        // with whatever options and sort it receives.
        com.garsavex.view.filtering.SscFiltersItem item = new com.garsavex.view.filtering.SscFiltersItem(
                new com.garsavex.view.filtering.SscSortItemContainer(), null, filters, null, (options, sort) -> {
                    search.setFilterParameters(Language.en, sort, options);
                    shown.add(search.doSearch());
                    return true;
                });
        // The test expects true and exactly one list handed on; with only the all entry, that list
        // keeps the import order.
        assertTrue(item.onFilterItemChanged(category));
        assertEquals(titles("Castle", "Museum", "Park"), titles(shown.get(0)));
    }

    @Test
    public void anEssentialsChapterWhoseOnlyChildIsNotLoadedShowsItsOwnText() throws Exception {
        // The chapter counts one possible child, but none is stored: its own texts are shown.
        ServerSideChapter castle = places().get(0);
        // The count claims one child, but guideDb stores no rows under Castle.
        castle.setPossibleChildCount(1);
        assertEquals("Castle", new SscEssentialsTextItem(castle).getTitle());
    }

    @Test
    public void intelligenceSortPutsAPlaceWithoutVotesOrPositionAfterTheVotedOnes() throws Exception {
        // The user stands about 1.1 km from the Castle (10 votes) and the Park (30 votes); the
        // Museum has no votes yet and no position.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MapJobTest.position(46.05, 14.50);
        List<ServerSideChapter> places = places();
        // 0.01 degrees of latitude is about 1.1 km, so Castle lies that far north and Park the
        // same distance south.
        places.get(0).setLatitude(46.06);
        places.get(0).setLongitude(14.50);
        // Museum is left with 0 votes and no coordinates.
        places.get(1).setVotes(0);
        places.get(2).setLatitude(46.04);
        places.get(2).setLongitude(14.50);
        ModelHelper.sortServerSideChapters(places, Language.en, SscSortOption.Intelligence);
        // At equal distances, the expected order puts Park (30 votes) before Castle (10), with
        // Museum last.
        assertEquals(titles("Park", "Castle", "Museum"), titles(places));
    }
}
