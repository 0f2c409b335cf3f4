/*
 * Tracks which allowed app is in the foreground and reports changes to a Listener. The allowed set
 * comes from ImageTypes.getResolveInfos, minus four excluded packages. Each run() picks one
 * detection path through DeviceHelper: an AsyncTask scan of running processes, the processState
 * field of running app processes read by reflection, or the top task's activity. Matches go
 * through findAllowedPackage, and lastPackage makes the listener hear onForegroundChanged only
 * when there was no match before and now is one, and onForegroundLost only in the reverse case.
 * The synchronous paths repost run() on the handler every 500 ms, while the scan path repeats its
 * own task.
 */
package foreground;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Context;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Handler;

import com.jaredrummler.android.processes.models.AndroidAppProcess;
import com.valsaro.tmojis.helpers.DeviceHelper;
import com.valsaro.tmojis.helpers.ImageTypes;

import com.jaredrummler.android.processes.AndroidProcesses;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ForegroundAppPoller implements Runnable {
    private Context context;
    private Handler handler;
    /**
     * Packages that ImageTypes reports share activities for, minus the excluded ones; matching is
     * by exact package name.
     */
    private List<String> allowedPackages;
    private Listener listener;
    /**
     * Last allowed package seen, or null; both run() and ProcessLookupTask write it, and whether
     * it is null decides which listener callback fires.
     */
    private String lastPackage;
    /**
     * Refreshed at the start of every run(); getTopActivityPackages reads it, so that method must
     * not be called before run() has set it.
     */
    private ActivityManager activityManager;

    public ForegroundAppPoller(Context context, Handler handler, Listener listener) {
        this.context = context;
        this.handler = handler;
        this.listener = listener;
        this.allowedPackages = new ArrayList<>();

        for (ResolveInfo info : ImageTypes.getResolveInfos(context)) {
            this.allowedPackages.add(info.activityInfo.packageName);
        }

        // removeAll drops every occurrence: a package with two share activities is listed twice.
        this.allowedPackages.removeAll(Arrays.asList("com.android.nfc", "com.android.bluetooth",
                "com.google.android.apps.maps", "com.google.android.apps.photos"));
    }

    /**
     * Finds the first running process that is foreground, has reason code REASON_UNKNOWN and whose
     * processState, read by reflection, equals 2, and returns its pkgList without duplicates. If
     * the field lookup fails, no process can pass and the result is an empty array. Because of the
     * HashSet the array order is unspecified, so findAllowedPackage may pick any allowed package
     * of that process.
     */
    private String[] getForegroundPackages() {
        Field processStateField;
        try {
            processStateField = RunningAppProcessInfo.class.getDeclaredField("processState");
        } catch (Exception e) {
            processStateField = null;
        }

        List<RunningAppProcessInfo> processes = ((ActivityManager)this.context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
        RunningAppProcessInfo foreground = null;

        for (RunningAppProcessInfo process : processes) {
            if (process.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && process.importanceReasonCode == RunningAppProcessInfo.REASON_UNKNOWN) {
                Integer processState = null;
                if (processStateField != null) {
                    try {
                        // A failed read leaves processState null, and this process is skipped.
                        processState = processStateField.getInt(process);
                    } catch (Exception e) {
                    }
                }

                if (processState != null && processState == 2) {
                    foreground = process;
                    break;
                }
            }
        }

        Set<String> startedPackages = new HashSet<>();
        if (foreground != null) {
            startedPackages.addAll(Arrays.asList(foreground.pkgList));
        }

        return startedPackages.toArray(new String[startedPackages.size()]);
    }

    /**
     * Only the single top task is requested.
     */
    private String[] getTopActivityPackages() {
        List<RunningTaskInfo> taskInfos = this.activityManager.getRunningTasks(1);
        // No task or no top activity names no package.
        if (taskInfos.isEmpty() || taskInfos.get(0).topActivity == null) {
            return new String[0];
        }
        return new String[]{taskInfos.get(0).topActivity.getPackageName()};
    }

    /**
     * Returns null rather than an empty array when the library reports no foreground apps.
     * applyPackages treats null as no result and leaves lastPackage and the listener alone,
     * whereas an empty array would count as a lost foreground.
     */
    private String[] getProcessPackages(Context context) {
        List<AndroidAppProcess> processes = AndroidProcesses.getRunningForegroundApps(context);
        List<String> startedPackages = new ArrayList<>();
        if (processes != null && processes.size() > 0) {
            for (AndroidAppProcess process : processes) {
                startedPackages.add(process.getPackageName());
            }

            String[] packages = startedPackages.toArray(new String[startedPackages.size()]);
            if (packages.length > 0) {
                return packages;
            }
        }

        return null;
    }

    /**
     * The first allowed package in array order, or null.
     */
    private String findAllowedPackage(String[] packages) {
        for (String packageName : packages) {
            if (this.allowedPackages.contains(packageName)) {
                return packageName;
            }
        }
        return null;
    }

    @Override
    public void run() {
        this.activityManager = (ActivityManager)this.context.getSystemService(Context.ACTIVITY_SERVICE);
        String[] startedPackages = null;
        // On this path startedPackages stays null: the poller is not reposted here, the listener
        // gets onForegroundChanged(null) at once, and the real result is applied later by
        // ProcessLookupTask, which scans again every 500 ms.
        if (DeviceHelper.shouldScanProcesses()) {
            // the lookup runs in the background and reports through ProcessLookupTask
            new ProcessLookupTask(this).execute(this.context);
        } else if (DeviceHelper.shouldCheckProcessState()) {
            startedPackages = this.getForegroundPackages();
        } else {
            startedPackages = this.getTopActivityPackages();
        }

        // Worked transition: if lastPackage is null and the match is x, onForegroundChanged(x)
        // fires; if a later match is y, nothing fires and y is stored; if a later pass finds no
        // match, onForegroundLost fires and lastPackage is cleared.
        if (startedPackages != null) {
            String foregroundPackage = this.findAllowedPackage(startedPackages);

            final String previousPackage = this.lastPackage;
            if (foregroundPackage != null) {
                if (previousPackage == null && this.listener != null) {
                    this.listener.onForegroundChanged(foregroundPackage);
                }

                this.lastPackage = foregroundPackage;
            } else {
                if (previousPackage != null && this.listener != null) {
                    this.listener.onForegroundLost();
                }

                this.lastPackage = null;
            }

            // The poller is reposted even when the array was empty, so polling goes on after the
            // foreground is lost.
            this.handler.postDelayed(this, 500L);
       } else if (DeviceHelper.shouldScanProcesses() && this.listener != null) {
            this.listener.onForegroundChanged(null);
        }
    }

    public interface Listener {
        /**
         * May receive null on the process-scan path, before any lookup result arrives.
         */
        void onForegroundChanged(String packageName);

        void onForegroundLost();
    }

    /**
     * Runs getProcessPackages off the main thread in doInBackground and applies the result in
     * onPostExecute, then schedules a fresh task, because an AsyncTask instance can execute only
     * once.
     */
    private class ProcessLookupTask extends AsyncTask<Context, Void, String[]> {
        private Runnable task;

        ProcessLookupTask(Runnable runnable) {
            this.task = runnable;
        }

        /**
         * Only the first context is used, so execute must be given at least one.
         */
        protected String[] fetchPackages(Context... contexts) {
            return ForegroundAppPoller.this.getProcessPackages(contexts[0]);
        }

        /**
         * Uses the same transition rules as run(); a null result changes nothing.
         */
        protected void applyPackages(String[] packages) {
            if (packages != null) {
                String packageName = ForegroundAppPoller.this.findAllowedPackage(packages);

                if (packageName != null) {
                    if (ForegroundAppPoller.this.lastPackage == null && ForegroundAppPoller.this.listener != null) {
                        ForegroundAppPoller.this.listener.onForegroundChanged(packageName);
                    }

                    ForegroundAppPoller.this.lastPackage = packageName;
                } else {
                    if (ForegroundAppPoller.this.lastPackage != null && ForegroundAppPoller.this.listener != null) {
                        ForegroundAppPoller.this.listener.onForegroundLost();
                    }

                    ForegroundAppPoller.this.lastPackage = null;
                }

            }
        }

        @Override
        protected String[] doInBackground(Context... params) {
            return fetchPackages(params);
        }

        @Override
        protected void onPostExecute(String[] result) {
            applyPackages(result);
            // Only the scan is repeated: run() would report null again and close the keyboard.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    new ProcessLookupTask(task).execute(context);
                }
            }, 500L);
        }
    }
}
