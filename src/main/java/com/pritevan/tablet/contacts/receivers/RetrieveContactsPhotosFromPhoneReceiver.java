/*
 * Batches requests for contact photos from the phone. onReceive inspects the photo-retrieve list
 * held by MyApp and either sends the whole list in one request or re-arms itself through schedule
 * with the next try number. The static pendingIntent remembers the last alarm, so each schedule
 * call cancels it before setting a new one.
 */
package com.pritevan.tablet.contacts.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pritevan.tablet.MyApp;
import com.pritevan.tablet.contacts.helper.ContactHelper;

import java.util.ArrayList;
import java.util.List;

public class RetrieveContactsPhotosFromPhoneReceiver extends BroadcastReceiver {

    private static PendingIntent pendingIntent;

    public static void schedule(int nextTryNumber) {
        AlarmManager alarmMgr =
                (AlarmManager)MyApp.getInstance().getSystemService(Context.ALARM_SERVICE);

        if (pendingIntent != null) {
            alarmMgr.cancel(pendingIntent);
        }

        Intent intent = new Intent("com.pritevan.tablet.receivers.GET_PHONE_CONTACT_PHOTOS");
        intent.putExtra("TRY_NUMBER", nextTryNumber);
        intent.setPackage(MyApp.getInstance().getPackageName());

        pendingIntent = PendingIntent.getBroadcast(MyApp.getInstance(), 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);

        // One minute. The delay grows linearly with the try number, so try 2 fires 2 × 60000 =
        // 120000 ms from now.
        long updateInterval = 60 * 1000;

        //Each further try waits one more minute.
        long updateTime = System.currentTimeMillis() + updateInterval * nextTryNumber;
        alarmMgr.set(AlarmManager.RTC, updateTime, pendingIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // A missing TRY_NUMBER reads as 0.
            int tryNumber = extras.getInt("TRY_NUMBER");
            // The size test below is exact, so a list of 11 is not sent early and waits until try
            // 3.
            List profilePhotoContactList = MyApp.getInstance().getPhotoRetrieveList();

            //Request the photos once 10 contacts are queued, or on the 3rd try with whatever is queued.
            if (profilePhotoContactList != null
                    && (profilePhotoContactList.size() == 10 || tryNumber == 3)) {
                // On try 3 an empty list sends nothing and schedules no further try.
                if (profilePhotoContactList.size() > 0) {
                    ContactHelper.getInstance().requestNewContactPhotoFromPhone(profilePhotoContactList);
                    // A fresh list replaces the one just sent, so the next batch starts empty.
                    MyApp.getInstance().setPhotoRetrieveList(new ArrayList());
                }
            } else if (tryNumber <= 3) {
                // Retries stop after try 4. A try above 3 that still doesn't qualify ends with no
                // new alarm.
                tryNumber++;
                schedule(tryNumber);
            }
        }
    }
}
