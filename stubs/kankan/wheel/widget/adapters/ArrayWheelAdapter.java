// Stand-in for the kankan android-wheel widget (not served): a wheel adapter over an array,
// showing each item's toString().
package kankan.wheel.widget.adapters;

import android.content.Context;

public class ArrayWheelAdapter<T> extends AbstractWheelTextAdapter {

    private final T[] items;

    public ArrayWheelAdapter(Context context, T[] items) {
        super(context);
        this.items = items;
    }

    @Override
    public CharSequence getItemText(int index) {
        if (index < 0 || index >= items.length) {
            return null;
        }
        T item = items[index];
        // A null item shows as "null" here; the library's adapter throws.
        return item instanceof CharSequence ? (CharSequence) item : String.valueOf(item);
    }

    @Override
    public int getItemsCount() {
        return items.length;
    }
}
