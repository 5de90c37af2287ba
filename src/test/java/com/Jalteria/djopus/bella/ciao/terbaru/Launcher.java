package com.Jalteria.djopus.bella.ciao.terbaru;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric: the launcher activity as Android creates it, with
 * Android's part played for the services it starts and binds; prints what the screen lists.
 * Run: mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() {
        final Host host = new Host();
        // Made before the activity, so the activity's bind reaches this running instance.
        host.service(AudioCacheService.class);
        final Audioplayer_1603885347_e375018bd8 activity = Robolectric.buildActivity(Audioplayer_1603885347_e375018bd8.class).setup().get();
        // Runs the services the activity started, so the list is filled before it is printed.
        host.drain();
        // The list is taken to be the first child of the content view.
        final RecyclerView list = (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println(activity.getTitle() + ": " + ((GridLayoutManager) list.getLayoutManager()).getSpanCount() + " columns");
        for (int i = 0; i < list.getChildCount(); i++)
            System.out.println("  " + ((TextView) list.getChildAt(i)).getText());
    }
}
