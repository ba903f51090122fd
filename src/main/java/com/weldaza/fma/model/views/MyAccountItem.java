package com.weldaza.fma.model.views;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of the My Account list: its data and the kind of row that shows it.
 *
 * @param <T> the type of the row's data
 */
public class MyAccountItem<T> {

    /**
     * Kinds of My Account row; the adapter uses the ordinal as the row's view type.
     */
    public enum MyAccountType {
        /**
         * Reordering constants changes the ordinals used as view types.
         */
        ClientInfo,
        BalanceInfo,
        AccountService
    }

    private T data;
    private MyAccountType type;

    /**
     * Wraps each element of the list in a row of the given type, in list order. A null list gives
     * an empty list.
     */
    public static <E> List<MyAccountItem<?>> createList(List<E> dataList, MyAccountType type) {
        // A new list on every call, so callers may add rows of other types to it.
        List<MyAccountItem<?>> items = new ArrayList<MyAccountItem<?>>();
        if (dataList != null) {
            for (E data : dataList) {
                // Typed by element, while the result holds wildcard rows so rows with different
                // data types can be mixed; null elements are wrapped too.
                MyAccountItem<E> item = new MyAccountItem<E>();
                item.setData(data);
                item.setType(type);
                items.add(item);
            }
        }
        return items;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public MyAccountType getType() {
        return type;
    }

    public void setType(MyAccountType type) {
        this.type = type;
    }
}
