/*
 * Holds fixed job IDs, one constant per job, so each scheduled job keeps a distinct ID.
 */
package com.pritevan.tablet.common.jobs;

public interface JobIds {

  public static final int REGISTRATION_JOB_INTENT_SERVICE_JOB_ID = 1000;

}
