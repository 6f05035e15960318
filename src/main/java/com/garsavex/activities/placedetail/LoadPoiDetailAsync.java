/*
 * Loads what a place detail screen shows for one location of a guide and posts it as a
 * PoiDetailLoadedEvent on the default EventBus; nothing is returned to the caller. The guide and
 * location id are fixed at construction. doInBackground looks up the location's chapter, then
 * gathers its texts, facts grouped by type, reviews, a related chapter, an extra chapter fetched
 * by a fixed id, and an overlay color derived from the same facts.
 */
package com.garsavex.activities.placedetail;

import android.os.AsyncTask;

import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.dao.ServerSideChapterDao;
import com.garsavex.helpers.PoiOverlayColorExtractor;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Fact;
import com.garsavex.models.FactType;
import com.garsavex.models.Guide;
import com.garsavex.models.ServerSideChapter;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

class LoadPoiDetailAsync extends AsyncTask<Void, Void, Void> {
    private Guide mGuide;
    private int mLocationId;

    public LoadPoiDetailAsync(final Guide guide, final int locationId) {
        mGuide = guide;
        mLocationId = locationId;
    }

    @Override
    protected Void doInBackground(final Void... voids) {
        try {
            final ServerSideChapterDao serverSideChapterDao = DBHelperFactory.getHelper().getServerSideChapterDao();
            final ServerSideChapter serverSideChapter = serverSideChapterDao.findServerSideChapter(mGuide.getGuideId(), mGuide.getTripId(), mGuide.getLanguage(), mLocationId);

            // When no chapter exists for this location, or a query throws, no event is posted, so
            // subscribers get no signal at all.
            if (serverSideChapter != null) {
                // Texts, facts and the related chapter are all read in the chapter's own language
                // rather than the guide's.
                final List<Fact> factNotVerified = serverSideChapter.getFacts(serverSideChapter.getLanguage());

                final List<Integer> ids = new ArrayList<Integer>();
                ids.add(1000000607);
                // The lookup by this single fixed id may return nothing, in which case null is
                // passed into PoiDetail in place of that chapter.
                final List<ServerSideChapter> serverSideChapterPhoto = DBHelperFactory.getHelper().getServerSideChapterDao().getChaptersByIds(mGuide.getGuideId(), mGuide.getTripId(), mGuide.getLanguage(), ids);
                EventBus.getDefault().post(new PoiDetailLoadedEvent(new PoiDetail(serverSideChapter,
                                serverSideChapter.getTexts(serverSideChapter.getLanguage()),
                                getCategorizedFacts(factNotVerified),
                                serverSideChapter.getReviews(),
                        serverSideChapter.getChapter(serverSideChapter.getLanguage(), 1),
                        !serverSideChapterPhoto.isEmpty() ? serverSideChapterPhoto.get(0) : null,
                        PoiOverlayColorExtractor.extract(factNotVerified))));
            }
        } catch (final SQLException performAsyncTaskException) {
            performAsyncTaskException.printStackTrace();

            TwLog.e(getClass(), "Location loading failed: " + performAsyncTaskException.getSQLState());
        }

        return null;
    }

    /**
     * Groups facts by their type enum, keeping types in first-seen order and facts in list order;
     * equal facts within one type collapse into one. For example, a(T1), b(T2), c(T1) gives {T1:
     * [a, c], T2: [b]}. An empty list yields an empty map.
     */
    private static LinkedHashMap<FactType, LinkedHashSet<Fact>> getCategorizedFacts(final List<Fact> facts) {
        final LinkedHashMap<FactType, LinkedHashSet<Fact>> categorizedFacts = new LinkedHashMap<>();

        for (final Fact fact : facts) {
            final FactType currentType = fact.getTypeEnum();
            final LinkedHashSet<Fact> existingFacts = categorizedFacts.get(currentType);

            if (existingFacts != null) {
                existingFacts.add(fact);
            } else {
                final LinkedHashSet<Fact> factsForType = new LinkedHashSet<>();
                factsForType.add(fact);

                categorizedFacts.put(currentType, factsForType);
            }
        }

        return categorizedFacts;
    }
}
