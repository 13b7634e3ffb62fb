package com.draterex.monkey.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.app.framework.log.NLog;
import com.app.framework.network.NetworkHelper;
import com.app.framework.notification.NotificationCenter;
import com.app.framework.notification.Subscriber;
import com.app.framework.notification.TopicSubscriber;
import com.draterex.base.http.JsonLoader;
import com.draterex.monkey.crawler.GoodsListEvent;
import com.draterex.monkey.crawler.GoodsListProvider;
import com.draterex.monkey.crawler.PostGoodsProvider;
import com.draterex.monkey.db.DraterexDBHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 同步 sku 后台服务
 */

public class SyncSkuService extends Service {

    public static final String ACTION = "com.draterex.monkey.service.SyncSkuService";
    private static final String TAG = SyncSkuService.class.getSimpleName();

    private JsonLoader mJsonLoader;
    private GoodsListProvider mJsonProvider;

    private DraterexDBHelper mDraterexDBHelper;

    /**
     * This flag is static, so it is shared by every instance. It keeps a second crawl from
     * starting while one waits or pages through the list.
     */
    private static boolean isCatchRunning = false;
    private Thread mCatchThread;
    private List<String> mPostGoods;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        NLog.e(TAG,"service onCreate");
        super.onCreate();
        mDraterexDBHelper = DraterexDBHelper.getInstance(getApplicationContext());
    }

    /**
     * A new provider is made for every run, so paging restarts at page 1 each time.
     */
    private void getGoodsIDFromService() {
        mJsonProvider = new GoodsListProvider();
        mJsonLoader = new JsonLoader(mJsonProvider);
        mJsonLoader.load();
        NotificationCenter.defaultCenter().subscribe(GoodsListEvent.class, mSubscriber);
    }

    private Subscriber<GoodsListEvent> mSubscriber = new Subscriber<GoodsListEvent>() {
        @Override
        public void onEvent(GoodsListEvent param) {
            // Each event triggers the next page only while Wi-Fi is on. Without Wi-Fi, no further
            // request is made and the crawl ends.
            if(param.hasNext) {
                if(NetworkHelper.sharedHelper().isWifiActive()) {
                    mJsonLoader.load();
                } else {
                    isCatchRunning = false;
                }
            } else {
                NLog.e(TAG,"结束");
                isCatchRunning = false;
                // After the last page, the stored rows are uploaded.
                postGoodsDataToService();
            }
        }
    };

    private void catchGoodsSKUFromHtml() {
        NLog.e(TAG,"+++++++Running:"+isCatchRunning);
        if(!isCatchRunning) {
            // The work runs off the main thread. It waits 20 seconds, uploads the stored rows,
            // then starts fetching the list; the flag is cleared when the list ends.
            isCatchRunning = true;
            mCatchThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    NLog.e(TAG, "running");
                    try {
                        Thread.sleep(20 * 1000);
                    } catch (InterruptedException e) {
                        // The service was destroyed while waiting.
                        return;
                    }
                    postGoodsDataToService();
                    getGoodsIDFromService();
                }
            });
            mCatchThread.start();
        }
    }
    private void postGoodsDataToService() {
        // One batch at a time: while one awaits its callback, mPostGoods holds its goods ids.
        if (mPostGoods == null && NetworkHelper.sharedHelper().isWifiActive()) {
            List<Map> ret = mDraterexDBHelper.queryListMap("select * from tb_goods", null);
            // An empty table ends the upload chain.
            if (ret.size() > 0) {
                mPostGoods = new ArrayList<>();
                JSONArray jsonArray = new JSONArray();
                NLog.e(TAG, "---要上传的总条数--:" + ret.size());
                // At most 50 rows go out per request. Each upload callback calls this method
                // again, so 120 rows go out as 50, 50 and 20.
                for (int i = 0; i < ret.size() && i < 50; i++) {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("goods_id", ret.get(i).get("goodsid").toString());
                        jsonObject.put("shop_id", ret.get(i).get("shopid").toString());
                        jsonObject.put("sku", ret.get(i).get("sku").toString());
                        jsonObject.put("offshelves", ret.get(i).get("offshelves").toString());
                        jsonObject.put("time", ret.get(i).get("time").toString());
                        jsonArray.put(jsonObject);
                        // The sent goods ids are kept so that only those rows are deleted once the
                        // upload succeeds.
                        mPostGoods.add(ret.get(i).get("goodsid").toString());
                        NLog.e(TAG, "数据" + jsonObject.toString());

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                NLog.e(TAG, jsonArray.toString());

                PostGoodsProvider mPostGoodsProvider = new PostGoodsProvider(jsonArray.toString());
                new JsonLoader(mPostGoodsProvider).load();
                // The listener below handles both outcomes of this upload.
                NotificationCenter.defaultCenter().subscribe("uploadCB", mUploadSubscriber);
            }
        }
    }

    private TopicSubscriber mUploadSubscriber = new TopicSubscriber() {
        @Override
        public void onEvent(String topic, Object param) {

            Boolean flag = (Boolean) param;
            if(flag) {
                NLog.e(TAG,"更新库存成功");
                if(mPostGoods != null && mPostGoods.size() > 0) {
                    // 删除本地已经提交到服务器的数据
                    NLog.e(TAG,"删除本地已经提交到服务器的数据");
                    for (int i = 0;i < mPostGoods.size();i++) {
                        // Rows are deleted by goodsid, so every row with that id is removed.
                        mDraterexDBHelper.delete("tb_goods", new String[]{"goodsid"}, new String[]{mPostGoods.get(i)});
                    }
                }
            }
            mPostGoods = null;
            // After success, the deletions shrink the table and the next batch goes out until it is
            // empty. After failure, the chain ends and the rows wait for the next crawl.
            if(flag) {
                postGoodsDataToService();
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NLog.e(TAG, "onStartCommand");
        // Crawling starts only on Wi-Fi. Without it the command does nothing.
        if(NetworkHelper.sharedHelper().isWifiActive()) {
            NLog.e(TAG, "WIFI------");
            catchGoodsSKUFromHtml();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        NLog.e(TAG, "onDestroy");
        // Both listeners are removed before the DB is closed, and any waiting or running crawl is
        // stopped.
        if(mCatchThread != null) {
            mCatchThread.interrupt();
        }
        isCatchRunning = false;
        NotificationCenter.defaultCenter().unsubscribe(GoodsListEvent.class, mSubscriber);
        NotificationCenter.defaultCenter().unsubscribe("uploadCB", mUploadSubscriber);
        if(mDraterexDBHelper != null) {
            mDraterexDBHelper.close();
        }
        if(mJsonLoader != null) {
            mJsonLoader.cancel();
        }

        super.onDestroy();
    }

}
