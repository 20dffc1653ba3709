/*
 * Maps relative paths to files under the app's files directory for existence, size, listing and
 * reading. It also reads raw and XML resources, turning read failures into an empty string or
 * null. A file update starts in one of two ways: a lazy update is scheduled as a job that waits
 * for any network, and a forced one starts a service at once. Both keep the caller's observer
 * under the request code until onFileUpdateResult delivers that code's result exactly once.
 * initialize must run before a lazy update, since it injects the job scheduler.
 */
package com.lanravo.storage;

import android.app.job.JobInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.PersistableBundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.util.XmlParseHelper;

import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.inject.Inject;

/**
 * Local files live under the app's files dir; updates download through {@link FileUpdate}.
 */
public class LanravoAssetManagerImpl implements LanravoAssetManager {

    private final Context mContext;
    /**
     * Pending observers by request code; every access takes this map's lock, so updates can be
     * started and results delivered on different threads.
     */
    private final Map<Integer, FileUpdateObserver> mObservers = new HashMap<>();

    /**
     * Null until initialize has run the subcomponent injection.
     */
    @Inject IJobScheduler mJobScheduler;

    public LanravoAssetManagerImpl(Context context) {
        // The application context is kept, so the manager does not hold on to an activity.
        mContext = context.getApplicationContext();
    }

    @Override
    public LanravoAssetManager initialize(LanravoApplicationDelegate.AppComponent component) {
        // Builds the asset-manager subcomponent with this instance bound, then injects this
        // object's fields, which fills mJobScheduler; returning this lets construction and
        // initialization chain, as in LanravoApplicationDelegate.onCreate.
        component.assetManagerComponentBuilder()
                .lanravoAssetManager(this)
                .managerModule(new ManagerModule())
                .build()
                .inject(this);
        return this;
    }

    private File localFile(String path) {
        // Paths are relative to getFilesDir; for example "themes/a.xml" resolves to themes/a.xml
        // inside that directory.
        return new File(mContext.getFilesDir(), path);
    }

    @Override
    public boolean isMinimumFileSize(@NonNull String path, int minimumFileSize) {
        File file = localFile(path);
        // False for a directory or a missing file; with minimumFileSize 1024, a 1000-byte file
        // fails and a 1024-byte file passes.
        return file.isFile() && file.length() >= minimumFileSize;
    }

    @Override
    public boolean deleteLocalFile(String path) {
        // Returns false for a missing file or a non-empty directory, which File.delete does not
        // remove.
        return localFile(path).delete();
    }

    @Override
    public boolean existsLocalFile(@NonNull String path) {
        return localFile(path).exists();
    }

    @NonNull
    @Override
    public String[] getDirectoryFileNames(String path) {
        String[] names = localFile(path).list();
        // list returns null when the path is not a readable directory, so callers get an empty
        // array instead.
        return names == null ? new String[0] : names;
    }

    @NonNull
    @Override
    public String getFileAbsolutePath(String path) {
        return localFile(path).getAbsolutePath();
    }

    @NonNull
    @Override
    public String getResourceFileDataString(int resource) {
        try (InputStream in = mContext.getResources().openRawResource(resource)) {
            return readText(in);
        } catch (IOException | Resources.NotFoundException e) {
            // A missing resource and a read error both yield "", so an empty result does not tell
            // them apart from an empty resource.
            return "";
        }
    }

    @Nullable
    @Override
    public <T extends XmlParseHelper.XmlParsable> T getResourceFileData(int resource, Class<T> type)
            throws XmlPullParserException, InstantiationException, IllegalAccessException, IOException {
        try {
            // newInstance needs an accessible no-argument constructor; its reflection failures and
            // parser errors propagate to the caller, and only a missing resource becomes null.
            return XmlParseHelper.fill(mContext.getResources().getXml(resource), type.newInstance());
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    @NonNull
    @Override
    public String getLocalFileDataString(@NonNull String path) {
        try (InputStream in = new FileInputStream(localFile(path))) {
            // A missing or unreadable file gives "", the same as an empty file.
            return readText(in);
        } catch (IOException e) {
            return "";
        }
    }

    private static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        // The whole stream is collected in 8 KB chunks and decoded as UTF-8 in one step, so a
        // multi-byte character split across two chunks still decodes correctly.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    @Override
    public int getFileUpdateId(String path) {
        // The job id is the path's hash, so equal paths always give the same id and a null path
        // gives 0.
        return Objects.hashCode(path);
    }

    @Override
    public void onFileUpdateResult(int code, Integer result) {
        FileUpdateObserver observer;
        synchronized (mObservers) {
            // remove rather than get, so each observer hears at most one result; a code with no
            // stored observer, or one already delivered, is ignored.
            observer = mObservers.remove(code);
        }
        if (observer != null) {
            // Called outside the lock, so the lock is not held while the observer's code runs.
            observer.onUpdateResult(code, result);
        }
    }

    private void keepObserver(int code, @Nullable FileUpdateObserver observer) {
        synchronized (mObservers) {
            // A second update with the same code replaces the earlier observer, which then never
            // hears a result; a null observer is stored as well, and delivery skips it.
            mObservers.put(code, observer);
        }
    }

    @Override
    public void updateLocalFile(int code, @Nullable String remoteUrl, @Nullable String localPath, @Nullable FileUpdateObserver observer) {
        // doBackup defaults to true.
        updateLocalFile(code, remoteUrl, localPath, observer, true);
    }

    @Override
    public void updateLocalFile(int code, @Nullable String remoteUrl, @Nullable String localPath, @Nullable FileUpdateObserver observer, boolean doBackup) {
        // The observer is stored before the job is scheduled, so a result that arrives quickly
        // still finds it.
        keepObserver(code, observer);
        PersistableBundle extras = new PersistableBundle();
        extras.putString("URL", remoteUrl);
        extras.putString("PATH", localPath);
        extras.putInt("REQUEST_CODE", code);
        extras.putBoolean("BACKUP", doBackup);
        // The forced update's intent uses the same keys; only TYPE differs, LAZY here and FORCE
        // there.
        extras.putString("TYPE", "LAZY");
        // The job id comes from the local path, not the request code, so two lazy updates of the
        // same path share one id; the job waits until a network of any kind is available.
        mJobScheduler.schedule(new JobInfo.Builder(getFileUpdateId(localPath),
                new ComponentName(mContext, FileUpdate.UpdateJobService.class))
                .setExtras(extras)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build());
    }

    @Override
    public void forceUpdateLocalFile(int code, @Nullable String remoteUrl, @Nullable String localPath, @Nullable FileUpdateObserver observer) {
        forceUpdateLocalFile(code, remoteUrl, localPath, observer, true);
    }

    @Override
    public void forceUpdateLocalFile(int code, @Nullable String remoteUrl, @Nullable String localPath, @Nullable FileUpdateObserver observer, boolean doBackup) {
        keepObserver(code, observer);
        // Starts the service at once, with no network condition, passing the same values as intent
        // extras.
        mContext.startService(new Intent(mContext, FileUpdate.UpdateService.class)
                .putExtra("URL", remoteUrl)
                .putExtra("PATH", localPath)
                .putExtra("REQUEST_CODE", code)
                .putExtra("BACKUP", doBackup)
                .putExtra("TYPE", "FORCE"));
    }

    /**
     * Injects the theme manager's fields from its own subcomponent in the same way as initialize
     * above, then returns itself.
     */
    public static class ThemeManagerImpl implements ThemeManager {
        @Override
        public ThemeManager initialize(LanravoApplicationDelegate.AppComponent component) {
            component.themeManagerComponentBuilder()
                    .themeManager(this)
                    .managerModule(new ThemeManager.ManagerModule())
                    .build()
                    .inject(this);
            return this;
        }
    }
}
