/*
 * Binds ColorMatch entries to list rows. Each row gets a swatch filled with the entry's reference
 * color, plus its name, number, brand and collection labels and a logo, all tinted with a text
 * color picked to contrast with that swatch. Rows are recycled through a holder kept in the view's
 * tag, so child views are looked up only when a row is first inflated. When dividers are on, a
 * titled divider appears at each point where the deltaE band changes between one entry and the
 * next.
 */
package com.dalsatra.nixpaintPpg.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvetra.dalsatra_lib.ColorMath;
import com.zenvetra.dalsatra_lib.Illuminants;
import com.dalsatra.nixpaintPpg.R;
import com.dalsatra.nixpaintPpg.util.ColorMatch;
import com.dalsatra.nixpaintPpg.util.NixUiUtils;

import java.util.List;

public class LibraryCellAdapter extends ArrayAdapter<ColorMatch>
{
    private final Context context;
    private final Boolean showDividers;
    /**
     * List size taken when the adapter is built; getView uses it to decide whether a next entry
     * exists to compare against.
     */
    private final int     count;

    public LibraryCellAdapter( Context context, int resource, List<ColorMatch> colors, boolean showDividers )
    {
        super( context, resource, colors );
        this.context = context;
        this.count = colors.size();
        this.showDividers = showDividers;
    }

    /**
     * Puts each deltaE in a band (below 2.0 is 0, 2.0 up to below 5.0 is 1, 5.0 and above is 2)
     * and reports whether the two bands differ. For example, 1.5 and 3.0 give bands 0 and 1, so
     * true; 2.0 and 4.9 both give band 1, so false.
     */
    private boolean differentClasses( double a, double b )
    {
        double  deltaEs[] = { a, b };
        int     deltaBands[] = new int[ 2 ];

        for( int i = 0; i < 2; ++i )
        {
            if ( deltaEs[ i ] < 2.0 )
                deltaBands[ i ] = 0;
            else
                if ( deltaEs[ i ] < 5.0 )
                    deltaBands[ i ] = 1;
                else
                    deltaBands[ i ] = 2;
        }

        return deltaBands[ 0 ] != deltaBands[ 1 ];
    }

    /**
     * Caches a row's child views so a recycled row can skip the findViewById lookups.
     */
    private static class LibraryCellHolder
    {
        View      swatchView;
        TextView  nameLabel;
        TextView  idLabel;
        TextView  brandLabel;
        TextView  collectionLabel;
        ImageView logoView;
        TextView  dividerTitle;
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent )
    {
        LibraryCellHolder   holder;

        // A fresh row inflates the layout, finds each child once and stores them in a holder via
        // setTag; a recycled row gets that holder back from its tag.
        if ( convertView == null )
        {
            holder = new LibraryCellHolder();

            LayoutInflater  inflater = ( LayoutInflater ) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            convertView = inflater.inflate( R.layout.library_browser_cell, null );

            holder.nameLabel        = convertView.findViewById( R.id.color_name_label );
            holder.idLabel          = convertView.findViewById( R.id.color_id_label );
            holder.brandLabel       = convertView.findViewById( R.id.color_brand_label );
            holder.collectionLabel  = convertView.findViewById( R.id.color_collection_label );
            holder.logoView         = convertView.findViewById( R.id.nix_logo_view );
            holder.swatchView       = convertView.findViewById( R.id.swatch );
            holder.dividerTitle     = convertView.findViewById( R.id.divider_title );

            convertView.setTag( holder );
        }
        else
            holder = ( LibraryCellHolder ) convertView.getTag();


        ColorMatch  color = getItem( position );

        // Feeds referenceLab through labToXyz and then xyzToSrgbBytes, passing the same white
        // point to both calls, and packs the three components into a color int.
        short[]  rgb= ColorMath.xyzToSrgbBytes(
                ColorMath.labToXyz( color.referenceLab, Illuminants.getWhitePoint( 4 ) ),
                Illuminants.getWhitePoint( 4 )
        );
        int              colorValue = Color.rgb( rgb[ 0 ], rgb[ 1 ], rgb[ 2 ] );
        // The same contrast color goes on all four labels and the logo's color filter, so they
        // stay readable over the swatch.
        int              contrastColor = NixUiUtils.contrastTextColor( colorValue );
        GradientDrawable gradient = new GradientDrawable();
        gradient.setColor( colorValue );

        holder.swatchView.setBackground( gradient );
        holder.nameLabel.setText( color.colorName );
        holder.idLabel.setText( color.colorNumber );
        holder.brandLabel.setText( color.brandName );
        holder.collectionLabel.setText( color.collectionName );
        holder.nameLabel.setTextColor( contrastColor );
        holder.idLabel.setTextColor( contrastColor );
        holder.brandLabel.setTextColor( contrastColor );
        holder.collectionLabel.setTextColor( contrastColor );
        holder.logoView.setColorFilter( contrastColor );
        // These visibilities are set on every bind, because a recycled row keeps whatever state
        // its previous binding left.
        holder.nameLabel.setVisibility( View.VISIBLE );
        holder.idLabel.setVisibility( View.VISIBLE );
        holder.logoView.setVisibility( View.VISIBLE );

        // With showDividers false the divider title is not touched here, so it keeps the
        // visibility from the layout or an earlier binding; the last row never gets a divider
        // because it has no next entry.
        if ( showDividers )
        {
            if ( position < ( this.count - 1 ) )
            {
                // Check if this one and the next are of different classes
                // If so, show divider with title
                ColorMatch  nextColor = getItem( position + 1 );
                if ( this.differentClasses( color.deltaE, nextColor.deltaE ) )
                {
                    holder.dividerTitle.setVisibility( View.VISIBLE );

                    // The title depends only on the current entry, so any band change starting at
                    // 2.0 or above reads as poor. For example, 4.0 followed by 6.0 shows the
                    // poor-matches title, and 1.0 followed by 3.0 shows the good-matches title.
                    if ( color.deltaE < 2.0 )
                        holder.dividerTitle.setText( context.getString( R.string.title_good_matches ) );
                    else
                        holder.dividerTitle.setText( context.getString( R.string.title_poor_matches ) );
                }
                else
                    holder.dividerTitle.setVisibility( View.GONE );
            }
            else
                holder.dividerTitle.setVisibility( View.GONE );
        }

        return convertView;
    }
}
