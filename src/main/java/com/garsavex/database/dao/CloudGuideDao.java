/*
 * Reads and edits cloud guide rows, which are identified by guide id together with the linked user
 * id rather than by one id column. Each query or update is built into a prepared statement on
 * first use, kept in a field and reused. These statements bind shared SelectArg fields, so every
 * method sets the argument values it needs before running its statement. A linkedUserId or
 * mobileSaleId of 0 stands for "not set", both in the filters and in the clearing updates. Update
 * and delete methods return the library's affected-row count, so 0 means no row met the
 * conditions.
 */
package com.garsavex.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.database.util.CompoundKeyTableUpdater;
import com.garsavex.models.CloudGuide;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

public class CloudGuideDao extends BaseDaoImpl<CloudGuide, Void> {

	/**
	 * Created on the first call to update(CloudGuide) and reused afterwards.
	 */
	private CompoundKeyTableUpdater<CloudGuide> mUpdater;

	/**
	 * Argument holders shared by several statements; a statement reads whatever value was set
	 * last, so each method assigns all the holders it uses before executing.
	 */
	private SelectArg mGuideIdArg = new SelectArg();
	private SelectArg mKeyArg = new SelectArg();
	private SelectArg mUserIdArg = new SelectArg();
	private SelectArg mOriginalUserIdArg = new SelectArg();
	private SelectArg mMobileSaleIdArg = new SelectArg();
	private SelectArg mUserEmailArg = new SelectArg();
	private SelectArg mDownloadedStreetIndex = new SelectArg();
	private SelectArg mDownloadedPhotos = new SelectArg();
	private SelectArg mFacilitiesDownloaded = new SelectArg();

	/**
	 * Prepared statements cached after first use; each stays null until its method has run once.
	 */
	private PreparedQuery<CloudGuide> mQueryByGuideAndUser;
	private PreparedQuery<CloudGuide> mExistsForGuide;
	private PreparedQuery<CloudGuide> mExistsForGuideAndUser;
	private PreparedQuery<CloudGuide> mQueryUnlinkedValueGuides;
	private PreparedQuery<CloudGuide> mQueryValueWithMobileSaleId;
	private PreparedUpdate<CloudGuide> mUpdateLinkToUserAndAddMobileSaleId;
	private PreparedUpdate<CloudGuide> mUpdateSetIsValueAndLinkToUser;
	private PreparedDelete<CloudGuide> mDeleteByGuideAndUser;
	private PreparedUpdate<CloudGuide> mUpdateClearMobileSaleIdForGuideIdAndLinkedUserId;
	private PreparedUpdate<CloudGuide> mUpdateClearMobileSaleIds;
	private PreparedUpdate<CloudGuide> mUpdateDownloadedStreetIndex;
	private PreparedUpdate<CloudGuide> mUpdateDownloadedPhotos;
	private PreparedUpdate<CloudGuide> mUpdateFacilitiesDownloaded;
	private PreparedUpdate<CloudGuide> mUpdateClearUserLinks;
	private PreparedUpdate<CloudGuide> mUpdateSetDeletedTrueByGuideIdAndUserId;
	private PreparedUpdate<CloudGuide> mUpdateSetDeletedFalseByGuideIdAndUserId;
	private PreparedUpdate<CloudGuide> mUpdateStreetIndexDeletedByGuideIdAndUserId;
	private PreparedUpdate<CloudGuide> mUpdatePhotosDeletedByGuideIdAndUserId;
	private PreparedUpdate<CloudGuide> mUpdateSetDeletedFalseForUser;

	public CloudGuideDao(ConnectionSource connectionSource, DatabaseTableConfig<CloudGuide> tableConfig) throws SQLException {
		super(connectionSource, tableConfig);
	}

	public CloudGuideDao(ConnectionSource connectionSource, Class<CloudGuide> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}

	public CloudGuideDao(Class<CloudGuide> dataClass) throws SQLException {
		super(dataClass);
	}

	/**
	 * Delegates to a {@link CompoundKeyTableUpdater}, as this table has no single id column.
	 */
	@Override
	public int update(CloudGuide data) throws SQLException {
		if (mUpdater == null) {
			mUpdater = new CompoundKeyTableUpdater<>(this);
		}
		return mUpdater.update(data);
	}

	/**
	 * Returns the first row matching both the guide id and the linked user id, or null when none
	 * matches.
	 */
	public CloudGuide getForGuideAndUser(int guideId, long userId) throws SQLException {
		mGuideIdArg.setValue(guideId);
		mUserIdArg.setValue(userId);

		if (mQueryByGuideAndUser == null) {
			mQueryByGuideAndUser = queryBuilder().where().eq("guideId", mGuideIdArg).and().eq("linkedUserId", mUserIdArg).prepare();
		}

		return queryForFirst(mQueryByGuideAndUser);
	}

	public boolean existsForGuideAndUser(int guideId, long userId) throws SQLException {
		mGuideIdArg.setValue(guideId);
		mUserIdArg.setValue(userId);

		// A count query limited to one row; any non-zero count means a match exists, e.g. a count
		// of 1 gives true and 0 gives false.
		if (mExistsForGuideAndUser == null) {
			mExistsForGuideAndUser = queryBuilder().setCountOf(true).selectColumns("guideId", "linkedUserId").limit(1l).where()
						.eq("guideId", mGuideIdArg).and().eq("linkedUserId", mUserIdArg).prepare();
		}
		return countOf(mExistsForGuideAndUser) != 0;
	}

	/**
	 * Same check as existsForGuideAndUser, but on guide id alone, whatever user the row is linked
	 * to.
	 */
	public boolean existsForGuide(int guideId) throws SQLException {
		mGuideIdArg.setValue(guideId);

		if (mExistsForGuide == null) {
			mExistsForGuide = queryBuilder().setCountOf(true).selectColumns("guideId").limit(1l).where().eq("guideId", mGuideIdArg)
					.prepare();
		}
		return countOf(mExistsForGuide) != 0;
	}

	public List<CloudGuide> getUnlinkedValueGuides() throws SQLException {
		// Built once from a single Where object whose clauses are combined into one statement,
		// then cached and rerun unchanged on each call, since it takes no arguments.
		if (mQueryUnlinkedValueGuides == null) {
			final Where<CloudGuide, Void> where = queryBuilder().where();
			mQueryUnlinkedValueGuides = where.eq("isValue", true).and(
					where.eq("linkedUserId", 0),
					where.or().eq("mobileSaleId", 0))
					.prepare();
		}

		return query(mQueryUnlinkedValueGuides);
	}

	/**
	 * Sets mobileSaleId to 0 on the row for this guide and linked user and returns how many rows
	 * changed.
	 */
	public int clearMobileSaleId(int guideId, long userId) throws SQLException {
		mGuideIdArg.setValue(guideId);
		mUserIdArg.setValue(userId);

		if (mUpdateClearMobileSaleIdForGuideIdAndLinkedUserId == null) {
			final UpdateBuilder<CloudGuide, Void> updateBuilder = updateBuilder();

			updateBuilder.updateColumnValue("mobileSaleId", 0)
					.where().eq("guideId", mGuideIdArg).and()
					.eq("linkedUserId", mUserIdArg);

			mUpdateClearMobileSaleIdForGuideIdAndLinkedUserId = updateBuilder.prepare();
		}
		// This calls the library's update of a prepared statement, not the compound-key
		// update(CloudGuide) override above.
		return update(mUpdateClearMobileSaleIdForGuideIdAndLinkedUserId);
	}

	/**
	 * Removes the rows for this guide and linked user; the inner call is the library's prepared
	 * delete, not this overload.
	 */
	public int delete(int guideId, long userId) throws SQLException {
		mGuideIdArg.setValue(guideId);
		mUserIdArg.setValue(userId);

		if (mDeleteByGuideAndUser == null) {
			final DeleteBuilder<CloudGuide, Void> deleteBuilder = deleteBuilder();
			deleteBuilder.where().eq("guideId", mGuideIdArg).and().eq("linkedUserId", mUserIdArg);
			mDeleteByGuideAndUser = deleteBuilder.prepare();
		}
		return delete(mDeleteByGuideAndUser);
	}

	/**
	 * Lists value guides whose mobileSaleId is set, i.e. non-zero.
	 */
	public List<CloudGuide> getValueGuidesWithMobileSaleId() throws SQLException {
		if (mQueryValueWithMobileSaleId == null) {
			mQueryValueWithMobileSaleId = queryBuilder().where().eq("isValue", true).and().ne("mobileSaleId", 0).prepare();
		}

		return query(mQueryValueWithMobileSaleId);
	}

	/**
	 * Clears the deleted flag on all of this user's rows. The isDeleted = true filter means the
	 * count covers only rows that actually flip, so a user with no deleted rows gives 0.
	 */
	public int setDeletedFalse(long userId) throws SQLException {
		mUserIdArg.setValue(userId);

		if (mUpdateSetDeletedFalseForUser == null) {
			final UpdateBuilder<CloudGuide, Void> updateBuilder = updateBuilder();
			updateBuilder.updateColumnValue("isDeleted", false)
					.where().eq("isDeleted", true).and().eq("linkedUserId", mUserIdArg);
			mUpdateSetDeletedFalseForUser = updateBuilder.prepare();
		}
		return update(mUpdateSetDeletedFalseForUser);
	}

	public int clearMobileSaleIds() throws SQLException {
		// The ne filter keeps rows already at 0 out of both the update and the returned count.
		if (mUpdateClearMobileSaleIds == null) {
			final UpdateBuilder<CloudGuide, Void> updateBuilder = updateBuilder();
			updateBuilder.updateColumnValue("mobileSaleId", 0).where().ne("mobileSaleId", 0);
			mUpdateClearMobileSaleIds = updateBuilder.prepare();
		}
		return update(mUpdateClearMobileSaleIds);
	}

	/**
	 * Unlinks every linked row by setting linkedUserId to 0 and nulling the email, the same 0 that
	 * the unlinked-guide query and updateSetIsValueAndLinkToUser look for.
	 */
	public int clearUserLinks() throws SQLException {
		if (mUpdateClearUserLinks == null) {
			final UpdateBuilder<CloudGuide, Void> updateBuilder = updateBuilder();
			updateBuilder.updateColumnValue("linkedUserId", 0).updateColumnValue("linkedUserEmail", null)
					.where().ne("linkedUserId", 0);
			mUpdateClearUserLinks = updateBuilder.prepare();
		}
		return update(mUpdateClearUserLinks);
	}

	/**
	 * Marks a guide as a value guide and links it to the given user, email and key, but only on
	 * rows that are still unlinked (linkedUserId 0). If the guide is already linked, nothing
	 * changes and the result is 0.
	 */
	public int updateSetIsValueAndLinkToUser(int guideId, long userId, String userEmail, String key) throws SQLException {
		mGuideIdArg.setValue(guideId);
		mUserIdArg.setValue(userId);
		mUserEmailArg.setValue(userEmail);
		mKeyArg.setValue(key);

		if (mUpdateSetIsValueAndLinkToUser == null) {
			final UpdateBuilder<CloudGuide, Void> updateBuilder = updateBuilder();

			updateBuilder.updateColumnValue("isValue", true)
					.updateColumnValue("linkedUserId", mUserIdArg)
					.updateColumnValue("linkedUserEmail", mUserEmailArg)
					.updateColumnValue("key", mKeyArg)
					.where().eq("guideId", mGuideIdArg).and()
					.eq("linkedUserId", 0);

			mUpdateSetIsValueAndLinkToUser = updateBuilder.prepare();
		}

		return update(mUpdateSetIsValueAndLinkToUser);
	}

	/**
	 * Relinks a guide row from originalUserId to userId and stores the email, mobile sale id and
	 * key. The row is found by guide id and its current linked user, so passing 0 as
	 * originalUserId targets an unlinked row.
	 */
	public int updateLinkToUserAndAddMobileSaleId(int guideId, long originalUserId, long userId, String userEmail, long mobileSaleId, String key)
			throws SQLException {
		mGuideIdArg.setValue(guideId);
		mOriginalUserIdArg.setValue(originalUserId);
		mUserIdArg.setValue(userId);
		mUserEmailArg.setValue(userEmail);
		mMobileSaleIdArg.setValue(mobileSaleId);
		mKeyArg.setValue(key);

		if (mUpdateLinkToUserAndAddMobileSaleId == null) {
			final UpdateBuilder<CloudGuide, Void> updateBuilder = updateBuilder();

			updateBuilder.updateColumnValue("linkedUserId", mUserIdArg)
					.updateColumnValue("linkedUserEmail", mUserEmailArg)
					.updateColumnValue("mobileSaleId", mMobileSaleIdArg)
					.updateColumnValue("key", mKeyArg)
					.where().eq("guideId", mGuideIdArg).and()
					.eq("linkedUserId", mOriginalUserIdArg);

			mUpdateLinkToUserAndAddMobileSaleId = updateBuilder.prepare();
		}

		return update(mUpdateLinkToUserAndAddMobileSaleId);
	}

	/**
	 * Stamps the current time as the street index download time on every row for this guide,
	 * whatever user it is linked to. The date is set on each call, so the reused statement always
	 * writes the time of that call.
	 */
	public int updateStreetIndexDownloaded(int guideId) throws SQLException {
		mGuideIdArg.setValue(guideId);
		mDownloadedStreetIndex.setValue(new Date());

		if (mUpdateDownloadedStreetIndex == null) {
			final UpdateBuilder<CloudGuide, Void> updateBuilder = updateBuilder();
			updateBuilder.updateColumnValue("lastDownloadedStreetIndex", mDownloadedStreetIndex)
					.where().eq("guideId", mGuideIdArg);
			mUpdateDownloadedStreetIndex = updateBuilder.prepare();
		}
		return update(mUpdateDownloadedStreetIndex);
	}

	/**
	 * Like updateStreetIndexDownloaded, but stamps the photo download time.
	 */
	public int updatePhotosDownloaded(int guideId) throws SQLException {
		mGuideIdArg.setValue(guideId);
		mDownloadedPhotos.setValue(new Date());

		if (mUpdateDownloadedPhotos == null) {
			final UpdateBuilder<CloudGuide, Void> updateBuilder = updateBuilder();
			updateBuilder.updateColumnValue("lastDownloadedPhotos", mDownloadedPhotos)
					.where().eq("guideId", mGuideIdArg);
			mUpdateDownloadedPhotos = updateBuilder.prepare();
		}
		return update(mUpdateDownloadedPhotos);
	}

	/**
	 * Like updateStreetIndexDownloaded, but stamps the facilities download time.
	 */
	public int updateFacilitiesDownloaded(int guideId) throws SQLException {
		mGuideIdArg.setValue(guideId);
		mFacilitiesDownloaded.setValue(new Date());

		if (mUpdateFacilitiesDownloaded == null) {
			final UpdateBuilder<CloudGuide, Void> updateBuilder = updateBuilder();
			updateBuilder.updateColumnValue("lastDownloadedFacilities", mFacilitiesDownloaded)
					.where().eq("guideId", mGuideIdArg).prepare();
			mUpdateFacilitiesDownloaded = updateBuilder.prepare();
		}
		return update(mUpdateFacilitiesDownloaded);
	}

	/**
	 * Flags the row for this guide and user as deleted. Rows already flagged are excluded by the
	 * filter, so a second call returns 0.
	 */
	public int setDeletedTrue(int guideId, long userId) throws SQLException {
		mGuideIdArg.setValue(guideId);
		mUserIdArg.setValue(userId);

		if (mUpdateSetDeletedTrueByGuideIdAndUserId == null) {
			final UpdateBuilder<CloudGuide, Void> updateBuilder = updateBuilder();
			updateBuilder.updateColumnValue("isDeleted", true)
					.where().eq("isDeleted", false).and()
					.eq("guideId", mGuideIdArg).and()
					.eq("linkedUserId", mUserIdArg);
			mUpdateSetDeletedTrueByGuideIdAndUserId = updateBuilder.prepare();
		}
		return update(mUpdateSetDeletedTrueByGuideIdAndUserId);
	}

	/**
	 * Reverses setDeletedTrue for one guide and user; it only touches a row that is currently
	 * flagged, otherwise it returns 0.
	 */
	public int setDeletedFalse(int guideId, long userId) throws SQLException {
		mGuideIdArg.setValue(guideId);
		mUserIdArg.setValue(userId);

		if (mUpdateSetDeletedFalseByGuideIdAndUserId == null) {
			final UpdateBuilder<CloudGuide, Void> updateBuilder = updateBuilder();
			updateBuilder.updateColumnValue("isDeleted", false)
					.where().eq("isDeleted", true).and()
					.eq("guideId", mGuideIdArg).and()
					.eq("linkedUserId", mUserIdArg);
			mUpdateSetDeletedFalseByGuideIdAndUserId = updateBuilder.prepare();
		}
		return update(mUpdateSetDeletedFalseByGuideIdAndUserId);
	}

	/**
	 * Writes null into the photo download time on every row for this guide, undoing
	 * updatePhotosDownloaded regardless of the linked user.
	 */
	public int updatePhotosDeleted(int guideId) throws SQLException {
		mGuideIdArg.setValue(guideId);

		if (mUpdatePhotosDeletedByGuideIdAndUserId == null) {
			final UpdateBuilder<CloudGuide, Void> updateBuilder = updateBuilder();
			updateBuilder.updateColumnValue("lastDownloadedPhotos", null)
					.where().eq("guideId", mGuideIdArg);
			mUpdatePhotosDeletedByGuideIdAndUserId = updateBuilder.prepare();
		}

		return update(mUpdatePhotosDeletedByGuideIdAndUserId);
	}

	/**
	 * Writes null into the street index download time on every row for this guide, undoing
	 * updateStreetIndexDownloaded.
	 */
	public int updateStreetIndexDeleted(int guideId) throws SQLException {
		mGuideIdArg.setValue(guideId);

		if (mUpdateStreetIndexDeletedByGuideIdAndUserId == null) {
			final UpdateBuilder<CloudGuide, Void> updateBuilder = updateBuilder();
			updateBuilder.updateColumnValue("lastDownloadedStreetIndex", null)
					.where().eq("guideId", mGuideIdArg);
			mUpdateStreetIndexDeletedByGuideIdAndUserId = updateBuilder.prepare();
		}

		return update(mUpdateStreetIndexDeletedByGuideIdAndUserId);
	}

	/**
	 * Builds a new query on each call with the guide id as a direct value instead of a cached
	 * SelectArg; returns the first row for the guide, or null if there is none.
	 */
	public CloudGuide first(int guideId) throws SQLException {
		return queryBuilder().where().eq("guideId", guideId).queryForFirst();
	}

}
