/*
 * Hands every received broadcast intent unchanged to FavoritesService.enqueueWork, so the work is
 * done by that service rather than inside onReceive.
 */
package com.brivario.teams.favorites.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brivario.teams.favorites.service.FavoritesService;

public class MomentFavoritesReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        FavoritesService.enqueueWork(context, intent);
    }
}
