/*
 * Runs repairs of broken video files through one shared instance and queues the requests by source
 * path. startRepair adds a RepairTask or reuses the one for that path, and it starts the task
 * unless the repairing flag shows another task is running. Each task drives one VideoRepairer,
 * whose TaskListener reports back. When a repair finishes, fails or ends through onComplete, the
 * listener removes the task, clears the flag and starts the task at the head of the queue.
 * Observer callbacks are posted through ThreadUtils.post. After a successful repair the source is
 * deleted and the output goes to a Repaired_ file in the repaired directory.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.repair;

import android.content.Context;
import android.text.TextUtils;

import com.tordefen.screenrecorder.screen.recorder.main.storage.StoragePaths;
import com.tordefen.screenrecorder.screen.recorder.utils.FileHelper;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

public class VideoRepairManager {
    private static final String TAG = "vdrm";
    /**
     * Declared volatile so that the unsynchronized first null check in getInstance sees a fully
     * built instance.
     */
    private static volatile VideoRepairManager instance;
    private Context appContext;
    /**
     * Holds both waiting and running tasks; a running task stays in the list until its listener
     * removes it, and repairNext starts whichever task is first.
     */
    private LinkedList<RepairTask> tasks = new LinkedList<>();

    /**
     * Set when a task starts its repairer and cleared when that task ends; while it is set,
     * startRepair only queues.
     */
    private boolean repairing = false;
    /**
     * Milliseconds behind the last output name, kept so newOutputName can move past it.
     */
    private long lastNameTime = 0;

    private VideoRepairManager(Context context) {
        // Only the application context is kept, so the long-lived singleton does not hold on to
        // the caller's context.
        appContext = context.getApplicationContext();
    }

    public static VideoRepairManager getInstance(Context context) {
        if (instance == null) {
            synchronized (VideoRepairManager.class) {
                if (instance == null) {
                    instance = new VideoRepairManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * A repeat call for a queued path reuses that task, keeping its first keepName and orientation but
     * taking the new observer. While another repair runs, the task only waits in the queue.
     */
    public void startRepair(String path, boolean keepName,
                            VideoRepairer.Orientation orientation, RepairObserver observer) {
        Logger.info(TAG, "repair:" + path);

        RepairTask task = findTask(path);

        if (task == null) {
            task = new RepairTask();
            task.path = path;
            task.keepName = keepName;
            task.orientation = orientation;

            tasks.add(task);
        }

        task.setObserver(observer);

        if (repairing) {
            Logger.info(TAG, "Repairing: return");
            // progress is -1 until the first progress report has run, so a newly attached observer
            // gets a replay only when a value exists.
            if (task.progress >= 0) {
                task.notifyCurrentProgress();
            }
            return;
        }

        // Starts this task even if other tasks are queued ahead of it, because none is marked as
        // running.
        task.start();
    }

    public void cancelRepair(String path) {
        Logger.info(TAG, "cancel:" + path);

        RepairTask task = findTask(path);
        if (task != null) {
            task.cancel();
        }
    }

    public boolean hasTask(String path) {
        return findTask(path) != null;
    }

    private RepairTask findTask(String path) {
        // Scans the whole list and keeps the last match; startRepair never adds a second task for
        // a path it already holds.
        RepairTask findTask = null;
        for (RepairTask task : tasks) {
            if (TextUtils.equals(task.path, path)) {
                findTask = task;
            }
        }
        return findTask;
    }

    private void repairNext() {
        // peekFirst leaves the task in the list, because a task is removed only when it ends;
        // every caller therefore removes the ended task before coming here.
        RepairTask next = tasks.peekFirst();
        if (next == null) {
            Logger.info(TAG, "next is null");
            return;
        }

        Logger.info(TAG, "repairNext:" + next.path);

        next.start();
    }

    /**
     * Builds dir/Repaired_yyyyMMdd_HHmmss.mp4 from the default time zone. A name never comes at
     * or before the last one given, which may run ahead of the clock. For example, calls at
     * 05.200 s, 05.800 s and 05.900 s become 05, 06 (06.200) and 07 (07.200).
     */
    private String newOutputName() throws StoragePaths.StorageDirException {
        // Throws when the repaired directory is unavailable; RepairTask.start catches this, drops
        // the task and moves on.
        String dir = StoragePaths.VideoEditDirs.getRepairedDir();
        long nowTime = System.currentTimeMillis();
        // Names have second resolution; while the clock is not past the last name's second, take
        // the second after it to keep them unique
        if (nowTime / 1000 <= lastNameTime / 1000) {
            nowTime = lastNameTime + 1000;
        }
        lastNameTime = nowTime;
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(nowTime));
        String name = dir + File.separator + "Repaired_" + timeStamp + ".mp4";
        Logger.info(TAG, "newVideoName:" + name);
        return name;
    }

    public static void cancelAll() {
        if (instance != null) {
            synchronized (VideoRepairManager.class) {
                // Each repairer loses its listener before it is cancelled, so no TaskListener
                // callback runs and these tasks' observers receive nothing.
                LinkedList<RepairTask> tasks = instance.tasks;
                for (RepairTask task : tasks) {
                    VideoRepairer repairer = task.repairer;
                    if (repairer != null) {
                        repairer.setListener(null);
                        repairer.cancel();
                    }
                }
                tasks.clear();
            }

            // Cleared so that the next startRepair starts right away.
            instance.repairing = false;
        }
    }

    public interface RepairObserver {
        void onStart();

        void onProgress(int progress);

        void onError(Exception e);

        void onStop(String path);

        void onCancel();
    }

    private class RepairTask {
        private String path;
        private boolean keepName;
        private VideoRepairer.Orientation orientation;
        private RepairObserver observer;
        private VideoRepairer repairer;

        /**
         * -1 means no progress has arrived yet; it is written inside the posted runnable, so it
         * changes in posting order.
         */
        private int progress = -1;

        /**
         * Equality by path lets tasks.remove(this) drop the entry with this task's path.
         */
        @Override
        public boolean equals(Object o) {
            return path != null && o instanceof RepairTask
                    && path.equals(((RepairTask) o).path);
        }

        @Override
        public int hashCode() {
            return path == null ? 0 : path.hashCode();
        }

        private void setObserver(RepairObserver repairObserver) {
            observer = repairObserver;
        }

        /**
         * Each notify method reads observer when its runnable runs, so an observer swapped in by a
         * later startRepair also gets events that were already posted.
         */
        private void notifyStart() {
            ThreadUtils.post(new Runnable() {
                @Override
                public void run() {
                    Logger.info(TAG, "notifyListenerOnStart:" + path);
                    if (observer != null) {
                        observer.onStart();
                    }
                }
            });
        }

        private void notifyProgress(final int newProgress) {
            ThreadUtils.post(new Runnable() {
                @Override
                public void run() {
                    progress = newProgress;
                    if (observer != null) {
                        observer.onProgress(newProgress);
                    }
                }
            });
        }

        private void notifyCurrentProgress() {
            ThreadUtils.post(new Runnable() {
                @Override
                public void run() {
                    if (observer != null) {
                        observer.onProgress(progress);
                    }
                }
            });
        }

        private void notifyStop(final String stoppedPath) {
            ThreadUtils.post(new Runnable() {
                @Override
                public void run() {
                    Logger.info(TAG, "notifyListenerOnStop:" + stoppedPath);
                    if (observer != null) {
                        observer.onStop(stoppedPath);
                    }
                }
            });
        }

        private void notifyError(final Exception exception) {
            ThreadUtils.post(new Runnable() {
                @Override
                public void run() {
                    Logger.info(TAG, "notifyListenerOnError:" + path);
                    if (observer != null) {
                        observer.onError(exception);
                    }
                }
            });
        }

        private void notifyCancel() {
            ThreadUtils.post(new Runnable() {
                @Override
                public void run() {
                    Logger.info(TAG, "notifyListenerOnCancel:" + path);
                    if (observer != null) {
                        observer.onCancel();
                    }
                }
            });
        }

        private void start() {
            // An empty or missing source is removed with an error and the queue moves on, without
            // setting the repairing flag.
            if (TextUtils.isEmpty(path) || !new File(path).exists()) {
                tasks.remove(RepairTask.this);
                notifyError(new IllegalArgumentException(
                        "The broken video <" + path + "> is not exists"));
                repairNext();
                return;
            }
            try {
                Logger.info(TAG, "repairer start.");
                repairing = true;
                // A repairer is built only once per task; starting a task that already has one
                // only sets the flag again.
                if (repairer == null) {
                    VideoRepairer newVideoRepairer = new VideoRepairer(appContext);
                    newVideoRepairer.setListener(new TaskListener(RepairTask.this));
                    newVideoRepairer.setVideoPath(path);
                    // The output name is taken before repair begins, so a storage failure here
                    // ends the task before any repair work starts.
                    newVideoRepairer.setOutputPath(newOutputName());
                    newVideoRepairer.setOrientation(orientation);
                    newVideoRepairer.repair(keepName);
                    repairer = newVideoRepairer;
                }
            } catch (StoragePaths.StorageDirException e) {
                tasks.remove(RepairTask.this);
                notifyError(e);
                repairing = false;
                repairNext();
            }
        }

        private void cancel() {
            // With a repairer, the outcome arrives through the TaskListener, which notifies and
            // removes the task; a task still waiting is cancelled and dropped here directly.
            if (repairer != null) {
                repairer.cancel();
            } else {
                notifyCancel();
                tasks.remove(RepairTask.this);
            }
        }
    }

    /**
     * Passes one VideoRepairer's events to its RepairTask and advances the shared queue.
     */
    private class TaskListener implements VideoRepairer.Listener {
        RepairTask task;

        TaskListener(RepairTask repairTask) {
            task = repairTask;
        }

        @Override
        public void onStart(VideoRepairer repairer) {
            repairing = true;
            task.notifyStart();
        }

        @Override
        public void onProgress(VideoRepairer repairer, int progress) {
            task.notifyProgress(progress);
        }

        @Override
        public void onFinished(VideoRepairer repairer, String path) {
            // The broken source is deleted only on success, and the observer receives the
            // repairer's output path rather than the source path.
            FileHelper.deleteRecursively(new File(task.path));
            task.notifyStop(path);
            // The task must be removed before repairNext: otherwise peekFirst would return this
            // same task, whose existing repairer makes start only set repairing, and the queue
            // would stall.
            tasks.remove(task);
            repairing = false;
            repairNext();
        }

        @Override
        public void onError(VideoRepairer repairer, Exception exception) {
            task.notifyError(exception);
            tasks.remove(task);
            repairing = false;
            repairNext();
        }

        @Override
        public void onComplete(VideoRepairer repairer) {
            // This callback is reported to the observer as a cancellation and ends the task in the
            // same way as the other outcomes.
            task.notifyCancel();
            tasks.remove(task);
            repairing = false;
            repairNext();
        }
    }
}
