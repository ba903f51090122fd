// Stand-in for the kankan android-wheel widget (not served): gives a wheel its item count and
// the view of each item.
package kankan.wheel.widget.adapters;

import android.view.View;
import android.view.ViewGroup;

/**
 * Lacks the library's empty-item and data-set-observer methods.
 */
public interface WheelViewAdapter {

    int getItemsCount();

    View getItem(int index, View convertView, ViewGroup parent);
}
