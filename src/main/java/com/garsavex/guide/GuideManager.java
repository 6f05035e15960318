/*
 * Keeps the app's picture of which guides and package deals the user has. It draws on the local
 * guide database, server listings cached in memory and on disk, and the server's mobile sales.
 * Every update path (sync up, sync down, restore, acquire, retry of queued sales, listing refresh)
 * first writes rows or caches, then rebuilds the GuideList or PackageList, stores it in a volatile
 * field and posts it on the EventBus. Results and failures mostly reach callers as EventBus
 * events, and each blocking method has an Async twin that starts a task on AsyncTask's thread
 * pool. initialize must run first, since it sets the context, directories, preferences and the
 * mGks value used for row keys.
 */
package com.garsavex.guide;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Xml;

import com.garsavex.AppState;
import com.garsavex.R;
import com.garsavex.account.User;
import com.garsavex.account.UserAccountManager;
import com.garsavex.billing.InAppPurchaseInformation;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseHelper;
import com.garsavex.database.GuideProductType;
import com.garsavex.database.dao.CloudGuideDao;
import com.garsavex.database.dao.CloudGuideLanguageDao;
import com.garsavex.helpers.Base64;
import com.garsavex.helpers.Base64DecoderException;
import com.garsavex.helpers.FileHelper;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.helpers.Pair;
import com.garsavex.helpers.StorageHelper;
import com.garsavex.helpers.StorageManager;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.CloudGuide;
import com.garsavex.models.CloudGuideLanguage;
import com.garsavex.models.Language;
import com.garsavex.models.MobilePurchaseType;
import com.garsavex.models.PackageDeal;
import com.garsavex.models.TransientGuide;
import com.garsavex.network.LinkMobileSaleRequest;
import com.garsavex.network.LinkMobileSaleResponse;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.ServerConfig;
import com.garsavex.network.api.APIResponse;
import com.garsavex.network.api.AddMobileSaleRequest;
import com.garsavex.network.api.AddMobileSaleResponse;
import com.garsavex.network.api.GetListedGuidesRequest;
import com.garsavex.network.api.GetListedGuidesResponse;
import com.garsavex.network.api.GetListedPackagesRequest;
import com.garsavex.network.api.GetListedPackagesResponse;
import com.garsavex.network.api.GetMobileSalesRequest;
import com.garsavex.network.api.GetMobileSalesResponse;
import com.garsavex.network.api.RestorePurchasesRequest;
import com.garsavex.network.api.RestorePurchasesResponse;
import com.garsavex.notification.crm.EventBasedDiscountHandler;
import com.garsavex.notification.crm.NoGuideReminderHandler;
import com.garsavex.singleguideapp.SingleGuideAppUtils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Singleton whose lists are swapped whole through volatile fields: each list is fully built before
 * it is assigned, so a reader on another thread sees either the old list or the new one.
 */
public class GuideManager {

    /**
     * Returns the single instance held by LazyHolder; creating it does no setup, so initialize
     * must still be called before anything else.
     */
    public static GuideManager getInstance() {
        return LazyHolder.INSTANCE;
    }

    /**
     * Must run once before any other method: the context, directories and preferences set here are
     * later used without null checks. Only the application context is kept, so passing an Activity
     * does not tie the singleton to it.
     */
    public void initialize(Context context) {
        mApplicationContext = context.getApplicationContext();

        File storageRoot = StorageManager.getInstance().getInternalFilesDir();

        // Each cache directory is created only when missing; a failed mkdir is logged but not
        // fatal, and later reads and writes under it go through FileHelper with no further check
        // here.
        mPackageListRoot = new File(storageRoot, PACKAGE_LIST_ROOT);
        if (!mPackageListRoot.exists()) {
            boolean packageListRootCreated = mPackageListRoot.mkdir();
            if (!packageListRootCreated) {
                TwLog.e(getClass(), "Could not access storage for cached package lists!");
            }
        }

        mGuideListRoot = new File(storageRoot, GUIDE_LIST_ROOT);
        if (!mGuideListRoot.exists()) {
            boolean guideListRootCreated = mGuideListRoot.mkdir();
            if (!guideListRootCreated) {
                TwLog.e(getClass(), "Could not access storage for cached guide lists!");
            }
        }

        mPendingMobileSalesRoot = new File(storageRoot, PENDING_MOBILE_SALES_ROOT);
        if (!mPendingMobileSalesRoot.exists()) {
            boolean pendingMobileSalesRootCreated = mPendingMobileSalesRoot.mkdir();
            if (!pendingMobileSalesRootCreated) {
                TwLog.e(getClass(), "Could not access storage for cached pending mobile sales!");
            }
        }

        // Holds the guide order per user, the last down-sync time and per-user server timestamps;
        // clearData removes every key in it.
        mGuideManagerSharedPreferences = mApplicationContext.getSharedPreferences(GUIDE_MANAGER_SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);

        try {
            // The string-array resource is joined with no separator and Base64-decoded; the result
            // is used only as the prefix of the text digested by calculateGuideKey. On a decoder
            // error mGks stays null and each later key calculation throws IllegalStateException.
            String base64GksValue = StringUtils.join(context.getResources().getStringArray(R.array.g_k_s), "");
            mGks = new String(Base64.decode(base64GksValue));
        } catch (Base64DecoderException e) {
            TwLog.e(getClass(), "Could not initialize!", e);
            e.printStackTrace();
        }
    }

    /**
     * Reads the volatile field once into a local, so a concurrent update cannot swap the list
     * between the null check and the return. When no list exists yet, it is built synchronously on
     * the calling thread, with database and file I/O, for the signed-in user and the app language.
     */
    public GuideList getCurrentGuideList() {
        GuideList result = mCurrentGuideList;
        if (result != null) {
            return result;
        } else {
            // Return the updated guide list.
            long userId = UserAccountManager.getInstance().getSignedInUserId();
            Language language = LanguageManager.getInstance().getAppLanguage();
            // Update guide list sets the current guide list in memory.
            result = updateGuideList(userId, language);
            return result;
        }
    }

    /**
     * Writes are synchronized while reads go through the volatile field without a lock; the lock
     * only orders concurrent writers.
     */
    private synchronized void setCurrentGuideList(GuideList guideList) {
        mCurrentGuideList = guideList;
    }

    private synchronized void setCurrentPackageList(PackageList packageList) {
        mCurrentPackageList = packageList;
    }

    /**
     * Same lazy pattern as getCurrentGuideList; updatePackageList has no failure return, so once
     * it completes the field is set.
     */
    public PackageList getCurrentPackageList() {
        PackageList result = mCurrentPackageList;
        if (result != null) {
            return result;
        } else {
            // Return the updated package list.
            long userId = UserAccountManager.getInstance().getSignedInUserId();
            Language language = LanguageManager.getInstance().getAppLanguage();
            // Update package list sets the current package list in memory.
            result = updatePackageList(userId, language);
            return result;
        }
    }

    /**
     * Builds the key by digesting mGks followed by the guide ID, the linked user ID and the value
     * flag as text, using KEY_ALGORITHM through StringUtils.digest. For guide 12, user 0 and a
     * value guide, mGks is followed by "120true"; linking the row to user 44 makes it "1244true".
     * Every change of link or value flag therefore needs a new key, which is why callers recompute
     * it after each such change.
     */
    public String calculateGuideKey(final CloudGuide guide) {
        if (mGks == null) {
            throw new IllegalStateException("You must call initialize before calling this method!");
        }

        try {
            return StringUtils
                    .digest(mGks + guide.getGuideId() + guide.getLinkedUserId() + guide.isValue(), KEY_ALGORITHM);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("Could not calculate key for guide: " + guide, e);
        }
    }

    /**
     * Rebuilds the whole guide list from the cached server listing for the language plus every
     * CloudGuide and CloudGuideLanguage row. It stores the list as current, saves the updated
     * guide order and posts GuideListUpdatedEvent. My Guides gets rows the user owns or has
     * downloaded; All Guides gets listed guides not already in My Guides, so no guide ID appears
     * in both sections.
     */
    public GuideList updateGuideList(final long userId, final Language language) {
        long start = System.currentTimeMillis();

        final List<TransientGuide> listedGuides = getCachedServerListedGuides(language);

        List<CloudGuide> allUserGuides;
        List<CloudGuideLanguage> allUserGuideLanguages;
        try {
            DatabaseHelper helper = DBHelperFactory.getHelper();
            allUserGuides = helper.getCloudGuideDao().queryForAll();
            allUserGuideLanguages = helper.getCloudGuideLanguageDao().queryForAll();
        } catch (java.sql.SQLException e) {
            TwLog.e(getClass(), "Could not build guide list!");
            return NULL_GUIDE_LIST;
        }

        int listedGuideIdsCount = listedGuides.size();
        // Lookup by guide ID; if the listing holds an ID twice, the later entry is the one kept in
        // this map.
        Map<Integer, TransientGuide> listedGuideIdToListedGuideMap = new HashMap<>(listedGuideIdsCount);
        for (int i = 0; i < listedGuideIdsCount; i++) {
            TransientGuide listedGuide = listedGuides.get(i);
            listedGuideIdToListedGuideMap.put(listedGuide.getGuideId(), listedGuide);
        }

        int allUserGuideLanguagesCount = allUserGuideLanguages.size();
        Map<Integer, CloudGuideLanguage> guideIdToGuideLanguageMap = new HashMap<>(allUserGuideLanguagesCount);
        // Only language rows for the requested language are kept, so a guide downloaded only in
        // another language counts as not downloaded here.
        for (CloudGuideLanguage cloudGuideLanguage : allUserGuideLanguages) {
            if (language == cloudGuideLanguage.getLanguage()) {
                guideIdToGuideLanguageMap.put(cloudGuideLanguage.getGuideId(), cloudGuideLanguage);
            }
        }

        List<CloudGuide> myGuides = new ArrayList<>();

        // Handle guides that are linked to the user.
        Set<Integer> addedGuideIds = new HashSet<>();
        // Value rows of this user marked deleted are set aside: they stay out of My Guides, but
        // their linked user and value flag are reused below if the guide is still listed.
        Map<Integer, CloudGuide> deletedGuidesForGuideId = new HashMap<>();
        // Emails are collected from every row of a guide ID, including rows linked to other users,
        // before any filtering, so each My Guides model gets every linked email stored for that
        // guide ID on this device.
        Map<Integer, List<String>> emailsForGuideId = new HashMap<>();

        for (final Iterator<CloudGuide> i = allUserGuides.iterator(); i.hasNext(); ) {
            CloudGuide guide = i.next();
            int guideId = guide.getGuideId();

            // Collect linked user emails.
            List<String> emails = emailsForGuideId.get(guideId);
            if (emails == null) {
                emails = new ArrayList<>();
                emailsForGuideId.put(guideId, emails);
            }
            emails.add(guide.getLinkedUserEmail());

            // The row is removed from allUserGuides, so the later passes only see rows not yet
            // claimed. With userId 0 this pass also takes every unlinked value row, since its
            // linked user ID is 0 too.
            if (guide.isValue() && userId == guide.getLinkedUserId()) {
                i.remove();
                if (guide.isDeleted()) {
                    deletedGuidesForGuideId.put(guideId, guide);
                } else {
                    addedGuideIds.add(guideId);
                    myGuides.add(guide);
                }
            }
        }

        // Handle guides that are not linked to any user, but are value guides or have been downloaded.
        for (final Iterator<CloudGuide> i = allUserGuides.iterator(); i.hasNext(); ) {
            CloudGuide guide = i.next();
            int guideId = guide.getGuideId();

            // Second pass: an unlinked row claims its guide ID if it is a value row, or if its
            // guide has a language row with a download date; the first row to do so wins, because
            // the ID then enters addedGuideIds.
            if (guide.getLinkedUserId() == 0 && !addedGuideIds.contains(guideId)) {

                if (guide.isValue()) {
                    i.remove();
                    addedGuideIds.add(guideId);
                    myGuides.add(guide);
                } else {
                    CloudGuideLanguage cloudGuideLanguage = guideIdToGuideLanguageMap.get(guideId);
                    if (cloudGuideLanguage != null && cloudGuideLanguage.getLastDownloadedGuide() != null) {
                        i.remove();
                        addedGuideIds.add(guideId);
                        myGuides.add(guide);
                    }
                }
            }
        }

        // Without a signed in user, also show the remaining listed guides.
        if (userId == 0) {
            for (final CloudGuide guide : allUserGuides) {
                int guideId = guide.getGuideId();
                if (listedGuideIdToListedGuideMap.containsKey(guideId) && !guide.isDeleted() && !addedGuideIds.contains(guideId)) {

                    if (guide.isValue()) {
                        addedGuideIds.add(guideId);
                        myGuides.add(guide);
                    } else {
                        CloudGuideLanguage cloudGuideLanguage = guideIdToGuideLanguageMap.get(guideId);
                        if (cloudGuideLanguage != null && cloudGuideLanguage.getLastDownloadedGuide() != null) {
                            addedGuideIds.add(guideId);
                            myGuides.add(guide);
                        }
                    }
                }
            }
        }

        // Sort guides by order.
        List<Integer> userGuideOrderList = getUserGuideOrder(userId);
        updateGuideOrder(userGuideOrderList, myGuides);
        sortGuidesByOrder(myGuides, userGuideOrderList);

        List<GuideDataModel> myGuidesDataModels = new ArrayList<>(myGuides.size());
        List<GuideDataModel> allGuidesDataModels = new ArrayList<>(listedGuides.size());
        Map<String, GuideDataModel> inAppProductIdToGuideMap = new HashMap<>(listedGuideIdsCount);
        Map<Integer, GuideDataModel> guideIdToGuideMap = new HashMap<>(listedGuideIdsCount);

        List<String> guideNamesInMyGuides = new ArrayList<>(myGuides.size());
        for (int i = 0; i < myGuides.size(); i++) {
            CloudGuide guide = myGuides.get(i);
            // Street index and photo dates come from the CloudGuide row, while the guide content
            // date comes from the language row below.
            Date lastDownloadedStreetIndex = guide.getLastDownloadedStreetIndex();
            Date lastDownloadedPhotos = guide.getLastDownloadedPhotos();
            Date lastDownloadedFacilities = guide.getLastDownloadedFacilities();
            GuideProductType cloudGuideProductType = null;
            Date lastDownloadedGuide = null;
            String cloudGuideName = null;

            int guideId = guide.getGuideId();

            TransientGuide listedGuide = listedGuideIdToListedGuideMap.get(guideId);

            CloudGuideLanguage cloudGuideLanguage = guideIdToGuideLanguageMap.get(guideId);
            // A language row for this language means the guide content was downloaded. Without
            // one, both the guide date and the facilities date are reported as null, the name
            // falls back to the stored fallback name, and the product type comes from the listing,
            // if any.
            if (cloudGuideLanguage != null) {
                // The guide has been downloaded.
                lastDownloadedGuide = cloudGuideLanguage.getLastDownloadedGuide();
                cloudGuideName = cloudGuideLanguage.getName();
                cloudGuideProductType = cloudGuideLanguage.getProductType();
            } else {
                // The guide has not yet been downloaded.
                lastDownloadedGuide = null;
                lastDownloadedFacilities = null;
                cloudGuideName = guide.getFallbackName();
                if (listedGuide != null) {
                    cloudGuideProductType = listedGuide.getProductType();
                }
            }

            // The listing name takes precedence over the language row's name and over the fallback
            // name. Example: fallback "Old", downloaded name "Local" and listed name "Server" give
            // "Server"; an unlisted guide that was never downloaded gives "Old".
            if (listedGuide != null) {
                // The guide is currently being listed on the server and so we get the name.
                cloudGuideName = listedGuide.getName();
            }

            guideNamesInMyGuides.add(cloudGuideName);

            GuideDataModel guideDataModel = new GuideDataModel(
                    guideId,
                    language,
                    guide.getLocationType(),
                    cloudGuideProductType,
                    cloudGuideName,
                    guide.getLinkedUserId(),
                    guide.isValue(),
                    guide.isDeleted(),
                    lastDownloadedGuide,
                    lastDownloadedFacilities,
                    lastDownloadedStreetIndex,
                    lastDownloadedPhotos,
                    emailsForGuideId.get(guideId),
                    listedGuide
            );

            guideIdToGuideMap.put(guideId, guideDataModel);

            // Only entries with a listing have an in-app product ID to index.
            if (listedGuide != null) {
                inAppProductIdToGuideMap.put(listedGuide.getInAppProductId(), guideDataModel);
            }

            myGuidesDataModels.add(guideDataModel);
        }

        // Handle all listed guides which are not linked to the user.
        for (final TransientGuide listedGuide : listedGuides) {
            int guideId = listedGuide.getGuideId();
            if (!addedGuideIds.contains(guideId)) {

                CloudGuide deleteData = deletedGuidesForGuideId.get(guideId);
                GuideDataModel guideDataModel;
                if (deleteData != null) {
                    guideDataModel = new GuideDataModel(
                            guideId,
                            language,
                            listedGuide.getLocationType(),
                            listedGuide.getProductType(),
                            listedGuide.getName(),
                            deleteData.getLinkedUserId(),
                            deleteData.isValue(),
                            true,
                            null,
                            null,
                            null,
                            null,
                            Collections.<String>emptyList(),
                            listedGuide
                    );
                } else {
                    guideDataModel = new GuideDataModel(
                            guideId,
                            language,
                            listedGuide.getLocationType(),
                            listedGuide.getProductType(),
                            listedGuide.getName(),
                            -1,
                            true,
                            false,
                            null,
                            null,
                            null,
                            null,
                            Collections.<String>emptyList(),
                            listedGuide
                    );
                }

                guideIdToGuideMap.put(guideId, guideDataModel);
                allGuidesDataModels.add(guideDataModel);
            }
        }

        GuideList guideList = new DefaultGuideList(
                userId,
                allGuidesDataModels,
                myGuidesDataModels,
                guideIdToGuideMap,
                inAppProductIdToGuideMap
        );

        // Saved here so that the IDs updateGuideOrder added or dropped persist for this user.
        setUserGuideOrder(userId, userGuideOrderList);
        setCurrentGuideList(guideList);

        int allGuidesCount = allGuidesDataModels.size();
        int myGuidesCount = myGuidesDataModels.size();

        TwLog.i(getClass(), "Updated guide list for userId " + userId + " in " +
                (System.currentTimeMillis() - start) + " milliseconds. " + (allGuidesCount + myGuidesCount) +
                " guides in total, " + myGuidesCount + " in My Guides, " + allGuidesCount + " in All Guides.\n" +
                "New My Guides section: " + guideNamesInMyGuides
        );

        // Posted on the calling thread; subscribers receive the same instance that has just been
        // stored as current.
        EventBus.getDefault().post(new GuideListUpdatedEvent(guideList));

        return guideList;
    }

    /**
     * Starts an UpdateGuideListTask on AsyncTask's shared thread pool and returns at once; tasks
     * on that pool can overlap, and whichever list is stored last stays current.
     */
    public void updateGuideListAsync(final long userId, final Language language) {
        new UpdateGuideListTask(userId, language).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds the package list from cached listed deals and cached package sales. Both are fresh
     * copies, so the iterator removals below leave the caches intact; when nothing is cached, the
     * immutable empty list has no element whose removal could be reached. Selection mirrors
     * updateGuideList without value or deleted checks: this user's sales, then unlinked sales,
     * then (when signed out) any other sale, one per coupon ID, then listed deals with no sale.
     */
    public PackageList updatePackageList(final long userId, final Language language) {
        List<PackageDeal> listedPackages = getCachedServerListedPackages(language);
        List<PackageMobileSale> allUserPackages = getCachedPackageMobileSales(language);

        int listedPackageCount = listedPackages.size();
        Map<Integer, PackageDeal> couponIdToListedPackageMap = new HashMap<>(listedPackageCount);
        Map<Integer, PackageDataModel> couponIdToPackageMap = new HashMap<>(listedPackageCount);
        Map<String, PackageDataModel> inAppProductIdToPackageMap = new HashMap<>(listedPackageCount);
        for (int i = 0; i < listedPackageCount; i++) {
            PackageDeal listedPackage = listedPackages.get(i);
            couponIdToListedPackageMap.put(listedPackage.getCouponId(), listedPackage);
        }

        List<PackageMobileSale> myPackages = new ArrayList<>();
        Set<Integer> addedPackageIds = new HashSet<>();
        // Emails are gathered per coupon ID from every sale before filtering, as for guides.
        Map<Integer, List<String>> emailsForPackageId = new HashMap<>();

        // Handle IDs that are linked to the user.
        for (final Iterator<PackageMobileSale> i = allUserPackages.iterator(); i.hasNext(); ) {
            PackageMobileSale cloudPackage = i.next();
            int couponId = cloudPackage.getCouponId();

            // Collect linked user emails.
            List<String> emails = emailsForPackageId.get(couponId);
            if (emails == null) {
                emails = new ArrayList<>();
                emailsForPackageId.put(couponId, emails);
            }
            emails.add(cloudPackage.getLinkedUserEmail());

            if (userId == cloudPackage.getLinkedUserId()) {
                i.remove();
                addedPackageIds.add(couponId);
                myPackages.add(cloudPackage);
            }
        }

        // Handle IDs that are not linked to any user.
        for (final Iterator<PackageMobileSale> i = allUserPackages.iterator(); i.hasNext(); ) {
            PackageMobileSale cloudPackage = i.next();
            int couponId = cloudPackage.getCouponId();

            // Unlike the guide pass, every unlinked sale is taken, whatever its coupon's listing
            // or download state.
            if (cloudPackage.getLinkedUserId() == 0 && !addedPackageIds.contains(couponId)) {
                i.remove();
                addedPackageIds.add(couponId);
                myPackages.add(cloudPackage);
            }
        }

        // Without a signed in user, also add the remaining packages.
        if (userId == 0) {
            for (final PackageMobileSale cloudPackage : allUserPackages) {
                int couponId = cloudPackage.getCouponId();

                if (!addedPackageIds.contains(couponId)) {
                    addedPackageIds.add(couponId);
                    myPackages.add(cloudPackage);
                }
            }
        }

        List<PackageDataModel> allPackagesDataModels = new ArrayList<>(myPackages.size());

        // If several entries are promoted, the last one built wins; sales are processed before
        // unsold listed deals, so a promoted unsold deal replaces a promoted sold one.
        PackageDataModel promotedPackageDataModel = null;

        for (int i = 0; i < myPackages.size(); i++) {
            PackageMobileSale cloudPackage = myPackages.get(i);
            int couponId = cloudPackage.getCouponId();

            PackageDeal listedPackage = couponIdToListedPackageMap.get(couponId);
            boolean isPromotedPackage = listedPackage != null && listedPackage.isPromotedPackageDeal();
            // The listing's product title wins over the sale's stored name whenever the coupon is
            // listed.
            PackageDataModel packageDataModel = new PackageDataModel(
                    couponId,
                    language,
                    listedPackage != null ? listedPackage.getProductTitle() : cloudPackage.getName(),
                    cloudPackage.getLinkedUserId(),
                    emailsForPackageId.get(couponId),
                    cloudPackage.getNotification(),
                    cloudPackage.getUsesLeft(),
                    couponIdToListedPackageMap.get(couponId),
                    isPromotedPackage
            );

            if (listedPackage != null) {
                inAppProductIdToPackageMap.put(listedPackage.getInAppProductId(), packageDataModel);
            }
            couponIdToPackageMap.put(couponId, packageDataModel);

            if (isPromotedPackage) {
                promotedPackageDataModel = packageDataModel;
            }

            allPackagesDataModels.add(packageDataModel);
        }

        // Handle all listed package deals not yet added.
        for (final PackageDeal listedPackage : listedPackages) {
            int couponId = listedPackage.getCouponId();
            if (!addedPackageIds.contains(couponId)) {
                boolean isPromotedPackage = listedPackage.isPromotedPackageDeal();
                // Listed deals without a claimed sale get -1 as both linked user and uses left,
                // and no notification. Their emails come from the map and are null unless some
                // cached sale had this coupon ID.
                PackageDataModel packageDataModel = new PackageDataModel(
                        couponId,
                        language,
                        listedPackage.getProductTitle(),
                        -1,
                        emailsForPackageId.get(couponId),
                        null,
                        -1,
                        couponIdToListedPackageMap.get(couponId),
                        isPromotedPackage
                );

                couponIdToPackageMap.put(couponId, packageDataModel);
                inAppProductIdToPackageMap.put(listedPackage.getInAppProductId(), packageDataModel);

                if (isPromotedPackage) {
                    promotedPackageDataModel = packageDataModel;
                }

                allPackagesDataModels.add(packageDataModel);
            }
        }

        PackageList packageList = new DefaultPackageList(
                userId,
                allPackagesDataModels,
                promotedPackageDataModel,
                couponIdToPackageMap,
                inAppProductIdToPackageMap
        );

        setCurrentPackageList(packageList);

        EventBus.getDefault().post(new PackageListUpdatedEvent(packageList));

        return packageList;
    }

    public void updatePackageListAsync(final long userId, final Language language) {
        new UpdatePackageListTask(userId, language).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Edits userGuideOrderList in place: IDs no longer in myGuides are dropped, the rest keep
     * their relative order, and new IDs are appended in myGuides order, so every ID in myGuides
     * ends up in the list. Example: order [5, 3, 9] with My Guides IDs [3, 7, 5] drops 9 and
     * appends 7, giving [5, 3, 7].
     */
    private static void updateGuideOrder(final List<Integer> userGuideOrderList, final List<CloudGuide> myGuides) {
        int myGuidesCount = myGuides.size();
        List<Integer> myGuideIds = new ArrayList<>(myGuidesCount);

        for (int i = 0; i < myGuidesCount; i++) {
            CloudGuide cloudGuide = myGuides.get(i);
            myGuideIds.add(cloudGuide.getGuideId());
        }

        // LinkedHashSet keeps first-seen order, so new IDs are appended in the order they appear
        // in myGuides.
        LinkedHashSet<Integer> missingGuideIds = new LinkedHashSet<>(userGuideOrderList);
        missingGuideIds.removeAll(myGuideIds);

        LinkedHashSet<Integer> newGuideIds = new LinkedHashSet<>(myGuideIds);
        newGuideIds.removeAll(userGuideOrderList);

        for (Integer missingGuideId : missingGuideIds) {
            // The argument is an Integer, so remove(Object) removes by value; an int here would
            // remove by index instead.
            userGuideOrderList.remove(missingGuideId);
        }

        for (Integer newGuideId : newGuideIds) {
            userGuideOrderList.add(newGuideId);
        }
    }

    /**
     * Sorts guides by each ID's position in guideOrder. Every guide ID must occur in guideOrder,
     * as updateGuideOrder ensures before this call; an unknown ID makes get return null, and
     * compareTo then throws NullPointerException. With order [5, 3, 7] the guides come out as 5,
     * 3, 7, whatever their input order.
     */
    private static void sortGuidesByOrder(final List<CloudGuide> guides, final List<Integer> guideOrder) {
        int guideOrderCount = guideOrder.size();
        final Map<Integer, Integer> guideIdToIndex = new HashMap<>(guideOrderCount);
        for (int i = 0; i < guideOrderCount; i++) {
            guideIdToIndex.put(guideOrder.get(i), i);
        }

        Collections.sort(guides, new Comparator<CloudGuide>() {
            @Override
            public int compare(final CloudGuide lhs, final CloudGuide rhs) {
                return guideIdToIndex.get(lhs.getGuideId()).compareTo(guideIdToIndex.get(rhs.getGuideId()));
            }
        });
    }

    /**
     * Reads the comma-separated ID list stored for this user; "5,3,7" yields [5, 3, 7]. With
     * nothing stored, a single-guide app starts the order with its guide ID and other apps get an
     * empty list. Both branches return a new mutable ArrayList, which updateGuideList edits in
     * place. A stored entry that is not a number makes Integer.valueOf throw
     * NumberFormatException.
     */
    public List<Integer> getUserGuideOrder(final long userId) {
        List<Integer> result;

        String guideOrderString = mGuideManagerSharedPreferences.getString(USER_GUIDE_ORDER_PREFIX + userId, null);
        if (guideOrderString == null || guideOrderString.isEmpty()) {

            int guideId = SingleGuideAppUtils.isSingleGuideApp(mApplicationContext)
                    ? SingleGuideAppUtils.getSingleGuideId(mApplicationContext)
                    : 0;
            result = new ArrayList<>();
            if (guideId != 0) {
                // The default order starts with the single guide of this app.
                result.add(guideId);
            }
        } else {
            String[] idStrings = StringUtils.split(guideOrderString, USER_GUIDE_ORDER_SEPARATOR);
            int idStringsCount = idStrings.length;
            result = new ArrayList<>(idStringsCount);
            for (int i = 0; i < idStringsCount; i++) {
                String idString = idStrings[i];
                Integer id = Integer.valueOf(idString);
                result.add(id);
            }
        }

        return result;
    }

    /**
     * Stores the order under the per-user key. apply writes to disk in the background, but later
     * reads from the same SharedPreferences object already see the new value.
     */
    public void setUserGuideOrder(final long userId, final List<Integer> guideOrder) {
        String guideOrderString = StringUtils.join(guideOrder, USER_GUIDE_ORDER_SEPARATOR);
        mGuideManagerSharedPreferences
                .edit()
                .putString(USER_GUIDE_ORDER_PREFIX + userId, guideOrderString)
                .apply();
    }

    /**
     * Links every unlinked value guide on this device to userId on the server, one
     * LinkMobileSaleRequest per guide. It then rewrites the linked rows and clears the mobile sale
     * IDs the server rejected, in one transaction when supported. Each path posts
     * SyncUpSuccessfulEvent or SyncUpFailedEvent, except the early return when guide sync is
     * turned off by resource, which posts nothing. Both success paths end with a forced
     * asynchronous down-sync.
     */
    public void syncUp(final long userId, final Language language) {
        //noinspection ConstantConditions
        if (!mApplicationContext.getResources().getBoolean(R.bool.enable_guide_sync)) {
            TwLog.i(getClass(), "Aborting up-sync. Guide sync is disabled for this application.");
            return;
        }

        long start = System.currentTimeMillis();

        DatabaseHelper helper = DBHelperFactory.getHelper();

        // Get all value Guides which are not linked to the user.
        final CloudGuideDao guideDao;
        try {
            guideDao = helper.getCloudGuideDao();
        } catch (java.sql.SQLException e) {
            TwLog.e(getClass(), "Could not access Guide table!", e);
            EventBus.getDefault().post(new SyncUpFailedEvent(
                    getErrorCode(null),
                    getErrorMessage(null)
            ));
            return;
        }

        final List<CloudGuide> unlinkedValueGuides;
        try {
            unlinkedValueGuides = guideDao.getUnlinkedValueGuides();
        } catch (java.sql.SQLException e) {
            TwLog.e(getClass(), "Could not get unlinked value guides!", e);
            EventBus.getDefault().post(new SyncUpFailedEvent(
                    getErrorCode(null),
                    getErrorMessage(null)
            ));
            return;
        }

        int unlinkedValueGuidesCount = unlinkedValueGuides.size();
        // With nothing to link, success is reported and the forced down-sync starts at once; the
        // guide list is not rebuilt on this path.
        if (unlinkedValueGuidesCount == 0) {
            // There are no unlinked value guides. We can thus skip this operation.
            TwLog.i(getClass(), "No unlinked value guides found, skipping up sync.");
            EventBus.getDefault().post(new SyncUpSuccessfulEvent(userId));

            // Do the down-sync, as it would be done as a result of a finished up-sync.
            syncDownAsync(userId, true, language);

            return;
        }

        // Responses are kept per guide, so the database writes happen afterwards in one
        // transaction instead of between network calls.
        final Map<CloudGuide, LinkMobileSaleResponse> guideToLinkMap = new HashMap<>(unlinkedValueGuidesCount);
        final List<CloudGuide> guidesWithInvalidMobileSaleIds = new ArrayList<>();

        NetworkManager networkManager = NetworkManager.getInstance();
        UserAccountManager userAccountManager = UserAccountManager.getInstance();

        // Request linking of all guides which are not linked to a user.
        for (int i = 0; i < unlinkedValueGuidesCount; i++) {
            final CloudGuide unlinkedValueGuide = unlinkedValueGuides.get(i);
            final LinkMobileSaleResponse linkMobileSaleResponse = networkManager.execute(
                    new LinkMobileSaleRequest(
                            unlinkedValueGuide.getGuideId(),
                            unlinkedValueGuide.getMobileSaleId(),
                            userId,
                            mApplicationContext,
                            language
                    )
            );

            // A missing response or a non-OK HTTP status leaves the row untouched and still
            // unlinked; the loop moves on to the next guide.
            if (linkMobileSaleResponse == null || !linkMobileSaleResponse.isHttpStatusOk()) {
                // The link request failed; skip this guide.
            } else if (linkMobileSaleResponse.getApiResponseCode() == 1001) {
                EventBus.getDefault().post(new SyncUpFailedEvent(
                        getErrorCode(linkMobileSaleResponse),
                        getErrorMessage(linkMobileSaleResponse)
                ));
                userAccountManager.invalidateSession();
                return;
            } else if (linkMobileSaleResponse.getApiResponseCode() == 1015) {
                // Invalid HMAC.
                TwLog.w(getClass(), "Invalid HMAC when trying to link Guide: " + unlinkedValueGuide);
            } else if (linkMobileSaleResponse.getApiResponseCode() == 1016) {
                // Invalid mobile sale ID.
                TwLog.w(getClass(), "Found invalid mobile sale ID for Guide: " + unlinkedValueGuide);
                // These rows keep their link state but lose their mobile sale ID in the
                // transaction below.
                guidesWithInvalidMobileSaleIds.add(unlinkedValueGuide);
            } else {
                // Guide has been successfully linked.
                guideToLinkMap.put(unlinkedValueGuide, linkMobileSaleResponse);
            }
        }

        // Update rows for all successfully linked Guides.
        try {
            // Runs all row replacements and clears as one unit when the helper supports
            // transactions; an SQLException from any step reaches the catch below, which posts
            // SyncUpFailedEvent.
            helper.doInTransactionIfSupported(new Callable<Void>() {
                @Override
                public Void call() throws java.sql.SQLException {
                    Set<Map.Entry<CloudGuide, LinkMobileSaleResponse>> entrySet = guideToLinkMap.entrySet();
                    long start = System.currentTimeMillis();

                    // Replace the unlinked value guides with linked value guides.
                    for (Map.Entry<CloudGuide, LinkMobileSaleResponse> entry : entrySet) {
                        CloudGuide unlinkedValueGuide = entry.getKey();
                        LinkMobileSaleResponse linkMobileSaleResponse = entry.getValue();

                        // A new object is built from the old row's fields plus the server's mobile
                        // sale ID, linked user ID and email. Its key is then recomputed, since the
                        // key depends on the linked user ID.
                        CloudGuide linkedValueGuide = new CloudGuide();
                        linkedValueGuide.setGuideId(unlinkedValueGuide.getGuideId());
                        linkedValueGuide.setLocationType(unlinkedValueGuide.getLocationType());
                        linkedValueGuide.setFallbackName(unlinkedValueGuide.getFallbackName());
                        linkedValueGuide.setIsValue(unlinkedValueGuide.isValue());
                        linkedValueGuide.setIsDeleted(unlinkedValueGuide.isDeleted());
                        linkedValueGuide.setCreated(unlinkedValueGuide.getCreated());
                        linkedValueGuide.setLastDownloadedPhotos(unlinkedValueGuide.getLastDownloadedPhotos());
                        linkedValueGuide.setLastDownloadedStreetIndex(unlinkedValueGuide.getLastDownloadedStreetIndex());
                        linkedValueGuide.setMobileSaleId(linkMobileSaleResponse.getMobileSaleId());
                        linkedValueGuide.setLinkedUserId(linkMobileSaleResponse.getLinkedUserId());
                        linkedValueGuide.setLinkedUserEmail(linkMobileSaleResponse.getLinkedUserEmail());
                        linkedValueGuide.setKey(calculateGuideKey(linkedValueGuide));

                        // Replace the row by delete -> create, as the key may change.
                        guideDao.delete(unlinkedValueGuide.getGuideId(), unlinkedValueGuide.getLinkedUserId());
                        guideDao.create(linkedValueGuide);
                    }

                    // Clear the mobile sale ID for all guides that have an invalid mobile sale ID.
                    for (CloudGuide cloudGuideWithInvalidMobileSale : guidesWithInvalidMobileSaleIds) {
                        guideDao.clearMobileSaleId(cloudGuideWithInvalidMobileSale.getGuideId(),
                                cloudGuideWithInvalidMobileSale.getLinkedUserId());
                    }

                    int successCount = entrySet.size();
                    int invalidMobileSaleIdCount = guidesWithInvalidMobileSaleIds.size();

                    TwLog.i(getClass(), "Successfully updated " + successCount + " Guide rows for up sync and cleared " +
                            invalidMobileSaleIdCount + " invalid mobile sale IDs in " + (System.currentTimeMillis() - start) + " milliseconds.");
                    return null;
                }
            });
        } catch (java.sql.SQLException e) {
            TwLog.e(getClass(), "Could not update rows for linked guides!", e);
            EventBus.getDefault().post(new SyncUpFailedEvent(
                    getErrorCode(null),
                    getErrorMessage(null)
            ));
            return;
        }

        long end = System.currentTimeMillis();
        TwLog.i(getClass(), "Successfully linked " + guideToLinkMap.size() +
                " Guides in " + (end - start) + " milliseconds."
        );

        // The list is rebuilt synchronously before the down-sync is queued, so the linked guides
        // are in the current list by the time this method returns.
        EventBus.getDefault().post(new SyncUpSuccessfulEvent(userId));

        // Update the guide list with the linked guides.
        updateGuideList(userId, language);

        // Do the down-sync, as it would be done as a result of a finished up-sync.
        syncDownAsync(userId, true, language);
    }

    public void syncUpAsync(final long userId, final Language language) {
        new SyncUpTask(userId, language).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sends the mobile sale IDs of local value guides, with this user's server timestamp from the
     * previous down-sync, and applies the answer. Package sales replace the cached package sales
     * and the package list is rebuilt; guide sales are written to the CloudGuide table in one
     * transaction when supported. Afterwards the guide list is rebuilt, the CRM handlers learn of
     * each restored listed item, and SyncDownSuccessfulEvent is posted; database or network
     * failures post SyncDownFailedEvent instead.
     */
    public void syncDown(final long userId, boolean force, final Language language) {
        //noinspection ConstantConditions
        if (!mApplicationContext.getResources().getBoolean(R.bool.enable_guide_sync)) {
            TwLog.i(getClass(), "Aborting down-sync. Guide sync is disabled for this application.");
            return;
        }

        long start = System.currentTimeMillis();

        // Unless forced, a down-sync needs a server config with a positive holdoff and more than
        // that many whole seconds since the last down-sync; with no config or a holdoff of 0,
        // non-forced calls never run. Example: holdoff 300 s with the last sync 299,999 ms ago
        // converts to 299 s, which is at most 300, so the call is skipped; 301,000 ms gives 301 s
        // and the sync proceeds.
        if (!force) {
            // Check whether we should skip the down-sync.
            ServerConfig serverConfig = AppState.getInstance().getServerConfig();
            if (serverConfig == null || serverConfig.getGetMobileSalesHoldoffSeconds() <= 0
                    || TimeUnit.SECONDS.convert(start - getLastSyncedDownTime(), TimeUnit.MILLISECONDS)
                    <= serverConfig.getGetMobileSalesHoldoffSeconds()) {
                TwLog.i(getClass(), "Too soon since last down sync. Skipping it.");
                return;
            }
        }

        DatabaseHelper helper = DBHelperFactory.getHelper();

        final CloudGuideDao guideDao;
        try {
            guideDao = helper.getCloudGuideDao();
        } catch (java.sql.SQLException e) {
            TwLog.e(getClass(), "Could not access Guide table!", e);
            EventBus.getDefault().post(new SyncDownFailedEvent(
                    getErrorCode(null),
                    getErrorMessage(null)
            ));
            return;
        }

        List<CloudGuide> guidesWithMobileSaleId;
        try {
            guidesWithMobileSaleId = guideDao.getValueGuidesWithMobileSaleId();
        } catch (java.sql.SQLException e) {
            TwLog.e(getClass(), "Could not get mobile sale IDs!", e);
            EventBus.getDefault().post(new SyncDownFailedEvent(
                    getErrorCode(null),
                    getErrorMessage(null)
            ));
            return;
        }

        int guidesWithMobileSaleIdCount = guidesWithMobileSaleId.size();
        final List<Long> mobileSaleIds = new ArrayList<>(guidesWithMobileSaleIdCount);
        final Map<Long, CloudGuide> mobileSaleIdToGuideMap = new HashMap<>(guidesWithMobileSaleIdCount);

        // If two rows share a mobile sale ID, the later row in the query result is the one matched
        // against the response.
        for (int i = 0; i < guidesWithMobileSaleIdCount; i++) {
            CloudGuide guide = guidesWithMobileSaleId.get(i);
            long mobileSaleId = guide.getMobileSaleId();
            mobileSaleIds.add(mobileSaleId);
            mobileSaleIdToGuideMap.put(mobileSaleId, guide);
        }

        final GetMobileSalesResponse getMobileSalesResponse = NetworkManager.getInstance().execute(new GetMobileSalesRequest(
                mobileSaleIds,
                getUserLastSyncedDownResponseTimestamp(userId),
                mApplicationContext, language
        ));

        if (getMobileSalesResponse == null || !getMobileSalesResponse.isHttpStatusOk()) {
            TwLog.e(getClass(), "Received invalid get_mobile_sales response, skipping...");
            EventBus.getDefault().post(new SyncDownFailedEvent(
                    getErrorCode(null),
                    getErrorMessage(null)
            ));
            return;
        }

        // The down-sync time is recorded only after a valid HTTP response, so failed attempts do
        // not start a holdoff period.
        setLastSyncedDownTime(start);

        // Store the server's request timestamp for the next down sync.
        setUserLastSyncedDownResponseTimestamp(userId, getMobileSalesResponse.getRequestTimestampSeconds());

        // Package sales are cached under the request language and the package list is rebuilt
        // before guide rows are written, so PackageListUpdatedEvent is posted even if the guide
        // transaction fails later.
        final List<PackageMobileSale> packageMobileSales = getMobileSalesResponse.getPackageMobileSales();
        setCachedPackageMobileSales(packageMobileSales, language);
        updatePackageList(userId, language);

        final List<GuideMobileSale> guideMobileSales = getMobileSalesResponse.getGuideMobileSales();

        // Write received mobile sales to database.
        try {
            helper.doInTransactionIfSupported(new Callable<Void>() {
                @Override
                public Void call() throws java.sql.SQLException {
                    int successCount = 0;
                    int createCount = 0;
                    int userIdDifferCount = 0;
                    long start = System.currentTimeMillis();

                    // Sales are matched to local rows by mobile sale ID only. An unmatched sale
                    // creates a row only when it is linked to userId, so sales of other users
                    // never add rows here.
                    for (GuideMobileSale guideMobileSale : guideMobileSales) {
                        CloudGuide cloudGuide = mobileSaleIdToGuideMap.get(guideMobileSale.getMobileSaleId());

                        boolean exists = cloudGuide != null;
                        if (!exists) {
                            if (guideMobileSale.getLinkedUserId() != userId) {
                                // Skip new sales which are linked to another user.
                                userIdDifferCount++;
                                TwLog.w(getClass(), "Received new sale where the linked user ID is not " +
                                        "equal to the current user ID. Skipping...");
                                continue;
                            }
                            cloudGuide = new CloudGuide();
                        }

                        // Existing rows are reused as objects, so fields not set below, such as
                        // the download dates, carry over into the re-created row; new rows get
                        // only the server fields.
                        cloudGuide.setGuideId(guideMobileSale.getGuideId());
                        cloudGuide.setLinkedUserId(guideMobileSale.getLinkedUserId());
                        cloudGuide.setLinkedUserEmail(guideMobileSale.getLinkedUserEmail());
                        cloudGuide.setMobileSaleId(guideMobileSale.getMobileSaleId());
                        cloudGuide.setFallbackName(guideMobileSale.getName());
                        cloudGuide.setIsValue(true); // mobile sale from server means that it is a value guide.
                        cloudGuide.setLocationType(guideMobileSale.getLocationType());
                        cloudGuide.setKey(calculateGuideKey(cloudGuide));

                        if (exists) {
                            // If the guide exists, delete it. We use delete -> create instead of update.
                            guideDao.delete(cloudGuide.getGuideId(), cloudGuide.getLinkedUserId());
                        }

                        // Create the cloud guide.
                        guideDao.create(cloudGuide);

                        if (!exists) {
                            createCount++;
                        } else {
                            successCount++;
                        }
                    }

                    TwLog.i(getClass(), "Successfully created " + createCount + " and updated " +
                            successCount + " Guide rows for down sync in " + (System.currentTimeMillis() - start) +
                            " milliseconds." + (userIdDifferCount > 0 ? " Skipped " + userIdDifferCount + " mobile " +
                            "sales which had a different user ID than the current one." : "")
                    );

                    return null;
                }
            });
        } catch (java.sql.SQLException e) {
            TwLog.e(getClass(), "Could not update database!");
            EventBus.getDefault().post(new SyncDownFailedEvent(
                    getErrorCode(null),
                    getErrorMessage(null)
            ));
            return;
        }

        long end = System.currentTimeMillis();
        TwLog.i(getClass(), "Successfully synced down in " + (end - start) + " milliseconds.");


        // Update guide list according to the newly acquired guides.
        updateGuideList(userId, language);

        // CRM - Notify the handlers about restored guides and packages.
        EventBasedDiscountHandler eventBasedDiscountHandler = new EventBasedDiscountHandler();
        NoGuideReminderHandler noGuideReminderHandler = new NoGuideReminderHandler();
        // Returns the list just stored by updateGuideList, or the previous current list if that
        // rebuild hit a database error.
        GuideList guideList = getCurrentGuideList();
        for (GuideMobileSale guideMobileSale : guideMobileSales) {
            GuideDataModel guideDataModel = guideList.getGuideDataModel(guideMobileSale.getGuideId());
            // Only items the rebuilt lists can match to a server listing are reported, since the
            // handlers receive the listing and its in-app product ID.
            if (guideDataModel != null && guideDataModel.getTransientGuide() != null) {
                eventBasedDiscountHandler.onItemRestored(guideDataModel.getTransientGuide()
                        .getInAppProductId(), mApplicationContext);
                noGuideReminderHandler.onItemRestored(guideDataModel.getTransientGuide(), mApplicationContext);
            }
        }
        PackageList packageList = getCurrentPackageList();
        for (PackageMobileSale packageMobileSale : packageMobileSales) {
            PackageDataModel packageDataModel = packageList.getPackageDataModel(packageMobileSale.getCouponId());
            if (packageDataModel != null && packageDataModel.getPackageDeal() != null) {
                eventBasedDiscountHandler.onItemRestored(packageDataModel.getPackageDeal()
                        .getInAppProductId(), mApplicationContext);
                noGuideReminderHandler.onItemRestored(packageDataModel.getPackageDeal(), mApplicationContext);
            }
        }

        EventBus.getDefault().post(new SyncDownSuccessfulEvent(userId));
    }

    /**
     * Starts a SyncDownTask on AsyncTask's shared thread pool and returns at once.
     */
    public void syncDownAsync(final long userId, final boolean force, final Language language) {
        new SyncDownTask(userId, force, language).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sends the store purchases to the server. For each guide purchase returned, it writes a value
     * row, linked to that purchase's user and not deleted, and then clears the deleted flag on all
     * rows of userId, in one transaction when supported. The response is returned on every path,
     * null included, and exactly one of RestorePurchasesSuccessfulEvent or
     * RestorePurchasesFailedEvent is posted. Package purchases are only passed through in the
     * event; their local state comes from the forced down-sync queued at the end.
     */
    public RestorePurchasesResponse restorePurchases(
            final List<InAppPurchaseInformation> purchaseInformationList,
            final boolean storeOnly,
            final long userId,
            final Language language) {
        NetworkManager networkManager = NetworkManager.getInstance();
        final RestorePurchasesResponse restorePurchasesResponse = networkManager.execute(
                new RestorePurchasesRequest(
                        purchaseInformationList,
                        storeOnly,
                        language,
                        mApplicationContext
                )
        );

        // Unlike the other server calls, this checks the API status rather than the HTTP status; a
        // null response gives error code -1 and a null message.
        if (restorePurchasesResponse == null || !restorePurchasesResponse.isApiStatusOK()) {
            TwLog.e(getClass(), "Received invalid restore purchases response!");
            EventBus.getDefault().post(new RestorePurchasesFailedEvent(
                    getErrorCode(restorePurchasesResponse),
                    getErrorMessage(restorePurchasesResponse)
            ));
            return restorePurchasesResponse;
        }

        final List<GuideRestoredPurchase> guideRestoredPurchases = restorePurchasesResponse.getGuideRestoredPurchases();
        final List<PackageRestoredPurchase> packageRestoredPurchases = restorePurchasesResponse.getPackageRestoredPurchases();

        final int guideRestoredPurchasesCount = guideRestoredPurchases.size();
        int packageRestoredPurchasesCount = packageRestoredPurchases.size();

        // With nothing restored, success is posted without touching the database, the guide list
        // or a down-sync.
        if (guideRestoredPurchasesCount == 0 && packageRestoredPurchasesCount == 0) {
            // Nothing to restore.
            EventBus.getDefault().post(new RestorePurchasesSuccessfulEvent(
                    guideRestoredPurchases,
                    packageRestoredPurchases
            ));
            return restorePurchasesResponse;
        }

        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(mApplicationContext);
        final CloudGuideDao guideDao;
        try {
            guideDao = databaseHelper.getCloudGuideDao();
        } catch (SQLException e) {
            TwLog.e(getClass(), "Failed to access Guide table!", e);
            EventBus.getDefault().post(new RestorePurchasesFailedEvent(
                    getErrorCode(restorePurchasesResponse),
                    getErrorMessage(restorePurchasesResponse)
            ));
            return restorePurchasesResponse;
        }

        final List<CloudGuide> allUserGuides;
        try {
            allUserGuides = guideDao.queryForAll();
        } catch (SQLException e) {
            TwLog.e(getClass(), "Failed to query all user Guides!", e);
            EventBus.getDefault().post(new RestorePurchasesFailedEvent(
                    getErrorCode(restorePurchasesResponse),
                    getErrorMessage(restorePurchasesResponse)
            ));
            return restorePurchasesResponse;
        }

        int allUserGuidesCount = allUserGuides.size();

        // Rows are indexed both by mobile sale ID and by guide ID with linked user ID; on
        // duplicate keys the later row wins.
        final Map<Long, CloudGuide> mobileSaleIdToGuideMap = new HashMap<>(allUserGuidesCount);
        final Map<Pair<Integer, Long>, CloudGuide> guideIdAndUserIdToGuideMap = new HashMap<>(allUserGuidesCount);

        for (int i = 0; i < allUserGuidesCount; i++) {
            CloudGuide cloudGuide = allUserGuides.get(i);
            mobileSaleIdToGuideMap.put(cloudGuide.getMobileSaleId(), cloudGuide);
            guideIdAndUserIdToGuideMap.put(new Pair<>(cloudGuide.getGuideId(), cloudGuide.getLinkedUserId()), cloudGuide);
        }

        final List<GuideRestoredPurchase> userFacingRestoredPurchases = new ArrayList<>(guideRestoredPurchasesCount);

        try {
            databaseHelper.doInTransactionIfSupported(new Callable<Void>() {
                @Override
                public Void call() throws SQLException {
                    long start = System.currentTimeMillis();
                    int createCount = 0;
                    int updateCount = 0;

                    for (int i = 0; i < guideRestoredPurchasesCount; i++) {
                        GuideRestoredPurchase guideRestoredPurchase = guideRestoredPurchases.get(i);

                        int guideId = guideRestoredPurchase.getGuideId();
                        // This loop variable hides the method's userId only inside the loop body;
                        // the setDeletedFalse call after the loop uses the method argument.
                        long userId = guideRestoredPurchase.getLinkedUserId();
                        long mobileSaleId = guideRestoredPurchase.getMobileSaleId();

                        // Look up by mobile sale ID first, then by guide ID and user ID.
                        CloudGuide cloudGuide = mobileSaleIdToGuideMap.get(mobileSaleId);
                        // The mobile sale ID is tried first, so a row is found even when its guide
                        // ID and user pair differs from the purchase's; the pair is the fallback.
                        if (cloudGuide == null) {
                            cloudGuide = guideIdAndUserIdToGuideMap.get(new Pair<>(guideId, userId));
                        }

                        // Only purchases the user would notice are reported: new rows, existing
                        // rows that were not value rows, and every purchase in store-only mode.
                        // Example: an existing value row for guide 12 is re-created silently
                        // unless storeOnly is true.
                        boolean exists = cloudGuide != null;
                        if (!exists) {
                            userFacingRestoredPurchases.add(guideRestoredPurchase);
                            cloudGuide = new CloudGuide();
                        } else {
                            if (!cloudGuide.isValue() || storeOnly) {
                                // Report existing guides only if they are not value guides,
                                // or always in store-only mode.
                                userFacingRestoredPurchases.add(guideRestoredPurchase);
                            }
                        }

                        if (exists) {
                            // The cloud guide exists. Replace its row.
                            guideDao.delete(cloudGuide.getGuideId(), cloudGuide.getLinkedUserId());
                        }

                        // An existing row object is reused, so fields not set here, such as
                        // download dates, survive the delete and create; the key is computed only
                        // after the link fields are set.
                        cloudGuide.setGuideId(guideId);
                        cloudGuide.setLinkedUserId(userId);
                        cloudGuide.setLinkedUserEmail(guideRestoredPurchase.getLinkedUserEmail());
                        cloudGuide.setMobileSaleId(mobileSaleId);
                        cloudGuide.setFallbackName(guideRestoredPurchase.getName());
                        cloudGuide.setIsValue(true);
                        cloudGuide.setIsDeleted(false);
                        cloudGuide.setLocationType(guideRestoredPurchase.getLocationType());
                        cloudGuide.setKey(calculateGuideKey(cloudGuide));

                        guideDao.create(cloudGuide);

                        if (!exists) {
                            createCount++;
                        } else {
                            updateCount++;
                        }
                    }

                    // Reset the is_deleted flag for the user's guides.
                    int updatedRowsCount = guideDao.setDeletedFalse(userId);

                    TwLog.i(getClass(), "Successfully created " + createCount + " and updated " + updateCount +
                            " Guide rows for restore purchase in " + (System.currentTimeMillis() - start) +
                            " milliseconds." + "Reset deleted state for " + updatedRowsCount + " for user with ID " + userId);

                    return null;
                }
            });
        } catch (SQLException e) {
            TwLog.e(getClass(), "Failed to update user Guides!", e);
            EventBus.getDefault().post(new RestorePurchasesFailedEvent(
                    getErrorCode(restorePurchasesResponse),
                    getErrorMessage(restorePurchasesResponse)
            ));
            return restorePurchasesResponse;
        }

        EventBus.getDefault().post(new RestorePurchasesSuccessfulEvent(
                userFacingRestoredPurchases,
                packageRestoredPurchases
        ));

        // The guide list is rebuilt asynchronously, so a subscriber reacting to the success event
        // may still see the old list until GuideListUpdatedEvent arrives.
        updateGuideListAsync(userId, language);
        syncDownAsync(userId, true, language);

        return restorePurchasesResponse;
    }

    /**
     * Starts a RestorePurchasesTask on AsyncTask's shared thread pool and returns at once.
     */
    public void restorePurchasesAsync(
            final List<InAppPurchaseInformation> purchaseInformationList,
            final boolean storeOnly,
            final long userId,
            final Language language
    ) {
        new RestorePurchasesTask(
                purchaseInformationList,
                storeOnly,
                userId,
                language
        ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Resets purchase state on this device. Guide rows lose their mobile sale IDs and user links,
     * cached package sales are dropped, and the three cache directories are deleted through
     * StorageHelper and recreated. All GuideManager preferences go too, including guide order and
     * sync timestamps. commit is synchronous, so the preferences are cleared before the lists are
     * rebuilt asynchronously; a database error is only logged, and the file and preference cleanup
     * still runs.
     */
    @SuppressLint("CommitPrefEdits")
    public void clearData(final long currentUserId, final Language currentLanguage) {
        try {
            CloudGuideDao guideDao = DBHelperFactory.getHelper().getCloudGuideDao();
            guideDao.clearMobileSaleIds();
            guideDao.clearUserLinks();
        } catch (java.sql.SQLException e) {
            TwLog.e(getClass(), "Could not clear mobile sale IDs and user links for Guides!", e);
        }

        // Remove the cached package mobile sales.
        setCachedPackageMobileSales(null, currentLanguage);

        StorageHelper.deleteFileOrDir(mGuideListRoot);
        StorageHelper.deleteFileOrDir(mPackageListRoot);
        StorageHelper.deleteFileOrDir(mPendingMobileSalesRoot);

        File storageRoot = StorageManager.getInstance().getInternalFilesDir();

        // Recreated the same way as in initialize, so later cache writes find their directories.
        mPackageListRoot = new File(storageRoot, PACKAGE_LIST_ROOT);
        if (!mPackageListRoot.exists()) {
            boolean packageListRootCreated = mPackageListRoot.mkdir();
            if (!packageListRootCreated) {
                TwLog.e(getClass(), "Could not access storage for cached package lists!");
            }
        }

        mGuideListRoot = new File(storageRoot, GUIDE_LIST_ROOT);
        if (!mGuideListRoot.exists()) {
            boolean guideListRootCreated = mGuideListRoot.mkdir();
            if (!guideListRootCreated) {
                TwLog.e(getClass(), "Could not access storage for cached guide lists!");
            }
        }

        mPendingMobileSalesRoot = new File(storageRoot, PENDING_MOBILE_SALES_ROOT);
        if (!mPendingMobileSalesRoot.exists()) {
            boolean pendingMobileSalesRootCreated = mPendingMobileSalesRoot.mkdir();
            if (!pendingMobileSalesRootCreated) {
                TwLog.e(getClass(), "Could not access storage for cached pending mobile sales!");
            }
        }

        // Remove all keys in the guide manager shared preferences.
        mGuideManagerSharedPreferences.edit().clear().commit();

        updateGuideListAsync(currentUserId, currentLanguage);
        updatePackageListAsync(currentUserId, currentLanguage);
    }

    public void clearDataAsync(final long currentUserId, final Language currentLanguage) {
        new ClearDataTask(currentUserId, currentLanguage).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Resets the new user's stored server timestamp to 0 before syncing, so that user's next
     * GetMobileSalesRequest carries 0. Signing out (userId 0) runs a forced down-sync. Signing in
     * runs an up-sync, which links the device's unlinked value guides to the user and then
     * down-syncs.
     */
    public void onUserChanged(final long userId, final Language language) {
        setUserLastSyncedDownResponseTimestamp(userId, 0);

        if (userId == 0) {
            syncDownAsync(userId, true, language);
        } else {
            syncUpAsync(userId, language);
        }
    }

    /**
     * Records a newly acquired guide locally and reports it to the server with an
     * AddMobileSaleRequest; for value guides it then links the local row to the user and mobile
     * sale the server returns. The row is written and the list rebuilt before the network call, so
     * the guide is listed even when the server is unreachable. Returns the server response, or
     * null when the database fails or no response arrives, and posts AcquireGuideSuccessfulEvent
     * or AcquireGuideFailedEvent.
     */
    public AddMobileSaleResponse acquireGuide(
            final TransientGuide listedGuide,
            final User currentUser,
            final boolean isValue,
            final Location location,
            final InAppPurchaseInformation inAppPurchaseInformation,
            final int couponId,
            final int discountCouponId
    ) {
        final int guideId = listedGuide.getGuideId();
        final long userId;
        final String userEmail;
        // Without a signed-in user the guide is recorded under user ID 0 with no email.
        if (currentUser == null) {
            userId = 0;
            userEmail = null;
        } else {
            userId = currentUser.getId();
            userEmail = currentUser.getEmail();
        }

        // Check that the guide is not already acquired.
        GuideList guideList = getCurrentGuideList();
        // Throws when the guide is already accessible to this user and already a value guide, so
        // callers must check the current list first. An accessible guide that is not a value guide
        // may still be acquired; the request below marks that case as an upgrade.
        if (guideList.isAccessible(guideId, userId) && guideList.isValue(guideId)) {
            throw new IllegalStateException("The guide with ID " + guideId + " is already acquired by the user with" +
                    " ID " + userId + ". This call should only be made for new acquisitions!");
        }

        final Language language = listedGuide.getLanguage();
        GuideProductType productType = listedGuide.getProductType();

        final CloudGuideDao guideDao;
        try {
            guideDao = DBHelperFactory.getHelper().getCloudGuideDao();
        } catch (java.sql.SQLException e) {
            TwLog.e(getClass(), "Could not access Guide table!", e);
            EventBus.getDefault().post(new AcquireGuideFailedEvent(
                    getErrorCode(null),
                    getErrorMessage(null)
            ));
            return null;
        }

        CloudGuide existingGuide;
        try {
            // Only the unlinked row (user 0) for this guide is looked up. Whether it exists
            // decides between create and update here, and marks a value guide's server request as
            // an upgrade.
            existingGuide = guideDao.getForGuideAndUser(guideId, 0);
        } catch (java.sql.SQLException e) {
            TwLog.e(getClass(), "Could not query existing Guide for Guide ID!", e);
            EventBus.getDefault().post(new AcquireGuideFailedEvent(
                    getErrorCode(null),
                    getErrorMessage(null)
            ));
            return null;
        }

        final boolean exists = existingGuide != null;
        // An existing unlinked row is modified as the same object; a new row starts empty and gets
        // only the fields set below.
        final CloudGuide cloudGuide = exists ? existingGuide : new CloudGuide();

        cloudGuide.setGuideId(guideId);
        cloudGuide.setLocationType(listedGuide.getLocationType());
        cloudGuide.setFallbackName(listedGuide.getCommonName());
        cloudGuide.setIsValue(isValue);

        if (isValue) {
            // If it is a value guide, we directly link it to the user.
            cloudGuide.setLinkedUserId(userId);
            cloudGuide.setLinkedUserEmail(userEmail);
        }

        cloudGuide.setKey(calculateGuideKey(cloudGuide));

        // If the row exists and isValue is false, the database is left unchanged and only the
        // server is told.
        if (!exists) {
            // The guide does not exist yet. Create the cloud guide.
            try {
                guideDao.create(cloudGuide);
            } catch (java.sql.SQLException e) {
                TwLog.e(getClass(), "Could not create Guide for Guide ID " + guideId + " and User ID: " + userId, e);
                EventBus.getDefault().post(new AcquireGuideFailedEvent(
                        getErrorCode(null),
                        getErrorMessage(null)
                ));
                return null;
            }
        } else if (isValue) {
            // The guide exists and the 'isValue' status should be updated.
            try {
                // Called with the user ID and email chosen above and the key computed from them,
                // so the stored key matches the new link.
                guideDao.updateSetIsValueAndLinkToUser(
                        guideId,
                        userId,
                        userEmail,
                        cloudGuide.getKey()
                );
            } catch (java.sql.SQLException e) {
                TwLog.e(getClass(), "Could not create Guide for Guide ID " + guideId + " and User ID: " + userId, e);
                EventBus.getDefault().post(new AcquireGuideFailedEvent(
                        getErrorCode(null),
                        getErrorMessage(null)
                ));
                return null;
            }
        }

        /*
         * The guide has been created for user. Now send it to the server to add a mobile sale.
         */
        updateGuideList(userId, language);

        // Every request carries the guide ID as location ID, the content partner product ID, the
        // in-app product ID, the user and the device location; value and non-value guides then add
        // different purchase data.
        AddMobileSaleRequest addMobileSaleRequest = new AddMobileSaleRequest(mApplicationContext, language)
                .setLocationId(guideId)
                .setContentPartnerProductId(listedGuide.getContentPartnerProductId())
                .setUserId(userId)
                .setLocation(location)
                .setInAppPurchaseId(listedGuide.getInAppProductId());

        // For value guides, couponId 0 means a direct store purchase: the request is billable and
        // takes the order ID, purchase token, price and currency from inAppPurchaseInformation,
        // which must then be non-null. A non-zero couponId makes it non-billable and leaves the
        // store data out. The upgrade flag is true exactly when an unlinked row for the guide
        // already existed.
        if (isValue) {
            // Add the billing and value guide data to the request.
            boolean isBillable = couponId == 0;
            addMobileSaleRequest
                    .setCouponId(couponId)
                    .setDiscountCouponId(discountCouponId)
                    .setIsBillable(isBillable)
                    .setIsUpgrade(exists)
                    .setMobilePurchaseType(
                            productType == GuideProductType.PREMIUM ?
                                    MobilePurchaseType.PREMIUM :
                                    MobilePurchaseType.BASIC_PAID
                    );

            if (isBillable) {
                addMobileSaleRequest
                        .setOrderId(inAppPurchaseInformation.getOrderId())
                        .setPurchaseToken(inAppPurchaseInformation.getPurchaseToken())
                        .setPricePoint((float) inAppPurchaseInformation.getUnformattedPrice())
                        .setCurrency(inAppPurchaseInformation.getCurrencyCode());
            }
        } else {
            // Not billable and no upgrade for non-value guides.
            addMobileSaleRequest
                    .setIsBillable(false)
                    .setIsUpgrade(false)
                    .setMobilePurchaseType(
                            productType == GuideProductType.PREMIUM ?
                                    MobilePurchaseType.PREVIEW :
                                    MobilePurchaseType.BASIC_FREE
                    );
        }

        AddMobileSaleResponse addMobileSaleResponse = NetworkManager.getInstance().execute(addMobileSaleRequest);

        final boolean isSuccess = addMobileSaleResponse != null
                && addMobileSaleResponse.isHttpStatusOk()
                && addMobileSaleResponse.isApiStatusOK();
        // Failure handling depends on the response. API codes 1015 or 1001 invalidate the session.
        // No response, a non-OK HTTP status or API code 1 queue the request for
        // retryPendingMobileSales. Any other API error is neither queued nor retried. In every
        // failure case the local row and list keep the state written above.
        if (!isSuccess) {
            if (addMobileSaleResponse != null &&
                    (addMobileSaleResponse.getApiResponseCode() == 1015 ||
                    addMobileSaleResponse.getApiResponseCode() == 1001)) {
                UserAccountManager.getInstance().invalidateSession();
            } else if (addMobileSaleResponse == null ||
                    !addMobileSaleResponse.isHttpStatusOk() ||
                    addMobileSaleResponse.getApiResponseCode() == 1) {
                addPendingMobileSale(new PendingMobileSale(addMobileSaleRequest));
            }

            TwLog.e(getClass(), "Failed to add mobile sale on the server.");
            EventBus.getDefault().post(new AcquireGuideFailedEvent(
                    getErrorCode(null),
                    getErrorMessage(null)
            ));

            return addMobileSaleResponse;
        } else if (isValue) {
            // Add received mobile sale information to the cloud guide.
            cloudGuide.setLinkedUserId(addMobileSaleResponse.getLinkedUserId());
            cloudGuide.setLinkedUserEmail(addMobileSaleResponse.getLinkedUserEmail());
            cloudGuide.setMobileSaleId(addMobileSaleResponse.getMobileSaleId());
            // The key is recomputed because the server's linked user ID may differ from the one
            // the row was stored with.
            cloudGuide.setKey(calculateGuideKey(cloudGuide));

            try {
                // The row is found by guide ID and the user ID it was stored under locally, then
                // moved to the server's link, email, mobile sale ID and new key.
                guideDao.updateLinkToUserAndAddMobileSaleId(
                        guideId,
                        userId,
                        cloudGuide.getLinkedUserId(),
                        cloudGuide.getLinkedUserEmail(),
                        cloudGuide.getMobileSaleId(),
                        cloudGuide.getKey()
                );
            } catch (java.sql.SQLException e) {
                TwLog.e(getClass(), "Could not update Guide for Guide after successful AddMobileSaleRequest!", e);
                EventBus.getDefault().post(new AcquireGuideFailedEvent(
                        getErrorCode(null),
                        getErrorMessage(null)
                ));
                return addMobileSaleResponse;
            }

            // The guide was added to the user. The local guide list should be updated accordingly.
            updateGuideList(userId, language);
        }

        TwLog.i(getClass(), "User with ID " + userId + " successfully acquired guide with ID " + guideId);

        // Post the event to notify callers that the acquisition was successful.
        EventBus.getDefault().post(new AcquireGuideSuccessfulEvent(
                guideId,
                addMobileSaleResponse.getLinkedUserId(),
                addMobileSaleResponse.getLinkedUserEmail(),
                isValue
        ));

        // isKnownPackage decides whether a forced down-sync follows; any coupon ID the current
        // package list does not know ends the call here.
        PackageList packageList = getCurrentPackageList();
        if (packageList.isKnownPackage(couponId)) {
            // The guide came with a known package; down-sync to update the user's access.
            syncDownAsync(userId, true, language);
        }

        return addMobileSaleResponse;
    }

    /**
     * Starts an AcquireGuideTask on AsyncTask's shared thread pool and returns at once.
     */
    public void acquireGuideAsync(
            final TransientGuide listedGuide,
            final User currentUser,
            final boolean isValue,
            final Location location,
            final InAppPurchaseInformation inAppPurchaseInformation,
            final int couponId,
            final int discountCouponId
    ) {
        new AcquireGuideTask(
                listedGuide,
                currentUser,
                isValue,
                location,
                inAppPurchaseInformation,
                couponId,
                discountCouponId
        ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Registers a package purchase on the server. Unlike acquireGuide it writes nothing locally,
     * and the package state comes from the forced down-sync that follows a success.
     * inAppPurchaseInformation must be non-null even when the request is not billable, because its
     * order ID, token, currency, price and product ID are always copied into the request. Throws
     * IllegalStateException when the current package list already marks the package purchased for
     * userId.
     */
    public AddMobileSaleResponse acquirePackage(
            final PackageDeal packageDeal,
            final long userId,
            final int discountCouponId,
            final long voucherId,
            final boolean isBillable,
            final InAppPurchaseInformation inAppPurchaseInformation,
            final Location location
    ) {
        final int packageId = packageDeal.getCouponId();

        // Check that the package is not already acquired.
        PackageList packageList = getCurrentPackageList();
        if (packageList.isPurchased(packageId, userId)) {
            throw new IllegalStateException("Only call this method for packages which are not already marked as " +
                    "purchased for the current user!"
            );
        }

        Language language = packageDeal.getLanguage();

        AddMobileSaleRequest addMobileSaleRequest = new AddMobileSaleRequest(mApplicationContext, language)
                .setContentPartnerProductId(packageDeal.getContentPartnerProductId())
                .setUserId(userId)
                .setLocation(location)
                .setMobilePurchaseType(packageDeal.getPurchaseType())
                .setOrderId(inAppPurchaseInformation.getOrderId())
                .setPurchaseToken(inAppPurchaseInformation.getPurchaseToken())
                .setCurrency(inAppPurchaseInformation.getCurrencyCode())
                .setPricePoint((float) inAppPurchaseInformation.getUnformattedPrice())
                .setInAppPurchaseId(inAppPurchaseInformation.getInAppProductId())
                .setCouponId(packageId)
                .setDiscountCouponId(discountCouponId)
                .setVoucherId(voucherId)
                .setIsBillable(isBillable);

        AddMobileSaleResponse addMobileSaleResponse = NetworkManager.getInstance().execute(addMobileSaleRequest);

        boolean isSuccess = addMobileSaleResponse != null
                && addMobileSaleResponse.isHttpStatusOk()
                && addMobileSaleResponse.isApiStatusOK();
        // A failed request is queued for retry only when no response arrived, or when the HTTP
        // status failed while the API status was OK or API code 1 was returned; any other failure
        // is only logged and reported by event.
        if (!isSuccess) {
            if (addMobileSaleResponse == null ||
                    (!addMobileSaleResponse.isHttpStatusOk() &&
                            (addMobileSaleResponse.isApiStatusOK() || addMobileSaleResponse.getApiResponseCode() == 1))) {
                addPendingMobileSale(new PendingMobileSale(addMobileSaleRequest));
            }
            TwLog.e(getClass(), "Failed to add mobile sale on the server.");
            EventBus.getDefault().post(new AcquirePackageFailedEvent(
                    getErrorCode(null),
                    getErrorMessage(null)
            ));
        } else {
            TwLog.i(getClass(), "User with ID " + userId + " successfully acquired package with ID " + packageId);
            // Post the event to notify callers that the acquisition was successful.
            EventBus.getDefault().post(new AcquirePackageSuccessfulEvent(
                            packageId,
                            addMobileSaleResponse.getLinkedUserId(),
                            addMobileSaleResponse.getLinkedUserEmail(),
                            addMobileSaleResponse.getUserMessage()
                    )
            );

            syncDownAsync(userId, true, language);
        }

        return addMobileSaleResponse;
    }

    /**
     * Starts an AcquirePackageTask on AsyncTask's shared thread pool and returns at once, handing
     * over the same values in the argument order that task's constructor takes.
     */
    public void acquirePackageAsync(
            final PackageDeal listedPackage,
            final long userId,
            final int discountCouponId,
            final long voucherId,
            final boolean isBillable,
            final InAppPurchaseInformation inAppPurchaseInformation,
            final Location location
    ) {
        new AcquirePackageTask(
                listedPackage,
                userId,
                isBillable,
                location,
                inAppPurchaseInformation,
                discountCouponId,
                voucherId
        ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Resends each stored pending mobile sale of currentUserId; sales of other users stay stored
     * untouched. A successful resend deletes the stored file, links a guide's local row to the
     * server's user and mobile sale, and flags a down-sync for known packages. Failures with no
     * response, an OK API status or API code 1 are kept until they are 90 days old; other failures
     * and expired ones are deleted.
     */
    public void retryPendingMobileSales(final long currentUserId, final Language currentLanguage) {
        List<PendingMobileSale> pendingMobileSales = getPendingMobileSales();
        NetworkManager networkManager = NetworkManager.getInstance();

        CloudGuideDao guideDao = null;

        boolean shouldDownSync = false;
        // Read once, so every sale in this run is aged against the same instant. Example: a sale
        // created 91 days before now is past PENDING_MOBILE_SALE_TIME_TO_LIVE_MILLISECONDS and is
        // deleted even if the server was unreachable.
        long now = System.currentTimeMillis();
        for (PendingMobileSale pendingMobileSale : pendingMobileSales) {
            if (pendingMobileSale.getUserId() != currentUserId) {
                // The pending mobile sale is for another user.
                continue;
            }

            // The request is rebuilt from the stored sale together with the current language.
            AddMobileSaleResponse addMobileSaleResponse = networkManager.execute(new AddMobileSaleRequest(
                    mApplicationContext,
                    currentLanguage,
                    pendingMobileSale
            ));

            if (addMobileSaleResponse != null && addMobileSaleResponse.isHttpStatusOk() && addMobileSaleResponse.isApiStatusOK()) {
                // The request was successful.
                removePendingMobileSale(pendingMobileSale);

                // A pending sale can carry a guide as location ID and a coupon; both are handled
                // independently, and 0 means that part is absent.
                int locationId = pendingMobileSale.getLocationId();
                int couponId = pendingMobileSale.getCouponId();

                if (locationId != 0) {
                    // The acquired item was a guide. We need to update it with the correct user.
                    if (guideDao == null) {
                        try {
                            guideDao = DBHelperFactory.getHelper().getCloudGuideDao();
                        } catch (java.sql.SQLException e) {
                            TwLog.e(getClass(), "Could not query existing Guide for Guide ID!", e);
                            continue;
                        }
                    }

                    CloudGuide existingGuide;
                    try {
                        existingGuide = guideDao.getForGuideAndUser(locationId, 0);
                    } catch (java.sql.SQLException e) {
                        TwLog.e(getClass(), "Could not query existing Guide for Guide ID!", e);
                        continue;
                    }

                    // Add received mobile sale information to the cloud guide.
                    existingGuide.setLinkedUserId(addMobileSaleResponse.getLinkedUserId());
                    existingGuide.setLinkedUserEmail(addMobileSaleResponse.getLinkedUserEmail());
                    existingGuide.setMobileSaleId(addMobileSaleResponse.getMobileSaleId());
                    existingGuide.setKey(calculateGuideKey(existingGuide));

                    try {
                        guideDao.updateLinkToUserAndAddMobileSaleId(
                                pendingMobileSale.getLocationId(),
                                pendingMobileSale.getUserId(),
                                existingGuide.getLinkedUserId(),
                                existingGuide.getLinkedUserEmail(),
                                existingGuide.getMobileSaleId(),
                                existingGuide.getKey()
                        );
                    } catch (java.sql.SQLException e) {
                        TwLog.e(getClass(), "Could not update Guide for Guide after successful AddMobileSaleRequest!", e);
                        continue;
                    }

                    // The guide was added to the user. The local guide list should be updated accordingly.
                    updateGuideList(currentUserId, currentLanguage);
                }

                if (couponId != 0) {
                    // The acquired item is a package. Down-sync if the package is known.
                    PackageList packageList = getCurrentPackageList();
                    if (packageList.isKnownPackage(couponId)) {
                        shouldDownSync = true;
                    }
                }
            } else if ((addMobileSaleResponse == null || addMobileSaleResponse.isApiStatusOK() || addMobileSaleResponse.getApiResponseCode() == 1)
                    && (now - pendingMobileSale.getCreatedMilliseconds() <= PENDING_MOBILE_SALE_TIME_TO_LIVE_MILLISECONDS)) {
                // The request failed but may succeed later - try again the next time!
                continue;
            } else {
                // The request was rejected or the pending mobile sale has expired.
                // We therefore remove it from the list of pending mobile sales.
                removePendingMobileSale(pendingMobileSale);
            }
        }

        // However many package sales succeeded, at most one forced down-sync is queued per run.
        if (shouldDownSync) {
            syncDownAsync(currentUserId, true, currentLanguage);
        }
    }

    /**
     * Starts a RetryPendingMobileSalesTask on AsyncTask's shared thread pool and returns at once.
     */
    public void retryPendingMobileSalesAsync(
            final long currentUserId,
            final Language currentLanguage) {
        new RetryPendingMobileSalesTask(currentUserId, currentLanguage)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Marks a guide as downloaded in one language. It clears the deleted flag on the user's row
     * for the guide, then updates this language's row or creates one stamped with the current
     * time, name and product type. Returns the DAO's row count. SQLException reaches the caller,
     * and no transaction wraps the two writes, so the deleted flag stays cleared if the language
     * write fails. The guide list is not rebuilt here.
     */
    public int updateGuideDownloaded(
            final int guideId,
            final long currentUserId,
            final Language language,
            final String name,
            final GuideProductType productType
    ) throws java.sql.SQLException {
        DatabaseHelper databaseHelper = DBHelperFactory.getHelper();
        CloudGuideLanguageDao cloudGuideLanguageDao = databaseHelper.getCloudGuideLanguageDao();

        // If the guide was previously deleted, it is now undeleted.
        CloudGuideDao cloudGuideDao = databaseHelper.getCloudGuideDao();
        cloudGuideDao.setDeletedFalse(guideId, currentUserId);

        if (cloudGuideLanguageDao.existsForGuideAndLanguage(guideId, language)) {
            // Update the existing row.
            return cloudGuideLanguageDao.updateGuideDownloaded(
                    guideId,
                    language,
                    name,
                    productType
            );
        } else {
            // We must create the data base row.
            CloudGuideLanguage cloudGuideLanguage = new CloudGuideLanguage();
            cloudGuideLanguage.setGuideId(guideId);
            cloudGuideLanguage.setLanguage(language);
            cloudGuideLanguage.setLastDownloadedGuide(new Date());
            cloudGuideLanguage.setProductType(productType);
            cloudGuideLanguage.setName(name);

            return cloudGuideLanguageDao.create(cloudGuideLanguage);
        }
    }

    /**
     * This and the following download and delete wrappers each forward to one CloudGuideDao update
     * keyed by guide ID only, and return the DAO's count; none of them rebuilds the guide list.
     */
    public int updateStreetIndexDownloaded(
            final int guideId
    ) throws java.sql.SQLException {
        return DBHelperFactory.getHelper().getCloudGuideDao().updateStreetIndexDownloaded(guideId);
    }

    public int updatePhotosDownloaded(
            final int guideId
    ) throws java.sql.SQLException {
        return DBHelperFactory.getHelper().getCloudGuideDao().updatePhotosDownloaded(guideId);
    }

    public int updateFacilitiesDownloaded(
            final int guideId
    ) throws java.sql.SQLException {
        return DBHelperFactory.getHelper().getCloudGuideDao().updateFacilitiesDownloaded(guideId);
    }

    /**
     * The value flag is read from the current in-memory list, before any database change, so it
     * reflects the last rebuilt list. The guide's language rows are deleted by guide ID alone. A
     * value guide's row is then only flagged deleted, while any other row for the guide and user
     * is removed outright. The guide list is not rebuilt here.
     */
    public void updateGuideDeleted(
            final int guideId,
            final long userId
    ) throws java.sql.SQLException {
        // Remove all data for this guide in the language specific table.
        boolean isValueGuide = getCurrentGuideList().isValue(guideId);

        DatabaseHelper databaseHelper = DBHelperFactory.getHelper();
        databaseHelper.getCloudGuideLanguageDao().delete(guideId);

        if (isValueGuide) {
            // Set the guide to deleted.
            databaseHelper.getCloudGuideDao().setDeletedTrue(guideId, userId);
        } else {
            // The user does not own the product, and it should therefore be removed completely from
            //  the cloud guide list.
            databaseHelper.getCloudGuideDao().delete(guideId, userId);
        }
    }

    public int updatePhotosDeleted(
            final int guideId
    ) throws java.sql.SQLException {
        return DBHelperFactory.getHelper().getCloudGuideDao().updatePhotosDeleted(guideId);
    }

    public int updateStreetIndexDeleted(
            final int guideId
    ) throws java.sql.SQLException {
        return DBHelperFactory.getHelper().getCloudGuideDao().updateStreetIndexDeleted(guideId);
    }

    /**
     * Serializes the sale to a file named after its request ID, so the same request always maps to
     * the same path in the pending directory.
     */
    private void addPendingMobileSale(PendingMobileSale pendingMobileSale) {
        FileHelper.writeObject(
                pendingMobileSale,
                new File(mPendingMobileSalesRoot, pendingMobileSale.getRequestId().toString())
        );
    }

    /**
     * Deletes the file at the path addPendingMobileSale used; a failed delete is only logged, so
     * the sale is loaded and sent again on the next retry.
     */
    private void removePendingMobileSale(PendingMobileSale pendingMobileSale) {
        File pendingMobileSaleFile = new File(mPendingMobileSalesRoot, pendingMobileSale.getRequestId().toString());
        boolean isDeleted = pendingMobileSaleFile.delete();
        if (!isDeleted) {
            TwLog.e(getClass(), "Could not remove PendingMobileSale: " + pendingMobileSale.getRequestId().toString());
        }
    }

    /**
     * Loads every file in the pending directory; a missing or unlistable directory gives an empty
     * list. Files that load as null or hold another type are deleted so they are not tried again.
     * The order follows listFiles, which does not guarantee any particular order.
     */
    private List<PendingMobileSale> getPendingMobileSales() {
        File[] pendingMobileSaleFiles = mPendingMobileSalesRoot.listFiles();
        int pendingMobileSaleFilesCount = pendingMobileSaleFiles != null ? pendingMobileSaleFiles.length : 0;
        if (pendingMobileSaleFilesCount == 0) {
            return Collections.emptyList();
        }

        List<PendingMobileSale> result = new ArrayList<>(pendingMobileSaleFilesCount);

        for (int i = 0; i < pendingMobileSaleFilesCount; i++) {
            File pendingMobileSaleFile = pendingMobileSaleFiles[i];
            try {
                PendingMobileSale pendingMobileSale = (PendingMobileSale) FileHelper.loadObject(pendingMobileSaleFile);
                if (pendingMobileSale != null) {
                    result.add(pendingMobileSale);
                } else {
                    // The file could not be loaded, so it is removed.
                    boolean isDeleted = pendingMobileSaleFile.delete();
                    if (!isDeleted) {
                        TwLog.e(getClass(), "Could not delete invalid PendingMobileSale file!");
                    }
                }
            } catch (ClassCastException e) {
                // The file holds another kind of object, so it is removed.
                TwLog.e(getClass(), "File " + pendingMobileSaleFile.getAbsolutePath() + " is not a PendingMobileSale!");
                boolean isDeleted = pendingMobileSaleFile.delete();
                if (!isDeleted) {
                    TwLog.e(getClass(), "Could not delete invalid PendingMobileSale file!");
                }
            }
        }

        return result;
    }

    /**
     * Fetches the server's guide listing for the language. On success it is cached in memory and
     * on disk, the guide list is rebuilt, and RefreshServerListedGuidesSuccessfulEvent is posted.
     * On failure RefreshServerListedGuidesFailedEvent is posted and the current list is returned,
     * built from caches if none exists yet. An empty listing is not cached, so the rebuild then
     * uses the previous cache.
     */
    public GuideList refreshServerListedGuides(long userId, Language language) {
        GuideList result;

        GetListedGuidesResponse listedGuidesResponse = NetworkManager.getInstance().execute(
                new GetListedGuidesRequest(
                        mApplicationContext,
                        language
                )
        );

        if (listedGuidesResponse == null || !listedGuidesResponse.isHttpStatusOk()) {
            TwLog.e(getClass(), "Received invalid guide list response!");
            EventBus.getDefault().post(new RefreshServerListedGuidesFailedEvent(
                    getErrorCode(listedGuidesResponse),
                    getErrorMessage(listedGuidesResponse)
            ));

            result = getCurrentGuideList();
        } else {
            List<TransientGuide> guides = listedGuidesResponse.getGuides();
            setCachedServerListedGuides(guides);
            result = updateGuideList(userId, language); // Also sets the current guide list.
            EventBus.getDefault().post(new RefreshServerListedGuidesSuccessfulEvent(result));
        }

        return result;
    }

    /**
     * Starts a RefreshServerListedGuidesTask on AsyncTask's shared thread pool and returns at
     * once.
     */
    public void refreshServerListedGuidesAsync(final long userId, final Language language) {
        new RefreshServerListedGuidesTask(userId, language)
            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Same flow for package deals, but neither a failure nor a success event is posted here;
     * PackageListUpdatedEvent from updatePackageList is the only signal on success.
     */
    public PackageList refreshServerListedPackages(final long userId, final Language language) {
        PackageList result;

        GetListedPackagesResponse listedPackagesResponse = NetworkManager.getInstance().execute(
                new GetListedPackagesRequest(
                        mApplicationContext,
                        language
                )
        );

        if (listedPackagesResponse == null || !listedPackagesResponse.isHttpStatusOk()) {
            TwLog.e(getClass(), "Received invalid package list response!");
            result = getCurrentPackageList();
        } else {
            List<PackageDeal> listedPackages = listedPackagesResponse.getListedPackages();
            setCachedServerListedPackages(listedPackages);
            result = updatePackageList(userId, language); // Also sets the current package list.
        }

        return result;
    }

    public void refreshServerListedPackagesAsync(final long userId, final Language language) {
        new RefreshServerListedPackagesTask(userId, language)
            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns 0 when nothing is stored, which makes the holdoff check in syncDown pass on the
     * first run.
     */
    private long getLastSyncedDownTime() {
        return mGuideManagerSharedPreferences.getLong(LAST_SYNCED_DOWN_TIME, 0);
    }

    public void setLastSyncedDownTime(long lastSyncedDownTime) {
        mGuideManagerSharedPreferences.edit().putLong(LAST_SYNCED_DOWN_TIME, lastSyncedDownTime).apply();
    }

    /**
     * Per-user server timestamp from the last valid down-sync response, 0 when unknown; it is sent
     * with GetMobileSalesRequest.
     */
    private long getUserLastSyncedDownResponseTimestamp(long userId) {
        return mGuideManagerSharedPreferences.getLong(USER_LAST_SYNCED_DOWN_RESPONSE_TIMESTAMP_PREFIX + userId, 0);
    }

    private void setUserLastSyncedDownResponseTimestamp(long userId, long userLastSyncedDownTime) {
        mGuideManagerSharedPreferences.edit().putLong(
                USER_LAST_SYNCED_DOWN_RESPONSE_TIMESTAMP_PREFIX + userId,
                userLastSyncedDownTime
        ).apply();
    }

    /**
     * Returns a copy of the listed guides for the language, trying memory first, then that
     * language's disk cache, then the raw XML response bundled with the app. The memory list is
     * reused only when it is non-empty and its first entry has the same language key, so only one
     * language's list is held at a time. If every source fails, an empty list is returned; parser
     * errors are printed and not reported further.
     */
    public synchronized List<TransientGuide> getCachedServerListedGuides(Language language) {
        if (mServerListedGuides == null || mServerListedGuides.isEmpty()
                || !mServerListedGuides.get(0).getLanguage().getKey().equals(language.getKey())) {
            mServerListedGuides = (List<TransientGuide>) FileHelper.loadObject(
                    new File(mGuideListRoot, CACHED_SERVER_LISTED_GUIDES_NAME_BASE + language.getKey())
            );
        }

        if (mServerListedGuides == null) {

            // Fall back to the guide list bundled with the app.
            try {
                // The bundled response is parsed with the same content handler as a server
                // response, so it yields the same TransientGuide objects. A non-empty result is
                // also written to the disk cache, so later calls skip the parse.
                SAXParser saxParser = SAXParserFactory.newInstance().newSAXParser();
                XMLReader xmlReader = saxParser.getXMLReader();

                GetListedGuidesResponse listedGuidesResponse = new GetListedGuidesRequest(
                        mApplicationContext,
                        language
                ).buildResponse(null,null);
                //noinspection ConstantConditions
                InputStream inputStream = mApplicationContext.getResources().openRawResource(R.raw.all_guides_response);
                Reader reader = new InputStreamReader(inputStream, "UTF-8");
                InputSource is = new InputSource(reader);
                is.setEncoding("UTF-8");

                xmlReader.setContentHandler(listedGuidesResponse.newContentHandler());
                xmlReader.parse(is);

                mServerListedGuides = listedGuidesResponse.getGuides();
                if (mServerListedGuides != null && !mServerListedGuides.isEmpty()) {
                    setCachedServerListedGuides(mServerListedGuides);
                }

            } catch (ParserConfigurationException | SAXException | IOException e) {
                e.printStackTrace();
            }
        }

        // A copy is returned, so callers can change the list without altering the cache.
        return mServerListedGuides == null ? new ArrayList<TransientGuide>() : new ArrayList<>(mServerListedGuides);
    }

    /**
     * Linear search over a fresh copy of the listing; returns the first entry with the ID, or null
     * when the language's listing lacks it.
     */
    public TransientGuide getCachedServerListedGuide(int guideId, Language language) {
        List<TransientGuide> listedGuides = getCachedServerListedGuides(language);
        for (TransientGuide listedGuide : listedGuides) {
            if (listedGuide.getGuideId() == guideId) {
                return listedGuide;
            }
        }

        return null;
    }

    /**
     * Same search keyed by in-app product ID; equals is called on each entry's ID, so a null
     * argument simply matches nothing.
     */
    public TransientGuide getCachedServerListedGuide(String inAppProductId, Language language) {
        List<TransientGuide> listedGuides = getCachedServerListedGuides(language);
        for (TransientGuide listedGuide : listedGuides) {
            if (listedGuide.getInAppProductId().equals(inAppProductId)) {
                return listedGuide;
            }
        }

        return null;
    }

    /**
     * Package counterparts of the guide lookups, searching the copy returned by
     * getCachedServerListedPackages.
     */
    public PackageDeal getCachedServerListedPackage(int couponId, Language language) {
        List<PackageDeal> listedPackages = getCachedServerListedPackages(language);
        for (PackageDeal listedPackage : listedPackages) {
            if (listedPackage.getCouponId() == couponId) {
                return listedPackage;
            }
        }

        return null;
    }

    public PackageDeal getCachedServerListedPackage(String inAppProductId, Language language) {
        List<PackageDeal> listedPackages = getCachedServerListedPackages(language);
        for (PackageDeal listedPackage : listedPackages) {
            if (listedPackage.getInAppProductId().equals(inAppProductId)) {
                return listedPackage;
            }
        }

        return null;
    }

    /**
     * Ignores null or empty lists, so a failed or empty listing never erases the cache. The file
     * name comes from the first entry's language key, so the list must hold a single language; a
     * list in another language replaces the memory copy, which getCachedServerListedGuides reloads
     * from disk on demand.
     */
    private synchronized void setCachedServerListedGuides(List<TransientGuide> serverListedGuides) {
        if (serverListedGuides != null && !serverListedGuides.isEmpty()) {
            mServerListedGuides = new ArrayList<>(serverListedGuides);
            FileHelper.writeObject(
                    serverListedGuides,
                    new File(mGuideListRoot, CACHED_SERVER_LISTED_GUIDES_NAME_BASE + serverListedGuides.get(0).getLanguage().getKey())
            );
        }
    }

    /**
     * Same caching as for guides, but languages are compared as enum values rather than by key,
     * and there is no bundled fallback; with no data the immutable empty list is returned.
     */
    public synchronized List<PackageDeal> getCachedServerListedPackages(Language language) {
        if (mServerListedPackages == null || mServerListedPackages.isEmpty() ||
                mServerListedPackages.get(0).getLanguage() != language) {
            mServerListedPackages = (List<PackageDeal>) FileHelper.loadObject(
                    new File(mPackageListRoot, CACHED_SERVER_LISTED_PACKAGES_NAME_BASE + language.getKey())
            );
        }
        List<PackageDeal> result;
        if (mServerListedPackages == null || mServerListedPackages.isEmpty()) {
            TwLog.w(getClass(), "Cached package deals list is empty!");
            result = Collections.emptyList();
        } else {
            result = new ArrayList<>(mServerListedPackages);
        }
        return result;
    }

    private synchronized void setCachedServerListedPackages(List<PackageDeal> serverListedPackages) {
        if (serverListedPackages != null && !serverListedPackages.isEmpty()) {
            mServerListedPackages = new ArrayList<>(serverListedPackages);
            FileHelper.writeObject(
                    serverListedPackages,
                    new File(mPackageListRoot, CACHED_SERVER_LISTED_PACKAGES_NAME_BASE + serverListedPackages.get(0).getLanguage().getKey())
            );
        }
    }

    /**
     * Replaces the memory copy and its language together; null deletes that language's file
     * instead of writing one, which is how clearData drops the cache.
     */
    private synchronized void setCachedPackageMobileSales(List<PackageMobileSale> packageMobileSales, Language language) {
        File packageMobileSalesFile = new File(mPackageListRoot, CACHED_PACKAGE_MOBILE_SALES_NAME_BASE + language.getKey());
        mPackageMobileSales = packageMobileSales;
        mPackageMobileSalesLanguage = language;
        if (mPackageMobileSales != null) {
            FileHelper.writeObject(packageMobileSales, packageMobileSalesFile);
        } else {
            boolean isPackageMobileSalesFileDeleted = packageMobileSalesFile.delete();
            if (!isPackageMobileSalesFileDeleted) {
                TwLog.w(getClass(), "Could not delete cached package mobile sales file!");
            }
        }
    }

    /**
     * Falls back to package sales cached under other languages, since sales are stored under the
     * language of the down-sync that fetched them. The requested language is tried first, then the
     * other Language values in declaration order: for values A, B and C and a request for B, the
     * files are tried as B, A, C. The first file that loads is used; the method returns a copy, or
     * the immutable empty list when nothing loads or the list is empty.
     */
    private synchronized List<PackageMobileSale> getCachedPackageMobileSales(Language language) {
        if (mPackageMobileSales == null || mPackageMobileSalesLanguage != language) {
            // First try the current language version of the package mobile sales, if it exists.
            // If not, try the other languages.
            List<Language> languages = new ArrayList<>(Arrays.asList(Language.values()));
            languages.remove(language);
            languages.add(0, language);
            for (Language currentLanguage : languages) {
                mPackageMobileSales = (List<PackageMobileSale>) FileHelper.loadObject(
                        new File(mPackageListRoot,
                                CACHED_PACKAGE_MOBILE_SALES_NAME_BASE + currentLanguage.getKey()
                        )
                );
                if (mPackageMobileSales != null) {
                    break;
                }
            }
        }
        List<PackageMobileSale> result;
        if (mPackageMobileSales == null || mPackageMobileSales.isEmpty()) {
            TwLog.w(getClass(), "Cached package mobile sales are empty!");
            result = Collections.emptyList();
        } else {
            result = new ArrayList<>(mPackageMobileSales);
        }
        return result;
    }

    /**
     * -1 and null mark a failure with no server response; both are passed into the failure events.
     */
    private static int getErrorCode(APIResponse apiResponse) {
        return apiResponse != null ? apiResponse.getApiResponseCode() : -1;
    }

    private static String getErrorMessage(APIResponse apiResponse) {
        return apiResponse != null ? apiResponse.getUserMessage() : null;
    }

    /**
     * Volatile because these are replaced from AsyncTask pool threads and read from any thread;
     * each is assigned a complete object.
     */
    private volatile GuideList mCurrentGuideList;
    private volatile PackageList mCurrentPackageList;
    private volatile List<TransientGuide> mServerListedGuides;
    private volatile List<PackageDeal> mServerListedPackages;
    /**
     * Cached package sales and the language they were stored under; setCachedPackageMobileSales
     * sets both together.
     */
    private volatile List<PackageMobileSale> mPackageMobileSales;
    private volatile Language mPackageMobileSalesLanguage;
    /**
     * Set in initialize; clearData reassigns the three directories. All are read without locks.
     */
    private Context mApplicationContext;
    private File mGuideListRoot;
    private File mPackageListRoot;
    private File mPendingMobileSalesRoot;
    private SharedPreferences mGuideManagerSharedPreferences;
    /**
     * Decoded once in initialize; null until then, and calculateGuideKey checks for that.
     */
    private String mGks;

    /**
     * File and preference key names; changing any of them leaves data stored under the old name
     * unread.
     */
    private static final String GUIDE_MANAGER_SHARED_PREFERENCES_FILE_NAME = "G_M_S_P";
    private static final String GUIDE_LIST_ROOT = "guide_list";
    private static final String PACKAGE_LIST_ROOT = "package_list";
    private static final String PENDING_MOBILE_SALES_ROOT = "pending_m_s";
    private static final String CACHED_SERVER_LISTED_GUIDES_NAME_BASE = "C_S_L_G_";
    private static final String CACHED_SERVER_LISTED_PACKAGES_NAME_BASE = "C_S_L_P_";
    private static final String CACHED_PACKAGE_MOBILE_SALES_NAME_BASE = "C_P_M_S_";
    /**
     * The user ID is appended, so each user has a separate entry: the prefix followed by 44 is
     * user 44's guide order.
     */
    private static final String USER_GUIDE_ORDER_PREFIX = "U_G_O_";
    private static final String LAST_SYNCED_DOWN_TIME = "L_S_D_T";
    private static final String USER_LAST_SYNCED_DOWN_RESPONSE_TIMESTAMP_PREFIX = "U_L_S_D_R_T_P";
    private static final char USER_GUIDE_ORDER_SEPARATOR = ',';
    /**
     * Algorithm name handed to StringUtils.digest; a NoSuchAlgorithmException from it becomes an
     * IllegalStateException in calculateGuideKey.
     */
    private static final String KEY_ALGORITHM = "MD5";
    /**
     * 90 days in milliseconds: 90 × 86,400 × 1,000 = 7,776,000,000.
     */
    private static final long PENDING_MOBILE_SALE_TIME_TO_LIVE_MILLISECONDS = TimeUnit.MILLISECONDS.convert(90, TimeUnit.DAYS);
    /**
     * Returned by updateGuideList on database errors; it is never stored as the current list.
     */
    private static final GuideList NULL_GUIDE_LIST = new NullGuideList();
    private static final PackageList NULL_PACKAGE_LIST = new NullPackageList();

    /**
     * The JVM initializes this holder class once, on the first getInstance call, so exactly one
     * GuideManager is created without explicit locking.
     */
    private static final class LazyHolder {
        private static final GuideManager INSTANCE = new GuideManager();
    }
}
