/*
 * Hosts a Crosswalk XWalkView as the activity's whole content and wires it to an
 * OfflineResourceClient, a UI client and a JsBridge exposed to scripts as "media". onCreate then
 * loads HTML produced by the native Aaa.GetString call. Background music reads the bridge's
 * playersByName map: onStart resumes it and onStop pauses it. The static flags musicPending,
 * windowFocused and backPressed carry that pause/resume state between callbacks. Immersive
 * full-screen mode is applied again whenever focus returns and after layout changes that leave no
 * soft keyboard on screen.
 */
package com.norvedor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

@SuppressLint("SetJavaScriptEnabled")
public class Drm extends Activity {
    protected final static String TAG = Drm.class.getName();

    /**
     * Static, so it outlives this instance; true means the next onStart may resume music, and
     * pauseBackgroundMusic sets it back to true.
     */
    public static boolean musicPending = true;
    /**
     * Mirrors the last onWindowFocusChanged value; pauseBackgroundMusic does nothing while it is
     * true.
     */
    public static boolean windowFocused = false;
    public static boolean inactiveFlag = false;
	/**
	 * When set, the next focus loss is treated as still focused, so that stop leaves the music
	 * playing.
	 */
	public static boolean backPressed = false;

    protected float designWidth = 1366f, designHeight = 768f;
 
    /**
     * A separate "JavaScript object" (which JavaScript code can call methods of to
     * send messages to Java code).
     */
    public JsBridge mediaBridge;
    private XWalkView webView;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		webView = new XWalkView(this);
		setContentView(webView);

		Handler mHandler = new Handler();
		Runnable mRunnable = new Runnable() {
		  public void run() {
		  }
		};
		mHandler.postDelayed(mRunnable, 20000);

		// ZipDownloadTask later reaches this activity through the client's activity field to find
		// getFilesDir.
		OfflineResourceClient client = new OfflineResourceClient(this, webView);
		webView.setResourceClient(client);
		// When page script closes the window, the task is sent to the background rather than the
		// activity being finished.
		webView.setUIClient(new XWalkUIClient(webView) {
			@Override
			public void onJavascriptCloseWindow(XWalkView view) {
				super.onJavascriptCloseWindow(view);
				moveTaskToBack( true );
			}
		});

        // Must exist before onStart runs, because playBackgroundMusic dereferences mediaBridge;
        // onCreate always precedes onStart.
        mediaBridge = new JsBridge(this, webView);
        // Registered before the page is loaded, so the page's scripts can reach the object as
        // window.media from the start.
        webView.addJavascriptInterface(mediaBridge, "media");

  		try {
			// The bytes are decoded with the platform default charset; any exception is swallowed,
			// which leaves the view empty.
			String pageText = new String( Aaa.GetString(5, "1", "1", getFilesDir().getAbsolutePath(), "www/index.html", getAssets(), "ukr", this, null) );
			// The HTML string is loaded under the given URL as its base, so relative URLs in the
			// page resolve against it.
			webView.load("http://www.example.com", pageText);
			// Clearing history right after the load leaves no earlier entry to navigate back to.
			webView.getNavigationHistory().clear();
  		} catch(Exception e) {}
		// The screen stays on while this window is visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        
        installKeyboardListener();
    }

    @Override
    protected void onStart() {
        playBackgroundMusic();
        super.onStart();
    }

    private void playBackgroundMusic() {
        // The flag makes this run once per pause/resume cycle, so repeated onStart calls without
        // an intervening pause do nothing.
        if (musicPending) {
            musicPending = false;

			// Full-screen is applied one second later on the main thread rather than during
			// onStart itself.
			Handler mHandler = new Handler();
					Runnable mRunnable = new Runnable() {
					  public void run() {
                      getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
  					  }
					  };
				mHandler.postDelayed(mRunnable, 1000);

			MediaPlayer mediaPlayer;
            // "plus" is restarted only when it is set to loop; a one-shot sound is left paused.
            if ((mediaPlayer = mediaBridge.playersByName.get("plus")) != null && mediaPlayer.isLooping()) {
            mediaPlayer.start();
            }
            // "task" is unmuted rather than started, undoing the zero volume set by
            // pauseBackgroundMusic.
            if ((mediaPlayer = mediaBridge.playersByName.get("task")) != null) {
                mediaPlayer.setVolume(1.0f, 1.0f);
            }
        }
    }

    public void pauseBackgroundMusic() {
        // Pauses only when the window has lost focus; a stop while still focused leaves the music
        // playing.
        if (!windowFocused) {
            musicPending = true;
            MediaPlayer mediaPlayer;
            if ((mediaPlayer = mediaBridge.playersByName.get("plus")) != null) {
                mediaPlayer.pause();
            }
            if ((mediaPlayer = mediaBridge.playersByName.get("task")) != null) {
                mediaPlayer.setVolume(0, 0);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop " );
        pauseBackgroundMusic();
    }

    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // The back key is consumed here, so the default back handling does not run.
        if(KeyEvent.KEYCODE_BACK==event.getKeyCode()) {
			// The history is cleared on every back press, and the event is still consumed, so the
			// page is never left.
			webView.getNavigationHistory().clear();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

	/**
	 * Does not call super, so back requests routed here, including the home menu item, never
	 * finish the activity; it only logs.
	 */
	@Override
	public void onBackPressed() {
        if (!(this instanceof Drm)) {
			backPressed = true;
        }
	    Log.d(TAG, "onBackPressed " + this+this.getLocalClassName());
	}
	 
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        windowFocused = hasFocus;
        // A back press followed by focus loss resets the flag and forces windowFocused true, which
        // keeps pauseBackgroundMusic from pausing.
        if (backPressed && !hasFocus) {
			backPressed = false;
			windowFocused = true;
		}
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus) hideSystemUi();
    }

	@SuppressLint("NewApi")
	void hideSystemUi() {
		// Sticky immersive mode hides the status and navigation bars; the bars reappear briefly on
		// a swipe and hide again by themselves.
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN);
	}
	

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// The home/up item is routed to onBackPressed; every item, handled or not, is reported as
		// consumed by returning true.
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
			default:
					break;
		}
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
			default:
					break;
		}
		return true;
	}
	
	/**
	 * A plain WebView subclass with the three standard constructors; the (Context, AttributeSet)
	 * form is the one layout inflation calls.
	 */
	public static final class Mvw extends WebView
	{
		public Mvw(Context context, AttributeSet attrs, int defStyle)
		{
			super(context, attrs, defStyle);
		}
		public Mvw(Context context, AttributeSet attrs)
		{
			super(context, attrs);
		}
		public Mvw(Context context)
		{
			super(context);
		}
	}

	/**
	 * Pixels of height difference between the view and the visible frame that count as a keyboard
	 * being shown.
	 */
	private static final int KEYBOARD_HEIGHT_THRESHOLD = 150;
	private static final int CHECK_KEYBOARD_DELAY = 200;

	/**
	 * Each layout change starts a new thread, which sleeps 200 ms and then posts the keyboard
	 * check back to the UI thread.
	 */
	private void installKeyboardListener() {
		final View rootView = webView;
		final Rect layoutChangeRect = new Rect();
		rootView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom,
									   int oldLeft, int oldTop, int oldRight, int oldBottom) {
				// After a short delay, hide the system UI again if no soft keyboard is covering the view.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(CHECK_KEYBOARD_DELAY);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// layoutChangeRect is reused across checks and is only written
								// here on the UI thread.
								rootView.getWindowVisibleDisplayFrame(layoutChangeRect);
								// Example: view height 768 and visible frame height 700 give 68,
								// under 150, so the bars are hidden; a frame of 400 gives 368,
								// which is treated as a keyboard.
								if (Math.abs(rootView.getHeight() - layoutChangeRect.height()) < KEYBOARD_HEIGHT_THRESHOLD) {
									hideSystemUi();
								}
							}
						});
					}
				}).start();
			}
		});
	}
}
