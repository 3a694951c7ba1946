/*
 * Shows a list of plain strings, one per row, in a single title label, recycling rows by keeping
 * that label in a holder stored in the view's tag.
 */
package com.dalsatra.nixpaintPpg.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dalsatra.nixpaintPpg.R;

import java.util.List;

public class SavedEntryAdapter extends ArrayAdapter<String>
{
    private final Context context;

    public SavedEntryAdapter( Context context, int resource, List<String> titles )
    {
        super( context, resource, titles );
        this.context = context;
    }

    private static class SavedEntryHolder
    {
        TextView    titleView;
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent )
    {
        SavedEntryHolder    holder;

        // Only a fresh row inflates the layout and looks up the title label; a recycled row reuses
        // the holder saved in its tag.
        if ( convertView == null )
        {
            holder = new SavedEntryHolder();

            LayoutInflater  inflater = ( LayoutInflater ) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            convertView = inflater.inflate( R.layout.swatch_browser_row, null );

            holder.titleView = convertView.findViewById( R.id.saved_entry_title );

            convertView.setTag( holder );
        }
        else
            holder = ( SavedEntryHolder ) convertView.getTag();


        // getItem reads from the list handed to the constructor.
        holder.titleView.setText( getItem( position ) );

        return convertView;
    }
}
