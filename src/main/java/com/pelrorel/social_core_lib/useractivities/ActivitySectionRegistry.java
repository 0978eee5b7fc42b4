package com.pelrorel.social_core_lib.useractivities;

import com.pelrorel.social_core_lib.config.AppConfig;
import com.pelrorel.social_core_lib.config.ConfigManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds all activity section data this is used to handle the user activity sections.
 *
 */
public class ActivitySectionRegistry {
    /**
     * Lazily created singleton holding the section tree. The double check reads the volatile
     * instance.
     */
    private static volatile ActivitySectionRegistry instance = null;
    private ArrayList<ActivitySection> sections = new ArrayList<ActivitySection>();
    /**
     * Not read or written by any method in this class.
     */
    ArrayList<String> unusedIds = null;

    private ActivitySectionRegistry() {
    }

    public static ActivitySectionRegistry getInstance() {
        if (instance == null) {
            synchronized (ActivitySectionRegistry.class) {
                if (instance == null) {
                    instance = new ActivitySectionRegistry();
                }
            }
        }
        return instance;
    }

    public ArrayList<ActivitySection> getSections() {
        return sections;
    }

    /**
     * Fills the sections from the app model's activitySections list; none when it is missing.
     */
    public void parseSections(JSONArray json) throws JSONException {
        sections.clear();
        for (int i = 0; json != null && i < json.length(); i++)
            sections.add(new ActivitySection(json.getJSONObject(i)));
    }

    /**
     * Checks whether the number of open activities is below the configured maximum.
     */
    public static boolean hasTooFewActive(ArrayList<Activity> activities) {
        int openCount = 0;
        for (Activity a : activities) {
            if (a.isOpen())
                openCount++;
        }

        return openCount < ConfigManager.getInstance().getConfig().getLimits()
            .get(AppConfig.Keys.Limits.maxActiveActivities);
    }

    /**
     * Searches the first match of a specific subsection in all sections.
     */
    public ActivitySubsection findSubsection(int subCatId) {
        // Compares the argument with each subsection's getCatId, not getSubCatId.
        if (sections != null) {
            for (ActivitySection sect : sections)
                for (ActivitySubsection subsect : sect.getSubsections()) {
                    if (subsect.getCatId() == subCatId)
                        return subsect;
                }
        }
        return null;
    }

    /**
     * Apply the counts for activities to sections.
     */
    public void applyCounts(JSONArray sectionCounts, JSONArray subsectionCounts) {
        // Section counts are applied before subsection counts. A null array throws
        // NullPointerException.
        applySectionCounts(sectionCounts);
        applySubsectionCounts(subsectionCounts);
    }

    /**
     * Apply the count for activities to sections.
     */
    private void applySectionCounts(JSONArray sectionCounts) {
        JSONObject countJson;
        // A bad entry is logged and skipped, and later entries are still applied. Entries whose
        // catid matches no section are ignored.
        for (int i = 0; i < sectionCounts.length(); i++) {
            try {
                countJson = sectionCounts.getJSONObject(i);
                for (ActivitySection sect : getSections()) {
                    if (sect.getCatId() == countJson.getInt("catid")) {
                        sect.setCount(countJson.getInt("count"));
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Apply the count for activities to subsections.
     */
    private void applySubsectionCounts(JSONArray subsectionCounts) {
        JSONObject countJson;
        for (int i = 0; i < subsectionCounts.length(); i++) {
            try {
                countJson = subsectionCounts.getJSONObject(i);
                for (ActivitySection s : getSections()) {
                    for (ActivitySubsection ss : s.getSubsections()) {
                        // The break leaves only the inner loop, so the first match in every
                        // section is updated, not just one match overall.
                        if (ss.getCatId() == countJson.getInt("catid")) {
                            ss.setCount(countJson.getInt("count"));
                            break;
                        }
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
