/*
 * Holds app-wide UI state as statics: the resumed PickitActivity, whether any activity is visible,
 * and one shared dialog slot. Activities call activityResumed and activityPaused, which start and
 * stop a 5-second timer on the main-thread handler. Each tick checks the current print job: an
 * error status opens a blocking dialog whose OK resumes printing, status 3 closes it. A pending
 * upgrade success is also shown once a delay has passed. exitApp sets closeOnResume, so every
 * activity resumed afterwards finishes itself and the back stack unwinds.
 */
package com.calravio.pickit.application;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.calravio.pickit.R;
import com.calravio.pickit.commonui.PickitActivity;
import com.calravio.pickit.print.ppvp.DeviceButtonListener;
import com.calravio.pickit.print.ppvp.PrintController;
import com.calravio.pickit.print.ppvp.PrintJob;
import com.calravio.pickit.print.ppvp.PrintService;

public class PickitApplication extends Application {
    public static PickitActivity currentActivity = null;
    public static boolean applicationActive = false;
    /**
     * True between activityResumed and activityPaused; the timer only reschedules itself while it
     * is set.
     */
    private static boolean activityVisible = false;
    /**
     * Wall-clock time of the last pause, read by stillActive.
     */
    static long lastPauseTime;
    static DeviceButtonListener deviceButtonListener;

    /**
     * One slot shared by the error dialog and the upgrade success dialog, so at most one of them
     * is open at a time.
     */
    static boolean showingDialog = false;
    static Dialog dialog;

    public static boolean showUpgradeSuccess = false;
    public static boolean closeOnResume = false;
    /**
     * Uptime at which the success dialog may appear; 0 means no delay has been scheduled yet.
     */
    static long upgradeSuccessDue = 0;

    /**
     * The no-argument Handler binds to the Looper of the thread that initializes this class.
     */
    static Handler timerHandler = new Handler();
    /**
     * Runs every 5 seconds while an activity is visible. When visibility ends it does not repost
     * itself, so the polling stops until the next resume.
     */
    static Runnable timerRunnable = new Runnable() {

        @Override
        public void run() {
            if (activityVisible) {
                PrintJob currentJob = PrintService.getCurrentJob();
                if (currentJob != null) {
                    // A recoverable or unrecoverable error status shows a blocking dialog whose OK
                    // button resumes printing; status 3 dismisses that dialog on its own.
                    if (currentJob.currentStatus == PrintController.PPVP_CMD_STATUS
                        && (currentJob.statusParam1 == PrintController.PPVP_STATE_RECOVERABLE_ERROR
                            || currentJob.statusParam1 == PrintController.PPVP_STATE_UNRECOVERABLE_ERROR)) {
                        // Prevents a second error dialog from stacking on each tick while the
                        // error persists.
                        if (!showingDialog) {
                            showingDialog = true;
                            // The dialog is built on currentActivity, which activityPaused clears,
                            // so it relies on being run only while visible.
                            String errorString = PrintService.getStatusTextForJob(PickitApplication.currentActivity, currentJob);
                            dialog = new Dialog(PickitApplication.currentActivity);
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                            dialog.setContentView(R.layout.dialog_connect_message);

                            TextView tv = (TextView)dialog.findViewById(R.id.textview_dialog_connect);
                            tv.setText(errorString);
                            try {
                                tv = (TextView)dialog.findViewById(R.id.imageview_dialog_connect_message_ok);
                                tv.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                        // Clearing the slot lets a later error open a new dialog.
                                        dialog = null;
                                        showingDialog = false;
                                        PrintService.sendResume();
                                    }
                                });

                                dialog.setCancelable(false);
                                dialog.show();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    } else if (currentJob.currentStatus == 3 && showingDialog && dialog != null) {
                        dialog.dismiss();
                        dialog = null;
                        showingDialog = false;
                    }
                }

                // The success dialog shows on the first tick at least 12 seconds after a tick sees
                // the flag, so that the main thread is not blocked meanwhile.
                if (showUpgradeSuccess && upgradeSuccessDue == 0) {
                    // E.g. the flag is first seen at uptime 100000 ms, so the dialog is due at
                    // 112000; ticks at about 105000 and 110000 skip it, and the tick at about
                    // 115000 shows it.
                    upgradeSuccessDue = SystemClock.uptimeMillis() + 12000;
                }
                if (showUpgradeSuccess && SystemClock.uptimeMillis() >= upgradeSuccessDue) {
                    showUpgradeSuccess = false;
                    // Resetting the due time lets a later showUpgradeSuccess schedule a fresh
                    // delay.
                    upgradeSuccessDue = 0;
                    Log.d("test", "showing firmware success dialog");
                    //Try to remove any existing dialog
                    if (showingDialog && dialog != null) {
                        dialog.dismiss();
                        dialog = null;
                        showingDialog = false;
                    }

                    if (!showingDialog) {
                        showingDialog = true;
                        // The message text comes from the current job's status, as for the error
                        // dialog.
                        String errorString = PrintService.getStatusTextForJob(PickitApplication.currentActivity, currentJob);
                        dialog = new Dialog(PickitApplication.currentActivity);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                        dialog.setContentView(R.layout.dialog_connect_message);
                        TextView tv = (TextView)dialog.findViewById(R.id.textview_dialog_connect);
                        tv.setText(errorString);
                        try {
                            tv = (TextView)dialog.findViewById(R.id.imageview_dialog_connect_message_ok);
                            tv.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // OK on the success dialog closes the app rather than resuming
                                    // a job.
                                    exitApp();
                                    dialog.dismiss();
                                    showingDialog = false;
                                }
                            });

                            dialog.setCancelable(false);
                            dialog.show();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                // Rescheduled only inside the visible branch, which is what ends the polling after
                // a pause.
                timerHandler.postDelayed(this, 5000);
            }
        }
    };



    /**
     * Called by each activity on resume. After exitApp, any resumed activity finishes immediately
     * instead of registering. Otherwise the timer is started only on the change from invisible to
     * visible, after removing any queued run, so two timers never run at once.
     */
    public static void  activityResumed(PickitActivity activity) {
        Log.d("test", "activityResumed: "+closeOnResume);
        if (closeOnResume) {
            activity.finish();
        } else {
            deviceButtonListener = DeviceButtonListener.getInstance(activity);
            PickitApplication.currentActivity = activity;
            if (!activityVisible) {
                timerHandler.removeCallbacks(timerRunnable);
                timerHandler.postDelayed(timerRunnable, 5000);
            }
            activityVisible = true;
            Log.d("test", "resumed");
        }

    }
    /**
     * Stops polling, forgets the activity and records the pause time for stillActive.
     */
    public static void  activityPaused() {
        timerHandler.removeCallbacks(timerRunnable);
        activityVisible = false;
        PickitApplication.currentActivity = null;
        lastPauseTime = System.currentTimeMillis();
        Log.d("test", "paused");

    }

    /**
     * True if the last pause was at most 500 ms ago: a pause at 1000 checked at 1400 gives true,
     * at 1600 false. It is false before any pause, since lastPauseTime starts at 0.
     */
    public static boolean stillActive() {
        long currentTime = System.currentTimeMillis();
        if ((currentTime - lastPauseTime) <= 500) {
            return true;
        } else
            return false;
    }


    /**
     * Opens LandingActivity by its component name with ShowGallery set to false.
     * FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing instance forward instead of stacking a new
     * one.
     */
    public static void startActivityWithGallery(Context context) {
        Intent i = new Intent();
        i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        i.setAction(Intent.ACTION_VIEW);
        i.putExtra("ShowGallery", false);
        i.setComponent(ComponentName.unflattenFromString(context.getPackageName()+"/com.calravio.pickit.LandingActivity"));
        context.startActivity(i);

    }

    public static boolean getActivityVisible() {
        return activityVisible;
    }

    /**
     * Requires currentActivity to be non-null. Any failure while cancelling the notification is
     * ignored so that the exit still proceeds.
     */
    public static void exitApp() {
        Log.d("test", "Exiting app...");
        try {
            NotificationManager notificationManager =
                    (NotificationManager)currentActivity.getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancel(56065);
        } catch (Exception ex) {}

        // Set before finishing so that each activity resumed from the back stack finishes in turn.
        closeOnResume = true;
        currentActivity.finish();
    }
}
