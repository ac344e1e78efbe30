/*
 * The launcher screen, which starts offline games, lists and deletes saves, and opens the online
 * screen. toggleLoad shows or hides the save list. refreshSaves rebuilds mSaves from the save
 * directory, sorts it and hands that same array to SaveAdapter, so list positions index mSaves
 * directly. A tap opens the save or deletes it, depending on the static delete flag that a long
 * press flips and the adapter reads. Back closes the base class's panels first, then the save
 * list.
 */
package com.ixvavik.war.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ixvavik.war.R;
import com.ixvavik.war.app.ui.SaveAdapter;
import com.ixvavik.war.app.ui.SaveWarItem;
import com.ixvavik.war.online.Achievements;
import com.ixvavik.war.save.SaveWar;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The launcher: offline game setup, the saved-games list and the way to the online screen.
 */
public class AppActivity extends BaseAppActivity
{
	/**
	 * Set in onCreate, so it points at the most recently created launcher.
	 */
	private static AppActivity appActivity;
	/**
	 * Static so SaveAdapter can read it; it is cleared on create, when the list closes, and when
	 * the list turns out empty.
	 */
	private static boolean deleteVisible = false;

	private ListView mSaveList;
	private View mNoSaves;
	/**
	 * Starts empty so the array is never null before the first refresh.
	 */
	private SaveWarItem[] mSaves = new SaveWarItem[0];
	private boolean mLoadVisible = false;

	public static AppActivity getAppActivity()
	{
		return appActivity;
	}

	/**
	 * Read by SaveAdapter on every bind to show or hide the delete labels.
	 */
	public static boolean isDeleteVisible()
	{
		return deleteVisible;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		googleServicesCheck(true);

		// Set before the layout is inflated, because SetupFrame reads it on its first layout.
		appActivity = this;
		deleteVisible = false;

		setContentView(R.layout.app_setup);

		initMenu();

		mNoSaves = findViewById(R.id.help_no_saves);
		mSaveList = (ListView)findViewById(R.id.app_save_list);

		mSaveList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The position indexes mSaves because the adapter was built from this same sorted
				// array.
				File file = new File(getSaveDirectory(), mSaves[position].getFile());

				if (deleteVisible)
				{
					Log.v("war", "delete: " + file.getName());
					// The result of delete is not checked; refreshSaves re-reads the directory, so
					// a file still present stays listed.
					file.delete();
					refreshSaves();
				}
				else
				{
					GameActivity.startSave(AppActivity.this, file);
				}
			}
		});

		// A long press on any save switches delete mode on or off for the whole list.
		mSaveList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				deleteVisible = !deleteVisible;
				// Redrawing the rows makes SaveAdapter re-read isDeleteVisible; returning true
				// consumes the press so no click follows it.
				mSaveList.invalidateViews();
				return true;
			}
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// The list is re-read only while it is open, which picks up saves written by a game played
		// in the meantime.
		if (mLoadVisible)
		{
			refreshSaves();
		}
	}

	public void startGame(View view)
	{
		GameActivity.startNew(this, WarSettings.getMap(), WarSettings.getGameMode());
	}

	public void startOnline(View view)
	{
		startActivity(new Intent(this, OnlineActivity.class));
	}

	public void toggleLoad(View view)
	{
		// The menu is hidden whichever way the list toggles.
		getMenu().setVisibility(View.INVISIBLE);

		if (mLoadVisible)
		{
			mLoadVisible = false;
			// Closing the list also leaves delete mode, so reopening it starts with taps that open
			// saves.
			deleteVisible = false;
			mSaveList.setVisibility(View.INVISIBLE);
			mNoSaves.setVisibility(View.INVISIBLE);
		}
		else
		{
			mLoadVisible = true;
			refreshSaves();
		}
	}

	@Override
	protected boolean closePanel()
	{
		// The base class's help and menu panels close first; the save list closes only when
		// neither of them was open.
		if (super.closePanel())
		{
			return true;
		}

		if (mLoadVisible)
		{
			toggleLoad(null);
			return true;
		}

		return false;
	}

	private static File getSaveDirectory()
	{
		// This is the same directory GameActivity uses when it creates a new game's save file.
		return new File(Environment.getExternalStorageDirectory(), SaveWar.SAVE_DIR);
	}

	/**
	 * Reads every save in the save directory, newest first; unreadable files are left out.
	 */
	private void refreshSaves()
	{
		List<SaveWarItem> items = new ArrayList<SaveWarItem>();
		// listFiles gives null when the directory is missing or cannot be listed, and that case
		// yields an empty list.
		File[] files = getSaveDirectory().listFiles(SaveWar.SAVE_FILTER);

		if (files != null)
		{
			for (File file : files)
			{
				// Final so the preview callback can fill in the bitmap, which may happen after the
				// item is already listed.
				final SaveWarItem item = new SaveWarItem();

				try
				{
					SaveWar save = SaveWar.fromFile(file, new SaveWar.BitmapListener()
					{
						@Override
						public void onBitmapLoad(SaveWar save, Bitmap preview)
						{
							item.setBitmap(preview);
						}
					});

					item.setSave(save, file);
					items.add(item);
				}
				catch (Exception e)
				{
					// Any exception skips only this file; the rest are still read.
					Log.v("war", "unreadable save " + file.getName() + ": " + e);
				}
			}
		}

		mSaves = items.toArray(new SaveWarItem[items.size()]);
		Arrays.sort(mSaves);

		if (mSaves.length == 0)
		{
			// With no saves, delete mode is switched off and the help text is shown instead of the
			// list.
			deleteVisible = false;
			mSaveList.setVisibility(View.INVISIBLE);
			mNoSaves.setVisibility(View.VISIBLE);
		}
		else
		{
			mSaveList.setAdapter(new SaveAdapter(this, R.layout.app_save_item, mSaves));
			mSaveList.setVisibility(View.VISIBLE);
			mNoSaves.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onSignInSucceeded()
	{
		Achievements.onSignInSucceeded();
	}

	@Override
	public void onSignInFailed()
	{
		Log.v("war", "sign in failed");
	}
}
