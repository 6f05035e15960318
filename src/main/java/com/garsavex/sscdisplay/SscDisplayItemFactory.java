/*
 * Decides which display item subclass represents a chapter, based on the chapter's flags, its
 * parent, its item type and its child count. makeDisplayItem tests the cases in a fixed order, the
 * first match wins, and a category item is the fallback. makeDisplayItems maps a list through it
 * with the same parent and color. When the chapter has exactly one possible child and a default
 * visual identity, that child is loaded first so that later branches can inspect it. SQLExceptions
 * from child or fact lookups are printed and an item is still returned.
 */
package com.garsavex.sscdisplay;

import com.garsavex.models.Fact;
import com.garsavex.models.FactType;
import com.garsavex.models.ListItemType;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.models.SscTourContainer;
import com.garsavex.models.Tour;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SscDisplayItemFactory {

    public static SscDisplayItem makeDisplayItem (ServerSideChapter parentChapter, ServerSideChapter chapter, int primaryColor){
        SscVisualIdentityManager visualIdentityManager = SscVisualIdentityManager.getInstance();
        ServerSideChapter onlyChildChapter = null;
        // onlyChildChapter is filled only when the identity for the chapter's location, icon and
        // guide is the default one; otherwise it stays null for every branch below.
        if (chapter.getPossibleChildCount() == 1 &&
                visualIdentityManager.isDefaultIdentity(
                        visualIdentityManager.getIdentity(
                                chapter.getLocationId(),
                                chapter.getIconId(),
                                chapter.getGuideId())))
        {
            try {
                List<ServerSideChapter> childChapters = (List<ServerSideChapter>) chapter.getChildChapters();
                // An empty child list leaves this null even though the possible child count said
                // 1.
                onlyChildChapter = childChapters.isEmpty() ? null : childChapters.get(0);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        SscDisplayItem displayItem;
        // Branch order matters: a chapter matching several tests becomes the item of the earliest
        // match.
        if(chapter.isMasterCardAustriaChapter()){
        	displayItem = new MastercardAustriaItem(chapter);
        }else if(chapter.isMasterCardPricelessCityChapter()){
        	displayItem = new SscMastercardPricelessBerlinItem(chapter);
        } else if (chapter.isInMasterCardPricelessCityChapter() && chapter.getPossibleChildCount() > 1) {
            displayItem = new SscMastercardPricelessCityCategoryItem(chapter);
        } else if (chapter instanceof SscTourContainer){
            displayItem = new SscTourItem((SscTourContainer) chapter, primaryColor);
        } else if (parentChapter != null && (parentChapter.isGuidedToursChapter() || parentChapter.isTravelDealsChapter())){
            Tour tour = new Tour();
            tour.setLocationId(chapter.getLocationId());
            tour.setLanguage(chapter.getLanguage());
            tour.setCreated(new Date());
            tour.setTitle(chapter.getTitle());
            try {
                // Only the first RATES fact supplies the formatted price; the remaining facts are
                // skipped.
                for (Fact fact : chapter.getFacts(chapter.getLanguage())){
                    if (fact.getTypeEnum() == FactType.RATES){
                        tour.setPriceFormatted(fact.getValue());
                        break;
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            tour.setImageUrl(chapter.getExternalImageUrl());
            displayItem = new SscTourItem(new SscTourContainer(chapter, tour), primaryColor);
        } else if (chapter.isIntroductionChapter() || chapter.isTripIntroductionChapter()){
            // An introduction with a loaded only child displays that child instead of itself.
            displayItem = new SscIntroductionItem(onlyChildChapter == null ? chapter : onlyChildChapter, primaryColor);
        } else if (chapter.isPoi()){
            displayItem = new SscPoiItem(chapter, primaryColor);
        } else if (parentChapter != null && chapter.isEssentialsText() || chapter.isEssentialsQuestion() && onlyChildChapter != null && onlyChildChapter.isEssentialsText()){
            displayItem = new SscEssentialsTextItem(chapter);
        } else if (chapter.getItemType() == ListItemType.GalleryParentItem || chapter.getItemType() == ListItemType.GalleryItem){
            displayItem = new SscImageItem(chapter, primaryColor);
        } else if((chapter.isTripGuruGuideChapter() || chapter.getPossibleChildCount() <= 1 && !chapter.isTopLevelChapter() && (parentChapter == null || !parentChapter.isPoi()))
                && (!chapter.isCategoryListItem() || onlyChildChapter != null && onlyChildChapter.isWebViewItem())) {
	        displayItem = new SscDefaultItem(chapter, primaryColor);
        } else {
	        displayItem = new SscCategoryItem(chapter, primaryColor, !chapter.isMasterCardAustriaChapter());
        }
        return displayItem;
    }

    /**
     * The output keeps the input order and has one item per chapter.
     */
    public static List<SscDisplayItem> makeDisplayItems (ServerSideChapter parentChapter, List<? extends ServerSideChapter> chapters, int primaryColor){
        List<SscDisplayItem> displayItems = new ArrayList<>();
        for (ServerSideChapter chapter : chapters) {
            displayItems.add(SscDisplayItemFactory.makeDisplayItem(parentChapter, chapter, primaryColor));
        }
        return displayItems;
    }
}
