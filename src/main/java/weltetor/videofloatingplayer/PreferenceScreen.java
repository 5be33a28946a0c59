/*
 * Shows the app's settings screen and keeps four check boxes in step with a private shared
 * preferences file named "preferences". On creation each box is set from that file, along with its
 * summary text where it has one. Each change is written back at once and, for two settings,
 * announced by broadcast.
 */
package weltetor.videofloatingplayer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.MenuItem;

public class PreferenceScreen extends DelegatePreferenceActivity
{
	SharedPreferences preferences;
	SharedPreferences.Editor preferencesEditor;
	CheckBoxPreference playerInsideScreenPref;
	CheckBoxPreference autoHidePref;
	CheckBoxPreference autoClosePref;
	CheckBoxPreference homeButtonHidePref;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Values are read and written in this named file, so the box states are reset from it on
		// each creation; one editor serves all listeners.
		preferences = getSharedPreferences("preferences", MODE_PRIVATE);
		preferencesEditor = preferences.edit();

		//player in screen preference
		playerInsideScreenPref = (CheckBoxPreference) findPreference("playerInsideScreen");

		// The box key and the stored key differ here: the box is "playerInsideScreen" while the
		// value lives under "alwaysInScreen", with default false.
		if (preferences.getBoolean("alwaysInScreen", false))
		{
			playerInsideScreenPref.setChecked(true);
			playerInsideScreenPref.setSummary(getString(R.string.playerAlwaysInsideScreenDescription));
		}
		else
		{
			playerInsideScreenPref.setChecked(false);
			playerInsideScreenPref.setSummary(getString(R.string.playerNotAlwaysInsideScreenDescription));
		}

		playerInsideScreenPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				preferencesEditor.putBoolean("alwaysInScreen", (boolean) newValue);
				// commit runs before the summary change and broadcast, so a receiver reading the
				// file after the broadcast sees the new value.
				preferencesEditor.commit();

				if ((boolean) newValue)
				{
					playerInsideScreenPref.setSummary(getString(R.string.playerAlwaysInsideScreenDescription));
				}
				else
				{
					playerInsideScreenPref.setSummary(getString(R.string.playerNotAlwaysInsideScreenDescription));
				}

				sendBroadcast(new Intent("BGvideo bring in screen"));

				// Returning true lets the box take the new checked state.
				return true;
			}
		});

		//player auto hide controls preference
		autoHidePref = (CheckBoxPreference) findPreference("autoHideControls");

		// Auto hide defaults to true when nothing is stored yet, unlike the in-screen and home
		// button settings.
		if (preferences.getBoolean("autoHideControls", true))
		{
			autoHidePref.setChecked(true);
			autoHidePref.setSummary(getString(R.string.autoHideOnDescription));
		}
		else
		{
			autoHidePref.setChecked(false);
			autoHidePref.setSummary(getString(R.string.autoHideOffDescription));
		}

		autoHidePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				preferencesEditor.putBoolean("autoHideControls", (boolean) newValue);
				preferencesEditor.commit();

				if ((boolean) newValue)
				{
					autoHidePref.setSummary(getString(R.string.autoHideOnDescription));
				}
				else
				{
					autoHidePref.setSummary(getString(R.string.autoHideOffDescription));
				}

				// Announced like the in-screen setting, for any receiver registered for this
				// action.
				sendBroadcast(new Intent("BGvideo hide controls"));

				return true;
			}
		});

		//player auto close preference
		autoClosePref = (CheckBoxPreference) findPreference("autoClose");
		// Auto close defaults to true, has no summary text and sends no broadcast; its value is
		// only stored.
		autoClosePref.setChecked(preferences.getBoolean("autoClose", true));
		autoClosePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				preferencesEditor.putBoolean("autoClose", (boolean) newValue);
				preferencesEditor.commit();
				return true;
			}
		});

		//home button hide preference
		homeButtonHidePref = (CheckBoxPreference) findPreference("homeButtonHide");

		// Home button hide defaults to false and, like auto close, sends no broadcast when
		// changed.
		if (preferences.getBoolean("homeButtonHide", false))
		{
			homeButtonHidePref.setChecked(true);
			homeButtonHidePref.setSummary(getString(R.string.homeButtonHideOnDesc));
		}
		else
		{
			homeButtonHidePref.setChecked(false);
			homeButtonHidePref.setSummary(getString(R.string.homeButtonHideOffDesc));
		}

		homeButtonHidePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				preferencesEditor.putBoolean("homeButtonHide", (boolean) newValue);
				preferencesEditor.commit();

				if ((boolean) newValue)
				{
					homeButtonHidePref.setSummary(getString(R.string.homeButtonHideOnDesc));
				}
				else
				{
					homeButtonHidePref.setSummary(getString(R.string.homeButtonHideOffDesc));
				}

				return true;
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				// The up arrow finishes the activity; the call still falls through to the base
				// handler.
				finish();
				break;
		}

		return super.onOptionsItemSelected(item);
	}
}
