/*
 * Renders each NamedFlag as a list cell that shows its code beside a checkbox mirroring its
 * enabled flag. Cells are recycled through a holder kept in the view tag, so child lookups happen
 * only when a new cell is inflated.
 */
package com.dalsatra.nixpaintPpg.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dalsatra.nixpaintPpg.R;
import com.dalsatra.nixpaintPpg.util.NamedFlag;

import java.util.List;

public class CollectionAdapter extends ArrayAdapter<NamedFlag>
{
    private final Context context;

    public CollectionAdapter( Context context, int resource, List<NamedFlag> collections )
    {
        super( context, resource, collections );
        this.context = context;
    }

    private static class CollectionCellHolder
    {
        TextView    nameView;
        CheckBox    checkBox;
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent )
    {
        CollectionCellHolder    holder;
        if ( convertView == null )
        {
            holder = new CollectionCellHolder();

            LayoutInflater  inflater = ( LayoutInflater ) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            convertView = inflater.inflate( R.layout.paint_collection_cell, null );

            holder.nameView = convertView.findViewById( R.id.collection_name );
            holder.checkBox = convertView.findViewById( R.id.checkBox );
            // Non-clickable, so tapping the box does not toggle it; its checked state comes only
            // from the item's enabled flag, which getView sets.
            holder.checkBox.setClickable( false );

            convertView.setTag( holder );
        }
        else
            holder = ( CollectionCellHolder ) convertView.getTag();


        NamedFlag   collection = getItem( position );
        if ( collection != null )
        {
            holder.nameView.setText( collection.code );
            // Set on every bind because a recycled cell still shows the previous item's check
            // state.
            holder.checkBox.setChecked( collection.enabled );
        }

        return convertView;
    }
}
