/*
 * A full-screen registration screen that stays on, shows over the lock screen and wakes the
 * display, with one button. A Handler posts mUpdateEvent after WAITTIME to enable that button and
 * change its label. Each lifecycle entry removes any pending post before it posts again, so at
 * most one stays queued. Pressing the button cancels the timer and calls goBack, which sends the
 * broadcast from getRestartIntent and finishes; subclasses can override both hooks.
 */
package se.melritix.roomdisplay.v3.library.register;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import se.melritix.roomdisplay.v3.library.R;

public class RegisterFragmentActivity extends FragmentActivity
{
	protected Context _context;

	private Handler mHandler = new Handler();
	/**
	 * 1000 * 60 * 5 = 300000 ms, so five minutes.
	 */
	private final long WAITTIME = 1000 * 60 * 5;
	private Button _tryMore;

	private Runnable mUpdateEvent = new Runnable()
	{
		@Override
		public void run()
		{
			_tryMore.setEnabled(true);
			_tryMore.setText(R.string.button_register_try_now);
		}
	};

	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState)
	{
		_context = this;

		super.onCreate(savedInstanceState);

		// Must run before setContentView below, or Android throws when the title feature is
		// requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

		// API 19 and up get sticky immersive mode, which hides the navigation bar again after a
		// swipe; APIs 15 to 18 only get low profile plus fullscreen.
		if ((Build.VERSION.SDK_INT) >= 19)
		{
			getWindow().getDecorView()
					.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
		else if ((Build.VERSION.SDK_INT) > 14)
		{
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN);
		}

		PackageManager pm = getPackageManager();

		// Clears any preferred-activity defaults held by this app's own package.
		pm.clearPackagePreferredActivities(getApplicationContext().getPackageName());

		setContentView(R.layout.v3_register);

		_tryMore = ((Button) findViewById(R.id.buttonTrymore));
		_tryMore.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mHandler.removeCallbacks(mUpdateEvent);
				goBack();
			}
		});

		// Removing first keeps a single pending callback when onCreate runs again on the same
		// handler.
		mHandler.removeCallbacks(mUpdateEvent);
		mHandler.postDelayed(mUpdateEvent, WAITTIME);
	}

	protected void goBack()
	{
		restartFirstActivity();
	}

	@Override
	public void onBackPressed()
	{
		// Back never leaves this screen; it only restarts the five-minute wait.
		mHandler.removeCallbacks(mUpdateEvent);
		mHandler.postDelayed(mUpdateEvent, WAITTIME);
	}

	@Override
	protected void onPause()
	{
		// Stops the timer while paused, so it cannot fire in the background.
		mHandler.removeCallbacks(mUpdateEvent);
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		mHandler.removeCallbacks(mUpdateEvent);
        super.onResume();
		// Posting after removal means the wait always counts from the latest resume, and the post
		// from onCreate is replaced, not doubled.
		mHandler.postDelayed(mUpdateEvent, WAITTIME);
	}

	@Override
	protected void onDestroy()
	{
		// Removing the callback first keeps the runnable from touching the button after destroy.
		mHandler.removeCallbacks(mUpdateEvent);
		mHandler = null;
		super.onDestroy();
	}

	private void restartFirstActivity()
	{
		Intent intent = getRestartIntent();
		_context.sendBroadcast(intent);
		finish();
	}

	protected Intent getRestartIntent()
	{
		// An implicit broadcast with a fixed action; only a receiver registered for this action
		// gets it.
		return new Intent("se.melritix.roomdisplay.v3.RDSettingsRestartReciever");
	}
}
