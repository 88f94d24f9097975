/*
 * Keeps six categories of sticker templates in step with a remote host and lets screens download
 * or delete single templates. A start command runs a background thread. That thread first compares
 * a stored version number with the host's, and when the host's is newer it refetches each
 * category's index.json into the cache directory. It then parses all six cached indexes and swaps
 * them into the shared static array. Downloads and deletes act on that array from any thread and
 * report each change by sending empty message 0 to every registered Handler.
 */
package com.calravio.pickit.stickit;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.calravio.pickit.common.Utils;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class TemplateService extends Service {
    /**
     * Set by the first instance created; onCreate never replaces it afterwards.
     */
    public static TemplateService templateService = null;
    public static boolean syncInProgress = false;
    static final String webUrl = "http://www.templates-host.example/stickit/";
    /**
     * Entries stay null until the first sync finishes, so deleteTemplate and downloadTemplate need
     * a completed sync before they are called.
     */
    static Templates[] templates = new Templates[6];
    /**
     * Copy-on-write lets the notify loops iterate while other threads register or unregister;
     * adding the same Handler twice keeps one entry.
     */
    private static Set<Handler> templateChangedHandlers = new CopyOnWriteArraySet<Handler>();
    private final IBinder mBinder = new LocalBinder();

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        if (templateService == null) {
            templateService = this;
            Log.d("test", "STARTING TEMPLATE SERVICE");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startSync();
        // Not sticky: if the process is killed, the system does not restart the service just to
        // run another sync.
        return START_NOT_STICKY;
    }

    void getTemplates(String templatesName) throws Exception {
        // For example "pet" gives <cache>/stickit/pet, filled from the host's pet/index.json;
        // mkdirs returning false for an existing folder is ignored.
        File dir = new File(getCacheDir() + "/stickit/" + templatesName);
        dir.mkdirs();
        Utils.downloadToFile(webUrl + templatesName + "/index.json", new File(dir, "index.json").getPath());
    }

    void checkNewTemplateAvailable() {
        try {
            SharedPreferences prefs = getSharedPreferences("templateVersion", MODE_PRIVATE);

            // With no stored value, 0 makes any positive host version count as new, so a first run
            // fetches every index.
            int curTemplateVersion = prefs.getInt("version", 0); //0 is the default value
            StringBuilder finalJsonString = new StringBuilder();
            byte[] buffer = new byte[1024];
            int byteCount = 0;
            InputStream is = new URL(webUrl + "version").openStream();
            while ((byteCount = is.read(buffer)) != -1) {
                String readString = new String(buffer, 0, byteCount);
                finalJsonString.append(readString);
            }
            is.close();
            // The body must be a bare integer; anything else throws NumberFormatException, which
            // the catch logs, leaving the cache as it was.
            int newTemplateVersion = Integer.parseInt(finalJsonString.toString());
            Log.d("test", "CURRENT TEMPLATE VERSION: " + curTemplateVersion + ", NEW VERSION: " + newTemplateVersion);
            // E.g. stored 3, host 4: all six indexes are refetched; stored 4, host 4: nothing is
            // downloaded.
            if (curTemplateVersion < newTemplateVersion) {
                Log.d("test", "NEW TEMPLATES DETECTED");
                getTemplates("baby");
                getTemplates("daily");
                getTemplates("event");
                getTemplates("holiday");
                getTemplates("pet");
                getTemplates("namecard");
                // Saved only after all six downloads succeed, so a failure part way keeps the old
                // version and the next sync tries again.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("version", newTemplateVersion);
                editor.commit();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs on a background thread. The catch logs every Exception and Error, so syncInProgress is
     * always reset.
     */
    void startSync() {
        syncInProgress = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    checkNewTemplateAvailable();
                    // Each sync reads into fresh objects rather than updating the old ones, and
                    // puts them in place once all are read, so screens keep the old lists meanwhile.
                    Templates[] fresh = new Templates[templates.length];
                    for (int i = 0; i < fresh.length; i++) {
                        fresh[i] = new Templates();
                    }
                    // Cached indexes are parsed on every sync, new or not; this slot order fixes
                    // the category indexes that deleteTemplate and downloadTemplate use.
                    fresh[0].readFromJSON(getApplicationContext(), getCacheDir() + "/stickit/namecard/index.json");
                    fresh[1].readFromJSON(getApplicationContext(), getCacheDir() + "/stickit/daily/index.json");
                    fresh[2].readFromJSON(getApplicationContext(), getCacheDir() + "/stickit/baby/index.json");
                    fresh[3].readFromJSON(getApplicationContext(), getCacheDir() + "/stickit/pet/index.json");
                    fresh[4].readFromJSON(getApplicationContext(), getCacheDir() + "/stickit/event/index.json");
                    fresh[5].readFromJSON(getApplicationContext(), getCacheDir() + "/stickit/holiday/index.json");
                    // A single reference assignment, so readers see either the whole old array or
                    // the whole new one.
                    templates = fresh;
                    notifyTemplateChanged();
                } catch (Exception | Error ex) {
                    ex.printStackTrace();
                }
                syncInProgress = false;
            }
        }).start();
    }

    // Takes in the index of the category, namely 0-namecard, 1-daily, 2-baby, 3-pet, 4-event, 5-holiday
    // And the index of the template within the category
    public static void deleteTemplate(int categoryIndex, int index) {
        String id = templates[categoryIndex].templates.get(index).id;

        // basePath/id is the folder downloadTemplate unpacks into, so this removes exactly that
        // template's files.
        File path = new File(templates[categoryIndex].basePath + File.separator + id);
        Utils.deleteDirectoryRecursive(path);
        templates[categoryIndex].templates.get(index).isAvailbleLocally = false;
        templates[categoryIndex].templates.get(index).status = 0;
        // Points the thumbnail back at the host copy, since the local thumb.png was just deleted.
        templates[categoryIndex].templates.get(index).thumb = webUrl + templates[categoryIndex].name + "/" + id + "/thumb.png";
        notifyTemplateChanged();
    }

    public static void downloadTemplate(int categoryIndex, int index) {
        // Status 1 marks a download in flight; the thread below sets 2 on success or 0 on failure,
        // the same 0 deleteTemplate uses.
        templates[categoryIndex].templates.get(index).status = 1;
        notifyTemplateChanged();
        for (Handler h : templateChangedHandlers) {
            h.sendEmptyMessage(0);
        }
        // The host keeps each template as <category>/<id>.zip; it is unpacked into basePath/id.
        final Templates category = templates[categoryIndex];
        // Captured before the thread starts, so the download finishes on these objects even if a
        // later sync swaps in a new templates array.
        final Templates.Template template = category.templates.get(index);
        new Thread(new Runnable() {
            @Override
            public void run() {
                File dir = new File(category.basePath + File.separator + template.id);
                try {
                    Utils.unpackZip(new URL(webUrl + category.name + "/" + template.id + ".zip").openStream(), dir, true);
                    template.isAvailbleLocally = true;
                    template.status = 2;
                    template.thumb = dir + File.separator + "thumb.png";
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Removes any partly unpacked files so a failed download leaves no half-filled
                    // folder behind.
                    Utils.deleteDirectoryRecursive(dir);
                    template.status = 0;
                }
                // Runs after both success and failure, so listeners always see the final status.
                notifyTemplateChanged();
            }
        }).start();
    }

    static void notifyTemplateChanged() {
        for (Handler h : templateChangedHandlers) {
            h.sendEmptyMessage(0);
        }
    }

    public static void registerTemplateChangedHandler(Handler h) {
        templateChangedHandlers.add(h);
    }

    public static void unRegisterTemplateChangedHandler(Handler h) {
        templateChangedHandlers.remove(h);
    }

    public class LocalBinder extends Binder {
        /**
         * Lets clients bound in the same process call package methods directly on the running
         * service.
         */
        TemplateService getService() {
            return TemplateService.this;
        }
    }
}
