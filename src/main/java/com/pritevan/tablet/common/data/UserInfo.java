/*
 * Groups a user's data in three parts: a token, the full profile record with its Key, and billing
 * details. The nested classes are mostly setter-only holders filled by other code; the outer class
 * reads them only in isPremiumUser. That method first checks an app-wide flag from MyApp, then the
 * profile's premiumIndicator, and, for an indicator of 1, the billing status, so billing info must
 * be set and loaded before the answer can be true on that path.
 */
package com.pritevan.tablet.common.data;

import com.pritevan.tablet.MyApp;

import java.util.Date;

public class UserInfo {

    private UserToken userToken;
    private UserInfoFull userInfoFull;
    private BillingInfo billingInfo;


    /**
     * Has no fields or methods; an instance carries no data beyond its own presence.
     */
    public static class UserToken {

    }

    public static class UserInfoFull {

        /**
         * Identifies the profile record by kind, numeric identifier and name; only setters exist.
         */
        public static class Key {

            private String kind;
            private int identifier;
            private String name;

            public void setKind(String kind) {
                this.kind = kind;
            }

            public void setIdentifier(int identifier) {
                this.identifier = identifier;
            }

            public void setName(String name) {
                this.name = name;
            }

        }

        private Key key;
        private Date creationTimestamp;

        private String status;
        private String devicePhonenumber;
        private Date lastLoginTimestamp;
        private Date applicationUpdateTimestamp;
        private Date applicationRegistrationTimestamp;
        private String currentApplicationVersion;
        /**
         * Read by isPremiumUser: 999 and 1 are the only values it acts on; the default 0, like any
         * other value, means not premium.
         */
        private int premiumIndicator;
        private Date whitelistSetTimestamp;
        private int channelApiEnabled;
        private String myReferralCode;
        private String email;
        private String name;

        public void setKey(Key key) {
            this.key = key;
        }

        public void setWhitelistSetTimestamp(Date whitelistSetTimestamp) {
            this.whitelistSetTimestamp = whitelistSetTimestamp;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setDevicePhonenumber(String devicePhonenumber) {
            this.devicePhonenumber = devicePhonenumber;
        }

        public void setCurrentApplicationVersion(String currentApplicationVersion) {
            this.currentApplicationVersion = currentApplicationVersion;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setApplicationUpdateTimestamp(Date applicationUpdateTimestamp) {
            this.applicationUpdateTimestamp = applicationUpdateTimestamp;
        }

        public void setApplicationRegistrationTimestamp(Date applicationRegistrationTimestamp) {
            this.applicationRegistrationTimestamp = applicationRegistrationTimestamp;
        }

        public void setChannelApiEnabled(int channelApiEnabled) {
            this.channelApiEnabled = channelApiEnabled;
        }

        public void setLastLoginTimestamp(Date lastLoginTimestamp) {
            this.lastLoginTimestamp = lastLoginTimestamp;
        }

        public void setCreationTimestamp(Date creationTimestamp) {
            this.creationTimestamp = creationTimestamp;
        }

        public String getMyReferralCode() {
            return myReferralCode;
        }

        public void setMyReferralCode(String myReferralCode) {
            this.myReferralCode = myReferralCode;
        }

        public int getPremiumIndicator() {
            return premiumIndicator;
        }

        public void setPremiumIndicator(int premiumIndicator) {
            this.premiumIndicator = premiumIndicator;
        }
    }

    public UserInfoFull getUserInfoFull() {
        return userInfoFull;
    }

    public void setUserInfoFull(UserInfoFull userInfoFull) {
        this.userInfoFull = userInfoFull;
    }

    public void setUserToken(UserToken userToken) {
        this.userToken = userToken;
    }

    /**
     * Subscription details; only status and loaded are read back, both by isPremiumUser.
     */
    public static class BillingInfo {

        private String planIdentifier;
        private String planInterval;
        private Date currentPeriodStartTimestamp;
        private Date currentPeriodEndTimestamp;
        private Date startTimestamp;
        private String status;
        /**
         * Starts false; while false, isPremiumUser ignores status, so an indicator of 1 yields
         * false until setLoaded(true) is called.
         */
        private boolean loaded = false;

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setPlanIdentifier(String planIdentifier) {
            this.planIdentifier = planIdentifier;
        }

        public void setPlanInterval(String planInterval) {
            this.planInterval = planInterval;
        }

        public void setCurrentPeriodStartTimestamp(Date currentPeriodStartTimestamp) {
            this.currentPeriodStartTimestamp = currentPeriodStartTimestamp;
        }

        public void setCurrentPeriodEndTimestamp(Date currentPeriodEndTimestamp) {
            this.currentPeriodEndTimestamp = currentPeriodEndTimestamp;
        }

        public void setStartTimestamp(Date startTimestamp) {
            this.startTimestamp = startTimestamp;
        }

        public boolean isLoaded() {
            return loaded;
        }

        public void setLoaded(boolean loaded) {
            this.loaded = loaded;
        }
    }

    /**
     * Private, used only by isPremiumUser.
     */
    private BillingInfo getBillingInfo() {
        return billingInfo;
    }

    public void setBillingInfo(BillingInfo billingInfo) {
        this.billingInfo = billingInfo;
    }

    public boolean isPremiumUser() {
        // The app-wide switch overrides everything: when MyApp reports premium disabled, no
        // profile or billing data is consulted.
        if (!MyApp.getInstance().isPremiumEnabled()) {
            return false;
        }

        // No profile yet means not premium, whatever the billing info holds.
        if (getUserInfoFull() == null) {
            return false;
        }

        int premiumIndicator = getUserInfoFull().getPremiumIndicator();
        // 999 grants premium at once without looking at billing.
        if (premiumIndicator == 999) {
            return true;
        } else if (premiumIndicator == 1) {
            // On this path billingInfo is dereferenced directly, so setBillingInfo must have been
            // called beforehand.
            BillingInfo billingInfo = getBillingInfo();

            if (billingInfo.isLoaded()) {
                // When loaded is true, status must be non-null, since it is compared below.
                String billingStatus = billingInfo.getStatus();

                // Case-insensitive match against four accepted statuses: "Past_Due" returns true,
                // while "canceled" or any other value falls through to false.
                if (billingStatus.equalsIgnoreCase("active") ||
                        billingStatus.equalsIgnoreCase("past_due") ||
                        billingStatus.equalsIgnoreCase("training") ||
                        billingStatus.equalsIgnoreCase("unpaid")) {
                    return true;
                }
            }
        }

        // Reached for indicators other than 999 and 1, for unloaded billing, or for a status
        // outside the four.
        return false;
    }

}
