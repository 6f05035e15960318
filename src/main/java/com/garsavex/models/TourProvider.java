/*
 * ORMLite row for the "TourProviders" table. It is keyed by tour_provider_id and gives that id a
 * display name. A Tour stores the same id in its own tour_provider_id column.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "TourProviders")
public class TourProvider implements Serializable
{
	private static final long serialVersionUID = -8685627439111708971L;
	@DatabaseField(id = true)
	private int tour_provider_id;
	@DatabaseField
	private String name;

	/**
	 * No-argument constructor that ORMLite uses to create rows from query results.
	 */
	@SuppressWarnings("unused")
	public TourProvider()
	{
	}

	public int getTourProviderId()
	{
		return this.tour_provider_id;
	}

	public void setTourProviderId(int tourProviderId)
	{
		this.tour_provider_id = tourProviderId;
	}

	public String getName()
	{
		return this.name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		} else if (!(o instanceof TourProvider))
		{
			return false;
		} else
		{
			TourProvider that = (TourProvider) o;

			if (tour_provider_id != that.tour_provider_id)
			{
				return false;
			} else
			{
				// Two providers are equal only when both the id and the name match.
				return name.equals(that.name);
			}
		}
	}

	@Override
	public int hashCode()
	{
		int result = tour_provider_id;
		result = 31 * result + name.hashCode();
		return result;
	}

}
