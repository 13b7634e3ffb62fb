/*
 * Sets a GridView's or ListView's layout height to the sum of its items' natural heights, by
 * inflating each needed item through the adapter and measuring it unconstrained. This lets the
 * whole list sit inside a scrolling parent. A missing adapter leaves the view untouched.
 */
package com.draterex.base.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Sizes a grid or list to show all its rows, as it sits inside a scroll view.
 */
public class Utility {

    public static void setGridViewHeightBasedOnChildren(GridView gridView) {
        ListAdapter adapter = gridView.getAdapter();
        if (adapter == null) {
            return;
        }
        // getNumColumns() can be -1 (AUTO_FIT) before layout; max(1, …) keeps the step positive so
        // the loop ends. Only the first item of each row is measured. For example, 7 items in 3
        // columns measures items 0, 3 and 6.
        int columns = Math.max(1, gridView.getNumColumns());
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i += columns) {
            height += measuredHeight(adapter.getView(i, null, gridView));
        }
        setHeight(gridView, height);
    }

    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            height += measuredHeight(adapter.getView(i, null, listView));
        }
        // Dividers sit only between items: n items have n-1 dividers, and 0 items give 0 rather
        // than -1.
        height += listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
        setHeight(listView, height);
    }

    private static int measuredHeight(View item) {
        // Unspecified specs let each item take its natural height, whatever width the real list
        // will give it.
        item.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return item.getMeasuredHeight();
    }

    private static void setHeight(View view, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Expects the view to have layout params already, as a view placed in a layout does.
        params.height = height;
        view.setLayoutParams(params);
    }
}
