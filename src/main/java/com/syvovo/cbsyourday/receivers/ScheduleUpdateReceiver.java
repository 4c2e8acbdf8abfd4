/*
 * Updates MainActivity's menu after a successful schedule update broadcast. The watch-live action
 * is shown only when the selected city has a live video station, and the menu adapter is told to
 * reload its data. The Menu and adapter come from the constructor, and intents with any other
 * action are ignored.
 */
package com.syvovo.cbsyourday.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.syvovo.cbsyourday.SyvoVoApplication;
import com.syvovo.cbsyourday.R;
import com.syvovo.cbsyourday.activities.MainActivity;

/**
 * Broadcast receiver that responds to refresh service update broadcast
 */
public class ScheduleUpdateReceiver extends BroadcastReceiver
{
    /**
     * Either reference may be null; onReceive then skips the matching step instead of failing.
     */
    private Menu mMenu;
    private MainActivity.MenuAdapter mAdapter;

    public ScheduleUpdateReceiver(Menu menu, MainActivity.MenuAdapter adapter)
    {
        mMenu = menu;
        mAdapter = adapter;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if ("localbroadcast.schedule_update_success".equals(intent.getAction()))
        {
            if (mMenu != null)
            {
                MenuItem watchLiveItem = mMenu.findItem(R.id.action_watch);
                if (SyvoVoApplication.getMarket().getSelectedCity().hasLiveVideoStation())
                {
                    watchLiveItem.setVisible(true);
                }
                else
                {
                    watchLiveItem.setVisible(false);
                }
            }
            if (mAdapter != null)
            {
                mAdapter.getNewMenuData();
            }
        }
    }
}
