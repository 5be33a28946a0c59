/*
 * Runs a floating browser window from a background service and drives its navigation and favourite
 * controls. Start intents carry an action code: code 1 loads a url and marks the overlay as
 * started, and the other codes only act on the player after that. Button taps arrive through
 * onClick. Broadcasts from elsewhere in the app keep the back and forward buttons, the favourite
 * icon and any open favourite dialog in step with the page. The favourite dialog fields are shared
 * between the dialog builder and the receivers, which fill them in as the page title, icon and
 * address arrive.
 */
package weltetor.videofloatingplayer;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

public class OnlineOverlay extends Service implements View.OnClickListener
{
	//overlay window type
	int overlayType;

	//floating browser player
	FloatingPlayer browser;

	//favourites storage
	VideoStorage favourites;

	//navigation update receiver
	BroadcastReceiver refreshReceiver;
	/**
	 * Each receiver below is paired with the filter it is registered with in onCreate, and
	 * onDestroy unregisters all five.
	 */
	IntentFilter refreshFilter;
	BroadcastReceiver iconReceiver;
	IntentFilter iconFilter;
	BroadcastReceiver titleReceiver;
	IntentFilter titleFilter;
	BroadcastReceiver urlReceiver;
	IntentFilter urlFilter;
	BroadcastReceiver favouriteReceiver;
	IntentFilter favouriteFilter;

	//navigation buttons
	ImageButton refreshButton;
	ImageButton stopButton;
	ImageButton backButton;
	ImageButton forwardButton;
	ImageButton favouriteButton;

	//current load url
	String currentUrl = "";

	//overlay started?
	boolean overlayStarted = false;

	//favourite dialog views
	ImageView pageIconView = null;
	/**
	 * These stay null until the first favourite dialog is shown, and afterwards keep pointing at
	 * that dialog's views even once it is closed, so the receivers skip updates only before any
	 * dialog has existed.
	 */
	EditText pageTitleView = null;
	EditText pageUrlView = null;

	//update navigation button visibility
	void updateNavigationButtons()
	{
		// Back and forward are shown only when the page history allows that move, and the service
		// is detached as click listener while a button is hidden; onCreate sets no listener for
		// these two, so this method alone wires them.
		if (browser.webView.canGoBack())
		{
			backButton.setVisibility(View.VISIBLE);
			backButton.setOnClickListener(this);
		}
		else
		{
			backButton.setVisibility(View.INVISIBLE);
			backButton.setOnClickListener(null);
		}

		if (browser.webView.canGoForward())
		{
			forwardButton.setVisibility(View.VISIBLE);
			forwardButton.setOnClickListener(this);
		}
		else
		{
			forwardButton.setVisibility(View.INVISIBLE);
			forwardButton.setOnClickListener(null);
		}
	}

	//show favourite dialog
	void showFavouriteDialog()
	{
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		final View dialogView = layoutInflater.inflate(R.layout.favourite_dialog_view, null);

		//add favourite
		pageIconView = (ImageView) dialogView.findViewById(R.id.pageIcon);
		pageTitleView = (EditText) dialogView.findViewById(R.id.pageTitle);
		pageTitleView.setTextColor(Color.DKGRAY);
		pageUrlView = (EditText) dialogView.findViewById(R.id.pageUrl);
		pageUrlView.setTextColor(Color.DKGRAY);

		// Fills the form from what the player holds now; icon, title and address may still change
		// while loading, and the receivers in onCreate copy those changes in.
		pageIconView.setImageBitmap(browser.icon);
		pageTitleView.setText(browser.title);
		pageUrlView.setText(browser.url);

		// A title equal to the address counts as no title and is cleared, so the title receiver
		// can later put in the real one, since it only writes into an empty field.
		if (pageUrlView.getText().toString().equals(pageTitleView.getText().toString()))
		{
			pageTitleView.setText("");
		}

		//add favourite dialog
		AlertDialog favouriteDialog = new AlertDialog.Builder(OnlineOverlay.this, R.style.Theme_AppCompat_Light_Dialog_Alert)
			.setTitle(getString(R.string.addFavourite))
			.setView(dialogView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// The address is checked before the title, so with both empty only the address
					// message shows; the entry is saved with type 1 only when both are filled.
					if (pageUrlView.getText().toString().equals(""))
					{
						Toast.makeText(OnlineOverlay.this, getString(R.string.urlCantBeEmpty), Toast.LENGTH_SHORT).show();
					}
					else if (pageTitleView.getText().toString().equals(""))
					{
						Toast.makeText(OnlineOverlay.this, getString(R.string.enterTitleFirst), Toast.LENGTH_SHORT).show();
					}
					else if (favourites.saveEntry(1,
												  pageTitleView.getText().toString(),
												  pageUrlView.getText().toString(),
												  browser.icon))
					{
						Toast.makeText(OnlineOverlay.this, getString(R.string.favouriteAdded), Toast.LENGTH_SHORT).show();
						// This broadcast reaches this service's own favourite receiver, which
						// switches the button icon, and any other receiver registered for it.
						sendBroadcast(new Intent("BGvideo favourite broadcast"));
					}
					else
					{
						Toast.makeText(OnlineOverlay.this, getString(R.string.favouriteCouldNotBeAdded), Toast.LENGTH_SHORT).show();
					}
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.create();
		// The dialog is shown from a service, not an activity, so its window gets the phone
		// overlay type to appear on top of other apps.
		favouriteDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);

		favouriteDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				// Controls come back whichever button closed the dialog.
				browser.showControls();
			}
		});

		favouriteDialog.show();
	}

	//show remove favourite dialog
	void showRemoveFavouriteDialog()
	{
		AlertDialog removeFavouriteDialog = new AlertDialog.Builder(OnlineOverlay.this, R.style.Theme_AppCompat_Light_Dialog_Alert).setTitle(getString(R.string.sureToRemoveFavourite)).setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Removal is keyed on the address loaded now, and the broadcast below is sent even
				// when removal fails, so the favourite icon is recomputed either way.
				if (new VideoStorage().removeByUrl(browser.url))
				{
					Toast.makeText(OnlineOverlay.this, getString(R.string.favouriteRemoved), Toast.LENGTH_SHORT).show();
				}
				else
				{
					Toast.makeText(OnlineOverlay.this, getString(R.string.favouriteCouldNotBeRemoved), Toast.LENGTH_SHORT).show();
				}
				sendBroadcast(new Intent("BGvideo favourite broadcast"));
			}
		}).setNegativeButton(getString(android.R.string.cancel), null).create();

		removeFavouriteDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);

		removeFavouriteDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				browser.showControls();
			}
		});
		removeFavouriteDialog.show();
	}

	//reload the page shown now, which links may have led away from the first one; an error text is
	//no web page, so then the first address is loaded again
	void reloadPage()
	{
		if (!currentUrl.equals(""))
		{
			String pageUrl = URLUtil.isNetworkUrl(browser.url) ? browser.url : currentUrl;
			stopPageLoading();
			browser.webView.removeAllViews();
			browser.webView.loadUrl("about:blank");
			browser.webView.loadUrl(pageUrl);
		}
	}

	//stop current page loading
	void stopPageLoading()
	{
		browser.webView.stopLoading();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onClick(View v)
	{
		// The button id picks the action; refresh, back and forward recompute the button states
		// right after acting.
		switch (v.getId())
		{
			case R.id.refreshUrl:
				reloadPage();
				updateNavigationButtons();
				break;
			case R.id.stopLoading:
				stopPageLoading();
				break;
			case R.id.addFavourite:
				// The favourite button toggles: an address already stored opens the removal
				// dialog, any other opens the add dialog.
				if (favourites.hasUrl(browser.url))
				{
					showRemoveFavouriteDialog();
				}
				else
				{
					showFavouriteDialog();
				}
				break;
			case R.id.goBack:
				browser.webView.goBack();
				updateNavigationButtons();
				break;
			case R.id.goForward:
				browser.webView.goForward();
				updateNavigationButtons();
				break;
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		//get overlay type
		overlayType = WindowManager.LayoutParams.TYPE_PHONE;

		//create browser
		browser = new FloatingPlayer(this, 1);

		//create favourite storage
		favourites = new VideoStorage();

		//set up navigation
		refreshButton = (ImageButton) browser.rootView.findViewById(R.id.refreshUrl);
		refreshButton.setOnClickListener(this);

		stopButton = (ImageButton) browser.rootView.findViewById(R.id.stopLoading);
		stopButton.setOnClickListener(this);

		backButton = (ImageButton) browser.rootView.findViewById(R.id.goBack);

		forwardButton = (ImageButton) browser.rootView.findViewById(R.id.goForward);

		favouriteButton = (ImageButton) browser.rootView.findViewById(R.id.addFavourite);
		favouriteButton.setOnClickListener(this);

		//navigation refresh receiver
		refreshReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				updateNavigationButtons();
			}
		};

		refreshFilter = new IntentFilter("refreshNavigation");
		registerReceiver(refreshReceiver, refreshFilter);

		//icon update receiver
		iconReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				if (pageIconView != null)
				{
					pageIconView.setImageBitmap(browser.icon);
				}
			}
		};

		iconFilter = new IntentFilter("BGvideo online icon received");
		registerReceiver(iconReceiver, iconFilter);

		//title update receiver
		titleReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// The title is written only into an empty field, so text the user typed is kept.
				if (pageTitleView != null && pageTitleView.getText().toString().equals(""))
				{
					pageTitleView.setText(browser.title);
				}
			}
		};

		titleFilter = new IntentFilter("BGvideo online title received");
		registerReceiver(titleReceiver, titleFilter);

		//favourite button update receiver
		favouriteReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Picks the filled or outline icon from whether the current address is stored,
				// each time a favourite change is announced.
				if (favourites.hasUrl(browser.url))
				{
					favouriteButton.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_favourite_filled));
				}
				else
				{
					favouriteButton.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_favourite_outline));
				}
			}
		};

		favouriteFilter = new IntentFilter("BGvideo favourite broadcast");
		registerReceiver(favouriteReceiver, favouriteFilter);

		//favourite url update receiver
		urlReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// The address field follows the player and is overwritten with each newly loaded
				// address, even if the user edited it.
				if (pageUrlView != null)
				{
					pageUrlView.setText(browser.url);
				}
			}
		};

		urlFilter = new IntentFilter("BGvideo online url loaded");
		registerReceiver(urlReceiver, urlFilter);
	}

	@Override
	public void onDestroy()
	{
		// The receivers are unregistered before the player is closed, so none of them runs on a
		// closed player.
		unregisterReceiver(refreshReceiver);
		unregisterReceiver(iconReceiver);
		unregisterReceiver(titleReceiver);
		unregisterReceiver(favouriteReceiver);
		unregisterReceiver(urlReceiver);
		browser.close();
		stopSelf();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		int action;

		try
		{
			// The code is read from the extra named by the action string resource and defaults to
			// 2 (resume) when absent. A null intent, as a sticky restart by the system delivers,
			// makes this throw and falls back to 0, which a fresh instance ignores.
			action = intent.getIntExtra(getString(R.string.action), 2);
		}
		catch (Exception ex)
		{
			action = 0;
		}

		//load url
		if (action == 1)
		{
			//read url
			currentUrl = intent.getStringExtra("url");

			//load the url
			browser.webView.loadUrl(currentUrl);

			//set view title
			browser.setTitle(currentUrl);

			//update nav
			updateNavigationButtons();

			//started
			overlayStarted = true;
		}

		//resume player
		else if (action == 2 && overlayStarted)
		{
			// Every code but 1 needs overlayStarted, which only code 1 sets, so resume, recenter,
			// hide, toggle or close requests before a page load are ignored.
			browser.resume();
		}
		//recenter player
		else if (action == 3 && overlayStarted)
		{
			browser.resetPosition();
		}
		//hide player to background
		else if (action == 4 && overlayStarted)
		{
			browser.hideToBackground();
		}
		//toggle playback
		else if (action == 5 && overlayStarted)
		{
			browser.togglePlayback();
		}
		//close player
		else if (action == 0 && overlayStarted)
		{
			browser.close();
		}

		// The base Service return value decides restart behaviour, which is why a null intent must
		// be handled above.
		return super.onStartCommand(intent, flags, startId);
	}
}
