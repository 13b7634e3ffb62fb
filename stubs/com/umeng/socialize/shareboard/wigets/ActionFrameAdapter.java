// Stand-in for the Umeng share SDK, which is not served: the adapter of cells a share board frame shows.
package com.umeng.socialize.shareboard.wigets;

import android.widget.BaseAdapter;

/** Gives one view per share board cell. */
public abstract class ActionFrameAdapter extends BaseAdapter {
}
