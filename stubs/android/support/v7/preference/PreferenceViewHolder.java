/*
 * Stand-in for the support library's preference-v7 PreferenceViewHolder, which no registry here
 * serves: the row's views, looked up by id.
 */
package android.support.v7.preference;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class PreferenceViewHolder extends RecyclerView.ViewHolder {
    public PreferenceViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Searches on every call, unlike the library, which caches found views.
     */
    public View findViewById(int id) {
        return itemView.findViewById(id);
    }
}
