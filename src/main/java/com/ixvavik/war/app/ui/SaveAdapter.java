/*
 * Binds an array of SaveWarItem objects to list rows inflated from the save-item layout. Each row
 * gets a preview image, a victory-and-map header, the date, the turn, the file name and five
 * player labels. Rows are recycled, so one-time scaling of a fresh row is keyed on its delete
 * label still being empty; that scaling pass then fills the label. The player whose turn it is
 * gets underlined through HTML. On every bind, the delete prompt's visibility follows a global
 * flag.
 */
package com.ixvavik.war.app.ui;

import android.content.Context;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvavik.war.R;
import com.ixvavik.war.app.AppActivity;
import com.ixvavik.war.ui.InterfaceView;
import com.ixvavik.war.ui.PaintShop;

import java.util.Locale;

public class SaveAdapter extends ArrayAdapter<SaveWarItem>
{
    /**
     * The same array handed to the superclass, kept here for direct indexed access by list
     * position.
     */
    private final SaveWarItem[] mSaves;

    public SaveAdapter(Context context, int resource, SaveWarItem[] objects)
    {
        super(context, resource, objects);

        mSaves = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if (null == convertView)
        {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflation happens only when no recycled row is supplied.
            convertView = inflater.inflate(R.layout.app_save_item, null);
        }

        TextView delete = (TextView) convertView.findViewById(R.id.app_save_game_delete);

        // scale a freshly inflated item only once, while its delete label is still empty
        if (InterfaceView.isScaled() && delete.getText().equals(""))
        {
            // Padding of 48 px times the scale on all four sides, truncated by the int cast; for
            // example, a scale of 1.5 gives 72 px.
            convertView.setPadding((int) (48 * InterfaceView.getScale()), (int) (48 * InterfaceView.getScale()), (int) (48 * InterfaceView.getScale()), (int) (48 * InterfaceView.getScale()));

            InterfaceView.marginScale(convertView);

            InterfaceView.marginScale(convertView.findViewById(R.id.app_save_game_players_container));

            InterfaceView.dimensionScaleChild(delete);

            String prompt = convertView.getResources().getString(R.string.ui_prompt_delete);

            // Filling the delete label makes it non-empty, so a recycled row skips this block on
            // later binds and its sizes are not scaled a second time.
            setLabel(convertView, R.id.app_save_game_delete, prompt.toUpperCase(Locale.getDefault()), false);

            // Each of the five faction and player views is scaled once, in the same slot order
            // used when the labels are filled below.
            InterfaceView.dimensionScaleChild(convertView.findViewById(R.id.app_save_game_faction_0));
            InterfaceView.dimensionScaleChild(convertView.findViewById(R.id.app_save_game_player_0));

            InterfaceView.dimensionScaleChild(convertView.findViewById(R.id.app_save_game_faction_2));
            InterfaceView.dimensionScaleChild(convertView.findViewById(R.id.app_save_game_player_2));

            InterfaceView.dimensionScaleChild(convertView.findViewById(R.id.app_save_game_faction_4));
            InterfaceView.dimensionScaleChild(convertView.findViewById(R.id.app_save_game_player_4));

            InterfaceView.dimensionScaleChild(convertView.findViewById(R.id.app_save_game_faction_1));
            InterfaceView.dimensionScaleChild(convertView.findViewById(R.id.app_save_game_player_1));

            InterfaceView.dimensionScaleChild(convertView.findViewById(R.id.app_save_game_faction_3));
            InterfaceView.dimensionScaleChild(convertView.findViewById(R.id.app_save_game_player_3));
        }

        // INVISIBLE rather than GONE keeps the label's space, so toggling the flag does not change
        // the row's layout.
        delete.setVisibility(AppActivity.isDeleteVisible() ? View.VISIBLE : View.INVISIBLE);

        ImageView image = (ImageView) convertView.findViewById(R.id.app_save_game_image);

        // The bitmap may be whatever was set on the item; setImageBitmap is called on every bind
        // so a recycled row never keeps a previous save's preview.
        image.setImageBitmap(mSaves[position].getBitmap());

        // Header text is the victory label, then " - ", then the map label; both are already
        // upper-cased by SaveWarItem.
        setLabel(convertView, R.id.app_save_game_label, mSaves[position].getVictory() + " - " + mSaves[position].getMap(), false);
        setLabel(convertView, R.id.app_save_game_date, mSaves[position].getDateStr(), false);
        // getTurn returns a Spanned, which may carry an inline victory icon when the game is over.
        setLabel(convertView, R.id.app_save_game_turn, mSaves[position].getTurn(), false);
        setLabel(convertView, R.id.app_save_game_file, mSaves[position].getFile(), false);

        setLabel(convertView, R.id.app_save_game_player_0, preparePlayerLabel(position, 0), false);
        setLabel(convertView, R.id.app_save_game_player_2, preparePlayerLabel(position, 2), false);
        setLabel(convertView, R.id.app_save_game_player_4, preparePlayerLabel(position, 4), false);
        setLabel(convertView, R.id.app_save_game_player_1, preparePlayerLabel(position, 1), false);
        setLabel(convertView, R.id.app_save_game_player_3, preparePlayerLabel(position, 3), false);

        return convertView;
    }

    /**
     * Builds the label for one of the five player slots (playerIndex 0 to 4) of the save at list
     * position index. The save's player type indexes the player-type string array, which is
     * re-read from resources on every call.
     */
    private CharSequence preparePlayerLabel(int index, int playerIndex)
    {
        String[] labels = getContext().getResources().getStringArray(R.array.player_type_labels);

        String label = labels[mSaves[index].getPlayerType(playerIndex)].toUpperCase(Locale.getDefault());

        int currentTurn = mSaves[index].getCurrentTurn();

        // For example, with current turn 2, only slot 2's label becomes "<u>LABEL</u>" and the
        // rest stay plain.
        if (currentTurn == playerIndex)
        {
            label = underline(label, false);
        }

        return Html.fromHtml(label);
    }

    /**
     * Wraps the text in u tags so that Html.fromHtml renders it underlined.
     */
    private static String underline(String string, boolean crap)
    {
        StringBuilder builder = new StringBuilder();

        builder.append("<u>");
        builder.append(string);
        builder.append("</u>");

        return builder.toString();
    }

    /**
     * Sets the text, font and a size of 48 px times the scale; the color changes only when red is
     * true, and every call in this adapter passes false, so the layout's color stays.
     */
    private static void setLabel(View parent, int id, CharSequence string, boolean red)
    {
        TextView label = (TextView) parent.findViewById(id);

        label.setText(string);
        label.setTypeface(PaintShop.FONT);

        if (red)
        {
            label.setTextColor(0xFFFF0000);
        }

        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, 48 * InterfaceView.getScale());
    }
}
