/*
 * Adapts the pause menu for the application activity instead of a running game. Quit finishes that
 * activity, help and load delegate to activity methods, and sound cycles modes as in game. There
 * is no stats or rewind button here. Buttons missing from the layout are skipped rather than cast.
 */
package com.ixvavik.war.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.ixvavik.war.R;
import com.ixvavik.war.app.AppActivity;
import com.ixvavik.war.app.BaseAppActivity;
import com.ixvavik.war.app.War;
import com.ixvavik.war.app.WarSettings;

public class InterfaceMenuApp extends InterfaceMenu
{
    public InterfaceMenuApp(Context context)
    {
        super(context);
    }

    public InterfaceMenuApp(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void hookButtons(final BaseAppActivity activity)
    {
        hookButton(R.id.menu_button_quit, new InterfaceMenuButton.ButtonListener()
        {
            @Override public void onAction(View view)
            {
                activity.finish();
            }
        });

        hookButton(R.id.menu_button_sound, new InterfaceMenuButton.ButtonListener()
        {
            @Override public void onAction(View view)
            {
                int mode =(WarSettings.getSoundMode() + 1) % 5;
                WarSettings.setSoundMode(mode);

                if (mode == 0)
                    ((War)activity.getApplication()).startMusic();
                else
                    ((War)activity.getApplication()).stopMusic();

                view.invalidate();
            }
        });

        hookButton(R.id.menu_button_help, new InterfaceMenuButton.ButtonListener()
        {
            @Override public void onAction(View view)
            {
                activity.toggleHelp(view);
            }
        });

        hookButton(R.id.menu_button_load, new InterfaceMenuButton.ButtonListener()
        {
            @Override public void onAction(View view)
            {
                // Load goes through the static AppActivity accessor rather than the captured
                // activity.
                AppActivity.getAppActivity().toggleLoad(view);
            }
        });
    }

    @Override
    protected void hookButton(int id, InterfaceMenuButton.ButtonListener listener)
    {
        InterfaceMenuButton button;

        button = (InterfaceMenuButton)findViewById(id);
        // The null check allows a layout that omits some of these buttons.
        if (button != null) button.setListener(listener);
    }
}
