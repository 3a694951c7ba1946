/*
 * Handles the result of a quantity dialog for one swatch. On confirm it copies the small and large
 * sample counts into the item, writes it back into the owning fragment's list at the stored index,
 * and tells the fragment's listener that the list changed. Cancel does nothing.
 */
package com.dalsatra.nixpaintPpg.ui;

import androidx.fragment.app.DialogFragment;

import com.dalsatra.nixpaintPpg.util.ColorMatch;

class ItemQuantityListener implements QuantityDialogFragment.QuantityDialogListener
{
    final int index;
    final SwatchBrowserFragment owner;
    final ColorMatch item;

    ItemQuantityListener( SwatchBrowserFragment owner, ColorMatch itemToEdit, int editedIndex )
    {
        this.owner = owner;
        this.item = itemToEdit;
        this.index = editedIndex;
    }

    @Override
    public void onQuantityConfirmed( DialogFragment dialog )
    {
        this.item.smallSampleCount = ( ( QuantityDialogFragment ) dialog ).smallSampleCount;
        this.item.largeSampleCount = ( ( QuantityDialogFragment ) dialog ).largeSampleCount;
        this.owner.swatches.set( this.index, this.item );

        if ( this.owner.listener != null )
            this.owner.listener.onSwatchesChanged( this.owner.swatches );
    }

    @Override
    public void onQuantityCancelled( DialogFragment dialog )
    {}
}
