package com.ixvavik.war.app.ui;

import android.content.res.Resources;

import com.ixvavik.war.R;

/**
 * An adapter for the offline mode ViewPager. The page is the victory mode type, Victory.Mode
 * CLASSIC to FFA.
 */
public class ModeAdapter extends PlayerAdapter
{
    /**
     * Static and filled once, from the first Resources passed in. The labels do not change
     * afterwards.
     */
    private static String[] LABELS;

    @Override
    protected String getLabel(Resources res, int position)
    {
        if (null == LABELS)
        {
            // The array must hold at least getCount() entries.
            LABELS = res.getStringArray(R.array.victory_mode_labels);
        }
        return LABELS[position];
    }

    @Override
    public int getCount()
    {
        // The four victory modes, the length of victory_mode_labels.
        return 4;
    }
}
