/*
 * Stand-in for the support library's preference-v7 CheckBoxPreference, which no registry here
 * serves: only the constructors and the row binding that CustomCheckboxPreference calls.
 */
package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class CheckBoxPreference {
    public CheckBoxPreference(Context context) {
        this(context, null);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * Every argument is ignored here; the library reads attributes from them.
     */
    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    }

    /**
     * Binds the row as the library's preference row does: its title stays on one line.
     */
    public void onBindViewHolder(PreferenceViewHolder holder) {
        final TextView titleView = (TextView) holder.findViewById(android.R.id.title);
        if (titleView != null) {
            titleView.setSingleLine(true);
        }
    }
}
