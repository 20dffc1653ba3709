/*
 * Downloads a remote resource over HTTP and writes it atomically to an app-private file, started
 * either by a JobScheduler job (API 21+) or by a plain started Service. Both hosts build an
 * UpdateTask from a Bundle carrying URL, PATH, optional BACKUP and optional REQUEST_CODE, and run
 * it on the AsyncTask thread pool. The task fetches through the shared HTTP_CLIENT and, on a 200,
 * hands the body to AtomicFileManager. Its result is the HTTP status code, or -1 for an unusable
 * bundle or a failed write; onPostExecute passes that to the asset manager, and the host then
 * finishes the job or stops itself.
 */
package com.lanravo.storage;

import android.annotation.SuppressLint;
import android.app.Service;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.annotation.VisibleForTesting;
import android.support.v4.util.AtomicFile;
import android.util.Log;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.util.AdHocHttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import okhttp3.Request;
import okhttp3.Response;

class FileUpdate
{
	/**
	 * Static and non-final, so every task shares one client and it can be swapped as a whole.
	 */
	@VisibleForTesting
	static AdHocHttpClient HTTP_CLIENT = new AdHocHttpClient(LanravoApplicationDelegate.getOkHttpClient());

	@VisibleForTesting
	static class UpdateTask extends AsyncTask<Void, Void, Integer>
	{
		@VisibleForTesting Bundle mBundle;
		Context mContext;
		private static final String TAG = "FILE_UPDATE.UPDATE_TASK";
		private static final String RESOURCE_NOT_FOUND = "Resource not found";

		UpdateTask(Bundle bundle, @NonNull Context context) {
			mBundle = bundle;
			mContext = context;
		}

		@Override
		protected Integer doInBackground(Void... voids) {
			if (!isBundleValid())
			{
				return -1;
			}

			String url = mBundle.getString("URL");
			String path = mBundle.getString("PATH");
			log(TAG, "d", String.format(Locale.getDefault(), "doInBackground: url: %s, path: %s", url, path));
			return update(url, path);
		}

		/**
		 * The instanceof checks also reject keys that are present but mapped to null or to a
		 * non-String value.
		 */
		private boolean isBundleValid()
		{
			return mBundle != null &&
					mBundle.containsKey("URL") &&
					mBundle.containsKey("PATH") &&
					(mBundle.get("URL") instanceof String) &&
					(mBundle.get("PATH") instanceof String);
		}

		/**
		 * A null URL gets the client's default response built from RESOURCE_NOT_FOUND, which is
		 * then handled like any real response; the response is closed only after handleResponse
		 * has read the body.
		 */
		private int update(String urlStr, String path)
		{
			Response response = null;
			if (null != urlStr)
			{
				response = HTTP_CLIENT.get(urlStr);
			}
			else
			{
				response = HTTP_CLIENT.defaultResponse(RESOURCE_NOT_FOUND);
			}
			final int result = handleResponse(response, path);
			response.close();
			return result;
		}

		/**
		 * Maps a response to the task result: 304 returns 304 with no write, 200 returns 200 after
		 * a successful write or -1 if the write fails, and any other code, e.g. 404, logs an
		 * error, drops the ETag and returns 404.
		 */
		private int handleResponse(final Response response, String path)
		{
			switch(response.code())
			{
				case 304:
					log(TAG, "d", "update: RemoteUrl Resource Not-Modified");
					break;
				case 200:
					log(TAG, "d", "update: RemoteUrl Request SUCCESS: Handling Resource Update, Request: " + response.request().url() + " (" + response.code() + ")");
					if (!handleResourceUpdate(response, path))
					{
						return -1;
					}
					break;
				default:
					handleError("Unhandled Response: " + response.code(), response);
					break;
			}
			return response.code();
		}

		/**
		 * The whole body is read into memory before writing; try-with-resources makes sure the
		 * output stream is released if the write throws.
		 */
		private boolean handleResourceUpdate(Response response, String path)
		{
			if (response.body() == null)
			{
				handleError("handleResourceUpdate Error: Null Response Body", response);
				return false;
			}

			try (AtomicFileManager afm = new AtomicFileManager(path, doBackup(), mContext))
			{
				afm.updateFile(response.body().bytes());
				return true;
			}
			catch (IOException e)
			{
				handleError(e.getMessage(), response);
				e.printStackTrace();
			}
			return false;
		}

		/**
		 * Tolerates a null response or request, falling back to the literal "null" as the URL and
		 * -1 as the code; the stored ETag is removed under whichever URL string results.
		 */
		private void handleError(String message, @Nullable Response response)
		{
			Request request = null;
			if (null != response)
			{
				request = response.request();
			}

			String requestURL = "null";
			if (null != request)
			{
				if (null != request.url())
				{
					requestURL = request.url().toString();
				}
			}

			PreferencesManager.LanravoManager manager = LanravoApplicationDelegate.getLanravoPreferencesManager();
			if (null != manager)
			{
				manager.removeETag(requestURL);
			}

			int responseCode = -1;
			if (null != response)
			{
				responseCode = response.code();
			}

			log(TAG, "e", String.format(Locale.getDefault(), "Update Failed with Error: %s, Request: %s (%d)", message, requestURL, responseCode));
		}

		/**
		 * True when BACKUP is absent, Boolean true or the exact String "true"; anything else, e.g.
		 * "TRUE" or Integer 1, gives false.
		 */
		private boolean doBackup()
		{
			return !mBundle.containsKey("BACKUP") ||
							(mBundle.get("BACKUP") instanceof Boolean && (Boolean)mBundle.get("BACKUP")) ||
							(mBundle.get("BACKUP") instanceof String && "true".equals(mBundle.get("BACKUP")));
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			log(TAG, "d", "doInBackground: update COMPLETE: " + result);

			// Without extras or REQUEST_CODE the result goes nowhere; this runs on the main thread
			// after doInBackground.
			if (mBundle != null && mBundle.containsKey("REQUEST_CODE"))
			{
				LanravoAssetManager manager = LanravoApplicationDelegate.getAssetManager();
				if (null != manager)
				{
					manager.onFileUpdateResult(mBundle.getInt("REQUEST_CODE"), result);
				}
			}
		}
	}

	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	public static class UpdateJobService extends JobService
	{
		@VisibleForTesting UpdateTask mUpdateTask;

		private static final String TAG = "FILE_UPDATE.JOB";

		@Override
		@SuppressLint("StaticFieldLeak")
		public boolean onStartJob(final JobParameters params) {
			log(TAG, "d", "UpdateJobService: lazyUpdate received");

			// The job extras arrive as a PersistableBundle and are copied into a Bundle for
			// UpdateTask.
			Bundle bundle = new Bundle(params.getExtras());
			mUpdateTask = new UpdateTask(bundle, getBaseContext()) {
				@Override protected void onPostExecute(Integer result) {
					super.onPostExecute(result);
					jobFinished(params, false);
				}
			};
			// Returning true below tells JobScheduler the work continues on another thread, so
			// jobFinished in onPostExecute must end it; false there asks for no reschedule.
			mUpdateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			return true;
		}

		@Override
		public boolean onStopJob(JobParameters jobParameters)
		{
			if (null != mUpdateTask)
			{
				// A cancelled AsyncTask calls onCancelled instead of onPostExecute, so jobFinished
				// is not called on this path.
				mUpdateTask.cancel(true);
			}
			// Returning true asks JobScheduler to reschedule the stopped job.
			return true;
		}

		@Override
		public void onDestroy() {
			if (null != mUpdateTask)
			{
				mUpdateTask.cancel(true);
			}
			super.onDestroy();
		}
	}

	public static class UpdateService extends Service
	{
		@VisibleForTesting UpdateTask mUpdateTask;

		private static final String TAG = "FILE_UPDATE.SERVICE";

		@Nullable
		@Override
		public IBinder onBind(Intent intent) {
			// Start-only service; binding is not supported.
			return null;
		}

		@SuppressLint("StaticFieldLeak")
		@Override
		public int onStartCommand(final Intent intent, int flags, final int startId)
		{
			// TYPE only changes this log text; null extras leave the task with a null bundle,
			// which makes it return -1.
			log(TAG, "d", "UpdateService: " + ((intent.getExtras() != null && "LAZY".equals(intent.getExtras().get("TYPE")))
							? "lazyUpdate received" : "forceUpdate received"));

			// Each start replaces mUpdateTask, so only the latest task is cancelled in onDestroy.
			mUpdateTask = new UpdateTask(intent.getExtras(), getBaseContext()) {
				@Override protected void onPostExecute(Integer result) {
					super.onPostExecute(result);
					// stopSelf(startId) stops the service only if no later start has arrived since
					// this one.
					stopSelf(startId);
				}
			};

			mUpdateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			// The system will not restart the service after killing it, so an interrupted update
			// is not retried here.
			return START_NOT_STICKY;
		}

		@Override
		public void onDestroy() {
			mUpdateTask.cancel(true);
			super.onDestroy();
		}
	}

	/**
	 * Only level "e" reaches Log; "d" and any other level are dropped.
	 */
	private static void log(String tag, String level, String message)
	{
		if (level.equals("d"))
		{
			// Debug messages are not logged
		}
		else if (level.equals("e"))
		{
			Log.e(tag, message);
		}
	}

	/**
	 * Resolves the target file under an app directory and writes it through AtomicFile, so readers
	 * see either the old or the new contents.
	 */
	@VisibleForTesting
	static class AtomicFileManager implements AutoCloseable
	{
		private FileOutputStream mOutputStream;
		@VisibleForTesting AtomicFile mAtomicFile;
		private Context mContext;

		AtomicFileManager(String filename, boolean apiBackup, Context context)
		{
			mContext = context;
			File file = new File(getParentFile(apiBackup), filename);
			mAtomicFile = new AtomicFile(file);
		}

		private File getParentFile(boolean apiBackup)
		{
			// The no-backup directory is used only when backup is off and the API is 21+; below 21
			// the file always goes in getFilesDir.
			if (!apiBackup && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				return mContext.getNoBackupFilesDir();
			}
			else
			{
				return mContext.getFilesDir();
			}
		}

		@VisibleForTesting
		void updateFile(byte[] update) throws IOException
		{
			// The stream is kept so close() can release it when a write fails before the commit.
			mOutputStream = mAtomicFile.startWrite();
			mOutputStream.write(update);
			// Commits the new file and drops the backup that startWrite made.
			mAtomicFile.finishWrite(mOutputStream);
		}

		@Override
		public void close() throws IOException
		{
			if (null != mOutputStream)
			{
				mOutputStream.close();
			}
		}
	}
}
