/*
 * Lazily created singleton that maps each Features value to a ProFeature holding a type string;
 * callers fetch it through getInstance and look features up with getProFeature. The private
 * constructor fills the map once with one entry per constant, so the table is built on first use
 * and is not changed afterwards by this class.
 */
package com.pritevan.tablet.common.data;

import java.util.HashMap;
import java.util.Map;

public class ProFeatureList {

    public enum Features {
        ALL_FEATURES,
        SCHEDULER,
        TEMPLATE,
        TEMPLATEADD,
        MESSSAGE_SYNC,
        CONTACT_GROUP,
        DRAFTS,
        BLOCKED_NUMBERS,
        CONTACT_LIST,
        EMAIL_SYNC,
        STORE_MESSAGE_DURATION,
        PHOTO_UPLOAD,
        VIDEO_UPLOAD,
        EMERGENCY_RINGER,
    }

    /**
     * Declared as an inner, non-static class, so each instance needs an enclosing ProFeatureList;
     * only the constructor here creates them.
     */
    public class ProFeature {
        public Features mFeature;
        public String mType;

        public ProFeature(Features f, String type) {
            mFeature = f;
            mType = type;
        }
    }

    private static ProFeatureList instance = null;
    private Map proFeatureMap;

    public static ProFeatureList getInstance() {
        if (instance == null) {
            instance = new ProFeatureList();
        }

        return instance;
    }


    /**
     * Returns null for a constant without an entry, which happens if a new Features value is added
     * without a matching put below.
     */
    public ProFeature getProFeature(Features f) {
        return (ProFeature) proFeatureMap.get(f);
    }

    private ProFeatureList() {
        proFeatureMap = new HashMap();
        Features f = Features.ALL_FEATURES;
        proFeatureMap.put(f, new ProFeature(f, "all_features"));
        f = Features.SCHEDULER;
        proFeatureMap.put(f, new ProFeature(f, "schedule-msg"));
        // TEMPLATEADD and TEMPLATE share one type string, as do CONTACT_GROUP and CONTACT_LIST, so
        // a type string alone does not identify a single feature.
        f = Features.TEMPLATEADD;
        proFeatureMap.put(f, new ProFeature(f, "templates-dropup-click"));
        f = Features.TEMPLATE;
        proFeatureMap.put(f, new ProFeature(f, "templates-dropup-click"));
        f = Features.MESSSAGE_SYNC;
        proFeatureMap.put(f, new ProFeature(f, "sync-old-msgs"));
        f = Features.CONTACT_GROUP;
        proFeatureMap.put(f, new ProFeature(f, "create-contact-group"));
        f = Features.DRAFTS;
        proFeatureMap.put(f, new ProFeature(f, "drafts"));
        f = Features.BLOCKED_NUMBERS;
        proFeatureMap.put(f, new ProFeature(f, "add-blocked-num"));
        f = Features.CONTACT_LIST;
        proFeatureMap.put(f, new ProFeature(f, "create-contact-group"));
        f = Features.EMAIL_SYNC;
        proFeatureMap.put(f, new ProFeature(f, "email-bridge"));
        f = Features.STORE_MESSAGE_DURATION;
        proFeatureMap.put(f, new ProFeature(f, "num-days-keep"));
        f = Features.PHOTO_UPLOAD;
        proFeatureMap.put(f, new ProFeature(f, "media-sync-photos"));
        f = Features.VIDEO_UPLOAD;
        proFeatureMap.put(f, new ProFeature(f, "media-sync-videos"));
        f = Features.EMERGENCY_RINGER;
        proFeatureMap.put(f, new ProFeature(f, "priority-ring"));
    }

}
