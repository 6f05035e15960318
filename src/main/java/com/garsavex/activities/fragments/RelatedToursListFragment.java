/*
 * Lists the tours related to the parent chapter's location, under a title built from the parent
 * chapter's title. Tours are loaded from the database as child chapters wrapped in
 * SscTourContainer. The display items are then rebuilt as one tour item per child chapter, and the
 * action bar gets no items.
 */
package com.garsavex.activities.fragments;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import com.garsavex.R;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.models.SscTourContainer;
import com.garsavex.models.Tour;
import com.garsavex.sscdisplay.SscDisplayItem;
import com.garsavex.sscdisplay.SscTourItem;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class RelatedToursListFragment extends SscFragment
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.related_tours_list_title_template, getParentChapter().getTitle()));
    }

    /**
     * Implements abstract method that loads the child chapters for this fragment.
     */
    @Override
    protected List<ServerSideChapter> onLoadChildChapters(boolean enableMessageRefresh)
    {
        ArrayList<ServerSideChapter> sscTourContainersList = new ArrayList<ServerSideChapter>();

        List<Tour> tourList;
        try
        {
            // If this query throws SQLException, the trace is printed and the still-empty list is
            // returned, so the fragment gets no child chapters rather than an error.
            tourList = DBHelperFactory.getHelper().getTourDao().getRelatedTours(getParentChapter().getLocationId(), getLanguage());
            for(Tour tour : tourList)
            {
                sscTourContainersList.add(new SscTourContainer(tour));
            }
        }
        catch(SQLException sqle)
        {
            sqle.printStackTrace();
        }

        return sscTourContainersList;
    }

    /**
     * Builds the display items from the tour containers.
     */
    @Override
    protected void onPostProcessDisplayItems(List<SscDisplayItem> displayItems)
    {
        // Clearing drops every item built earlier, so the list ends up holding only the tour items
        // added below.
        displayItems.clear(); // avoid call to super

        for(ServerSideChapter ssc : getChildChapters())
        {
            // The cast holds because onLoadChildChapters puts only SscTourContainer objects into
            // the child chapter list.
            SscTourContainer sscTourContainer = (SscTourContainer)ssc;
            displayItems.add(new SscTourItem(sscTourContainer, getPrimaryColor()));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // nothing here; return empty action bar
    }
}
