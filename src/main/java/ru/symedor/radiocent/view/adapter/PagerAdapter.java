/*
 * Supplies the three pages of a view pager (radio, bookmarks and songs) and keeps a reference to
 * each page's fragment so the refresh and reload methods can reach it. References come from two
 * places. The constructor picks up fragments the FragmentManager already holds after a restore,
 * and getItem replaces them whenever the pager asks for a new fragment. Each refresh, reload or
 * position call does nothing while the matching fragment has not been found or created yet.
 */
package ru.symedor.radiocent.view.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

import ru.symedor.radiocent.view.fragment.AbstractSourceFragment;
import ru.symedor.radiocent.view.fragment.BookmarksFragment;
import ru.symedor.radiocent.view.fragment.RadioFragment;
import ru.symedor.radiocent.view.fragment.SongsFragment;

public class PagerAdapter extends FragmentStatePagerAdapter{

    private static final int RADIO_FARGMENT_INDEX = 0;
    private static final int BOOKMARKS_FARGMENT_INDEX = 1;
    private static final int SONGS_FARGMENT_INDEX = 2;

    private RadioFragment radioFragment;
    private BookmarksFragment bookmarksFragment;
    private SongsFragment songsFragment;

    public PagerAdapter(FragmentManager fm) {
        super(fm);
        // When state is restored, the manager recreates fragments without calling getItem. Without
        // this scan the fields would stay null and refresh calls would be dropped.
        List<Fragment> fragments = fm.getFragments();
        if(fragments == null || fragments.isEmpty()) {
            return;
        }
        printDebug("fragments count: " + fragments.size());
        // pick up fragments already restored by the fragment manager
        for(Fragment f : fragments) {
            if(f instanceof RadioFragment) {
                radioFragment = (RadioFragment) f;
            } else if(f instanceof BookmarksFragment) {
                bookmarksFragment = (BookmarksFragment) f;
            } else if(f instanceof SongsFragment) {
                songsFragment = (SongsFragment) f;
            }
        }
    }

    @Override
    public int getCount() {
        // Must match the three index constants; getItem maps any other position to the songs page.
        return 3;
    }

    @Override
    public Fragment getItem(int position) {

        AbstractSourceFragment fragment = null;
        switch (position) {
            case RADIO_FARGMENT_INDEX:
                // The field is overwritten with each new instance, so it refers to the latest
                // radio fragment handed to the pager.
                radioFragment = RadioFragment.getInstanse();
                fragment = radioFragment;
                break;
            case BOOKMARKS_FARGMENT_INDEX:
                bookmarksFragment = BookmarksFragment.getInstanse();
                fragment = bookmarksFragment;
                break;
            case SONGS_FARGMENT_INDEX:
            // Positions outside 0 to 2 fall through to a songs fragment instead of returning null.
            default:
                songsFragment = SongsFragment.getInstanse();
                fragment = songsFragment;
                break;
        }
        
        return fragment;
    }

    public void refreshBookmarkList() {
        if(bookmarksFragment != null) {
            bookmarksFragment.refresh();
        }
    }

    public void refreshRadioList() {
        if(radioFragment != null) {
            radioFragment.refresh();
        }
    }

    public void refreshSongsList() {
        if(songsFragment != null) {
            songsFragment.refresh();
        }
    }

    public void reloadBookmarkListData() {
        if(bookmarksFragment != null) {
            bookmarksFragment.reloadListData();
        }
    }

    public void reloadRadioListData() {
        if(radioFragment != null) {
            radioFragment.reloadListData();
        }
    }

    public void reloadSongListData() {
        if(songsFragment != null ) {
            songsFragment.reloadListData();
        }
    }

    /**
     * Forwarded only to the radio fragment and ignored until that fragment exists.
     */
    public void setRadioListVisiblePosition(int position) {

        if(radioFragment != null ) {
            radioFragment.setRadioListVisiblePosition(position);
        }
    }

    private void printDebug (Object obj) {
    }
}
