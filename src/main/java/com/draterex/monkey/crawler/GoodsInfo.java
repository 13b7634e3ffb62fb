/*
 * Carries one product's ids, its type code and its stored SKU JSON array.
 */
package com.draterex.monkey.crawler;

public class GoodsInfo {
	public String goods_id;
	public String shop_id;
	public String third_id;
	public String type;
	public String skuJson;//JSON格式
}
