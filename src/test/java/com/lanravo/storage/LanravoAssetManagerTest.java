/*
 * Robolectric tests of the SDK asset manager against a MockWebServer. Forced updates run through
 * the started UpdateService, lazy updates run through a scheduled UpdateJobService job, and
 * UpdateTask is also run directly on hand-built bundles. Every run reports the id it was given and
 * an HTTP status, or -1 when it cannot download, to an observer that appends strings such as
 * "7:200" to results. The tests wait on that list growing. Local-file and resource readers are
 * checked against real files under the app's files directory.
 */
package com.lanravo.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v4.util.AtomicFile;

import com.lanravo.Await;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.R;
import com.lanravo.util.XmlParseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class LanravoAssetManagerTest {

    /**
     * Collects the name attribute of every level element in document order and ignores other
     * elements.
     */
    public static class Levels implements XmlParseHelper.XmlParsable {
        final List<String> names = new ArrayList<>();

        @Override
        public void onStartTag(XmlPullParser parser) {
            // With a null namespace, getAttributeValue matches an attribute without a prefix; a
            // level tag that lacks the attribute adds null.
            if (parser.getName().equals("level")) names.add(parser.getAttributeValue(null, "name"));
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final LanravoAssetManager assets = LanravoApplicationDelegate.getAssetManager();
    private final List<String> results = new ArrayList<>();
    private final LanravoAssetManager.FileUpdateObserver observer = (code, result) -> results.add(code + ":" + result);
    private final MockWebServer server = new MockWebServer();
    private String url;

    @Before
    public void setUp() throws Exception {
        server.start();
        // Every download in this class targets this one path; each request takes the next queued
        // response.
        url = server.url("/levels.json").toString();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** The host's part: Android starts the service the manager asked for. */
    private void runStartedService() throws Exception {
        // Counts results first, so the wait ends on this run's report and not an earlier one.
        int before = results.size();
        // Pops the intent the manager passed to startService; with none pending, Robolectric
        // returns null.
        Intent intent = shadowOf(app).getNextStartedService();
        // Creates the service with that intent and delivers one start command (flags 0, start id
        // 1). The download's result arrives later, hence the wait.
        Robolectric.buildService(FileUpdate.UpdateService.class, intent).create().startCommand(0, 1);
        Await.until(() -> results.size() > before);
    }

    private String read(File dir, String path) throws Exception {
        return new String(Files.readAllBytes(new File(dir, path).toPath()));
    }

    @Test
    public void forceUpdateDownloadsThenKeepsNotModifiedAndDropsETagOnError() throws Exception {
        server.enqueue(new MockResponse().setBody("v1").setHeader("ETag", "\"e1\""));
        assets.forceUpdateLocalFile(7, url, "levels.json", observer);
        runStartedService();
        assertEquals("v1", read(app.getFilesDir(), "levels.json"));

        server.enqueue(new MockResponse().setResponseCode(304));
        assets.forceUpdateLocalFile(7, url, "levels.json", observer);
        runStartedService();
        // The first takeRequest pops the v1 download, so the second is the conditional request,
        // which must carry the ETag saved from that 200.
        server.takeRequest();
        assertEquals("\"e1\"", server.takeRequest().getHeader("If-None-Match"));
        // A 304 leaves the local file as it was.
        assertEquals("v1", read(app.getFilesDir(), "levels.json"));

        server.enqueue(new MockResponse().setResponseCode(404));
        assets.forceUpdateLocalFile(7, url, "levels.json", observer);
        runStartedService();
        // After a 404, the stored ETag is expected to be gone, so the next request goes out
        // unconditional.
        assertNull(LanravoApplicationDelegate.getLanravoPreferencesManager().getETag(url));

        // This response has no ETag header, so nothing new is stored and the body simply replaces
        // the file.
        server.enqueue(new MockResponse().setBody("v2"));
        assets.forceUpdateLocalFile(7, url, "levels.json", observer);
        runStartedService();
        // AtomicFile reads a leftover backup in preference to the base file, so getting v2 shows
        // no older backup was left behind.
        assertEquals("v2", new String(new AtomicFile(new File(app.getFilesDir(), "levels.json")).readFully()));

        server.enqueue(new MockResponse().setBody("nb"));
        // The extra false stores the file outside backup: it must land in getNoBackupFilesDir and
        // not in getFilesDir.
        assets.forceUpdateLocalFile(8, url, "nb.json", observer, false);
        runStartedService();
        assertEquals("nb", read(app.getNoBackupFilesDir(), "nb.json"));
        assertFalse(new File(app.getFilesDir(), "nb.json").exists());

        // A null URL still goes through the service and is reported as -1.
        assets.forceUpdateLocalFile(9, null, "none.json", observer);
        runStartedService();
        // Each entry is the id passed in and the status; the 304 and 404 are reported as they are,
        // not hidden.
        assertEquals(List.of("7:200", "7:304", "7:404", "7:200", "8:200", "9:-1"), results);

        // A service started with an intent that has no extras must stop itself rather than keep
        // running.
        FileUpdate.UpdateService noExtras = Robolectric.buildService(FileUpdate.UpdateService.class, new Intent()).create().startCommand(0, 1).get();
        Await.until(() -> shadowOf(noExtras).isStoppedBySelf());
    }

    @Test
    public void lazyUpdateSchedulesOneJobPerPathThatDownloads() throws Exception {
        // Two lazy requests for one path must collapse into a single pending job.
        assets.updateLocalFile(3, url, "lazy.json", observer);
        assets.updateLocalFile(3, url, "lazy.json", observer);
        List<JobInfo> jobs = app.getSystemService(JobScheduler.class).getAllPendingJobs();
        assertEquals(1, jobs.size());
        JobInfo job = jobs.get(0);
        // The job id is the one getFileUpdateId derives from the path, so a later request for that
        // path lands on the same job.
        assertEquals(assets.getFileUpdateId("lazy.json"), job.getId());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());

        // The host's part: the system runs the job with its extras.
        server.enqueue(new MockResponse().setBody("lazy"));
        // JobParameters has no public constructor, so the test takes the declared constructor with
        // the most parameters and fills it by type. It passes the job's extras for the
        // PersistableBundle, the job id for every int, false for booleans and null for anything
        // else.
        Constructor<?> constructor = Arrays.stream(JobParameters.class.getDeclaredConstructors())
                .max(Comparator.comparingInt(Constructor::getParameterCount)).get();
        Object[] arguments = new Object[constructor.getParameterCount()];
        Class<?>[] types = constructor.getParameterTypes();
        for (int i = 0; i < types.length; i++) {
            arguments[i] = types[i] == PersistableBundle.class ? job.getExtras()
                    : types[i] == int.class ? (Object) job.getId() : types[i] == boolean.class ? false : null;
        }
        constructor.setAccessible(true);
        // onStartJob is called directly on the created service, as the system would do when the
        // job's constraints are met.
        Robolectric.buildService(FileUpdate.UpdateJobService.class).create().get()
                .onStartJob((JobParameters) constructor.newInstance(arguments));
        // The download completes asynchronously; the report carries 3, the id given to
        // updateLocalFile.
        Await.until(() -> !results.isEmpty());
        assertEquals(List.of("3:200"), results);
        assertEquals("lazy", read(app.getFilesDir(), "lazy.json"));
    }

    @Test
    public void localFilesAndResources() throws Exception {
        // Paths given to the manager are relative to getFilesDir, subdirectories included.
        new File(app.getFilesDir(), "dir").mkdirs();
        Files.write(new File(app.getFilesDir(), "dir/save.txt").toPath(), "12345".getBytes());

        assertTrue(assets.existsLocalFile("dir/save.txt"));
        // The minimum is inclusive: a 5-byte file passes 5 and fails 6.
        assertTrue(assets.isMinimumFileSize("dir/save.txt", 5));
        assertFalse(assets.isMinimumFileSize("dir/save.txt", 6));
        // A missing file fails even a zero minimum.
        assertFalse(assets.isMinimumFileSize("missing", 0));
        assertEquals("12345", assets.getLocalFileDataString("dir/save.txt"));
        // A missing file reads as an empty string and a missing directory lists as an empty array,
        // not null.
        assertEquals("", assets.getLocalFileDataString("missing"));
        assertArrayEquals(new String[]{"save.txt"}, assets.getDirectoryFileNames("dir"));
        assertArrayEquals(new String[0], assets.getDirectoryFileNames("missing"));
        assertEquals(new File(app.getFilesDir(), "dir/save.txt").getAbsolutePath(), assets.getFileAbsolutePath("dir/save.txt"));
        assertTrue(assets.deleteLocalFile("dir/save.txt"));
        assertFalse(assets.existsLocalFile("dir/save.txt"));
        // A second delete returns false once the file is gone.
        assertFalse(assets.deleteLocalFile("dir/save.txt"));

        assertEquals("Cave Run asset text\n", assets.getResourceFileDataString(R.raw.asset_text));
        // Resource id 0 gives an empty string for text and null for parsed data.
        assertEquals("", assets.getResourceFileDataString(0));
        // Levels is passed as a class and comes back filled from the XML resource, with names in
        // document order.
        assertEquals(List.of("cave", "lava"), assets.getResourceFileData(R.xml.asset_levels, Levels.class).names);
        assertNull(assets.getResourceFileData(0, Levels.class));
        // A distinct String object with equal content gets the same id, so ids follow the path's
        // value.
        assertEquals(assets.getFileUpdateId("a/b"), assets.getFileUpdateId(new String("a/b")));
    }

    private int runTask(Bundle bundle) {
        // Runs the task's work synchronously on the test thread and returns its status, with no
        // service involved.
        return new FileUpdate.UpdateTask(bundle, app).doInBackground();
    }

    @Test
    public void updateTaskRejectsInvalidBundlesAndReadsBackup() throws Exception {
        Bundle noPath = new Bundle();
        noPath.putString("URL", url);
        // PATH holds an int, not a String, so the task rejects the bundle with -1 before any
        // request reaches the server.
        noPath.putInt("PATH", 1);
        assertEquals(-1, runTask(noPath));
        assertEquals(0, server.getRequestCount());

        // Each row holds a BACKUP value and whether the file must land in getFilesDir. Absent,
        // Boolean true and the string "true" keep backup on; Boolean false and any other string,
        // such as "yes", move the file to getNoBackupFilesDir.
        Object[][] backups = {{null, true}, {true, true}, {"true", true}, {false, false}, {"yes", false}};
        for (Object[] backup : backups) {
            server.enqueue(new MockResponse().setBody("b"));
            Bundle bundle = new Bundle();
            bundle.putString("URL", url);
            bundle.putString("PATH", "backup" + backup[0]);
            // Boolean and String values are put with their own setters, so the task must read both
            // types.
            if (backup[0] instanceof Boolean) bundle.putBoolean("BACKUP", (Boolean) backup[0]);
            if (backup[0] instanceof String) bundle.putString("BACKUP", (String) backup[0]);
            assertEquals(200, runTask(bundle));
            File dir = (Boolean) backup[1] ? app.getFilesDir() : app.getNoBackupFilesDir();
            assertTrue(String.valueOf(backup[0]), new File(dir, "backup" + backup[0]).exists());
        }
    }
}
