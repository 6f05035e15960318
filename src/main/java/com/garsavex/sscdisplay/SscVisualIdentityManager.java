/*
 * Loads a semicolon-separated color schema from a raw resource on a background thread and answers
 * which visual identity styles a chapter. Until initialize has run and its task has finished, the
 * maps and the default are null and getIdentity returns null. Each row must follow a fixed
 * six-column header. A parsed row is stored as the My Guide or default identity, under its chapter
 * id, or under its icon id. Lookups try the icon id first, then the chapter id, then the default,
 * while the My Guide chapter gets its own identity when one is defined.
 */
package com.garsavex.sscdisplay;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.garsavex.R;
import com.garsavex.helpers.StorageHelper;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SscVisualIdentityManager {
	private static final String SSC_CSV_COLUMN_SEPARATOR = ";";
	private static final String SSC_CSV_COLOR_COMPONENT_SEPARATOR = " ";
	private static final String COLUMN_DESCRIPTION = "description";
	private static final String COLUMN_ID = "id";
	private static final String COLUMN_ICON_ID = "icon id";
	private static final String COLUMN_BACK = "back";
	private static final String COLUMN_FRONT = "front";
	private static final String COLUMN_ICON = "icon";
	/**
	 * The column order here defines both the required header and the index used to read each cell.
	 */
	private static final List<String> SSC_CSV_COLUMNS = Arrays.asList(
			COLUMN_DESCRIPTION,
			COLUMN_ID, 
			COLUMN_ICON_ID,
			COLUMN_BACK,
			COLUMN_FRONT,
			COLUMN_ICON);
	/**
	 * The schema's first line must equal these names joined by ';', checked as an exact string.
	 */
	private static final String SSC_CSV_HEADER = StringUtils.join(
			SscVisualIdentityManager.SSC_CSV_COLUMNS,
			SscVisualIdentityManager.SSC_CSV_COLUMN_SEPARATOR);
	/**
	 * Supplies a letter for each component in color warning messages.
	 */
	private static final char[] ARGB = "ARGB".toCharArray();
	/**
	 * These reserved values in the id column route a row to the default or My Guide slot instead
	 * of the chapter map.
	 */
	private static final int DYNAMIC_CHAPTER_DEFAULT = -200;
	private static final int DYNAMIC_CHAPTER_MY_GUIDE = -100;
	
	/**
	 * Both maps are created and filled by the initialization task and stay null before it runs.
	 */
	private Map<Integer, SscVisualIdentity> mChapterToIdentityMap;
	private Map<Integer, SscVisualIdentity> mIconToIdentityMap;
	private SscVisualIdentity mDefaultIdentity;
	private SscVisualIdentity mMyGuideIdentity;
	
	private SscVisualIdentityManager() {
	}
	
	public static SscVisualIdentityManager getInstance() {
		return LazyHolder.INSTANCE;
	}
	
	/**
	 * Each call starts a new parse that replaces both maps. The default and My Guide identities
	 * are reset only by rows that define them.
	 */
	public void initialize(Context appContext) {
		new InitializeSscVisualIdentities().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, appContext);
	}
	
	/**
	 * The nested holder class creates the instance when getInstance is first called, and class
	 * initialization makes that thread-safe.
	 */
	private static final class LazyHolder {
		private static final SscVisualIdentityManager INSTANCE = new SscVisualIdentityManager();
	}
	
	/**
	 * Rows without a chapter id go to the icon map only when they carry an icon id. Rows with
	 * neither are parsed but stored nowhere, and a duplicate id overwrites the earlier row.
	 */
	private void registerChapterIdentity(SscVisualIdentity identity) {
		Integer chapterId = identity.getChapterId();
		if( chapterId != SscVisualIdentity.NO_CHAPTER_ID ) {
			switch( chapterId ) {
			case DYNAMIC_CHAPTER_MY_GUIDE:
				mMyGuideIdentity = identity;
				break;
			case DYNAMIC_CHAPTER_DEFAULT:
				mDefaultIdentity = identity;
				break;
			default:
				mChapterToIdentityMap.put(chapterId, identity);
			}
			
		} else if( identity.hasIconId() ) {
			mIconToIdentityMap.put(identity.getIconId(), identity);
		}
	}
	
	private static SscVisualIdentity parseIdentity(final String row, final Context appContext) {
		// A limit of -1 keeps trailing empty cells. For example, "Sea;12;;0 0 0;255 255 255;"
		// still splits into six columns, with the empty icon cell at the end.
		final String[] columns = row.split(SSC_CSV_COLUMN_SEPARATOR, -1);
		if( columns.length != SSC_CSV_COLUMNS.size() ) {
			TwLog.e(SscVisualIdentity.class, "Invalid column count. Expected " + SSC_CSV_COLUMNS.size() + ", got " + columns.length + ". Row: " + row);
			return null;
		}
		
		final int chapterId = getInt(columns, COLUMN_ID, SscVisualIdentity.NO_CHAPTER_ID);
		final int iconId = getInt(columns, COLUMN_ICON_ID, SscVisualIdentity.NO_ICON_ID);
		// Only explicit zeros are rejected here. Empty cells give -1 for both ids, which passes
		// this check.
		if( chapterId == 0 && iconId == 0 ) {
			TwLog.w(SscVisualIdentityManager.class, "Skipping identity with undefined chapterId and iconId.");
			return null;
		}
		
		final String name = getString(columns, COLUMN_DESCRIPTION, null);
		if( TextUtils.isEmpty(name) ) {
			TwLog.w(SscVisualIdentityManager.class, "Skipping identity with undefined name.");
			return null;
		}
		
		// An empty color cell yields NO_COLOR. Only a malformed value returns null and drops the
		// row.
		final Integer frontColor = getRgbColor(columns, COLUMN_FRONT, SscVisualIdentity.NO_COLOR);
		if( frontColor == null ) {
			TwLog.w(SscVisualIdentityManager.class, "Skipping identity with invalid front color.");
			return null;
		}
		
		final Integer backColor = getRgbColor(columns, COLUMN_BACK, SscVisualIdentity.NO_COLOR);
		if( backColor == null ) {
			TwLog.w(SscVisualIdentityManager.class, "Skipping identity with invalid back color.");
			return null;
		}
		
		final int iconResId = getIconResId(appContext, columns, COLUMN_ICON);
		
		return new SscVisualIdentity(chapterId, iconId, name, frontColor, backColor, iconResId);
	}
	
	private static int indexOfColumn(String columnName) {
		return SSC_CSV_COLUMNS.indexOf(columnName);
	}
	
	private static List<String> loadRows(Context appContext) {
		final InputStream schemaStream = appContext.getResources().openRawResource(R.raw.ssc_color_schema);
		// Stripping carriage returns lets files with CRLF line endings still match the header
		// exactly.
		final String ssvSchema = StorageHelper.inputStreamToString(schemaStream).replace("\r", "");
		final List<String> allRows = new ArrayList<String>(Arrays.asList(ssvSchema.split("\n")));
		if( allRows.isEmpty() ) {
			TwLog.e(SscVisualIdentityManager.class, "Empty .csv, aborting!");
			return null;
		} else if( !SSC_CSV_HEADER.equals(allRows.get(0)) ) {
			TwLog.e(SscVisualIdentityManager.class, "Invalid .csv format! Expected header: " + SSC_CSV_HEADER + ", instead got: " + allRows.get(0));
			return null;
		}
		
		//remove header
		allRows.remove(0);
		return allRows;
	}
	
	/**
	 * Empty cells return the default after getString's warning. A non-numeric cell logs a warning
	 * and also returns the default. Cells are trimmed first, so " 12 " gives 12.
	 */
	private static int getInt(String[] columns, String columnName, int defaultValue) {
		String cells = getString(columns, columnName, null);
		if( cells != null ) {
			try {
				defaultValue = Integer.valueOf(cells);
			} catch( NumberFormatException e ) {
				TwLog.w(SscVisualIdentityManager.class, "Invalid number format for column " + columnName + " in row: " + Arrays.toString(columns), e);
			}
		}
		return defaultValue;
	}
	
	/**
	 * Trims the cell, and treats an empty result as missing: it logs a warning and returns the
	 * given default.
	 */
	private static String getString(String[] columns, String columnName, String defaultValue) {
		String cells = columns[indexOfColumn(columnName)];
		cells = cells != null ? cells.trim() : null; 
		if( TextUtils.isEmpty(cells) ) {
			TwLog.w(SscVisualIdentityManager.class, "Empty value for column " + columnName + " in row: " + Arrays.toString(columns));
		} else {
			defaultValue = cells;
		}
		return defaultValue;
	}
	
	/**
	 * The cell is not trimmed here, and each component is split on single spaces, so a double
	 * space creates an empty component and rejects the row. "0 128 255" gives opaque alpha with
	 * R=0, G=128, B=255. Four parts are read in ARGB order. Two parts, or a value such as 300,
	 * return null.
	 */
	private static Integer getRgbColor(String[] columns, String columnName, int defaultValue) {
		String cells = columns[indexOfColumn(columnName)];
		int[] components = {255, 0, 0, 0}; //A, R, G, B
		String[] rgbStrings = cells.split(SSC_CSV_COLOR_COMPONENT_SEPARATOR);
		final int componentCount = rgbStrings.length;
		if( componentCount == 1 && rgbStrings[0].isEmpty() ) { //single empty cell
			return defaultValue;
		} else if( componentCount != 3 && componentCount != 4 ) {
			TwLog.w(SscVisualIdentityManager.class, "Invalid color format for column " + columnName + ", expected 3 (RGB) or 4 (ARGB) components, got " + componentCount + ". Row: " + Arrays.toString(columns));
			return null;
		}
		for( int i = 0; i < componentCount; ++i ) {
			int componentValue;
			try {
				componentValue = Integer.valueOf(rgbStrings[i]);
			} catch( NumberFormatException e ) {
				TwLog.w(SscVisualIdentityManager.class, "Invalid ARGB component " + ARGB[i] + " in row: " + Arrays.toString(columns), e);
				return null;
			}
			if( componentValue < 0 || componentValue > 255 ) {
				TwLog.w(SscVisualIdentityManager.class, "ARGB component " + ARGB[i] + " is out of range! Expected [0..255], got " + componentValue + ". Row: " + Arrays.toString(columns));
				return null;
			} else {
				// With three components, each is shifted one slot to the right, so alpha keeps its
				// preset 255.
				int index = componentCount == 4 ? i : i + 1;
				components[index] = componentValue;
			}
		}
		
		return Color.argb(components[0], components[1], components[2], components[3]);
	}
	
	private static int getIconResId(Context appContext, String[] columns, String columnName) {
		String cells = getString( columns, columnName, null);
		if( TextUtils.isEmpty(cells) ) {
			return R.drawable.empty;
		}
		// Looks up a drawable by the cell's text as a resource name. A result of 0 means no such
		// drawable exists.
		int iconResId = appContext.getResources().getIdentifier(cells, "drawable", appContext.getPackageName());
		if( iconResId == 0 ) {
			TwLog.w(SscVisualIdentityManager.class, "Could not find matching drawable resource for column " + columnName + ".in row: " + Arrays.toString(columns));
			iconResId = R.drawable.empty;
		}
		return iconResId;
	}
	
	public SscVisualIdentity getIdentity(int chapterId, int iconId, int guideId) {
		SscVisualIdentity identity;
		// For example, guide 42 makes chapter 1500000042 the My Guide chapter, which falls back to
		// the default identity when no My Guide row exists.
		if( chapterId == 1500000000 + guideId ) {
			//My Guide is a dynamic chapter whose id is derived from the guide id
			identity = mMyGuideIdentity != null ? mMyGuideIdentity : mDefaultIdentity;
		} else { //layered fallback strategy
			// The icon map is tried first, so an icon match overrides a chapter match.
			identity = mIconToIdentityMap != null ? mIconToIdentityMap.get(iconId) : null;
			if( identity == null ) {
				identity = mChapterToIdentityMap != null ? mChapterToIdentityMap.get(chapterId) : null;
			}
			if( identity == null ) {
				identity = mDefaultIdentity;
			}
		}
		return identity;
	}
	
	public boolean isDefaultIdentity(SscVisualIdentity visualIdentity) {
		// Compares references, so an equal but separate instance does not count as the default.
		return (mDefaultIdentity == visualIdentity);
	}
	
	private class InitializeSscVisualIdentities extends AsyncTask<Context, Void, Void> {
		public InitializeSscVisualIdentities() {
			super();
		}
		
		@Override
		protected Void doInBackground(Context... appContext) {
			long start = System.currentTimeMillis();
			Context ctx = appContext[0];
			if( ctx == null ) {
				TwLog.e(getClass(), "Could not initialize SSC visual identities with null context!");
				return null;
			}
			final List<String> allRows = SscVisualIdentityManager.loadRows(ctx);
			if( allRows != null ) {
				final int identityCount = allRows.size();
				int successCount = 0;
				// Capacity is sized to the row count, so neither map needs to grow while it is
				// filled.
				mChapterToIdentityMap = new HashMap<>(identityCount);
				mIconToIdentityMap = new HashMap<>(identityCount);
				for(String row : allRows) {
					SscVisualIdentity identity = SscVisualIdentityManager.parseIdentity(row, ctx);
					if( identity != null ) {
						registerChapterIdentity(identity);
						++successCount;
					}
				}
				// A schema without a row for the default id throws from the background task after
				// every row has been processed.
				if( mDefaultIdentity == null ) {
					throw new IllegalStateException("You must define a default SSC visual identity with ID " + DYNAMIC_CHAPTER_DEFAULT + "!");
				}
				
				// The success count covers every row that parsed, including rows that were stored
				// in no slot or map.
				TwLog.i(getClass(), "Loaded " + successCount + "/" + identityCount + " SSC visual identity definitions in "
						+ (System.currentTimeMillis() - start) + " milliseconds.");
			}
			return null;
		}
		
	}
}
