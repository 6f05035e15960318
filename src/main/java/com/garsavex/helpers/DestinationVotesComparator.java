/*
 * Orders locations with destinations before all other locations, then within each group by votes
 * from most to fewest. For example, a destination with 3 votes comes before a non-destination with
 * 50.
 */
package com.garsavex.helpers;

import com.garsavex.models.Location;

import java.util.Comparator;

public class DestinationVotesComparator implements Comparator<Location> {

    @Override
    public int compare(Location l1, Location l2) {
        // One of the branches below always overwrites this initial value.
        int result = -1;

        boolean dest1 = l1.isDestination();
        boolean dest2 = l2.isDestination();

        if (dest1 != dest2) {
            result = dest1 ? -1 : 1;
        } else {
            int votes1 = l1.getVotes();
            int votes2 = l2.getVotes();

            if (votes1 < votes2) {
                result = 1;
            } else if (votes1 > votes2) {
                result = -1;
            } else {
                result = 0;
            }
        }

        return result;
    }

}
