/*
 * Supplies a ViewPager with a growing list of TimerFragment pages, one timer per page. Pages are
 * created only by addPage, and the adapter ignores saved pager state. Removing a page shifts the
 * timers of the later pages forward and discards the last fragment. getItemPosition tells the
 * pager which fragments are gone. Lookups by fragment or by timer id map back to page indexes.
 */
package com.quavonex.androidtimer.adapters;

import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.quavonex.fragments.TimerFragment;

import java.util.ArrayList;

public class TimerPagerAdapter extends FragmentStatePagerAdapter {

    private ArrayList<TimerFragment> timerFragments;

    int idCounter = 0;

    public TimerPagerAdapter(FragmentManager fm) {
        super(fm);
        timerFragments = new ArrayList<TimerFragment>();
    }

    @Override
    public TimerFragment getItem(int position) {
        return timerFragments.get(position);
    }

    @Override
    public int getCount() {
        return timerFragments.size();
    }

    public TimerFragment addPage() {
        // The new fragment gets the page count plus one, e.g. 3 when two pages exist.
        TimerFragment toAdd = TimerFragment.newInstance(getCount() + 1);
        Log.d("mAdapter", "addPage" + toAdd);
        timerFragments.add(toAdd);
        notifyDataSetChanged();
        return toAdd;
    }

    /**
     * Does nothing, so the pages the superclass saved are not brought back and the page list is
     * rebuilt only through addPage.
     */
    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        return;
    }

    @Override
    public int getItemPosition(Object object) {
        if (timerFragments.indexOf(object) == -1) {
            return POSITION_NONE;
        } else {
            return POSITION_UNCHANGED;
        }
    }

    /**
     * Fragment objects stay in place and their contents move, e.g. removing 0 from pages A, B, C
     * gives A B's timer, B C's timer, and drops C. A page that is not configured passes on only
     * its label.
     */
    public void removeItem(int position, FragmentManager fm) {
        Log.d("mAdapter", "removeItem" + position);
        synchronized (timerFragments) {
            // shift the timers of all following pages one page to the front
            for (int i = position; i < timerFragments.size()-1; i++) {
                if (timerFragments.get(i+1).isConfigured()) {
                    timerFragments.get(i).setTimer(timerFragments.get(i+1).getTimer());
                } else {
                    timerFragments.get(i).resetToNotConfiguredState();
                    timerFragments.get(i).setLabel(timerFragments.get(i+1).getLabel());
                }
            }
            // Detaches and removes the now-redundant last fragment in one transaction, then drops
            // it from the list.
            FragmentTransaction beginTransaction = fm.beginTransaction();
            beginTransaction.detach(timerFragments.get(timerFragments.size()-1));
            beginTransaction.remove(timerFragments.get(timerFragments.size()-1));
            beginTransaction.commitAllowingStateLoss();
            timerFragments.remove(timerFragments.size()-1);
        }
    }

    public int _internalGetFragmentPosition(TimerFragment timerFragment) {
        return timerFragments.indexOf(timerFragment);
    }

    /**
     * Linear scan by timer id that returns the first matching page index, or -1 if none matches.
     */
    public int _internalGetFragmentPositionByTimerId(int timerIdToFind) {
        synchronized (timerFragments) {
            for (int i = 0; i < timerFragments.size(); i++) {
                if (timerFragments.get(i).getTimer().getID() == timerIdToFind) {
                    return i;
                }
            }
        }
        return -1;
    }
}
