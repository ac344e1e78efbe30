package com.ixvavik.war.app;

import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.ixvavik.war.R;
import com.ixvavik.war.google.GoogleActivity;
import com.ixvavik.war.ui.InterfaceMenuApp;

/**
 * Base of the two menu screens: the app menu, the help panel, the map arrows and the menu music.
 */
public abstract class BaseAppActivity extends GoogleActivity
{
	private InterfaceMenuApp mMenu;

	/**
	 * Called by subclasses after setContentView; the menu hooks its buttons on its first draw.
	 */
	protected void initMenu()
	{
		// Must follow setContentView; before it, findViewById finds no menu.
		mMenu = (InterfaceMenuApp)findViewById(R.id.app_menu);
		mMenu.setBaseApp(this);
	}

	protected InterfaceMenuApp getMenu()
	{
		return mMenu;
	}

	public void toggleMenu(View view)
	{
		mMenu.setVisibility(mMenu.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
	}

	public void toggleHelp(View view)
	{
		RelativeLayout helpWindow = (RelativeLayout)findViewById(R.id.help_layout);

		helpWindow.setVisibility(helpWindow.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
		// Opening or closing help always hides the menu.
		mMenu.setVisibility(View.INVISIBLE);
	}

	public void previousMap(View view)
	{
		ViewPager pager = (ViewPager)findViewById(R.id.app_map_switcher);

		// ViewPager clamps the index, so at the first or last map the arrow leaves it in place.
		pager.setCurrentItem(pager.getCurrentItem() - 1);
	}

	public void nextMap(View view)
	{
		ViewPager pager = (ViewPager)findViewById(R.id.app_map_switcher);

		pager.setCurrentItem(pager.getCurrentItem() + 1);
	}

	/**
	 * Hides the topmost open panel; returns false when nothing was open.
	 */
	protected boolean closePanel()
	{
		View helpWindow = findViewById(R.id.help_layout);

		// Help is checked before the menu, so help closes first when both are open.
		if (helpWindow.getVisibility() == View.VISIBLE)
		{
			helpWindow.setVisibility(View.INVISIBLE);
			return true;
		}

		if (mMenu.getVisibility() == View.VISIBLE)
		{
			mMenu.setVisibility(View.INVISIBLE);
			return true;
		}

		return false;
	}

	@Override
	public void onBackPressed()
	{
		// Back leaves the screen only when no panel was open.
		if (!closePanel())
		{
			super.onBackPressed();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Only sound mode 0 plays music, as in the menu's sound button.
		if (WarSettings.getSoundMode() == 0)
		{
			((War)getApplication()).startMusic();
		}
	}

	@Override
	protected void onPause()
	{
		// The player is released on every pause. The next screen's onResume creates a new one, so
		// the music starts over between screens.
		super.onPause();

		((War)getApplication()).stopMusic();
	}

	@Override
	public void onPlayInstallFail()
	{
		Log.v("war", "play services install failed");
	}

	@Override
	public void onPlayInstallSuccess()
	{
		Log.v("war", "play services installed");
	}
}
