/*
 * Shows each brand name in a list cell, replacing the name with a drawable logo whenever a
 * drawable named after the brand exists. getView reuses recycled cells through a holder stored in
 * the view tag, so the two child views are looked up only once per inflated cell.
 */
package com.dalsatra.nixpaintPpg.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dalsatra.nixpaintPpg.R;

import java.util.List;

public class BrandAdapter extends ArrayAdapter<String>
{
    private final Context context;

    public BrandAdapter( Context context, int resource, List<String> brands )
    {
        super( context, resource, brands );
        this.context = context;
    }

    /**
     * Caches the cell's child views so that recycled cells skip findViewById.
     */
    private static class BrandCellHolder
    {
        TextView    label;
        ImageView   logo;
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent )
    {
        BrandCellHolder     holder;

        if ( convertView == null )
        {
            holder = new BrandCellHolder();

            LayoutInflater  inflater = ( LayoutInflater ) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            convertView = inflater.inflate( R.layout.paint_brand_cell, null );

            holder.label = convertView.findViewById( R.id.brand_label );
            holder.logo = convertView.findViewById( R.id.brand_logo );

            convertView.setTag( holder );
        }
        else
            holder = ( BrandCellHolder ) convertView.getTag();


        String  brand = getItem( position );
        if ( brand != null )
        {
            holder.label.setText( brand );

            // Check if image is available
            String      logoImage = brand.toLowerCase().replaceAll( "\\s+", "" ).replaceAll( "-", "" ).replaceAll( "'", "" );
            // The drawable name is the brand lowercased with whitespace, hyphens and apostrophes
            // stripped, so "Red-Oak Co's" becomes "redoakcos"; getIdentifier returns 0 when no
            // drawable has that name.
            int         resourceId = this.context.getResources().getIdentifier( logoImage, "drawable", this.context.getPackageName() );

            // Both visibilities are set in each branch because a recycled cell may still be in the
            // other state; INVISIBLE rather than GONE keeps the hidden view's space in the layout.
            if ( resourceId != 0 )
            {
                holder.logo.setImageDrawable( ContextCompat.getDrawable( this.context, resourceId ) );
                holder.logo.setVisibility( View.VISIBLE );
                holder.label.setVisibility( View.INVISIBLE );
            }
            else
            {
                holder.logo.setVisibility( View.INVISIBLE );
                holder.label.setVisibility( View.VISIBLE );
            }
        }

        return convertView;
    }
}
