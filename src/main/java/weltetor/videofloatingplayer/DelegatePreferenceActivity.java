package weltetor.videofloatingplayer;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.ActionBar;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

public class DelegatePreferenceActivity extends PreferenceActivity
{
	private android.support.v7.app.g delegate;

	private android.support.v7.app.g getDelegate()
	{
		if (delegate == null)
		{
			delegate = android.support.v7.app.g.a(this, null);
		}
		return delegate;
	}

	public ActionBar getSupportActionBar()
	{
		return getDelegate().a();
	}

	@Override
	public void addContentView(View view, ViewGroup.LayoutParams params)
	{
		getDelegate().b(view, params);
	}

	@Override
	public MenuInflater getMenuInflater()
	{
		return getDelegate().b();
	}

	@Override
	public void invalidateOptionsMenu()
	{
		getDelegate().f();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		getDelegate().a(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		getDelegate().i();
		getDelegate().a(savedInstanceState);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		getDelegate().g();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		getDelegate().b(savedInstanceState);
	}

	@Override
	protected void onPostResume()
	{
		super.onPostResume();
		getDelegate().e();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		getDelegate().d();
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color)
	{
		super.onTitleChanged(title, color);
		getDelegate().a(title);
	}

	@Override
	public void setContentView(int layoutResId)
	{
		getDelegate().b(layoutResId);
	}

	@Override
	public void setContentView(View view)
	{
		getDelegate().a(view);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params)
	{
		getDelegate().a(view, params);
	}
}
