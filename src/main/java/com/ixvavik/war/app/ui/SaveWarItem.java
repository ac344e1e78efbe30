/*
 * Wraps one loaded SaveWar together with details of its file for the save list: file name,
 * last-modified date and its formatted text, a preview bitmap, and values parsed from the save's
 * first int array. setSave must run before the getters. It lazily builds a shared date formatter
 * and icon getter, then walks the int array in a fixed order: turn, victory mode, five faction
 * records, current turn, then skipped fields up to the game-over flag. compareTo sorts newer files
 * first.
 */
package com.ixvavik.war.app.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.Spanned;

import com.ixvavik.war.R;
import com.ixvavik.war.app.AppActivity;
import com.ixvavik.war.game.Faction;
import com.ixvavik.war.save.SaveWar;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SaveWarItem implements Comparable<SaveWarItem>
{
    private SaveWar mSave;
    private String mFileStr;
    private Date mDate;
    private String mDateStr;
    private Bitmap mPreview;
    private boolean mGameOver;

    private int mCurrentTurn;
    private Faction[] mFactions;

    /**
     * Both statics are created on the first setSave from the app activity, so the date pattern and
     * locale in effect at that moment apply to every later item.
     */
    private static SimpleDateFormat simpleDateFormat;
    private static HTMLIconGetter iconGetter;

    public void setSave(SaveWar save, File file)
    {
        if (null == simpleDateFormat)
        {
            simpleDateFormat = new SimpleDateFormat(AppActivity.getAppActivity().getText(R.string.ui_save_date_time).toString(), Locale.getDefault());
            iconGetter = new HTMLIconGetter(AppActivity.getAppActivity().getResources());

            // Height of 56 applies to icons drawn through getTurn's img tag.
            iconGetter.setImageHeight(56);
        }

        mSave = save;
        mFileStr = file.getName();
        mDate = new Date(file.lastModified());
        mDateStr = simpleDateFormat.format(mDate);

        // initFactions returns the offset just past the current-turn value, and getGameOver
        // continues reading from there.
        int index = initFactions(save.getItem(0));
        mGameOver = getGameOver(save.getItem(0), index);
    }

    private int initFactions(int[] data)
    {
        // Layout starts with data[0] as the turn and data[1] as the victory mode; getTurn and
        // getVictory read those indexes directly.
        int offset = 0;

        offset++;//turn
        offset++;//victory mode

        mFactions = new Faction[5];

        for (int n = 0; n < mFactions.length; n++)
        {
            // Each Faction restores itself from the array and returns the next offset, so the
            // length of each record is decided by Faction.
            mFactions[n] = new Faction(offset, offset + 1, "");

            offset = mFactions[n].onRestore(data, offset);
        }

        // The current-turn value follows the fifth faction record; the post-increment leaves
        // offset just past it.
        mCurrentTurn = data[offset++];

        return offset;
    }

    private boolean getGameOver(int[] data, int index)
    {
        int offset = index;

        // skip two single values
        offset++;
        offset++;

        // skip nine pairs of values
        for (int n = 0; n < 9; n++)
        {
            offset++;
            offset++;
        }

        // Two count-prefixed lists follow: a count, then that many single values.
        int count = data[offset++];

        for (int n = 0; n < count; n++)
        {
            offset++;
        }

        count = data[offset++];

        for (int n = 0; n < count; n++)
        {
            offset++;
        }

        // skip two more values before the game-over flag
        offset++;
        offset++;

        // Example: from index 30, the skips reach 50; if data[50] is 3, offset moves to 54; if
        // data[54] is 0, offset moves to 55; two more skips read the flag at data[57].
        return SaveWar.fromValue(data[offset]);
    }

    public int getPlayerType(int player)
    {
        // player must be 0 to 4, the size of the faction array.
        return mFactions[player].getPlayerType();
    }

    public int getCurrentTurn()
    {
        return mCurrentTurn;
    }

    public boolean isGameOver()
    {
        return mGameOver;
    }

    public void setBitmap(Bitmap bitmap)
    {
        mPreview = bitmap;
    }

    public Bitmap getBitmap()
    {
        return mPreview;
    }

    public String getMap()
    {
        // Looks up the map label from the save's XML file name.
        return MapAdapter.getMapLabel(mSave.getXMLFile()).toUpperCase(Locale.getDefault());
    }

    public String getFile()
    {
        return mFileStr;
    }

    public String getDateStr()
    {
        return mDateStr;
    }

    public Spanned getTurn()
    {
        int[] data = mSave.getItem(0);

        // data[0] is the turn number substituted into the format string.
        String label = AppActivity.getAppActivity().getString(R.string.ui_save_turn, data[0]).toUpperCase(Locale.getDefault());

        if (mGameOver)
        {
            // The img tag is resolved through the shared icon getter; only a finished game gets
            // it.
            label += " <img src='icon_victory_city' /> ";
            return Html.fromHtml(label, iconGetter, null);
        }
        else
        {
            return Html.fromHtml(label);
        }
    }

    public String getVictory()
    {
        int victoryCondition = mSave.getItem(0)[1];

        Resources resources = AppActivity.getAppActivity().getResources();
        String[] labels = resources.getStringArray(R.array.victory_mode_labels);

        // data[1] indexes the victory-mode labels, so it must be within that array.
        return labels[victoryCondition].toUpperCase(Locale.getDefault());
    }

    @Override
    public int compareTo(SaveWarItem item)
    {
        // Compares the argument's date against this one's, so an ascending sort puts the newest
        // file first.
        return item.mDate.compareTo(mDate);
    }
}
