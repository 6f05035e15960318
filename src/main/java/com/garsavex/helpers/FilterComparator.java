/*
 * Orders Location objects by the mode chosen in setCategoryType: name, distance, votes, trip
 * additions or a combined votes-and-distance score. Null entries sort after all others in every
 * mode. setCategoryType also snapshots the last known device location used by the Distance mode,
 * so calling it again refreshes that position. Until it is called, non-null pairs compare equal.
 */
package com.garsavex.helpers;

import com.garsavex.location.LocationManager;
import com.garsavex.models.Language;
import com.garsavex.models.Location;
import com.garsavex.models.SscSortOption;

import java.sql.SQLException;
import java.util.Comparator;

public class FilterComparator implements Comparator< Location >
{
	private SscSortOption mCategoryType = SscSortOption.Invalid;
	private android.location.Location mCurrentLocation = null;

    private Language language;

    public FilterComparator(Language language) {
        this.language = language;
    }

	public void setCategoryType( SscSortOption type )
	{
		mCurrentLocation = LocationManager.getInstance().getLastKnownLocation();
		mCategoryType = type;
	}

	@Override
	public int compare( Location lhs, Location rhs )
	{
		if( lhs == null && rhs == null )
		{
			return 0;
		}
		else if( lhs == null )
		{
			return 1;
		}
		else if( rhs == null )
		{
			return -1;
		}

		int result = 0;

		switch( mCategoryType )
		{
			case Invalid:
			{
				result = 0;
				break;
			}

			case Alphabet:
			{
				try
				{
					// String.compareTo is case-sensitive, so "Zoo" sorts before "apple"; if
					// reading the texts throws SQLException the pair is logged and treated as
					// equal.
					String lhsTitle = lhs.getTexts(language).getName();
					String rhsTitle = rhs.getTexts(language).getName();
					result = lhsTitle.compareTo( rhsTitle );
				}
				catch( SQLException e )
				{
					TwLog.e( getClass(), "could not compare titles", e );
				}

				break;
			}

			case Distance:
			{
				float lhsDistance = LocationManager.calculateDistance( mCurrentLocation, lhs.getLongitude(), lhs.getLatitude() );
				float rhsDistance = LocationManager.calculateDistance( mCurrentLocation, rhs.getLongitude(), rhs.getLatitude() );

				// TODO: what to do when we have no location available?
				if( lhsDistance == 0 )
				{
					// A distance of exactly 0 is moved to the far end, so such places sort after
					// every place with a real distance.
					lhsDistance = Float.MAX_VALUE;
				}

				if( rhsDistance == 0 )
				{
					rhsDistance = Float.MAX_VALUE;
				}

				if( lhsDistance < rhsDistance )
				{
					result = -1;
				}

				if( lhsDistance > rhsDistance )
				{
					result = 1;
				}
				break;
			}

			case Votes:
			{
				int lhsVotes = lhs.getVotes();
				int rhsVotes = rhs.getVotes();
				// Descending: more votes first, e.g. 12 before 5.
				result = ( lhsVotes < rhsVotes ) ? 1 : ( lhsVotes > rhsVotes ) ? -1 : 0;
				break;
			}

			case WantToGo:
			{
				int lhsAddedToTripCount = lhs.getAddedToTripCount();
				int rhsAddedToTripCount = rhs.getAddedToTripCount();
				// Descending, like Votes, on how often each place was added to a trip.
				result = ( lhsAddedToTripCount < rhsAddedToTripCount ) ? 1 : ( lhsAddedToTripCount > rhsAddedToTripCount ) ? -1 : 0;
				break;
			}

			case Intelligence:
			{
                // Distances here come from the single-argument calculateDistance, not from the
                // location captured in setCategoryType.
                float lhsDistance = LocationManager.calculateDistance(lhs);
                float rhsDistance = LocationManager.calculateDistance(rhs);

				int lhsVotes = lhs.getVotes();
				int rhsVotes = rhs.getVotes();

				float maxDistance = Math.max( lhsDistance, rhsDistance );
				float maxVotes = Math.max( lhsVotes, rhsVotes );

				// Zero maxima become 1 so the divisions below never compute 0 / 0; with no votes
				// on either side both vote terms are 0.
				if( maxVotes == 0 )
				{
					maxVotes = 1;
				}

				if( maxDistance == 0 )
				{
					maxDistance = 1;
				}

				float lhsNormalisedDistance = 1 - ( lhsDistance / maxDistance );
				float rhsNormalisedDistance = 1 - ( rhsDistance / maxDistance );
				float lhsNormalisedVotes = lhsVotes / maxVotes;
				float rhsNormalisedVotes = rhsVotes / maxVotes;

				// Example: distances 2000 and 1000 with 10 and 4 votes give maxima 2000 and 10, so
				// lhs scores 1.0 + 0 = 1.0 and rhs 0.4 + 0.5 = 0.9, and lhs sorts first.
				double lhsScore = lhsNormalisedVotes + lhsNormalisedDistance;
				double rhsScore = rhsNormalisedVotes + rhsNormalisedDistance;

				result = ( lhsScore < rhsScore ) ? 1 : ( lhsScore > rhsScore ) ? -1 : 0;

				// A place without votes at distance 0 scores 0 + 1, as does any farther voted place
				// (1 + 0), so equal scores fall back to the votes to keep the order transitive.
				if( result == 0 )
				{
					result = ( lhsVotes < rhsVotes ) ? 1 : ( lhsVotes > rhsVotes ) ? -1 : 0;
				}
				break;
			}
		}

		return result;
	}
}
