/*
 * Defines the asset manager contract: queries on local files, reads of bundled resources, and
 * updates of local files from remote URLs identified by an int code. Update results come back
 * through onFileUpdateResult with the request code and the result the update task produced. The
 * file also holds the Dagger pieces that inject the implementation: a scope annotation, a module
 * that supplies a job scheduler wrapper and the AlarmManager, and a subcomponent whose builder
 * binds the manager and module instances. A nested ThemeManager repeats the same scope, module and
 * subcomponent pattern for the theme implementation.
 */
package com.lanravo.storage;

import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.util.XmlParseHelper;

import dagger.BindsInstance;
import dagger.Provides;
import dagger.Subcomponent;

import java.io.IOException;
import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Scope;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Supports asset management
 * Files can be updated locally on the device as well as requesting data files from resources
 *
 * @see LanravoAssetManagerImpl
 */
public interface LanravoAssetManager extends LanravoApplicationDelegate.LanravoComponentInitializer<LanravoApplicationDelegate.AppComponent, LanravoAssetManager>
{
	String TAG = "LANRAVO_ASSET_MANAGER";

	/**
	 * Callback taking a request code and an update result, the same pair of values
	 * onFileUpdateResult receives.
	 */
	interface FileUpdateObserver
	{
		void onUpdateResult(int code, int result);
	}

	boolean isMinimumFileSize(@NonNull String path, int minimumFileSize);
	boolean deleteLocalFile(String path);
	boolean existsLocalFile(@NonNull String path);
	@NonNull String[] getDirectoryFileNames(String path);
	@NonNull String getFileAbsolutePath(String path);
	@NonNull String getResourceFileDataString(int resource);
	@Nullable
	<T extends XmlParseHelper.XmlParsable> T
	getResourceFileData(int resource, Class<T> type)
			throws XmlPullParserException, InstantiationException, IllegalAccessException, IOException;
	@NonNull String getLocalFileDataString(@NonNull String path);
	int getFileUpdateId(String path);
	/**
	 * Called on the main thread by the update task with its REQUEST_CODE and result: an HTTP
	 * status code, or -1 when the bundle was unusable or the write failed.
	 */
	void onFileUpdateResult(int code, Integer result);

	/**
	 * URL, path and observer may each be null; the doBackup overloads add a backup flag.
	 */
	void updateLocalFile(int code, @Nullable String remoteUrl, @Nullable String localPath, @Nullable FileUpdateObserver observer);
	void updateLocalFile(int code, @Nullable String remoteUrl, @Nullable String localPath, @Nullable FileUpdateObserver observer, boolean doBackup);
	void forceUpdateLocalFile(int code, @Nullable String remoteUrl, @Nullable String localPath, @Nullable FileUpdateObserver observer);
	void forceUpdateLocalFile(int code, @Nullable String remoteUrl, @Nullable String localPath, @Nullable FileUpdateObserver observer, boolean doBackup);

	/**
	 * Bindings marked with this scope live once per LanravoAssetManager Component instance.
	 */
	@Documented
	@Scope
	@Retention(RetentionPolicy.RUNTIME)
	@interface LanravoAssetManagerScope { }

	/**
	 * Contract for job service scheduling
	 *
	 * @see JobInfo
	 */
	interface IJobScheduler
	{
		/**
		 * Indirection over JobScheduler so the system service can be replaced in the graph.
		 */
		void schedule(final JobInfo info);
	}

	/**
	 * Configures dependencies provided for use in the {@link LanravoAssetManager} Dagger dependency container
	 */
	@dagger.Module
	class ManagerModule
	{
		/**
		 * Scoped, so each LanravoAssetManager component reuses one scheduler instance.
		 */
		@LanravoAssetManagerScope
		@Provides
		@NonNull
		@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
		IJobScheduler provideScheduler(final Context context)
		{
			return new IJobScheduler() {
				@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP) @Override
				public void schedule(JobInfo info)
				{
					// RequiresApi is only a lint annotation, so the runtime check is what keeps
					// older devices from reaching JobScheduler.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
					{
						JobScheduler scheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
						// Scheduling is skipped without error if the system service is
						// unavailable.
						if (null != scheduler)
						{
							scheduler.schedule(info);
						}
					}
				}
			};
		}

		@LanravoAssetManagerScope
		@Provides
		@Nullable
		@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
		AlarmManager provideAlarmManager(final Context context)
		{
			// getSystemService may return null, hence Nullable.
			return (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		}
	}

	/**
	 * Builder binds the manager and module instances themselves, so both can be injected into
	 * LanravoAssetManagerImpl.
	 */
	@LanravoAssetManagerScope
	@Subcomponent(modules = {ManagerModule.class})
	interface Component
	{
		void inject(LanravoAssetManagerImpl manager);

		@Subcomponent.Builder
		interface Builder
		{
			@BindsInstance
			Builder lanravoAssetManager(LanravoAssetManager assetManager);
			@BindsInstance
			Builder managerModule(ManagerModule module);
			Component build();
		}
	}

	/**
	 * ThemeManagerImpl Dagger setup and module configuration
	 */
	interface ThemeManager extends LanravoApplicationDelegate.LanravoComponentInitializer<LanravoApplicationDelegate.AppComponent, ThemeManager>
	{
		@Documented
		@Scope
		@Retention(RetentionPolicy.RUNTIME)
		@interface ThemeScope
		{
		}

		@dagger.Module
		class ManagerModule
		{
		}

		@ThemeScope
		@Subcomponent(modules = {ManagerModule.class})
		interface Component
		{
			void inject(LanravoAssetManagerImpl.ThemeManagerImpl themeManager);

			@Subcomponent.Builder
			interface Builder
			{
				@BindsInstance
				Builder themeManager(ThemeManager themeManager);
				@BindsInstance
				Builder managerModule(ManagerModule module);
				Component build();
			}
		}
	}
}
