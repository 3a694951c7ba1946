/*
 * Supplies palette fragments to a ViewPager as pages in the order they were added. addFragment
 * appends a page, getCount reports how many were added, and each page title is the fragment's
 * paletteName.
 */
package com.dalsatra.nixpaintPpg.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.dalsatra.nixpaintPpg.ui.PalettePageFragment;

import java.util.ArrayList;
import java.util.List;

public class SwatchPagerAdapter extends FragmentPagerAdapter
{
    private final List<PalettePageFragment>   fragments;

    public SwatchPagerAdapter( FragmentManager fm )
    {
        super( fm );
        this.fragments = new ArrayList<>();
        this.fragments.clear();
    }

    // Number of pages
    @Override
    public int getCount()
    {
        return this.fragments.size();
    }

    // Title of the page at the given position
    @Override
    public CharSequence getPageTitle( int position )
    {
        return this.fragments.get( position ).paletteName;
    }

    // Fragment shown at the given position
    @Override
    public Fragment getItem( int position )
    {
        return ( this.fragments.get( position ) != null ) ? this.fragments.get( position ) : new PalettePageFragment();
    }

    /**
     * Appends at the next position, so the first fragment added becomes page 0.
     */
    public void addFragment( PalettePageFragment fragment )
    {
        this.fragments.add( fragment );
    }
}
