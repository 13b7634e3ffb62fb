/*
 * Async event carrying a GoodsInfo list, a hasNext flag, and an error code and message.
 */
package com.draterex.monkey.crawler;

import com.draterex.base.http.AsyncDataEvent;

import java.util.List;

public class GoodsListEvent extends AsyncDataEvent{

	public boolean hasNext;
	public List<GoodsInfo> goodsList;
	public String errMsg;//描述
	public int error;
}
