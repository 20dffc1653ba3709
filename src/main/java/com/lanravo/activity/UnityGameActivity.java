package com.lanravo.activity;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.android.grafika.gles.EglCore;
import com.android.grafika.gles.FullFrameRect;
import com.android.grafika.gles.Texture2dProgram;
import com.lanravo.Lanravo;
import com.lanravo.context.LanravoContext;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.ReplayUtil;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class UnityGameActivity extends UnityPlayerActivity {
	final static String TAG = "UnityGameActivity";

	BroadcastReceiver mBroadcastReceiver;
	IntentFilter      mIntentFilter;

	//GL ES stuff
	private EglCore mEglCore;
	private EGLSurface mOutputEGLSurface, mRecordingEGLSurface;
	private Surface mOutputSurface;
	private Surface mRecordingSurface;
	private Point mRecordingSize;

	private Handler mHandler; //Handler for the dedicated rendering thread

	//Application GL ES info
	private float[] mTempMatrix = new float[16];
	private FullFrameRect mFrameBlit;
	private int mTextureId, mWidth, mHeight, mFrameNum;
	//Controlled by the recording service.
	private int mVideoWidth, mVideoHeight;

	volatile boolean mIsDrawing;
	private boolean mIsRecording;
	boolean         mIsExiting;


	//The surface texture that links Android's SurfaceView to GL.
	private SurfaceTexture mSurfaceTexture;
	private Surface mSurfaceTextureSurface;

	//We have to ensure that we can properly reference the LanravoSurfaceHolder from the SurfaceTexture listener
	// so we keep a reference here.
	private LanravoSurfaceHolder mSurfaceHolder;
	private SurfaceView mSurfaceView;

	boolean mShouldRecord = false;

	@Override
	protected void onCreate (Bundle savedInstanceState) {

		mBroadcastReceiver = new ActivityBroadcastReceiver();
		mIntentFilter = new IntentFilter("com.lanravo.replay.recording.new_recording_surface");
		mIntentFilter.addAction("com.lanravo.replay.recording.stop_recording_service");

		// Runs before super.onCreate so the receiver, mShouldRecord and the EglCore creation are
		// in place before Unity builds its SurfaceView.
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mBroadcastReceiver, mIntentFilter);
		processIntent(getIntent());

		super.onCreate (savedInstanceState);

	}

	@TargetApi (21)
	private void initOpenGL () {

		ContraUtils.log (TAG, "d", "OpenGL INITED");
		mOutputEGLSurface = mEglCore.createWindowSurface (mOutputSurface);
		mEglCore.makeCurrent (mOutputEGLSurface);

		// The blit program, texture and SurfaceTexture survive surface recreation. Only the output
		// EGL surface is rebuilt; releaseOpenGL clears them all.
		if (mFrameBlit == null) {
			mFrameBlit = new FullFrameRect (new Texture2dProgram (Texture2dProgram.ProgramType.TEXTURE_EXT));
			mTextureId = mFrameBlit.createTextureObject ();

			//Set up some constants
			GLES20.glClearColor (0.0f, 0.0f, 0.0f, 1.0f);
			GLES20.glDisable (GLES20.GL_DEPTH_TEST);
			GLES20.glDisable (GLES20.GL_CULL_FACE);

			// Use the texture to make a surface
			mSurfaceTexture = new SurfaceTexture (mTextureId);
			mSurfaceTexture.setOnFrameAvailableListener (mSurfaceHolder, mHandler);
			mSurfaceTextureSurface = new Surface (mSurfaceTexture);

		}

		//Set up the recording surface now that glES has been initialized
		if (mRecordingSurface != null) setupRecordingSurface (mRecordingSurface, mRecordingSize);


	}


	/**
	 * Destroys EGL surfaces, textures, and frameblit
	 */

	private synchronized void releaseOpenGL () {

		// No-op until an EglCore exists. The core itself is kept.
		if (mEglCore == null) return;
		ContraUtils.log (TAG, "d", "OpenGL RELEASED");


		//Normal surface
		if (mOutputEGLSurface != null) mEglCore.releaseSurface (mOutputEGLSurface);
		mOutputEGLSurface = null;

		//Surface Texture surface
		if (mSurfaceTextureSurface != null) mSurfaceTextureSurface.release ();
		mSurfaceTextureSurface = null;

		//Surface Texture Native
		if (mSurfaceTexture != null) mSurfaceTexture.release ();
		mSurfaceTexture = null;

		//Texture
		if (mTextureId != 0) GLES20.glDeleteTextures (1, new int[] {mTextureId}, 0);
		mTextureId = 0;

		//Frameblit, with its shader program
		if (mFrameBlit != null) mFrameBlit.release (true);
		mFrameBlit = null;

		//Recording Surface
		if (mRecordingEGLSurface != null) mEglCore.releaseSurface (mRecordingEGLSurface);

		// The window surface belongs to the SurfaceView, so it is only dropped, not released.
		mOutputSurface = null;
		mRecordingEGLSurface = null;

	}

	/**
	 * Depth-first search that returns the first SurfaceView found, or null.
	 */
	private SurfaceView findSurfaceView (View v) {

		//Found a surfaceview
		if (v instanceof SurfaceView) {
			return ((SurfaceView) v);
		}
		//Found a viewgroup, iterate its children
		else if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) v;
			for (int i = 0; i < vg.getChildCount (); i++) {
				SurfaceView vn = findSurfaceView (vg.getChildAt (i));
				if (vn != null) return (vn);
			}
		}
		//All these checks failed
		return (null);
	}

	private void setupSurfaceView () {

		View v = findViewById (android.R.id.content);
		ContraUtils.log (TAG, "d", "SETUP SURFACE");

		//Find Unity's surface view on this layout
		mSurfaceView = findSurfaceView (v);
		if (mSurfaceView != null) {
			try {

				//Get the inner surface holder from SurfaceView (not public, so we have to use reflection)
				Field f = SurfaceView.class.getDeclaredField ("mSurfaceHolder"); //NoSuchFieldException
				f.setAccessible (true); //Make the field accessible by bypassing java language access checks
				SurfaceHolder surfaceHolder = (SurfaceHolder) f.get (mSurfaceView); //IllegalArgumentException, IllegalAccessException

				//Wrap this inner surface holder in our wrapper
				mSurfaceHolder = new LanravoSurfaceHolder (surfaceHolder);

				//Get all the inner surface holder callbacks from SurfaceView
				Method m = SurfaceView.class.getDeclaredMethod ("getSurfaceCallbacks"); //NoSuchMethodException
				m.setAccessible (true); //Make the method accessible by bypassing java language access checks
				SurfaceHolder.Callback[] surfaceCallbacks = (SurfaceHolder.Callback[]) m.invoke (mSurfaceView); //IllegalAccessException, InvocationTargetException

				//Move them from the real holder to the wrapped surface holder
				for (SurfaceHolder.Callback cb : surfaceCallbacks) {
					surfaceHolder.removeCallback (cb);
					mSurfaceHolder.addCallback (cb);
				}

				//Add in the wrapped holder to be called
				surfaceHolder.addCallback (mSurfaceHolder);

				//Set the surface view to use this wrapper
				f.set (mSurfaceView, mSurfaceHolder); //IllegalArgumentException, IllegalAccessException

			} catch (Exception e) {
				e.printStackTrace ();
			}
		}

	}

	private synchronized void setupRecordingSurface (Surface rs, Point size) {

		ContraUtils.log (TAG, "d", "Recording STARTED");
		// A new recording surface replaces any existing one.
		if (mRecordingEGLSurface != null)
			mEglCore.releaseSurface (mRecordingEGLSurface); //Stop if we already have one

		mRecordingEGLSurface = mEglCore.createWindowSurface (rs);
		//Resize to maintain surface aspect ratio
		size.y = (int) ((double) size.x * mSurfaceView.getHeight () / mSurfaceView.getWidth ());
		size.y = ((int) Math.round (size.y / 16.0)) * 16; //Encoder requires multiples of 16

		mVideoWidth = size.x;
		mVideoHeight = size.y;

		// Cleared so a later initOpenGL does not set up this surface again.
		mRecordingSurface = null;
		mIsRecording = true;
	}

	@Override
	public void setContentView (View view) {

		super.setContentView (view);
		setupSurfaceView ();

	}

	@Override
	public void setContentView (int layoutResID) {

		super.setContentView (layoutResID);
		setupSurfaceView ();

	}

	@Override
	public void onPostCreate (Bundle savedInstanceState) {

		super.onPostCreate (savedInstanceState);
		// Fallback when neither setContentView override located the view.
		if (mSurfaceView == null) setupSurfaceView ();
	}

	@Override
	protected void onNewIntent (Intent intent) {

		super.onNewIntent (intent);
		processIntent (intent);

	}

	private void processIntent (Intent intent) {

		mShouldRecord = intent.getBooleanExtra ("com.lanravo.sdk.RECORD_REPLAY", false);
		ContraUtils.log (TAG, "d", "Intent PROCESSED: Should Record: " + mShouldRecord);

		if (isUsingRecordingSurface ()) {

			if (mHandler == null) {
				HandlerThread handlerThread = new HandlerThread ("com.lanravo.LanravoActivity");
				handlerThread.start ();
				mHandler = new Handler (handlerThread.getLooper ());
			}
			mHandler.post (new Runnable () {
				@Override
				public void run () {
					// FLAG_RECORDABLE lets window surfaces made from this core feed a video
					// encoder.
					if (mEglCore == null) mEglCore = new EglCore (null, EglCore.FLAG_RECORDABLE);
				}
			});
		}

	}

	private boolean isUsingRecordingSurface () {

		return mShouldRecord;
	}

	@Override
	protected void onStart () {

		super.onStart ();
		// Narrows the intent's request to the current match and replay settings. Only an intent that
		// asked for recording set up the render thread in processIntent.
		mShouldRecord = getIntent ().getBooleanExtra ("com.lanravo.sdk.RECORD_REPLAY", false) &&
						Lanravo.isMatchInProgress () &&
						ReplayUtil.isReplayRecordingEnabled (
								this, LanravoContext.getCurrentMatch (), LanravoContext.getCurrentTournament (), true);
		ContraUtils.log (TAG, "d", "Unity Game Activity started. Recording replay: " + mShouldRecord);

	}

	@Override
	protected void onResume () {

		super.onResume ();

	}


	@Override
	protected void onPause () {

		super.onPause ();

	}

	@Override
	protected void onStop () {

		// EGL objects belong to the render thread, so release is posted there. mHandler exists
		// only if recording was requested in processIntent.
		if (isUsingRecordingSurface () || mIsExiting) {
			mHandler.post (this::releaseOpenGL);
		}

		mIsExiting = false;
		super.onStop ();

	}

	@Override
	protected void onRestart () {

		super.onRestart ();

	}

	@Override
	protected void onDestroy () {

		LocalBroadcastManager.getInstance (getApplicationContext ()).unregisterReceiver (mBroadcastReceiver);
		// After any release posted by onStop, the EGL core goes and the render thread ends.
		if (mHandler != null) mHandler.post (() -> {
			if (mEglCore != null) mEglCore.release ();
			mHandler.getLooper ().quitSafely ();
		});
		super.onDestroy ();

	}

	@Override
	public void onWindowFocusChanged (boolean hasFocus) {
		super.onWindowFocusChanged (hasFocus);
	}

	@Override
	public boolean dispatchKeyEvent (KeyEvent event) {
		return super.dispatchKeyEvent (event);
	}

	@Override
	public void onBackPressed () {
		super.onBackPressed ();
	}

	public boolean onKeyUp (int keyCode, KeyEvent event) {
		return super.onKeyUp (keyCode, event);
	}

	public boolean onKeyDown (int keyCode, KeyEvent event) {
		return super.onKeyDown (keyCode, event);
	}

	public boolean onTouchEvent (MotionEvent event) {
		return super.onTouchEvent (event);
	}

	public boolean onGenericMotionEvent (MotionEvent event) {
		return super.onGenericMotionEvent (event);
	}


	/**
	 * Wraps Unity's SurfaceHolder. Unity's callbacks move here so surface events can be delayed
	 * until GL is ready, and it receives SurfaceTexture frames for drawing and recording.
	 */
	class LanravoSurfaceHolder implements SurfaceHolder, SurfaceHolder.Callback, SurfaceTexture.OnFrameAvailableListener {

		final ArrayList<Callback> mCallbacks = new ArrayList<> ();
		SurfaceHolder mTarget;

		LanravoSurfaceHolder (SurfaceHolder target) {

			mTarget = target;
		}

		@Override
		public void addCallback (Callback callback) {

			synchronized (mCallbacks) {
				// A callback already present is not added twice.
				if (!mCallbacks.contains (callback)) mCallbacks.add (callback);
			}
		}

		@Override
		public void removeCallback (Callback callback) {

			synchronized (mCallbacks) {
				mCallbacks.remove (callback);
			}
		}

		public boolean isCreating () {return mTarget.isCreating ();}

		public void setType (int type) {mTarget.setType (type);}

		@SuppressWarnings ("deprecation")
		public void setFixedSize (int width, int height) {mTarget.setFixedSize (width, height);}

		public void setSizeFromLayout () {mTarget.setSizeFromLayout ();}

		@SuppressWarnings ("deprecation")
		public void setFormat (int format) {mTarget.setFormat (format);}


		public void setKeepScreenOn (boolean screenOn) {mTarget.setKeepScreenOn (screenOn);}

		public Canvas lockCanvas () {return mTarget.lockCanvas ();}

		public Canvas lockCanvas (Rect dirty) {return mTarget.lockCanvas (dirty);}

		public void unlockCanvasAndPost (Canvas canvas) {mTarget.unlockCanvasAndPost (canvas);}

		public Rect getSurfaceFrame () {return mTarget.getSurfaceFrame ();}

		public Surface getSurface () {
			// While recording, Unity is given the SurfaceTexture's surface rather than the window,
			// so its frames go through onFrameAvailable. This stays null until initOpenGL has run
			// on the render thread.
			return (isUsingRecordingSurface () ? mSurfaceTextureSurface : mTarget.getSurface ());
		}

		//Surface Holder overrides

		@Override
		public void surfaceCreated (SurfaceHolder holder) {

			ContraUtils.log (TAG, "d", "Surface CREATED");
			mOutputSurface = mTarget.getSurface ();
			mIsDrawing = true;
			if (!isUsingRecordingSurface ()) {
				postSurfaceCreated ();
				return;
			}

			//Initialize GL on the rendering thread
			mHandler.post (() -> {
				initOpenGL ();
				postSurfaceCreated ();
			});

		}


		@Override
		public void surfaceChanged (SurfaceHolder holder, int format, int width, int height) {

			ContraUtils.log (TAG, "d", "Surface CHANGED");

			//Default
			if (!isUsingRecordingSurface ()) {
				postSurfaceChanged (format, width, height);
				return;
			}


			mHandler.post (new Runnable () {
				@Override
				@TargetApi (21)
				public void run () {
					// Called with mHandler so onFrameAvailable runs on the render thread that owns
					// the EGL context.
					if (mSurfaceTexture != null) mSurfaceTexture.setDefaultBufferSize (width, height);
					mWidth = width;
					mHeight = height;

					postSurfaceChanged (format, width, height);
					if (mSurfaceTexture != null) mSurfaceTexture.setOnFrameAvailableListener (LanravoSurfaceHolder.this, mHandler);
				}
			});

		}

		@TargetApi (21)
		@Override
		public void surfaceDestroyed (SurfaceHolder holder) {

			synchronized (UnityGameActivity.this) {

				ContraUtils.log (TAG, "d", "Surface DESTROYED");
				if (!isUsingRecordingSurface ()) {
					postSurfaceDestroyed ();
					return;
				}

				//Request to stop getting notifs
				if (mSurfaceTexture != null) mSurfaceTexture.setOnFrameAvailableListener (null, mHandler);
				mIsDrawing = false;
				mHandler.post (() -> {
					if (mOutputEGLSurface != null) mEglCore.releaseSurface (mOutputEGLSurface);
					mOutputEGLSurface = null;
				});
				synchronized (mCallbacks) {
					for (Callback callback : mCallbacks)
						callback.surfaceDestroyed (mSurfaceHolder);
				}
			}
		}

		private void postSurfaceCreated () {

			runOnUiThread (new Runnable () {
				@Override
				public void run () {

					synchronized (mCallbacks) {
						for (Callback callback : mCallbacks)
							callback.surfaceCreated (mSurfaceHolder);
					}
				}
			});

		}

		private void postSurfaceChanged (int format, int width, int height) {

			// Queued on the main thread like the other dispatches. post always queues, while
			// runOnUiThread runs at once when already on the UI thread.
			mSurfaceView.post (new Runnable () {
				@Override
				public void run () {
					synchronized (mCallbacks) {
						for (Callback callback : mCallbacks)
							callback.surfaceChanged (LanravoSurfaceHolder.this, format, width, height);
					}
				}
			});

		}

		private void postSurfaceDestroyed () {

			mIsDrawing = false;
			runOnUiThread (new Runnable () {
				@Override
				public void run () {
					synchronized (mCallbacks) {
						for (Callback callback : mCallbacks)
							callback.surfaceDestroyed (LanravoSurfaceHolder.this);
					}
				}
			});

		}

		@Override
		public void onFrameAvailable (SurfaceTexture surfaceTexture) {

			//Might be being called by a GLES thread.
			synchronized (UnityGameActivity.this) {

				//Discard a frame -> we've been asked to stop drawing.
				if (!mIsDrawing || (mOutputEGLSurface == null)) return;

				//Make our GL context current for this surface to draw it
				mEglCore.makeCurrent (mOutputEGLSurface);
				mSurfaceTexture.updateTexImage ();

				mSurfaceTexture.getTransformMatrix (mTempMatrix);

				//Have to use real dimensions, not logical (mWidth/mHeight)
				GLES20.glViewport (0, 0, mSurfaceView.getMeasuredWidth (), mSurfaceView.getMeasuredHeight ());
				mFrameBlit.drawFrame (mTextureId, mTempMatrix);

				long timeStamp = mSurfaceTexture.getTimestamp ();

				mEglCore.swapBuffers (mOutputEGLSurface);

				//Do we need to record video?
				if (mIsRecording && (mFrameNum % 2 == 0) && mRecordingEGLSurface != null) {

					//Swap to the recording surface
					mEglCore.makeCurrent (mRecordingEGLSurface);

					//Set viewport size to requested mVideoWidth/mVideoHeight instead of the app dimensions
					GLES20.glViewport (0, 0, mVideoWidth, mVideoHeight);

					mFrameBlit.drawFrame (mTextureId, mTempMatrix);
					// The SurfaceTexture timestamp is in nanoseconds and becomes the encoded
					// frame's presentation time.
					mEglCore.setPresentationTime (mRecordingEGLSurface, timeStamp);
					mEglCore.swapBuffers (mRecordingEGLSurface);
				}

				mFrameNum++;
			}

		}

	}

	//Receiver for messages from the recording service so we can set up the recording surface during the lifetime of the activity
	//Have to run on GL thread.
	//Interactions need to be synchronized
	private class ActivityBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive (Context context, Intent intent) {

			if (!isUsingRecordingSurface ()) return;

			synchronized (UnityGameActivity.this) {

				if (intent.getAction ().equals ("com.lanravo.replay.recording.new_recording_surface")) { //Initialize a new recording surface

					Surface surface = intent.getParcelableExtra ("surface"); //Surface for rendering and recording
					Point surfaceSize = intent.getParcelableExtra ("surface_size");

					//We haven't created OpenGL stuff yet, short circuit
					if (mEglCore == null) {
						mRecordingSurface = surface;
						mRecordingSize = surfaceSize;
						return;
					}

					mHandler.post (new Runnable () {
						@Override
						public void run () {
							setupRecordingSurface (surface, surfaceSize);
						}
					});

				} else if (intent.getAction ().equals ("com.lanravo.replay.recording.stop_recording_service")) {
					if (!mIsRecording) return; //We already stopped it

					mHandler.post (new Runnable () {
						@Override
						public void run () {
							//Get rid of the surface if we've set it up
							if (mRecordingEGLSurface != null) mEglCore.releaseSurface (mRecordingEGLSurface);
							mRecordingEGLSurface = null;
						}
					});
					ContraUtils.log (TAG, "d", "Recording STOPPED");
					mIsRecording = false;
					// mShouldRecord is cleared here, so mIsExiting makes the next onStop still
					// release the GL objects.
					mIsExiting = true;
					mShouldRecord = false;
				}
			}
		}
	}
}
