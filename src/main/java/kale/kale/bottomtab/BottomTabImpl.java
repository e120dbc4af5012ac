/*
 * Describes a checkable bottom tab with an id and a listener told of checked-state changes.
 */
package kale.kale.bottomtab;

import android.widget.Checkable;

public interface BottomTabImpl extends Checkable {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(BottomTabImpl button, boolean isChecked);
    }

    int getId();

    void setOnCheckedChangeWidgetListener(OnCheckedChangeListener listener);
}
