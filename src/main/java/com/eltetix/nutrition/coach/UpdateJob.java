/*
 * Registers a persisted periodic job, id 700, that runs about every six hours on any network and
 * asks Updater.check for a newer release. It posts a notification only when version_code exceeds
 * the stored "notified" value, and then records that code, so each version notifies at most once.
 */
package com.eltetix.nutrition.coach;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import org.json.JSONObject;

/** Periodically checks for updates and notifies once per newer version. */
public class UpdateJob extends JobService {
    public static void schedule(Context c) {
        JobInfo job = new JobInfo.Builder(700, new ComponentName(c, UpdateJob.class)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(6L * 60 * 60 * 1000).setPersisted(true).build();
        c.getSystemService(JobScheduler.class).schedule(job);
    }
    /**
     * Returns true because the work continues on the thread, and jobFinished is called whether or
     * not the check throws.
     */
    @Override public boolean onStartJob(JobParameters params) { new Thread(() -> { try { JSONObject update = Updater.check(this); if (update != null) { int code = update.getInt("version_code"); if (getSharedPreferences("updates", MODE_PRIVATE).getInt("notified", 0) < code) { Updater.notify(this, UiLocale.t(this, "update_title"), UiLocale.t(this, "update_body"), 701); getSharedPreferences("updates", MODE_PRIVATE).edit().putInt("notified", code).apply(); } } } catch (Exception ignored) { } jobFinished(params, false); }).start(); return true; }
    @Override public boolean onStopJob(JobParameters params) { return true; }
}
