/*
 * Lets the user enter an address or search text, or pick a stored favourite, and hands the result
 * to the floating overlay service through start intents with action codes. On each resume it
 * rebuilds the favourites list and shows either the new address bar or the controls for an overlay
 * already running; broadcasts from the overlay and from favourite changes trigger the same
 * refresh. At creation it starts a background task that loads a library file at run time and, if
 * that yields hosts, lists them through onComplete.
 */
package weltetor.videofloatingplayer;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Patterns;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class OnlinePlayer extends AppCompatActivity implements View.OnClickListener, AsyncCallback
{
	VideoStorage favourites;
	Button playButton;
	Button showOverlayButton;
	Button recenterOverlayButton;
	Button closeOverlayButton;
	Button backgroundOverlayButton;
	EditText urlInput;
	String currentUrl;
	ListView invalidHostsList;
	ListView favouritesList;
	LinearLayout newUrlBar;
	LinearLayout alreadyPlayingBar;
	LinearLayout invalidHostsLayout;
	AdView adView;
	AdRequest adRequest;
	BroadcastReceiver closedReceiver;
	BroadcastReceiver favouriteListenerReceiver;
	BroadcastReceiver favouriteReceiver;
	IntentFilter closedFilter;
	IntentFilter favouriteListenerFilter;
	IntentFilter favouriteFilter;

	@Override
	public void onComplete(Object[] results)
	{
		//invalid hosts
		if ((int) results[0] == 2 && results[1] != null)
		{
			// results[0] is the task type and results[1] the host array; the list stays hidden
			// when loading failed and left slot 1 null.
			ArrayAdapter invalidHostsAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, (String[]) results[1]);
			invalidHostsList.setAdapter(invalidHostsAdapter);
			invalidHostsLayout.setVisibility(View.VISIBLE);
		}
	}

	boolean canDrawOverlays()
	{
		// Before API 23 the overlay permission is granted at install, so only newer versions are
		// checked.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
		{
			if (Settings.canDrawOverlays(this))
			{
				return true;
			}

			// Without permission the user is sent to the system settings screen for this package
			// and false is returned, so the caller does not start the overlay; the user must tap
			// again after granting.
			startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
			return false;
		}

		return true;
	}

	//add https:// to url, or turn it into a search query
	String normalizeUrl(String url)
	{
		if (!Patterns.WEB_URL.matcher(url).matches())
		{
			url = "https://www.google.com/search?as_q=" + Uri.encode(url.trim().replaceAll("\\s", " "), " ").replace(' ', '+');
		}
		else if (!(url.startsWith("https://") || url.startsWith("http://")))
		{
			url = "https://" + url;
		}

		return url;
	}

	//start overlay with current url
	void startOverlay()
	{
		// Action 1 with the url extra is the only code that makes the overlay load a page and mark
		// itself started.
		Intent onlineIntent = new Intent(this, OnlineOverlay.class);
		onlineIntent.putExtra(getString(R.string.action), 1);
		onlineIntent.putExtra("url", currentUrl);
		startService(onlineIntent);
		// onResume is called directly to refresh the favourites list and swap the two bars.
		onResume();
	}

	boolean isOverlayRunning()
	{
		ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

		// Integer.MAX_VALUE asks for the whole list; a match on the overlay class name counts as
		// running.
		for (ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(Integer.MAX_VALUE))
		{
			if (service.service.getClassName().equals(OnlineOverlay.class.getName()))
			{
				return true;
			}
		}

		return false;
	}

	@Override
	public void onClick(View view)
	{
		int viewId = view.getId();

		// Only the four overlay control buttons are handled, each mapped to the code
		// OnlineOverlay.onStartCommand expects: close 0, show 2, recenter 3, background 4.
		if (viewId == R.id.closeOnlineOverlay ||
			viewId == R.id.showOnlineOverlay ||
			viewId == R.id.recenterOnlineOverlay ||
			viewId == R.id.backgroundOnlineOverlay)
		{
			Intent onlineIntent = new Intent(OnlinePlayer.this, OnlineOverlay.class);

			if (viewId == R.id.closeOnlineOverlay)
			{
				onlineIntent.putExtra(getString(R.string.action), 0);
			}
			else if (viewId == R.id.showOnlineOverlay)
			{
				onlineIntent.putExtra(getString(R.string.action), 2);
			}
			else if (viewId == R.id.recenterOnlineOverlay)
			{
				onlineIntent.putExtra(getString(R.string.action), 3);
			}
			else
			{
				onlineIntent.putExtra(getString(R.string.action), 4);
			}

			startService(onlineIntent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.online_player);

		//initialize
		currentUrl = "";
		favourites = new VideoStorage();

		//toolbar
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		//get url input
		urlInput = (EditText) findViewById(R.id.urlEditText);

		//play button
		playButton = (Button) findViewById(R.id.playFromUrlButton);
		playButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				//url entered
				String url = urlInput.getText().toString();

				// Blank input is ignored; anything else is normalised first, so text that is no
				// address becomes a search.
				if (!url.trim().equals(""))
				{
					currentUrl = normalizeUrl(url);

					//start the overlay
					if (canDrawOverlays())
					{
						startOverlay();
					}
				}
			}
		});

		//invalid hosts list
		invalidHostsList = (ListView) findViewById(R.id.invalidHostsListview);
		invalidHostsLayout = (LinearLayout) findViewById(R.id.invalidHostsLinearLayout);

		//get bars
		newUrlBar = (LinearLayout) findViewById(R.id.newUrlBar);
		alreadyPlayingBar = (LinearLayout) findViewById(R.id.alreadyPlayingOnlineControlsBar);

		//control buttons
		showOverlayButton = (Button) findViewById(R.id.showOnlineOverlay);
		showOverlayButton.setOnClickListener(this);

		recenterOverlayButton = (Button) findViewById(R.id.recenterOnlineOverlay);
		recenterOverlayButton.setOnClickListener(this);

		backgroundOverlayButton = (Button) findViewById(R.id.backgroundOnlineOverlay);
		backgroundOverlayButton.setOnClickListener(this);

		closeOverlayButton = (Button) findViewById(R.id.closeOnlineOverlay);
		closeOverlayButton.setOnClickListener(this);

		//get list view
		favouritesList = (ListView) findViewById(R.id.favouriteList);

		//overlay closed receiver
		closedReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// The overlay's closing broadcast reuses onResume so the new address bar comes
				// back.
				onResume();
			}
		};

		closedFilter = new IntentFilter("BGvideo online player closed");
		registerReceiver(closedReceiver, closedFilter);

		//favourite listener
		favouriteListenerReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// A favourite's address goes through the same normalisation and permission check
				// as typed input.
				currentUrl = normalizeUrl(intent.getStringExtra("url"));

				//start the overlay
				if (canDrawOverlays())
				{
					startOverlay();
				}
			}
		};

		favouriteListenerFilter = new IntentFilter("BGvideo favourite listener");
		registerReceiver(favouriteListenerReceiver, favouriteListenerFilter);

		//favourite change listener
		favouriteReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// A favourite added or removed in the overlay rebuilds the list here.
				onResume();
			}
		};

		favouriteFilter = new IntentFilter("BGvideo favourite broadcast");
		registerReceiver(favouriteReceiver, favouriteFilter);

		//check invalid url hosts
		CheckHostsTask checkHostsTask = new CheckHostsTask();
		// Type 2 selects the invalid hosts lookup, the only type the task handles.
		checkHostsTask.execute(2);

		//ads
		MobileAds.initialize(this, "ca-app-pub-0000000000000000/0000000000");
		adView = (AdView) findViewById(R.id.online_ad);
		adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		adView.setAdListener(new AdListener()
		{
			@Override
			public void onAdFailedToLoad(int errorCode)
			{
				super.onAdFailedToLoad(errorCode);
				// On failure the banner is removed from the layout so it takes no space.
				adView.setVisibility(View.GONE);
			}
		});
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Each receiver registered in onCreate is unregistered once here.
		unregisterReceiver(closedReceiver);
		unregisterReceiver(favouriteListenerReceiver);
		unregisterReceiver(favouriteReceiver);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		//set up favourites list
		FavouriteAdapter favouriteAdapter = new FavouriteAdapter(this, favourites.loadEntries());

		// The favourites card is hidden when there are no entries, so an empty list never shows.
		if (favouriteAdapter.getCount() > 0)
		{
			findViewById(R.id.favouritesCardView).setVisibility(View.VISIBLE);
			favouritesList.setAdapter(favouriteAdapter);
		}
		else
		{
			findViewById(R.id.favouritesCardView).setVisibility(View.GONE);
		}

		//already playing?
		if (isOverlayRunning())
		{
			// Exactly one of the two bars is visible at a time.
			alreadyPlayingBar.setVisibility(View.VISIBLE);
			newUrlBar.setVisibility(View.GONE);
		}
		else
		{
			alreadyPlayingBar.setVisibility(View.GONE);
			newUrlBar.setVisibility(View.VISIBLE);
		}
	}

	//load check hosts AsyncTask
	public class CheckHostsTask extends AsyncTask<Object, Void, Object[]>
	{
		final OnlinePlayer owner;
		AsyncCallback resultListener;

		public CheckHostsTask()
		{
			// Both fields point at the enclosing activity, which receives the result through its
			// AsyncCallback onComplete.
			resultListener = owner = OnlinePlayer.this;
		}

		/**
		 * Runs on the background thread. Loads BGvideoLib.jar from the app's files directory with
		 * a DexClassLoader, which writes optimised code into the private dex directory and asks
		 * this app's class loader first.
		 */
		protected Object[] loadInvalidHosts(Object... params)
		{
			//get type
			int type = (int) params[0];

			//load method
			Method loadInvalidHostsMethod;

			//library path
			String libLocation = new File(owner.getFilesDir(), "BGvideoLib.jar").getAbsolutePath();

			//optimized dex dir
			File optimizedDexOutputPath = owner.getDir("dex", MODE_PRIVATE);

			//result
			Object[] result = new Object[2];

			//load lib
			DexClassLoader libLoader = new DexClassLoader(libLocation, optimizedDexOutputPath.getAbsolutePath(), null, getClass().getClassLoader());

			// Only type 2 is handled; for it slot 0 holds 2 and slot 1 the hosts.
			switch (type)
			{
				//invalid hosts
				case 2:
					//add id
					result[0] = 2;

					try
					{
						//load classes
						Class CheckBackgroundable = libLoader.loadClass("weltetor.videofloatingplayerlib.CheckBackgroundable");
						// The library class is built by reflection with one String argument and
						// its getInvalidHosts method invoked; onComplete casts that result to
						// String[].
						Constructor CheckBackgroundableConstructor = CheckBackgroundable.getDeclaredConstructor(String.class);
						Object checkBackgroundableInstance = CheckBackgroundableConstructor.newInstance("about:blank");
						loadInvalidHostsMethod = CheckBackgroundable.getMethod("getInvalidHosts");
						result[1] = loadInvalidHostsMethod.invoke(checkBackgroundableInstance);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
						// Any failure, such as a missing file or class, leaves slot 1 null, which
						// onComplete treats as nothing to show.
						result[1] = null;
					}
					break;
			}


			return result;
		}

		protected void deliverResult(Object[] pendingResult)
		{
			super.onPostExecute(pendingResult);
			// onPostExecute runs on the main thread, so the listener can touch views directly.
			resultListener.onComplete(pendingResult);
		}

		@Override
		protected Object[] doInBackground(Object[] params)
		{
			return loadInvalidHosts(params);
		}

		@Override
		protected void onPostExecute(Object[] pendingResult)
		{
			deliverResult(pendingResult);
		}
	}
}
