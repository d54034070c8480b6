/*
 * Keeps an in-memory map from cleaned phone numbers to draft counts, shared through one lazily
 * created instance. Each method cleans the number with ContactHelper first, so differently
 * formatted inputs share one key.
 */
package com.pritevan.tablet.drafts.cache;

import com.pritevan.tablet.contacts.helper.ContactHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DraftCache {

    private static DraftCache instance;

    /**
     * Holds only positive Integer counts; add removes an entry instead of storing zero.
     */
    private Map draftToCountMap;

    private DraftCache() {
        draftToCountMap = Collections.synchronizedMap(new HashMap());
    }

    public static DraftCache getInstance() {
        if (instance == null) {
            instance = new DraftCache();
        }

        return instance;
    }

    /**
     * Swaps the shared instance for an empty one; a DraftCache reference obtained earlier still
     * points at the old map.
     */
    public void resetInstance() {
        instance = new DraftCache();
    }

    public void add(String phoneNumber, Integer count) {
        String cleanPhone = ContactHelper.cleanPhoneNumber(phoneNumber);

        // The count is unboxed here, so it must not be null; zero or a negative count deletes the
        // entry.
        if(count > 0) {
            draftToCountMap.put(cleanPhone, count);
        }
        else {
            draftToCountMap.remove(cleanPhone);
        }
    }

    public Integer get(String phoneNumber) {
        String cleanPhone = ContactHelper.cleanPhoneNumber(phoneNumber);

        Integer count = (Integer)draftToCountMap.get(cleanPhone);

        // A number with no entry reads as 0, so callers can add one to the result without a null
        // check.
        return count == null ? new Integer(0) : count;
    }

    public boolean contains(String phoneNumber) {
        String cleanPhone = ContactHelper.cleanPhoneNumber(phoneNumber);

        // Looks up the cleaned number, so differently formatted inputs find the same entry.
        return draftToCountMap.containsKey(cleanPhone);
    }

}
