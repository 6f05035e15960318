package com.garsavex.map.provider;

import android.content.Context;

import com.garsavex.helpers.UserSharedPreferences;

/**
 * Factory class for acquiring the preferred implementation
 * of {@link MapProvider}.
 * <p>
 * Only one MapProvider may be active at any one time.</p>
 *
 */
public final class MapProviderFactory
{
	/**
	 * This is volatile, but getMapProvider is not synchronized. Only the write goes through the
	 * synchronized setter, so two threads calling at the same time may each create a provider.
	 */
	private static volatile MapProvider mCurrentProvider;

	private MapProviderFactory()
	{
		//note that we are NOT to be instantiated
	}

	/**
	 * Gets the MapProvider implementation selected in the user's preferences.
	 * <p>
	 * If the current provider is of a different kind than the selected one, it is destroyed.
	 * A new provider is created whenever there is no current provider or it has been destroyed.</p>
	 *
	 * @param context Context used to read the preferences and to create the provider.
	 * @return the current MapProvider
	 */

	public static MapProvider getMapProvider(Context context)
	{
		if (context == null)
		{
			throw new NullPointerException("The context you pass here must not be null!");
		}

		MapProviderName currentPreferredProvider;

		UserSharedPreferences sharedPreferences = new UserSharedPreferences(context);

		currentPreferredProvider = sharedPreferences.getMapProviderName();

		if (mCurrentProvider != null)
		{
			// Only a live provider of a different kind is destroyed. A provider that is already
			// destroyed is never destroyed twice and is dropped just below.
			if (!mCurrentProvider.isDestroyed() && !mCurrentProvider.getProviderName().equals(currentPreferredProvider))
			{
				mCurrentProvider.destroy();
			}

			// This covers providers destroyed here and those destroyed elsewhere, so either kind
			// is replaced on this call.
			if (mCurrentProvider.isDestroyed())
			{
				mCurrentProvider = null;
			}
		}

		if (mCurrentProvider == null)
		{
			// A null preference value makes the switch throw a NullPointerException instead of
			// NoProviderSelectedException. The default branch only catches enum values without a
			// case.
			switch (currentPreferredProvider)
			{
				case ZENTATEC:
					// The caller's context is passed on, and the MapProvider constructor itself
					// keeps only its application context.
					setCurrentProvider(new SkobblerMapProvider(context));
					break;

				case OSMDROID:
					setCurrentProvider(new OSMDroidMapProvider(context));
					break;

				default:
					throw new NoProviderSelectedException();
			}
		}

		return mCurrentProvider;
	}

	private static synchronized void setCurrentProvider(MapProvider mapProvider)
	{
		mCurrentProvider = mapProvider;
	}

	/**
	 * A list of all possible MapProvider implementations that may be preferred for
	 * use as a result of a call to {@link #getMapProvider(Context)}.
	 */
	public enum MapProviderName
	{
		OSMDROID(1),
		ZENTATEC(2);

		/**
		 * Only the id is stored per constant. The preferences store name(), not this id.
		 */
		private int mId;

		MapProviderName(int id)
		{
			mId = id;
		}

		public int getId()
		{
			return mId;
		}
	}

	private static class NoProviderSelectedException extends IllegalStateException
	{
		private static final long serialVersionUID = 156427078416794544L;

		@Override
		public String getMessage()
		{
			return "No provider was selected! Make sure the key \"default_map_provider_name\" has been set in config_common.xml and that it matches one of the members of the MapProviderName enum!}";
		}
	}

	public static void setConfiguredMapProviderName(Context context, MapProviderFactory.MapProviderName mapProviderName)
	{
		UserSharedPreferences sharedPreferences = new UserSharedPreferences(context.getApplicationContext());

		// The enum name is stored, so renaming a constant breaks reading back values saved
		// earlier.
		sharedPreferences.setMapProviderName(mapProviderName.name());
	}

	public static MapProviderFactory.MapProviderName getSelectedMapProviderName(Context context)
	{
		UserSharedPreferences sharedPreferences = new UserSharedPreferences(context.getApplicationContext());

		return sharedPreferences.getMapProviderName();
	}
}
