/*
 * Immutable holder that groups everything loaded for one point of interest: its server-side
 * chapter, texts, facts grouped by fact type, reviews, wiki chapter, guide tours chapter and
 * overlay colors. The fields are final, but the getters return the stored collections directly, so
 * any change a caller makes through them is seen by every other holder of the same object.
 */
package com.garsavex.activities.placedetail;

import com.garsavex.models.Chapter;
import com.garsavex.models.Fact;
import com.garsavex.models.FactType;
import com.garsavex.models.Review;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.models.Texts;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

class PoiDetail {
    private final ServerSideChapter mServerSideChapter;
    private final Texts mTexts;
    /**
     * The linked map keeps fact types in insertion order, and each linked set keeps its facts in
     * insertion order while holding an equal fact only once.
     */
    private final LinkedHashMap<FactType, LinkedHashSet<Fact>> mFactTypeToFactsMap;
    private final List<Review> mReviews;
    private final Chapter mWikiChapter;
    private final ServerSideChapter mGuideToursChapter;
    private final List<Integer> mOverlayColors;

    /**
     * Arguments are stored as given, with no null checks and no copies.
     */
    public PoiDetail(ServerSideChapter serverSideChapter, Texts texts, LinkedHashMap<FactType, LinkedHashSet<Fact>> factTypeToFactsMap, List<Review> reviews, Chapter wikiChapter, ServerSideChapter guideToursChapter, List<Integer> overlayColors) {
        mServerSideChapter = serverSideChapter;
        mTexts = texts;
        mFactTypeToFactsMap = factTypeToFactsMap;
        mReviews = reviews;
        mWikiChapter = wikiChapter;
        mGuideToursChapter = guideToursChapter;
        mOverlayColors = overlayColors;
    }

    public List<Integer> getOverlayColors() {
        return mOverlayColors;
    }

    public ServerSideChapter getServerSideChapter() {
        return mServerSideChapter;
    }

    public Texts getTexts() {
        return mTexts;
    }

    public LinkedHashMap<FactType, LinkedHashSet<Fact>> getFactTypeToFactsMap() {
        return mFactTypeToFactsMap;
    }

    public List<Review> getReviews() {
        return mReviews;
    }

    public Chapter getWikiChapter() {
        return mWikiChapter;
    }

    public ServerSideChapter getGuideToursChapter() {
        return mGuideToursChapter;
    }
}
