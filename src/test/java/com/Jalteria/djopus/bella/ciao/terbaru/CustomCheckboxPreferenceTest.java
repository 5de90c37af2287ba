/*
 * Checks that binding the checkbox preference to a row lifts the line limit of the row's
 * android.R.id.title view, and that binding it to a row without such a view ends without throwing.
 */
package com.Jalteria.djopus.bella.ciao.terbaru;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The checkbox preference, bound to a row as the preference list binds it.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {
    @Test
    public void boundTitleMayWrapAndARowWithoutTitleIsLeftAlone() {
        final Context context = RuntimeEnvironment.getApplication();
        final LinearLayout row = new LinearLayout(context);
        final TextView title = new TextView(context);
        // The android.R.id.title id is what marks this view as the row's title; the second bind
        // below uses a row that has no view with it.
        title.setId(android.R.id.title);
        row.addView(title);
        new CustomCheckboxPreference(context, null).onBindViewHolder(new PreferenceViewHolder(row));
        // Integer.MAX_VALUE is the TextView value for no line limit, so the bound title may wrap.
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());

        // Only the absence of an exception is checked here, this time with the one-argument
        // constructor.
        new CustomCheckboxPreference(context).onBindViewHolder(new PreferenceViewHolder(new LinearLayout(context)));
    }
}
