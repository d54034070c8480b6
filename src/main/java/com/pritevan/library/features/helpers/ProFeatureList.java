/*
 * Maps numeric pro feature codes to ProFeature objects, each pairing a code with a text type
 * string. getProFeature builds a new object on every call from a switch over the code constants.
 * Callers can then compare mFeature with the constants and use mType as a text key for the
 * feature.
 */
package com.pritevan.library.features.helpers;

public class ProFeatureList {
    /**
     * The codes run from 0 to 13 without gaps, and getProFeature has a case for each one.
     */
    public static final int ALL_FEATURES = 0;
    public static final int SCHEDULER = 1;
    public static final int TEMPLATE = 2;
    public static final int TEMPLATEADD = 3;
    public static final int MESSSAGE_SYNC = 4;
    public static final int CONTACT_GROUP = 5;

    public static final int DRAFTS = 6;
    public static final int BLOCKED_NUMBERS = 7;
    public static final int CONTACT_LIST = 8;
    public static final int EMAIL_SYNC = 9;
    public static final int STORE_MESSAGE_DURATION = 10;
    public static final int PHOTO_UPLOAD = 11;
    public static final int VIDEO_UPLOAD = 12;
    public static final int EMERGENCY_RINGER = 13;

    /**
     * A plain pair of a feature code and its type string; both fields are public and can be
     * changed after construction.
     */
    public static class ProFeature {
        public ProFeature(int feature, String type) {
            mFeature = feature;
            mType = type;
        }
        public int mFeature;
        public String mType;
    }

    /**
     * Returns null for any code outside the constants, such as 14 or -1, so callers must check the
     * result. Some codes share a type string: TEMPLATE and TEMPLATEADD both give
     * templates-dropup-click, and CONTACT_GROUP and CONTACT_LIST both give create-contact-group,
     * so mType alone does not identify the code.
     */
    public static ProFeature getProFeature(int feature) {
        ProFeature pro = null;
        switch(feature)
        {
            case EMERGENCY_RINGER:
                pro = new ProFeature(EMERGENCY_RINGER, "emergency-ring");
                break;
            case ALL_FEATURES:
                pro = new ProFeature(ALL_FEATURES, "all_features");
                break;
            case SCHEDULER:
                pro = new ProFeature(SCHEDULER, "schedule-msg");
                break;
            case TEMPLATE:
                pro = new ProFeature(TEMPLATE, "templates-dropup-click");
                break;
            case TEMPLATEADD:
                pro = new ProFeature(TEMPLATEADD, "templates-dropup-click");
                break;
            case CONTACT_GROUP:
                pro = new ProFeature(CONTACT_GROUP, "create-contact-group");
                break;
            case DRAFTS:
                pro = new ProFeature(DRAFTS, "drafts");
                break;
            case BLOCKED_NUMBERS:
                pro = new ProFeature(BLOCKED_NUMBERS, "add-blocked-num");
                break;
            case CONTACT_LIST:
                pro = new ProFeature(CONTACT_LIST, "create-contact-group");
                break;
            case EMAIL_SYNC:
                pro = new ProFeature(EMAIL_SYNC, "email-bridge");
                break;
            case STORE_MESSAGE_DURATION:
                pro = new ProFeature(STORE_MESSAGE_DURATION, "num-days-keep");
                break;
            case PHOTO_UPLOAD:
                pro = new ProFeature(PHOTO_UPLOAD, "media-sync-photos");
                break;
            case VIDEO_UPLOAD:
                pro = new ProFeature(VIDEO_UPLOAD, "media-sync-videos");
                break;
            case MESSSAGE_SYNC:
                pro = new ProFeature(MESSSAGE_SYNC, "sync-old-msgs");
                break;
        }
        return pro;
    }
}
