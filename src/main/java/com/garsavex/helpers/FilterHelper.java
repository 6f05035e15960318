/*
 * Keeps the objects whose filter strings contain a trimmed, case-insensitive search text and
 * orders them by how well they match. Primary prefix matches come first in input order, then other
 * primary matches in reverse input order, then secondary-string matches in input order. A null or
 * empty list or filter gives the immutable Collections.EMPTY_LIST; any other call returns a new
 * ArrayList.
 */
package com.garsavex.helpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FilterHelper
{
	private FilterHelper()
	{
	}

	public static < T extends Filterable > List< T > filterList( List< T > listToFilter, final String filterString )
	{
		if( listToFilter == null || listToFilter.isEmpty() )
		{
			return Collections.EMPTY_LIST;
		}

		final String lowerCaseFilter = filterString == null ? null : filterString.trim().toLowerCase();
		if( filterString == null || filterString.isEmpty() )
		{
			return Collections.EMPTY_LIST;
		}

		ArrayList< T > filteredList = new ArrayList<>();
		ArrayList< T > tmpPoorMatchFilteredList = new ArrayList<>();

		for( T currObject : listToFilter )
		{
			if( currObject == null )
			{
				continue;
			}

			String temp = currObject.getFilterString();
			if( temp != null )
			{
				temp = temp.toLowerCase();
				// Example with filter "ber": "Berlin" matches at 0 as a prefix, "Uberlingen"
				// matches at 1 as a poor match; the secondary string is checked only when the
				// primary is null or lacks the text.
				int lowIndex = temp.indexOf( lowerCaseFilter );
                if( lowIndex == 0 )
                {
                    filteredList.add( currObject );
                    continue;
                }
                else if( lowIndex != -1 )
				{
					// put poor matches in front of the secondary string matches
					tmpPoorMatchFilteredList.add( 0, currObject );
					continue;
				}
			}

			temp = currObject.getSecondaryFilterString();
			if( temp == null )
			{
				continue;
			}

			temp = temp.toLowerCase();
			if( temp.contains( lowerCaseFilter ) )
			{
				tmpPoorMatchFilteredList.add( currObject );
			}
		}

		// put poor matches at the end of the filteredList, after the prefix matches
		filteredList.addAll( tmpPoorMatchFilteredList );

		return filteredList;
	}

	public interface Filterable
	{
		String getFilterString();

		String getSecondaryFilterString();
	}
}
