package com.ixvavik.war.app.ui;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvavik.war.R;
import com.ixvavik.war.app.AppActivity;
import com.ixvavik.war.game.Util;
import com.ixvavik.war.ui.InterfaceView;
import com.ixvavik.war.ui.PaintShop;

import java.util.Locale;

/**
 * An adapter for the map ViewPagers, and the table of boards. A page stands for a board file
 * name, the value the settings and saves keep.
 */
public class MapAdapter extends PagerAdapter
{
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

        return index < 0 ? 0 : index;
    }

    public static String getMapString(int page)
    {
        return MAPS[page];
    }

    public static String getMapLabel(String xmlFile)
    {
        return AppActivity.getAppActivity().getString(LABELS[getMapIndex(xmlFile)]);
    }

    public static String getMapResourceKey(String xmlFile)
    {
        return RESOURCE_KEYS[getMapIndex(xmlFile)];
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position)
    {
        TextView view = new TextView(collection.getContext());

        view.setText(Html.fromHtml(collection.getResources().getString(LABELS[position]).toUpperCase(Locale.getDefault())));
        view.setTypeface(PaintShop.FONT);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, 48 * InterfaceView.getScale());

        ViewPager.LayoutParams params = new ViewPager.LayoutParams();
        params.width = ViewPager.LayoutParams.MATCH_PARENT;
        params.height = ViewPager.LayoutParams.MATCH_PARENT;

        view.setLayoutParams(params);

        collection.addView(view);

        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        container.removeView((View) object);
    }

    @Override
    public int getCount()
    {
        return MAPS.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        return view == object;
    }
}
