/*
 * Supplies a view pager with one fragment page per WalletEntry section, choosing the fragment
 * class from each section's display mode and taking the tab title from the section's wallet item.
 * setSections swaps in a new section list together with the collection passed to highlight pages,
 * then tells the pager to recount. When the pager tears down a page, the section at that position
 * has its status and featured flag reset.
 */
package com.quaravex.android.app.games.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.quaravex.android.app.games.fragments.CmsCollectionFragment;
import com.quaravex.android.app.games.fragments.GenreGridFragment;
import com.quaravex.android.app.games.fragments.HighlightsFragment;
import com.quaravex.android.app.games.fragments.ListRowFragment;
import com.quaravex.android.app.games.model.DisplayMode;
import com.quaravex.android.app.games.model.DownloadStatus;
import com.quaravex.android.app.games.model.WalletEntry;
import com.quaravex.android.cms.dto.CmsCollection;

import java.util.ArrayList;
import java.util.List;

public class GamePagerAdapter extends FragmentStatePagerAdapter {

    /**
     * The pager reads this list directly for counts, titles and page creation. getSections hands
     * out the same list object, so changes made through it only show once notifyDataSetChanged
     * runs.
     */
    private List<WalletEntry> sections;
    /**
     * Used only when building HIGHLIGHTS pages; it stays null until setSections is first called.
     */
    private CmsCollection highlightSource;

    public GamePagerAdapter(FragmentManager fm) {
        super(fm);
        this.sections = new ArrayList<>();
    }

    public List<WalletEntry> getSections() {
        return sections;
    }

    public void setSections(final List<WalletEntry> sections, final CmsCollection highlightSource) {
        // The list is stored by reference, not copied; later changes to the caller's list change
        // what the pager sees.
        this.sections = sections;
        this.highlightSource = highlightSource;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return sections.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return sections.get(position).getWalletItem().getTitle();
    }

    @Override
    public Fragment getItem(int position) {
        CmsCollectionFragment fragment = null;
        final WalletEntry section = sections.get(position);
        final DisplayMode displayMode = section.getDisplayMode();
        // A display mode outside these three cases leaves fragment null, and that null is
        // returned. A null mode makes the switch throw NullPointerException.
        switch (displayMode) {
            case LIST:
                fragment = ListRowFragment.newInstance(section);
                break;
            case GRID:
                fragment = GenreGridFragment.newInstance(section);
                break;
            case HIGHLIGHTS:
                // The highlights page also receives the highlight source collection.
                fragment = HighlightsFragment.newInstance(section, this.highlightSource);
                break;
        }

        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);

        // Clear the section's status and flag once its page is destroyed.
        final WalletEntry section = sections.get(position);
        section.setStatus((DownloadStatus) null);
        section.setFeatured(false);
    }
}
