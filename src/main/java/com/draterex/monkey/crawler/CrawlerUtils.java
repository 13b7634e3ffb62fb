/*
 * Fetches product pages over Jsoup, pulls stock and price per SKU out of the JSON embedded in
 * them, and merges that into the goods' stored SKU array. catchSkuFromHtml is the entry point: it
 * checks wifi, then picks the type "1" (HTML page) or type "2" (JSON response) parser by
 * GoodsInfo.type. Each parser either replaces the goods row in tb_goods and returns true, or
 * returns the row as a one-element JSON array string; false means nothing usable was found.
 * syncSingleGoods uses the second mode. The share methods scrape a type "1" page's title, main
 * pictures and detail-description pictures into ShareData.
 */
package com.draterex.monkey.crawler;

import android.text.TextUtils;

import com.app.framework.log.NLog;
import com.app.framework.network.NetworkHelper;
import com.draterex.monkey.SHContext;
import com.draterex.monkey.db.DraterexDBHelper;
import com.draterex.monkey.share.ShareData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class CrawlerUtils {
	
	/**
	 * Substrings that mark a type "1" detail link.
	 */
	public static final String ALI_DETAIL_KEY="m.1688.com/offer";
	public static final String ALI_DETAIL_KEY1="dj.1688.com/ci_bb";
	
	private static final String BASE_URL_ALI="http://detail.1688.com/offer/";
	private static final String BASE_URL_TAOBAO="http://hws.m.taobao.com/cache/wdetail/5.0/?ttid=2013@taobao_h5_1.0.0&exParams={}&id=";
	private static final String TAG=CrawlerUtils.class.getSimpleName();
	
	/**
     * 同步从网页获取sku和商品状态
     */
	public static Object catchSkuFromHtml(GoodsInfo goods,boolean storeDB){
		boolean wifi=NetworkHelper.sharedHelper().isWifiActive();
		// No request is made at all unless wifi is active.
		if(!wifi)return false;
		try{
			if(goods.type.equalsIgnoreCase("1"))//阿里
				return catchSkuFromHtmlAli(goods,storeDB);
			else if(goods.type.equalsIgnoreCase("2"))//淘宝
				return catchSkuFromHtmlTaobao(goods,storeDB);
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Returns null when the request fails with an IOException, and every caller checks for that.
	 * With json true, Jsoup accepts non-HTML content types such as JSON or script responses, which
	 * a plain get() rejects.
	 */
	private static Document getDocFromURL(String url,boolean json){
		Connection conn=Jsoup.connect(url);
        conn.header("User-Agent", "Mozilla/5.0 (X11; Linux x86_64; rv:32.0) Gecko/    20100101 Firefox/32.0");
        Document doc=null;
        try {
        	if(json)
        		doc = conn.ignoreContentType(true).get();
        	else
        		doc=conn.get();
		} catch (IOException e) {
			e.printStackTrace();
		}
        return doc;
	}
	
	/**
	 * Reads the page's inline script and its offline marker. With no marker and a script holding
	 * "iDetailData", the SKUs are merged and saved or returned as on-shelf. With the marker, the
	 * stored SKUs are saved or returned unchanged as off-shelf. With neither, the result is false.
	 */
	private static Object catchSkuFromHtmlAli(GoodsInfo goods,boolean storeDB) 
			throws Exception{
		DraterexDBHelper dbHelper=DraterexDBHelper.getInstance(SHContext.getInstance().getApplicationContext());
		
		NLog.e(TAG, BASE_URL_ALI+goods.third_id+".html");
		Document doc=getDocFromURL(BASE_URL_ALI+goods.third_id+".html",false);
		
		if(doc==null)return false;
		
		String jsonString="";
		// Only the first text/javascript script whose HTML contains "iDetailData" is kept, so
		// jsonString stays empty when no script has it.
		Elements es=doc.select("[type=text/javascript]");
		for(int i=0;i<es.size();i++){
			Element script=es.get(i);
			Elements tes=script.getAllElements();
			String data=tes.html();
			if(data.indexOf("iDetailData")>=0){
				jsonString=data;
				break;
			}
		}
	
		//获取商品是否上架
		es=doc.select("[class=widget-custom offerdetail_ditto_offline]");
		//表示已下架
		if(es.size()<=0&&!TextUtils.isEmpty(jsonString)){//未下架
		if(jsonString.indexOf("iDetailData")>=0){
			jsonString=jsonString.substring(jsonString.indexOf("iDetailData"));
			if(jsonString.indexOf(":")>-1){
				// The last '}' is dropped along with everything after it. Example:
				// "x={iDetailData:{"skuMap":{}}}" becomes "iDetailData:{"skuMap":{}}}" and then
				// "{"skuMap":{}}".
				jsonString=jsonString.substring(jsonString.indexOf(":")+1, jsonString.lastIndexOf("}"));
				try{
					JSONObject json=new JSONObject(jsonString);
					JSONObject skuMapJson=json.getJSONObject("skuMap");
					Iterator<String> it=skuMapJson.keys();
					JSONObject keyObj;
					// goods.skuJson must parse as a JSON array; otherwise the JSONException below
					// makes the result false.
					JSONArray skuOld=new JSONArray(goods.skuJson);
					String key;
					String[] keyArr;
					int count;
					boolean hasFound;
					String discountPrice,skuPrice;
					
					while(it.hasNext()){
						key=it.next();
						keyObj=skuMapJson.getJSONObject(key);
						// Entries without canBookCount are neither matched nor added, so no new
						// SKU is created without a stock count.
						if(!keyObj.has("canBookCount")){//如果不存在跳过
							continue;
						}
						count=keyObj.getInt("canBookCount");
						discountPrice=null;
						if(keyObj.has("discountPrice"))discountPrice=keyObj.getString("discountPrice");
						skuPrice=null;
						if(keyObj.has("price"))skuPrice=keyObj.getString("price");
						
						// Keys arrive with the separator still HTML-escaped: "Red&gt;XL" gives
						// prop1 "Red" and prop2 "XL"; a missing part becomes "".
						keyArr=key.split("&gt;");
						String prop1,prop2;
						if(keyArr.length>0)prop1=keyArr[0];else prop1="";
						if(keyArr.length>1)prop2=keyArr[1];else prop2="";
						
						hasFound=false;
						NLog.v(TAG, "查找SKU:"+prop1+","+prop2);
						// Matching is case-insensitive on prop1. prop2 must match too, except that
						// an empty page prop2 also matches a stored "均码". The first match wins,
						// and stored entries the page never mentions keep their old values.
						for(int i=0;i<skuOld.length();i++){
							JSONObject sku=skuOld.getJSONObject(i);
							if(prop1.equalsIgnoreCase(sku.getString("prop1"))){
								String tempProps2="";
								if(sku.has("prop2"))tempProps2=sku.getString("prop2");
								if(prop2.equalsIgnoreCase(tempProps2)||
										(prop2.length()==0&&tempProps2.equalsIgnoreCase("均码"))){//只有一个SKU
									NLog.v(TAG, "找到SKU:"+prop1+","+prop2+":"+sku.getInt("stock")+"--"+count);
									hasFound=true;
									if(count!=sku.getInt("stock")){
										sku.put("stock", count);
										NLog.v(TAG, "库存变化"+sku.toString());
									}
									// "found" marks entries confirmed by this fetch, whether
									// updated here or added below.
									sku.put("found", true);
									if(discountPrice!=null)sku.put("discountPrice", discountPrice);
									if(skuPrice!=null)sku.put("price", skuPrice);
									break;
								}
							}
						}
						// Unmatched page SKUs are appended with sku_id "0" because the page gives
						// no id for them.
						if(!hasFound){//表示新增
							JSONObject obj=new JSONObject();
							obj.put("prop1",prop1);
							obj.put("prop2", prop2);
							obj.put("sku_id", "0");
							obj.put("stock", count);
							obj.put("found", true);
							if(discountPrice!=null)obj.put("discountPrice", discountPrice);
							if(skuPrice!=null)obj.put("price", skuPrice);
							skuOld.put(obj);
							NLog.v(TAG, "新增SKU:"+obj.toString());
						}
					}
					NLog.e(TAG, "阿里变更数据;"+skuOld.toString());
					// discountPrice is reused here for the item-level value, replacing the last
					// SKU's price.
					String priceRange="";discountPrice="";
					if(json.has("priceRange"))priceRange=json.getString("priceRange");
					if(json.has("discountPrice"))discountPrice=json.getString("discountPrice");
					if(storeDB){
						// The time column holds Unix seconds as a string, and offshelves "0" marks
						// the item as still on sale.
						dbHelper.replace("tb_goods", 
								new String[]{"goodsid","thirdid","sku","type","time","shopid","offshelves","priceRange","discountPrice"},
								new String[]{goods.goods_id,goods.third_id,skuOld.toString(),goods.type,(System.currentTimeMillis()/1000)+"",goods.shop_id,"0",priceRange,discountPrice});
						return true;
					}else{
						JSONArray jsonArray=new JSONArray();
						JSONObject jsonObject=new JSONObject();
						jsonObject.put("goods_id", goods.goods_id);
						jsonObject.put("shop_id", goods.shop_id);
						jsonObject.put("sku", skuOld.toString());
						jsonObject.put("offshelves", "0");
						jsonObject.put("priceRange", priceRange);
						jsonObject.put("discountPrice", discountPrice);
						jsonObject.put("time", System.currentTimeMillis() / 1000 + "");
						jsonArray.put(jsonObject);
						NLog.e(TAG, "单品数据"+jsonArray.toString());
						return jsonArray.toString();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					return false;
				}
			}
			// Reached when no ':' follows "iDetailData"; it reports success without writing
			// anything.
			return true;
		}
		}else if(es.size()>0){
			NLog.e(TAG, "宝贝不存在");
			if(storeDB){
				dbHelper.replace("tb_goods", 
						new String[]{"goodsid","thirdid","sku","type","time","shopid","offshelves"},
						new String[]{goods.goods_id,goods.third_id,goods.skuJson,goods.type,(System.currentTimeMillis()/1000)+"",goods.shop_id,"1"});
				return true;
			}else{
				JSONArray jsonArray=new JSONArray();
				JSONObject jsonObject=new JSONObject();
				jsonObject.put("goods_id", goods.goods_id);
				jsonObject.put("shop_id", goods.shop_id);
				jsonObject.put("sku", goods.skuJson);
				jsonObject.put("offshelves", "1");
				jsonObject.put("time", System.currentTimeMillis() / 1000 + "");
				jsonArray.put(jsonObject);
				NLog.e(TAG, "单品数据"+jsonArray.toString());
				return jsonArray.toString();
			}
		}
		return false;
	}
	
	//返回值前者是库存，后者是价格
	private static Map<String,String> getQuantityByTaobao(JSONObject obj){
		Map<String,String> quantityMap=new HashMap<>();
		try {
			JSONObject skuModel=obj.getJSONObject("skuModel");
			JSONObject skus = skuModel.getJSONObject("skus");
			Iterator<String> it=skus.keys();
			String key,skuPrice;
			JSONObject keyObj;
			while(it.hasNext()){
				key=it.next();
				keyObj=skus.getJSONObject(key);
				
				JSONArray priceArr=keyObj.getJSONArray("priceUnits");
				skuPrice="";
				if(priceArr.length()>0){
					skuPrice=priceArr.getJSONObject(0).getString("price");
				}
				quantityMap.put(key, keyObj.getString("quantity")+";"+skuPrice);
				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return quantityMap;
	}
	
	/**
	 * Fetches the type "2" JSON response, maps value ids to names, turns each ppathIdmap key into
	 * prop1/prop2, and merges stock and price from the apiStack data into the stored SKUs.
	 * Off-shelf status comes from buySupport or from the not-found text. Any JSONException gives
	 * false.
	 */
	private static Object catchSkuFromHtmlTaobao(GoodsInfo goods,boolean storeDB) 
			throws Exception{
		DraterexDBHelper dbHelper=DraterexDBHelper.getInstance(SHContext.getInstance().getApplicationContext());
		
		NLog.e(TAG, BASE_URL_TAOBAO+goods.third_id);
		Document doc=getDocFromURL(BASE_URL_TAOBAO+goods.third_id,true);
		
		if(doc==null||TextUtils.isEmpty(doc.toString()))return false;

		// The not-found text is searched for anywhere in the response, before any JSON parsing,
		// and leads to the same unchanged-SKU, offshelves "1" result as the type "1" path.
		if(doc.toString().indexOf("宝贝不存在")!=-1){
			NLog.e(TAG, "宝贝不存在");
			if(storeDB){
				dbHelper.replace("tb_goods", 
						new String[]{"goodsid","thirdid","sku","type","time","shopid","offshelves"},
						new String[]{goods.goods_id,goods.third_id,goods.skuJson,goods.type,(System.currentTimeMillis()/1000)+"",goods.shop_id,"1"});
				return true;
			}else{
				JSONArray jsonArray=new JSONArray();
				JSONObject jsonObject=new JSONObject();
				jsonObject.put("goods_id", goods.goods_id);
				jsonObject.put("shop_id", goods.shop_id);
				jsonObject.put("sku", goods.skuJson);
				jsonObject.put("offshelves", "1");
				jsonObject.put("time", System.currentTimeMillis() / 1000 + "");
				jsonArray.put(jsonObject);
				NLog.e(TAG, "单品数据"+jsonArray.toString());
				return jsonArray.toString();
			}
		}
		
		try {
			JSONObject json = new JSONObject(doc.body().text());
			JSONObject dataObj=json.getJSONObject("data");
			JSONObject extrasObj=dataObj.getJSONObject("extras");
			String defDynJson=extrasObj.getString("defDyn");
			//defDyn不是合法JSON时抛出异常
			new JSONObject(defDynJson);
			
			JSONObject skuModelObj=dataObj.getJSONObject("skuModel");
			JSONArray skuPropsArr=skuModelObj.getJSONArray("skuProps");
			JSONObject ppathIdmapObj=skuModelObj.getJSONObject("ppathIdmap");
			JSONArray apiStackArr=dataObj.getJSONArray("apiStack");
			String valueJson=apiStackArr.getJSONObject(0).getString("value");
			JSONObject valueJsonObj=new JSONObject(valueJson);
			
			Map<String,String> keyNameMap=new HashMap<>();
			for(int i=0;i<skuPropsArr.length();i++){
				JSONObject itemObj=skuPropsArr.getJSONObject(i);
				// With two or more props, the first two are read in swapped order. All names go
				// into one map keyed by valueId, so the order only decides which name is kept when
				// a valueId repeats.
				if(skuPropsArr.length()>=2){
					if(i==0){
						itemObj=skuPropsArr.getJSONObject(1);
					}else if(i==1){
						itemObj=skuPropsArr.getJSONObject(0);
					}
				}
				JSONArray valuesArr=itemObj.getJSONArray("values");
				for(int j=0;j<valuesArr.length();j++){
					String name=valuesArr.getJSONObject(j).getString("name");
					keyNameMap.put(valuesArr.getJSONObject(j).getString("valueId"), name);
				}
			}
			
			//返回值前者是库存，后者是价格
			Map<String,String> quantityMap=getQuantityByTaobao(valueJsonObj.getJSONObject("data"));
			Iterator<String> it=ppathIdmapObj.keys();
			JSONArray skuOld=new JSONArray(goods.skuJson);
			String key;
			String[] keyArr,tempArr,tempArr1;
			int count;
			String price;
			boolean hasFound;
			String prop1,prop2,taobaoSkuID;
			while(it.hasNext()){
				prop1="";prop2="";
				key=it.next();
				// Keys look like "p1:a" or "p1:a;p2:b". With two parts, the first part's name
				// becomes prop2 and the second's prop1, so "p1:a;p2:b" gives prop1 = name(b) and
				// prop2 = name(a). Keys with three or more parts leave both props empty. A part
				// without ':' throws, and catchSkuFromHtml turns that into false.
				keyArr=key.split(";");
				if(keyArr.length==1){//只有一个
					tempArr=keyArr[0].split(":");
					if(keyNameMap.containsKey(tempArr[1]))
						prop1=keyNameMap.get(tempArr[1]);
					else prop1="";
					prop2="";
				}else if(keyArr.length==2){//有两个
					tempArr=keyArr[0].split(":");
					if(keyNameMap.containsKey(tempArr[1]))
						prop2=keyNameMap.get(tempArr[1]);
					else prop2="";
					tempArr1=keyArr[1].split(":");
					if(keyNameMap.containsKey(tempArr1[1]))
						prop1=keyNameMap.get(tempArr1[1]);
					else prop1="";
				}
				
				taobaoSkuID=ppathIdmapObj.getString(key);
				// SKUs with no quantity entry are skipped, so they neither update nor add
				// anything.
				if(quantityMap.containsKey(taobaoSkuID)){
					tempArr=quantityMap.get(taobaoSkuID).split(";");
					// A quantity that is not an integer throws NumberFormatException, which
					// catchSkuFromHtml also turns into false.
					count=Integer.parseInt(tempArr[0]);
					price="";
					if(tempArr.length>1)price=tempArr[1];
					hasFound=false;
					NLog.v(TAG, "查找SKU:"+prop1+","+prop2);
					for(int i=0;i<skuOld.length();i++){
						JSONObject sku=skuOld.getJSONObject(i);
						if(prop1.equalsIgnoreCase(sku.getString("prop1"))){
							String tempProps2="";
							if(sku.has("prop2"))tempProps2=sku.getString("prop2");
							if(prop2.equalsIgnoreCase(tempProps2)||
									(prop2.length()==0&&tempProps2.equalsIgnoreCase("均码"))){//只有一个SKU
								NLog.v(TAG, "找到SKU:"+prop1+","+prop2+":"+sku.getInt("stock")+"--"+count+"--"+price);
								hasFound=true;
								if(count!=sku.getInt("stock")){
									sku.put("stock", count);
									NLog.v(TAG, "库存变化"+sku.toString());
								}
								// The same price, possibly empty, overwrites both discountPrice
								// and price.
								sku.put("discountPrice", price);
								sku.put("price", price);
								sku.put("found", true);
								break;
							}
						}
					}
					if(!hasFound){//表示新增
						JSONObject obj=new JSONObject();
						obj.put("prop1",prop1);
						obj.put("prop2", prop2);
						obj.put("sku_id", "0");
						obj.put("stock", count);
						obj.put("discountPrice", price);
						obj.put("price", price);
						obj.put("found", true);
						skuOld.put(obj);
						NLog.v(TAG, "新增SKU:"+obj.toString());
					}
				}
			}
			NLog.v(TAG, "淘宝变更数据;"+skuOld.toString());
			// Defaults to on sale; only a buySupport string equal to "false" (ignoring case) marks
			// the item off-shelf.
			String offshelves="0";
			JSONObject itemControl=valueJsonObj.getJSONObject("data").getJSONObject("itemControl");
			if(itemControl.has("unitControl")){
				JSONObject unitControl=itemControl.getJSONObject("unitControl");
				if(unitControl.has("buySupport")){
					String buySupport=unitControl.getString("buySupport");
					if(buySupport.equalsIgnoreCase("false"))offshelves="1";else offshelves="0";
				}
			}
			if(storeDB){
				dbHelper.replace("tb_goods", 
					new String[]{"goodsid","thirdid","sku","type","time","shopid","offshelves"},
					new String[]{goods.goods_id,goods.third_id,skuOld.toString(),goods.type,(System.currentTimeMillis()/1000)+"",goods.shop_id,offshelves});
				return true;
			}else{
				JSONArray jsonArray=new JSONArray();
				JSONObject jsonObject=new JSONObject();
				jsonObject.put("goods_id", goods.goods_id);
				jsonObject.put("shop_id", goods.shop_id);
				jsonObject.put("sku", skuOld.toString());
				jsonObject.put("offshelves",offshelves);
				jsonObject.put("time", (System.currentTimeMillis()/1000)+"");
				jsonArray.put(jsonObject);
				NLog.e(TAG, "单品数据"+jsonArray.toString());
				return jsonArray.toString();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Returns the JSON array string from catchSkuFromHtml's non-storing mode, and null for every
	 * Boolean result, including no wifi or a failure.
	 */
	public static String syncSingleGoods(GoodsInfo goods){
		Object obj=catchSkuFromHtml(goods, false);
		String json=null;
		if(obj instanceof String){
			json=(String)obj;
		}
		return json;
	}
	
	/**
	 * Builds ShareData from a type "1" detail page: the title, the main pictures, and the
	 * description pictures fetched by a second request. Returns null only when the first fetch
	 * fails.
	 */
	public static ShareData catchGoodsForShareAli(String goods_id){
		NLog.v(TAG, BASE_URL_ALI+goods_id+".html");
		Document doc=getDocFromURL(BASE_URL_ALI+goods_id+".html",false);
		
		if(doc==null)
			return null;
		
		String title=getTitleAli(doc);
		NLog.e(TAG, title);
		
		List<String> mainPic= getMainPicAli(doc);
		
		List<String> detailPic=getGoodsDetailImgAli(doc);
		
		ShareData shareData=new ShareData();
		shareData.title=title;
		shareData.goods_imgs_source=mainPic;
		shareData.detail_imgs=detailPic;
		return shareData;
		
	}
	
	public static ShareData catchGoodsForShareTaobao(String goods_id){
		return null;
	}
	
	/**
	 * Dispatches on the same "1"/"2" type codes as catchSkuFromHtml, and returns null for any
	 * other code.
	 */
	public static ShareData catchGoodsForShare(String type,String goods_id){
		switch(type){
		case "1":
			return catchGoodsForShareAli(goods_id);
		case "2":
			return catchGoodsForShareTaobao(goods_id);
		}
		return null;
	}
	
	/**
	 * [class=...] matches the whole class attribute exactly, so an element with extra classes is
	 * not picked up. The second selector is tried only when the first gives empty text.
	 */
	private static String getTitleAli(Document doc){
		Elements hEle=doc.select("[class=mod-detail-title]").select("h1");
		String title=hEle.text();
		if(TextUtils.isEmpty(title)){
			title=doc.select("[class=mod-detail-hd]").select("h1").text();
		}
		return title;
	}
	
	/**
	 * Each li carries a data-imgs JSON object whose "original" URL is collected. The first entry
	 * that fails to parse ends the loop, and the URLs already added are still returned.
	 */
	public static List<String> getMainPicAli(Document doc){
		List<String> goodsImageList=new ArrayList<>();
		try{
			Elements imgEle=doc.select("[class=tab-content-container]").select("li");
			for(int i=0;i<imgEle.size();i++)
			{
				String data=imgEle.get(i).attr("data-imgs");
				NLog.e(TAG, data);
				JSONObject jsonObj=new JSONObject(data);
				goodsImageList.add(jsonObj.get("original").toString());
			}
		}catch(Exception e){
			
		}
		return goodsImageList;
	}
	
	
	public static List<String> getGoodsDetailImgAli(Document doc) {

		// The description lives at a separate URL held in this container's data-tfs-url attribute.
		String data_url = doc.getElementById("desc-lazyload-container").attr(
				"data-tfs-url");
		NLog.e(TAG, "url:" + data_url);

		List<String> goodsImageList=new ArrayList<>();
		// The description response is script text rather than HTML, so it is fetched with
		// content-type checks off.
		Document detailDoc=getDocFromURL(data_url,true);
		
		if(detailDoc!=null&&!TextUtils.isEmpty(detailDoc.toString())){
			NLog.e(TAG, "doc:"+detailDoc.toString());
			String detailJson=null;
			String detailHtml=detailDoc.body().html();
			NLog.e(TAG, "detailHtml:"+detailHtml);
			// Two response shapes are handled. With "offer_details=", the text between the first
			// ':"' and the last '"' is taken. With "desc=", the text between the first "='" and
			// the last "'" is taken. A marker at position 0 is not accepted.
			if(detailHtml.indexOf("offer_details=")>0){
				detailJson=detailHtml.substring(detailHtml.indexOf(":\"")+2,detailHtml.lastIndexOf("\""));
				NLog.e(TAG, detailJson);
			}else if(detailHtml.indexOf("desc=")>0){
				detailJson=detailHtml.substring(detailHtml.indexOf("='")+2,detailHtml.lastIndexOf("'"));
				NLog.e(TAG, detailJson);
			}
			
			if(detailJson!=null){
				// The cut-out string is HTML whose quotes are still backslash-escaped, so an
				// attribute like src=\"x.jpg\" comes back as \"x.jpg\" and is stored as x.jpg.
				Document detailDoc1=Jsoup.parse(detailJson);
				Elements imgs=detailDoc1.select("img");
				for(int i=0;i<imgs.size();i++){
					Element img=imgs.get(i);
					String src=img.attr("src");
					NLog.e(TAG, "img:"+src.replace("\\\"", ""));
					if(!TextUtils.isEmpty(src))goodsImageList.add(src.replace("\\\"", ""));
				}
			}
		}else NLog.e(TAG, "no data");

		return goodsImageList;
	}
}
