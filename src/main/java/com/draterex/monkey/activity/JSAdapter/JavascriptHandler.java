/*
 * Bridges a web page shown in WebviewActivity to native sharing, payment, upload and goods-sync
 * features. JavaScript calls appclienShare with a numeric type and a data string. The call is
 * posted to mHandler, which passes it to shareEX only while the activity's current URL lies under
 * UrlConfig's base URL; shareEX's switch then routes it to a helper or to the CallBack the
 * activity supplied. Share boards report taps to two listeners, and both read the shared
 * mMulShareData field. Multi-image timeline sharing caches images on disk and counts pending
 * downloads in mShareDataWechat, sharing when the count reaches zero; Alipay results also come
 * back through mHandler.
 */
package com.draterex.monkey.activity.JSAdapter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.app.framework.log.NLog;
import com.app.framework.notification.NotificationCenter;
import com.app.framework.util.PrefsUtils;
import com.tcl.common.imageloader.core.ImageLoader;
import com.tcl.common.imageloader.core.assist.FailReason;
import com.tcl.common.imageloader.core.listener.ImageLoadingListener;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.draterex.base.http.JsonLoader;
import com.draterex.base.utils.CRequest;
import com.draterex.base.utils.DirType;
import com.draterex.monkey.SHContext;
import com.draterex.monkey.UrlConfig;
import com.draterex.monkey.activity.GalleryUrlActivity;
import com.draterex.monkey.activity.WebviewActivity;
import com.draterex.monkey.common.PayResult;
import com.draterex.monkey.crawler.CrawlerUtils;
import com.draterex.monkey.crawler.GoodsInfo;
import com.draterex.monkey.crawler.PostGoodsProvider;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.shareboard.SnsPlatform;
import com.umeng.socialize.utils.ShareBoardlistener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JavascriptHandler
{
    private static final String TAG = JavascriptHandler.class.getSimpleName();

    /**
     * A weak reference, so this handler does not keep the activity from being garbage-collected.
     */
    private WeakReference<WebviewActivity> mContext;
    private CallBack mCallBack;
    /**
     * Static and replaced by every constructor call, so the client belongs to the most recently
     * built handler; wxPay sends through it.
     */
    public static IWXAPI WXapi;    //static代表全局变量

    /**
     * Time in milliseconds of the last accepted type 1 share; it starts at 0, so the first call
     * always passes the throttle.
     */
    private long timestamp;

    /**
     * Binds a new WeChat API client to this activity and stores it in the static WXapi, replacing
     * any earlier client.
     */
    public JavascriptHandler(WebviewActivity context, CallBack callBack)
    {
        mContext = new WeakReference<>(context);
        mCallBack = callBack;

        WXapi = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID");
    }

    /**
     * Holds the loader from the latest goods sync; each sync thread overwrites it.
     */
    private JsonLoader mJsonLoader;

    /**
     * Message code for payment results; codes 0 and 1 are used for finished image downloads and
     * bridge calls.
     */
    private static final int SDK_PAY_FLAG = 2;
    /**
     * Built with no Looper argument, so it handles messages on the thread that constructed this
     * object; bridge calls, download results and payment results all reach shareEX or the share
     * code through it on that one thread.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                // One message arrives per download that finished, failed or was cancelled.
                // Example: two pending loads count 2, then 1, then 0, and the share runs. A null
                // mShareDataWechat means the share already ran, so late messages are dropped.
                case 0:
                    if (mShareDataWechat != null)
                    {
                        mShareDataWechat.downloadImgNum--;
                        if (mShareDataWechat.downloadImgNum == 0)
                            shareMultiImgToWechatFriends(mShareDataWechat);
                    }
                    break;
                // arg1 carries the type parsed in appclienShare and obj carries the raw data
                // string.
                case 1:
                    // Only the shop's own pages may use the bridge.
                    if (mContext.get().mCurURL.startsWith(UrlConfig.getBaseURL() + "/"))
                        shareEX(msg.arg1, (String) msg.obj);
                    break;
                // Status "9000" publishes "pay" with "1", "8000" publishes nothing, and any other
                // status, including null, publishes "0".
                case SDK_PAY_FLAG:
                    PayResult payResult = new PayResult((String) msg.obj);
                    payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    if (TextUtils.equals(resultStatus, "9000"))
                    {
                        NotificationCenter.defaultCenter().publish("pay", "1");
                    } else if (!TextUtils.equals(resultStatus, "8000"))
                    {
                        NotificationCenter.defaultCenter().publish("pay", "0");
                    }

                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Strips the last extension: "123.html" gives "123", "a.b.c" gives "a.b", "abc" with no dot is
     * returned unchanged, and null or "" come back as given.
     */
    public static String getFileNameNoEx(String filename)
    {
        if ((filename != null) && (filename.length() > 0))
        {
            int dot = filename.lastIndexOf('.');
            if ((dot > -1) && (dot < (filename.length())))
            {
                return filename.substring(0, dot);
            }
        }
        return filename;
    }


    private void catchAliShareGoods()
    {
    }


    private UMShareListener umShareListener = new UMShareListener()
    {
        @Override
        public void onResult(SHARE_MEDIA platform)
        {
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t)
        {
        }

        @Override
        public void onCancel(SHARE_MEDIA platform)
        {
        }
    };

    /**
     * Handles taps on boards opened by showShareSelect. The refresh and settings buttons work in
     * every case. Other buttons need mMulShareData; without it, only share_wx_ex does anything.
     */
    private ShareBoardlistener shareBoardlistener = new ShareBoardlistener()
    {
        @Override
        public void onclick(SnsPlatform snsPlatform, SHARE_MEDIA share_media)
        {
            if (snsPlatform.mKeyword.equals("share_refresh"))
            {
                mCallBack.reloadURL();
            } else if (snsPlatform.mKeyword.equals("logout"))
            {
                mCallBack.gotoSettingView();
            } else
            {
                // mMulShareData holds the JSON from showShareSelect here. A missing title, cover,
                // link or desc key throws JSONException, which is printed, and the tap does
                // nothing.
                if (mMulShareData != null)
                {
                    try
                    {
                        JSONObject obj = new JSONObject(mMulShareData);
                        String title = obj.get("title").toString();
                        String cover = obj.get("cover").toString();
                        String link = obj.get("link").toString();
                        String desc = obj.get("desc").toString();
                        UMImage img = new UMImage(mContext.get(), cover);
                        NLog.e(TAG, "link-------" + cover);
                        // Platform buttons from setDisplayList share title, description, cover and
                        // link straight through the share SDK. Custom buttons are matched by
                        // keyword below.
                        if (share_media != null)
                        {
                            new ShareAction(mContext.get()).setPlatform(share_media).withText(desc).withMedia(img).withTitle(title).withTargetUrl(link).setCallback(umShareListener).share();
                        } else
                        {
                            if (snsPlatform.mKeyword.equals("share_wx_ex"))
                            {
                                // share_mul_url, shop_id and goods_id are only read for this
                                // button, so the other buttons work without them.
                                String mul_share_url = obj.get("share_mul_url").toString();
                                int shop_id = Integer.parseInt(obj.get("shop_id").toString());
                                int goods_id = Integer.parseInt(obj.get("goods_id").toString());
                                mCallBack.jumpToURL(mul_share_url, shop_id, goods_id, null);
                            } else if (snsPlatform.mKeyword.equals("share_url"))
                            {
                                WebviewActivity activity = mContext.get();
                                ClipboardManager myClipboard;
                                // Copies the link to the clipboard and confirms with a long toast.
                                myClipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData myClip = ClipData.newPlainText("text", link);
                                myClipboard.setPrimaryClip(myClip);
                                Toast.makeText(mContext.get().getApplicationContext(), "已复制到剪切板", Toast.LENGTH_LONG).show();
                            } else if (snsPlatform.mKeyword.equals("share_refresh"))
                                mCallBack.reloadURL();
                        }
                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                } else
                {
                    if (snsPlatform.mKeyword.equals("share_wx_ex"))
                    {
                        // On an offer page the goods id is the last path segment without
                        // extension. Example: ".../offer/123.html" splits to "123.html" and
                        // jumpToURL gets shop 1, goods 0 and third id "123".
                        if (mContext.get().mCurURL.contains("m.1688.com/offer"))
                        {
                            String[] htmlPathArr = mContext.get().mCurURL.split("/");
                            String third_id = getFileNameNoEx(htmlPathArr[htmlPathArr.length - 1]);
                            mCallBack.jumpToURL(null, 1, 0, third_id);
                        } else
                            mCallBack.jumpToURL(null, 0, 0, null);
                    } else
                        Toast.makeText(mContext.get().getApplicationContext(), "分享数据失败，请重试", Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * Holds the JSON set by showShareSelect or the page URL set by showShareHtml; each listener
     * reads it in its own format.
     */
    private String mMulShareData = null;
    /**
     * Handles the single button from showShareHtml, treating mMulShareData as a URL. Offer and
     * "dj.1688.com/ci_bb" links jump with shop 1 and a third id. Any other link jumps with numeric
     * shop_id and goods_id taken from the link.
     */
    private ShareBoardlistener shareBoardHtmllistener = new ShareBoardlistener()
    {
        @Override
        public void onclick(SnsPlatform snsPlatform, SHARE_MEDIA share_media)
        {
            String link = mMulShareData;
            try
            {
                if (link != null)
                {
                    if (mMulShareData.contains("m.1688.com/offer"))
                    {
                        // Same rule as the offer branch in shareBoardlistener: the last path
                        // segment without extension becomes the third id.
                        String[] htmlPathArr = mMulShareData.split("/");
                        String third_id = getFileNameNoEx(htmlPathArr[htmlPathArr.length - 1]);
                        mCallBack.jumpToURL(null , 1 , 0 , third_id);
                    } else if(mMulShareData.contains("dj.1688.com/ci_bb"))
                    {
                        // The third id is the "ui" entry of the map CRequest.URLRequest builds
                        // from the link.
                        String third_id = CRequest.URLRequest(mMulShareData).get("ui");
                        mCallBack.jumpToURL(null , 1 , 0 , third_id);
                    }
                    else
                    {
                        Map<String, String> map = CRequest.URLRequest(mMulShareData);
                        try
                        {
                            // A link without shop_id makes map.get return null, and
                            // Integer.parseInt(null) throws NumberFormatException, so the jump is
                            // skipped.
                            int shop_id = Integer.parseInt(map.get("shop_id"));
                            int goods_id = Integer.parseInt(map.get("goods_id"));
                            mCallBack.jumpToURL(null, shop_id, goods_id, null);
                        } catch (java.lang.NumberFormatException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    };

    /**
     * State for one timeline share: the image URLs in page order, the caption, and how many
     * downloads are still pending.
     */
    class ShareData
    {
        List<String> imgs;
        String title;
        int downloadImgNum;
    }

    private ShareData mShareDataWechat = null;

    /**
     * Runs on mHandler's thread. A type with no case does nothing; this includes 0, which
     * appclienShare uses when the type string is not a number.
     */
    public void shareEX(int type, String data)
    {
        NLog.e(TAG, "lin:" + type + "," + data);
        switch (type)
        {
            case 1:     //1688分享至朋友圈
                // Example: an accepted call at time T blocks a call at T+2500, because 2500 <
                // 4000. A rejected call does not update timestamp, so a call at T+4000 passes.
                if(System.currentTimeMillis() - timestamp < 4000)
                {
                    NLog.e(TAG, "时间太短" + (System.currentTimeMillis() - timestamp));
                    break;
                }

                timestamp = System.currentTimeMillis();
                NLog.e(TAG, "" + timestamp);
                // start is not matched by end on success here; shareToWechatFriends calls end only
                // on a JSON error or an empty share.
                mCallBack.start();
                shareToWechatFriends(data);
                break;
            case 2:     //单一分享方式,微信或微信朋友圈
                shareMulSingle(data);
                break;
            // Invite sharing runs synchronously, so end follows right after the share request.
            case 3:    //邀请分享
                mCallBack.start();
                inviteShare(data);
                mCallBack.end();
                break;
            case 4:     // 本地上传
                mCallBack.upload(data);
                break;
            // Cases 5 and 16 differ only in the type passed to setShareData: 1 or 2.
            case 5:
                NLog.e(TAG, data);
                mCallBack.setShareData(1, data);
                break;
            case 6:
                NLog.e(TAG, data);
                wxPay(data);
                break;
            case 7:
                NLog.e(TAG, data);
                syncGoodsSku(data);
                break;
            case 8:
                mCallBack.startGetData();
                break;
            case 9:
                mCallBack.endGetDataCB(data);
                break;
            case 10:
                NLog.e(TAG, data);
                viewImg(data);
                break;
            case 11:
                mCallBack.reloadURL();
                break;
            case 12:
                catchAliShareGoods();
                break;
            case 13:
                aliPay(data);
                break;
            case 14:
                // Stores the page-supplied shop id under "app_shop_id" in the app's preferences.
                PrefsUtils.savePrefString(mContext.get().getApplicationContext(), "app_shop_id", data);
                break;
            case 15:
                jumpToShareActivity(data);
                break;
            case 16:
                NLog.e(TAG, data);
                mCallBack.setShareData(2, data);
                break;
            case 1000:     //写入日志
                NLog.e(TAG, data);
                // Each log entry goes to a new file in the log directory, named by the current
                // time in milliseconds.
                String logpath = SHContext.getDirectoryPath(DirType.log) + File.separator + System.currentTimeMillis();
                saveFile(data, logpath);
                break;
        }
    }

    /**
     * Creates missing parent directories and the file, then writes the string's bytes in the
     * platform default charset. Errors are only printed.
     */
    public static void saveFile(String toSaveString, String filePath)
    {
        try
        {
            File saveFile = new File(filePath);
            if (!saveFile.exists())
            {
                File dir = new File(saveFile.getParent());
                dir.mkdirs();
                saveFile.createNewFile();
            }
            // FileOutputStream without append truncates, so an existing file is overwritten, not
            // extended.
            try (FileOutputStream outStream = new FileOutputStream(saveFile))
            {
                outStream.write(toSaveString.getBytes());
            }
        } catch (FileNotFoundException e)
        {
            e.printStackTrace();
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Expects shop_id and goods_id as numeric strings. A missing key or a non-number is printed,
     * and no jump happens.
     */
    private void jumpToShareActivity(String data)
    {
        try
        {
            JSONObject json = new JSONObject(data);
            mCallBack.jumpToURL(null, Integer.parseInt(json.getString("shop_id")), Integer.parseInt(json.getString("goods_id")), null);
        } catch (JSONException e)
        {
            e.printStackTrace();
        } catch (java.lang.NumberFormatException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * start and end bracket only the opening of the board; the tap is handled later by
     * shareBoardlistener.
     */
    public void shareMulSingle(String data)
    {
        mCallBack.start();
        showShareSelect(data);
        mCallBack.end();
    }

    /**
     * 同步 1688 的商品 sku 数据
     */
    public void syncGoodsSku(String data)
    {
        // All five keys are read before the thread starts, so a missing key throws JSONException
        // here and no network work begins.
        try
        {
            GoodsInfo goods = new GoodsInfo();
            JSONObject obj = new JSONObject(data);
            goods.goods_id = obj.get("goods_id").toString();
            goods.skuJson = obj.get("sku").toString();
            goods.type = obj.get("type").toString();
            goods.third_id = obj.get("third_id").toString();
            goods.shop_id = obj.get("shop_id").toString();

            // CrawlerUtils.syncSingleGoods runs off the caller's thread; a non-null result is then
            // posted through a new JsonLoader.
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    String json = CrawlerUtils.syncSingleGoods(goods);
                    NLog.e(TAG, "单品同步:" + json);
                    if (json != null)
                    {
                        PostGoodsProvider postGoodsProvider = new PostGoodsProvider(json);
                        mJsonLoader = new JsonLoader(postGoodsProvider);
                        mJsonLoader.load();
                    }
                }
            }).start();
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Builds a WeChat pay request from the page's partnerid, prepayid, noncestr, timestamp and
     * sign, and sends it through the static WXapi. start and end wrap the attempt.
     */
    public void wxPay(String data)
    {
        IWXAPI api = WXAPIFactory.createWXAPI(mContext.get().getApplicationContext(), null);
        api.registerApp("YOUR_WECHAT_APP_ID");
        mCallBack.start();
        try
        {
            JSONObject json = new JSONObject(data);
            PayReq req = new PayReq();
            req.appId = "YOUR_WECHAT_APP_ID";
            req.partnerId = json.get("partnerid").toString();
            req.prepayId = json.get("prepayid").toString();
            req.nonceStr = json.get("noncestr").toString();
            req.timeStamp = json.get("timestamp").toString();
            req.packageValue = "Sign=WXPay";
            req.sign = json.get("sign").toString();
            // The boolean from sendReq is only logged. registerPayCB runs after sending, whether
            // or not the send succeeded.
            boolean ret = WXapi.sendReq(req);
            mCallBack.registerPayCB();
            NLog.e(TAG, "支付" + ret);
        } catch (Exception e)
        {
            // Any failure, such as a missing JSON key, is shown as a toast with its message; end
            // still runs afterwards.
            Log.e("PAY_GET", "异常：" + e.getMessage());
            Toast.makeText(mContext.get().getApplicationContext(), "异常：" + e.getMessage(),
                    Toast.LENGTH_SHORT).show();
        }
        mCallBack.end();
    }

    /**
     * Reads alipayParams and runs PayTask.pay on a new thread. The pay result string comes back as
     * an SDK_PAY_FLAG message, and mHandler publishes the outcome.
     */
    public void aliPay(String data)
    {
        try
        {
            JSONObject json = new JSONObject(data);
            final String payData = json.getString("alipayParams");
            mCallBack.start();
            Runnable payRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    PayTask alipay = new PayTask(mContext.get());
                    // The pay callback is registered before pay is called, on the payment thread.
                    mCallBack.registerPayCB();
                    NLog.e(TAG, payData);
                    String result = alipay.pay(payData, true);
                    Message msg = new Message();
                    msg.what = SDK_PAY_FLAG;
                    msg.obj = result;
                    mHandler.sendMessage(msg);
                }
            };

            // 在子线程中发起支付，结果交给 mHandler 处理
            Thread payThread = new Thread(payRunnable);
            payThread.start();
            // end runs as soon as the thread starts, not when payment finishes.
            mCallBack.end();
        } catch (Exception e)
        {
            NLog.e(TAG, "异常：" + e.getMessage());
            Toast.makeText(mContext.get().getApplicationContext(), "异常：" + e.getMessage(),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * JavaScript entry point. WebView calls bridge methods on a background thread, so the call is
     * posted to mHandler instead of run here. Example: type "abc" fails to parse, num stays 0, and
     * shareEX ignores it.
     */
    @JavascriptInterface
    public void appclienShare(String type, String data)
    {
        int num = 0;
        try
        {
            num = Integer.parseInt(type);
        } catch (java.lang.NumberFormatException e)
        {
            e.printStackTrace();
        }
        Message msg = mHandler.obtainMessage();
        msg.what = 1;
        msg.arg1 = num;
        msg.obj = data;
        mHandler.sendMessage(msg);
    }

    /**
     * Opens GalleryUrlActivity with the raw data string as its "data" extra.
     */
    private void viewImg(String data)
    {
        Intent intent = new Intent();
        intent.setClass(mContext.get(), GalleryUrlActivity.class);
        intent.putExtra("data", data);
        mContext.get().startActivity(intent);
    }


    /**
     * With null data, opens a board of custom buttons only. With data, stores it in mMulShareData
     * and opens a board that also has WeChat and timeline targets; the taps go to
     * shareBoardlistener.
     */
    public void showShareSelect(String data)
    {
        if (data == null)
        {
            NLog.e(TAG, "lin:" + mContext.get().mCurURL);
            // Only offer pages get the extra share_wx_ex button, which matches the offer-URL
            // branch in shareBoardlistener.
            if (!TextUtils.isEmpty(mContext.get().mCurURL) && mContext.get().mCurURL.contains("m.1688.com/offer"))
            {
                new ShareAction(mContext.get())
                        .addButton("share_wx_ex", "share_wx_ex", "wx_share_ex", "wx_share_ex")
                        .addButton("share_refresh", "share_refresh", "wx_refresh_ex", "wx_refresh_ex")
                        .addButton("logout", "logout", "setting", "setting")
                        .setShareboardclickCallback(shareBoardlistener)
                        .open();
            } else
            {
                new ShareAction(mContext.get())
                        .addButton("share_refresh", "share_refresh", "wx_refresh_ex", "wx_refresh_ex")
                        .addButton("logout", "logout", "setting", "setting")
                        .setShareboardclickCallback(shareBoardlistener)
                        .open();
            }
        } else
        {
            // Stored before parsing, so invalid JSON leaves mMulShareData set but opens no board.
            mMulShareData = data;
            try
            {
                JSONObject obj = new JSONObject(mMulShareData);
                // The share_wx_ex button appears only when share_mul_url is present, because that
                // button reads it.
                if (obj.has("share_mul_url"))
                {
                    new ShareAction(mContext.get())
                            .setDisplayList(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE)
                            .addButton("share_wx_ex", "share_wx_ex", "wx_share_ex", "wx_share_ex")
                            .addButton("share_url", "share_url", "wx_url_ex", "wx_url_ex")
                            .addButton("share_refresh", "share_refresh", "wx_refresh_ex", "wx_refresh_ex")
                            .addButton("logout", "logout", "setting", "setting")
                            .setShareboardclickCallback(shareBoardlistener)
                            .open();
                } else
                {
                    new ShareAction(mContext.get())
                            .setDisplayList(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE)
                            .addButton("share_url", "share_url", "wx_url_ex", "wx_url_ex")
                            .addButton("share_refresh", "share_refresh", "wx_refresh_ex", "wx_refresh_ex")
                            .addButton("logout", "logout", "setting", "setting")
                            .setShareboardclickCallback(shareBoardlistener)
                            .open();
                }
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }


    /**
     * Stores the page URL for shareBoardHtmllistener and opens a one-button board.
     */
    public void showShareHtml(String url)
    {
        mMulShareData = url;
        new ShareAction(mContext.get())
                .addButton("share_wx_ex", "share_wx_ex", "wx_share_ex", "wx_share_ex")
                .setShareboardclickCallback(shareBoardHtmllistener)
                .open();
    }

    /**
     * A "data:image/png;base64," URL is decoded into a bitmap. Any other string, including other
     * data URLs, is passed to UMImage as a URL. The result is shared directly to WeChat.
     */
    public void shareImage(String url)
    {
        UMImage img;
        NLog.e(TAG, "share:" + url);
        String BASE_PREF = "data:image/png;base64,";
        if (url.startsWith(BASE_PREF))
        {
            byte[] bytes = Base64.decode(url.substring(BASE_PREF.length()).getBytes(), Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            img = new UMImage(mContext.get(), bitmap);
        } else
            img = new UMImage(mContext.get(), url);
        new ShareAction(mContext.get()).withMedia(img).setPlatform(SHARE_MEDIA.WEIXIN).setCallback(umShareListener).share();
    }

    /**
     * Implemented by the hosting activity. Navigation, uploads, share data and pay callbacks are
     * handed to it, and start and end are called around share and payment work.
     */
    public interface CallBack
    {
        void jumpToURL(String url, int shop_id, int goods_id, String third_id);

        void sendHtmlShareData(String data);

        void setShareData(int type, String data);

        void upload(String data);

        void start();

        void end();

        void registerPayCB();

        void endGetDataCB(String goodsURL);

        void startGetData();

        void reloadURL();

        void gotoSettingView();
    }

    /**
     * Needs title, cover, link and desc in the JSON; a missing key is printed and nothing is
     * shared.
     */
    private void inviteShare(String data)
    {
        try
        {
            JSONObject obj = new JSONObject(data);
            String title = obj.get("title").toString();
            String cover = obj.get("cover").toString();
            String link = obj.get("link").toString();
            String desc = obj.get("desc").toString();
            UMImage img = new UMImage(mContext.get(), cover);
            new ShareAction(mContext.get()).withText(desc).withMedia(img).withTitle(title).withTargetUrl(link).setPlatform(SHARE_MEDIA.WEIXIN).setCallback(umShareListener).share();
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

    }

    /**
     * The same name always maps to the same path, so the file's existence works as the cache check
     * in downloadImage, getImageFromNetSync and shareMultiImgToWechatFriends.
     */
    private String getPathFromURL(String imgName)
    {
        // 文件名不能含 '/' 或换行，否则会落到不存在的子目录中
        return SHContext.getDirectoryPath(DirType.cache) + File.separator + Base64.encodeToString(imgName.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /**
     * 讲图片的字节流数据，保存到本地，
     */
    public void saveBitmapToFile(String imgName, Bitmap mBitmap)
    {
        // mBitmap can be null after a failed synchronous load. compress then throws, the generic
        // catch deletes the file, and callers find no file.
        NLog.e("tset", getPathFromURL(imgName));
        File f = new File(getPathFromURL(imgName));
        try
        {
            // A failed createNewFile is ignored; the FileOutputStream below creates the file
            // anyway when it can.
            f.createNewFile();
        } catch (IOException e)
        {
        }

        FileOutputStream fOut = null;
        try
        {
            fOut = new FileOutputStream(f);
            // PNG is lossless, so the quality value is ignored. A false return deletes the partial
            // file.
            if (!mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut))
                f.delete();
        } catch (FileNotFoundException e)
        {
            e.printStackTrace();
        } catch (Exception e)
        {
            e.printStackTrace();
            f.delete();
        }
        // If the stream never opened, fOut is null and flush and close throw NullPointerException,
        // which the generic catches absorb.
        try
        {
            fOut.flush();
        } catch (IOException e)
        {
            e.printStackTrace();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        try
        {
            fOut.close();
        } catch (IOException e)
        {
            e.printStackTrace();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Blocking load that returns a file Uri for a cached or newly saved image, or null when the
     * save left no file.
     */
    private Uri getImageFromNetSync(String imgURL)
    {
        File file = new File(getPathFromURL(imgURL));
        Uri uri = null;
        if (!file.exists())
        {
            NLog.e(TAG, "download:" + imgURL);
            Bitmap bitmap = ImageLoader.getInstance().loadImageSync(imgURL);
            saveBitmapToFile(imgURL, bitmap);
            NLog.e(TAG, "endSave");
            File fileTemp = new File(getPathFromURL(imgURL));
            if (fileTemp.exists())
                uri = Uri.fromFile(file);
        } else
            uri = Uri.fromFile(file);
        return uri;
    }

    /**
     * Returns true only when it starts an asynchronous download, meaning one more pending load.
     * Whichever end callback fires sends one message 0. A cached file returns false and sends
     * nothing.
     */
    private boolean downloadImage(String imgURL)
    {
        File file = new File(getPathFromURL(imgURL));
        boolean isShare = false;
        if (!file.exists())
        {
            ImageLoader.getInstance().loadImage(imgURL, new ImageLoadingListener()
            {
                @Override
                public void onLoadingStarted(String s, View view)
                {

                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason)
                {
                    mHandler.sendEmptyMessage(0);
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap)
                {
                    saveBitmapToFile(s, bitmap);
                    NLog.e(TAG, "endSave:" + s);
                    mHandler.sendEmptyMessage(0);
                }

                @Override
                public void onLoadingCancelled(String s, View view)
                {
                    mHandler.sendEmptyMessage(0);
                }
            });
            isShare = true;
        }
        return isShare;
    }

    /**
     * Parses goods_imgs and title, starts downloads for images not yet cached, and counts them in
     * mShareDataWechat. The count is built while this runs on mHandler's thread, so no message 0
     * is handled until the loop ends.
     */
    public void shareToWechatFriends(String data)
    {
        try
        {
            JSONObject obj = new JSONObject(data);
            JSONArray imgObj = obj.getJSONArray("goods_imgs");
            mShareDataWechat = new ShareData();
            mShareDataWechat.downloadImgNum = 0;
            mShareDataWechat.title = obj.get("title").toString();
            List<String> imgsList = new ArrayList<>();

            boolean isShareAsync = false;

            // Example: three URLs with one already cached give a count of 2, and the share runs
            // once both pending loads report back.
            for (int i = 0; i < imgObj.length(); i++)
            {
                imgsList.add(imgObj.get(i).toString());
                boolean status = downloadImage(imgObj.get(i).toString());
                if (status)
                    mShareDataWechat.downloadImgNum++;
                if (!isShareAsync && status)
                    isShareAsync = true;
            }
            mShareDataWechat.imgs = imgsList;

            NLog.e("test", mShareDataWechat.downloadImgNum + "");
            // With every image already cached, nothing will send message 0, so the share runs at
            // once.
            if (!isShareAsync)
            {
                NLog.e("test", "share---");
                shareMultiImgToWechatFriends(mShareDataWechat);
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
            mCallBack.end();
        }
    }


    /**
     * Collects file Uris for the images present in the cache and skips any that failed to
     * download. If none are present, it ends the wait and shows a failure toast.
     */
    private void shareMultiImgToWechatFriends(ShareData shareData)
    {
        if (shareData != null)
        {
            ArrayList<Uri> imgListUri = new ArrayList<>();
            for (int i = 0; i < shareData.imgs.size(); i++)
            {
                NLog.e(TAG, shareData.imgs.get(i));
                File file = new File(getPathFromURL(shareData.imgs.get(i)));
                if (file.exists())
                {
                    NLog.e(TAG, "file exist");
                    imgListUri.add(Uri.fromFile(file));
                } else
                    NLog.e(TAG, "no file exist");
            }
            if (imgListUri.size() == 0)
            {
                mCallBack.end();
                Toast.makeText(mContext.get(), "分享失败，请重试", Toast.LENGTH_SHORT).show();
            } else
            {
                //分享到朋友圈
                Intent intent = new Intent();
                // Targets WeChat's timeline share screen directly and passes the caption in the
                // "Kdescription" extra.
                ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
                intent.setComponent(comp);
                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                intent.setType("image/*");
                intent.putExtra("Kdescription", shareData.title);
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imgListUri);
                mContext.get().startActivity(intent);
                // Clearing the state makes any later message 0 a no-op.
                mShareDataWechat = null;
            }
        }
    }
}
