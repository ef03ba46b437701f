/*
 * Keeps a per-device store of intro and outro template images and fetches the missing ones in the
 * background. downloadTemplates starts two background jobs, one for intros and one for outros.
 * Each job takes the template list from TemplateParser and checks four folders: intro or outro,
 * each in a horizontal and a vertical version. A template counts as present when any file in its
 * folder has the same base name. For each missing template it builds a ".recorder" path that must
 * resolve inside that folder, then queues a FileDownloadTask tagged with TAG. release clears the
 * shared currentInfo and cancels every queued request with that tag.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.inoutro;

import android.text.TextUtils;

import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.network.download.DownloadRequest;
import com.tordefen.screenrecorder.screen.recorder.network.download.DownloadRequestQueue;
import com.tordefen.screenrecorder.screen.recorder.network.download.FileDownloadTask;
import com.tordefen.screenrecorder.screen.recorder.main.storage.StoragePaths;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.model.VideoEditInfo;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.inoutro.template.InOutroTemplate;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.inoutro.template.TemplateParser;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IntroOutroManager {
    private static final String TAG = "IntroOutroFileManager";

    private static IntroOutroManager sInstance;

    /**
     * Creates the single shared instance on first call; the second null check inside the lock
     * stops two threads that both passed the first check from each building one.
     */
    public static IntroOutroManager getInstance() {
        if (sInstance == null) {
            synchronized (IntroOutroManager.class) {
                if (sInstance == null) {
                    sInstance = new IntroOutroManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * The intro/outro settings being edited, held here so separate callers can share them; release
     * sets it back to null.
     */
    private VideoEditInfo.IntroOutroInfo currentInfo;

    /**
     * Both calls only post work to a background thread and return at once, and nothing orders the
     * intro job against the outro job.
     */
    public void downloadTemplates() {
        downloadIntroTemplates();
        downloadOutroTemplates();
    }

    /**
     * Keys are file names without their extension and values are absolute paths, as built by
     * scanTemplateFiles.
     */
    public Map<String, String> getTemplatesForPath(String path) {
        return scanTemplateFiles(StoragePaths.RecordMasterSubDirs.getRecordMasterSubDirs(path));
    }

    private void downloadIntroTemplates() {
        ThreadUtils.runOnBackground(new Runnable() {
            @Override
            public void run() {
                List<InOutroTemplate> list = TemplateParser.getIntroTemplates();
                // A null list means there is nothing to compare against, so the job ends without
                // downloading.
                if (list != null) {
                    for (InOutroTemplate info : list) {
                        // isDownloaded rescans the whole folder for every template and
                        // orientation, so a file such as "Intro1.png" already counts as "Intro1"
                        // being present.
                        if (!isDownloaded(info.templateName, "/IntroOutro/Intro/Horizontal")) {
                            String localPath = getTemplateFilePath(getTemplateDir("/IntroOutro/Intro/Horizontal"), info.templateName);
                            // A null path means the storage folder could not be resolved or the
                            // name would land outside it, and that orientation is skipped.
                            if (localPath != null) {
                                // The horizontal folder always gets hImageUrl and the vertical
                                // folder vImageUrl.
                                createDownloadTask(localPath, info.hImageUrl).execute();
                            }
                        }

                        if (!isDownloaded(info.templateName, "/IntroOutro/Intro/Vertical")) {
                            String localPath = getTemplateFilePath(getTemplateDir("/IntroOutro/Intro/Vertical"), info.templateName);
                            if (localPath != null) {
                                createDownloadTask(localPath, info.vImageUrl).execute();
                            }
                        }
                    }
                }
            }
        });
    }

    private void downloadOutroTemplates() {
        ThreadUtils.runOnBackground(new Runnable() {
            @Override
            public void run() {
                List<InOutroTemplate> list = TemplateParser.getOutroTemplates();
                if (list != null) {
                    for (InOutroTemplate info : list) {
                        if (!isDownloaded(info.templateName, "/IntroOutro/Outro/Horizontal")) {
                            String localPath = getTemplateFilePath(getTemplateDir("/IntroOutro/Outro/Horizontal"), info.templateName);
                            if (localPath != null) {
                                createDownloadTask(localPath, info.hImageUrl).execute();
                            }
                        }

                        if (!isDownloaded(info.templateName, "/IntroOutro/Outro/Vertical")) {
                            String localPath = getTemplateFilePath(getTemplateDir("/IntroOutro/Outro/Vertical"), info.templateName);
                            if (localPath != null) {
                                createDownloadTask(localPath, info.vImageUrl).execute();
                            }
                        }
                    }
                }
            }
        });
    }

    private boolean isDownloaded(String fileName, String path) {
        Map<String, String> map = scanTemplateFiles(StoragePaths.RecordMasterSubDirs.getRecordMasterSubDirs(path));
        return map.containsKey(fileName);
    }

    /**
     * Directories that are empty strings, or whose listFiles returns null (missing or unreadable),
     * are skipped, and subfolders are ignored. Files sharing a base name overwrite each other in
     * the map, and the last one listed wins. Example: "/s/Intro/Horizontal/Intro1.recorder" maps
     * "Intro1" to that full path.
     */
    public Map<String, String> scanTemplateFiles(String[] dirs) {
        Map<String, String> map = new HashMap<>();
        for (String s : dirs) {
            if (TextUtils.isEmpty(s)) {
                continue;
            }

            File parent = new File(s);
            File[] files = parent.listFiles();
            if (files == null) {
                continue;
            }

            for (File file : files) {
                if (!file.isDirectory()) {
                    String fullName = file.getAbsolutePath();
                    String simpleName = getNameWithoutExtension(fullName);
                    if (simpleName != null) {
                        map.put(simpleName, fullName);
                    }
                }
            }
        }
        return map;
    }

    /**
     * Takes the text between the last "/" and the last "."; when there is no dot after the last
     * slash, the end index falls before the start, substring throws, and null is returned, so such
     * files never enter the map.
     */
    private String getNameWithoutExtension(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return null;
        }
        try {
            return fileName.substring(fileName.lastIndexOf("/") + 1,
                    fileName.lastIndexOf("."));
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    /**
     * A StorageDirException yields null, which getTemplateFilePath turns into a skipped download.
     */
    private String getTemplateDir(String path) {
        String dir = null;
        try {
            dir = StoragePaths.RecordMasterSubDirs.getRecordMasterSubDir(path);
        } catch (StoragePaths.StorageDirException e) {
        }

        return dir;
    }

    /**
     * Example: dir "/s/Intro/Horizontal" and name "Intro1" give
     * "/s/Intro/Horizontal/Intro1.recorder". Both paths are made canonical first, so a name like
     * "../x" that resolves outside dir returns null. The trailing separator on the prefix stops
     * "/s/IntroX" from passing as inside "/s/Intro". The path returned is the uncanonicalised
     * localPath.
     */
    private String getTemplateFilePath(String dir, String templateName) {
        if (dir == null) {
            return null;
        }
        String localPath = dir + File.separator + templateName + ".recorder";
        try {
            String base = new File(String.valueOf(dir)).getCanonicalPath();
            String target = new File(localPath).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            if (!target.startsWith(prefix)) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        return localPath;
    }

    /**
     * The listener only logs outcomes; the TAG passed here is what lets release cancel these
     * tasks.
     */
    private FileDownloadTask createDownloadTask(String localPath, String url) {
        return new FileDownloadTask(localPath, url, TAG, new DownloadRequest.DownloadListener() {
            @Override
            public void onProgress(int i) {
            }

            @Override
            public void onSuccess(String s) {
                Logger.error(TAG, "onDownloadSuccess:" + s);
            }

            @Override
            public void onError(String s) {
                Logger.error(TAG, "onDownloadFailed:" + s);
            }

            @Override
            public void onComplete() {
                Logger.error(TAG, "onDownloadCancel");
            }
        });
    }

    public void setCurrentInfo(VideoEditInfo.IntroOutroInfo info) {
        currentInfo = info;
    }

    public VideoEditInfo.IntroOutroInfo getCurrentInfo() {
        return currentInfo;
    }

    public void release() {
        currentInfo = null;
        // Cancels by tag across the app-wide queue, so it affects every download this class
        // started.
        DownloadRequestQueue.getQueue(DuRecorderApplication.getAppContext()).cancelAll(TAG);
    }
}
