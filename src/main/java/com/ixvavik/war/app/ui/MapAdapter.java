package com.ixvavik.war.app.ui;

import android.content.res.Resources;

import com.ixvavik.war.R;
import com.ixvavik.war.app.AppActivity;
import com.ixvavik.war.game.Util;

/**
 * An adapter for the map ViewPagers, and the table of boards. A page stands for a board file
 * name, the value the settings and saves keep.
 */
public class MapAdapter extends PlayerAdapter
{
    /**
     * MAPS, LABELS and RESOURCE_KEYS are matched by index, so they must keep the same length and
     * order.
     */
    private static final String[] MAPS = { "1941.xml", "1941_income.xml" };

    private static final int[] LABELS = { R.string.map_label_1941, R.string.map_label_1941_income };

    /**
     * Both boards share one set of map tiles, map_1941_01 to map_1941_48.
     */
    private static final String[] RESOURCE_KEYS = { "1941", "1941" };

    /**
     * Page of a board file name; 0 for an unknown or null name.
     */
    public static int getMapIndex(String xmlFile)
    {
        int index = Util.linearSearch(MAPS, xmlFile);

        // So a stored name that no longer exists falls back to the first board.
        return index < 0 ? 0 : index;
    }

    public static String getMapString(int page)
    {
        // The page must be in range, 0 to getCount() - 1.
        return MAPS[page];
    }

    public static String getMapLabel(String xmlFile)
    {
        // Reads the label through the live AppActivity instance.
        return AppActivity.getAppActivity().getString(LABELS[getMapIndex(xmlFile)]);
    }

    public static String getMapResourceKey(String xmlFile)
    {
        return RESOURCE_KEYS[getMapIndex(xmlFile)];
    }

    @Override
    protected String getLabel(Resources res, int position)
    {
        return res.getString(LABELS[position]);
    }

    @Override
    public int getCount()
    {
        return MAPS.length;
    }
}
