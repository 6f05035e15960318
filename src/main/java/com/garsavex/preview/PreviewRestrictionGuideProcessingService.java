/*
 * Runs on the IntentService worker thread and ignores the intent's contents. It reads every cloud
 * guide and every guide language row from the database, groups the languages under each guide,
 * then asks the shared PreviewRestrictionManager to load restrictions locally for each language of
 * each guide that is not a value guide. A failed database read or an empty table stops the run
 * with a warning, while a failure for one guide and language is logged and skipped.
 */
package com.garsavex.preview;

import android.app.IntentService;
import android.content.Intent;

import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseHelper;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.CloudGuide;
import com.garsavex.models.CloudGuideLanguage;
import com.garsavex.models.Language;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PreviewRestrictionGuideProcessingService extends IntentService
{
    public PreviewRestrictionGuideProcessingService()
    {
        // The name given to IntentService is used for its worker thread.
        super(PreviewRestrictionGuideProcessingService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Get the preview restriction manager
        PreviewRestrictionManager previewRestrictionManager = PreviewRestrictionManager.getInstance();

        // Load guides from the database
        DatabaseHelper dbHelper = DBHelperFactory.getHelper();
        List<CloudGuide> guides;
        List<CloudGuideLanguage> guideLanguages;

        try
        {
            // Both tables are read in full, and an exception from either query ends the run with
            // nothing processed.
            guides = dbHelper.getCloudGuideDao().queryForAll();
            guideLanguages = dbHelper.getCloudGuideLanguageDao().queryForAll();
        }
        catch(Exception e1)
        {
            TwLog.w(getClass(), "Could not load list of guides from the database!", e1);
            return;
        }

        // Skip if no guides found
        if(guideLanguages == null || guideLanguages.isEmpty() || guides == null || guides.isEmpty())
        {
            TwLog.w(getClass(), "The user has no guides!");
            return;
        }

        // Pass each guide (and guide languages) to the Preview Restriction Manager to be processed
        int guidesCount = guides.size();
        Map<CloudGuide, List<Language>> guideToLanguageListMap = new HashMap<CloudGuide, List<Language>>(guidesCount);

        // Insert languages for guides
        int i;
        CloudGuide guide;
        for(i = 0; i < guidesCount; ++i)
        {
            guide = guides.get(i);
            // This is non-null only when an equal guide appeared earlier in the list, in which
            // case its languages are appended to that same list again.
            List<Language> guideLanguageList = guideToLanguageListMap.get(guide);

            if(guideLanguageList == null)
            {
                guideLanguageList = new ArrayList<Language>();
            }

            for(CloudGuideLanguage guideLanguage : guideLanguages)
            {
                // Each guide scans every language row, so the cost grows as guides times language
                // rows.
                if(guideLanguage.getGuideId() == guide.getGuideId())
                {
                    guideLanguageList.add(guideLanguage.getLanguage());
                }
            }

            // Guides with no matching language rows stay out of the map and are never processed.
            if(!guideLanguageList.isEmpty())
            {
                guideToLanguageListMap.put(guide, guideLanguageList);
            }
        }

        // Process guides that are not just values
        Set<Map.Entry<CloudGuide, List<Language>>> guideLanguageMapEntrySet = guideToLanguageListMap.entrySet();

        for(Map.Entry<CloudGuide, List<Language>> guideLanguageMapEntry : guideLanguageMapEntrySet)
        {
            guide = guideLanguageMapEntry.getKey();

            // Value guides are kept in the map but get no restriction loading.
            if(!guide.isValue())
            {
                List<Language> guideLanguageList = guideLanguageMapEntry.getValue();

                for(Language language : guideLanguageList)
                {
                    try
                    {
                        // Catching per language lets the remaining languages and guides still load
                        // after one throws.
                        previewRestrictionManager.loadGuideRestrictionsLocally(guide.getGuideId(), guide.getLinkedUserId(), language);
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();

                        TwLog.w(getClass(), "Guide not fully loaded!");
                    }
                }
            }
        }
    }
}
