/*
 * Declares what the fragments and the notification service ask of the hosting activity, which they
 * reach by casting getActivity() or MainActivity.getActivity(). List rows go out through openLink
 * and openContent, a chosen podcast through setCurrentTab and refreshTabs, and the meter switch
 * through startMeterThread and stopMeterThread.
 */
package com.telvenia.radioxdevel;

import android.app.Notification;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.telvenia.radioxdevel.model.ContentItem;

/** What the fragments ask of the hosting activity */
public interface MainCallbacks {
    int getCurrentPageIndex();

    Boolean hasBannerItems(String sender);

    void showContent(Fragment fragment, Boolean addToBackstack);

    void openContent(ContentItem contentItem, Boolean isNews);

    void showFragment(Fragment fragment);

    void openLink(String link);

    /**
     * Callers cast the result to the tab they expect, such as PlayFragment at
     * MainActivity.playerTabIndex.
     */
    Fragment getFragmentAt(int position);

    void setCurrentTab(int tabId);

    void refreshTabs();

    Boolean isAutoPlayEnabled();

    Boolean isMeterEnabled();

    Boolean hasAppId();

    Boolean isTablet();

    /** True when the config's feature list names the feature */
    Boolean hasFeature(String feature);

    void updateNotification();

    Notification buildNotification();

    void startMeterThread();

    void stopMeterThread();

    Boolean isPaused();

    void refreshFavoriteFragment();

    ViewPager getViewPager();
}
