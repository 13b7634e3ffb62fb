/*
 * Wraps the system DownloadManager to fetch an update package into one fixed file in the app
 * directory, then opens the package installer when the download finishes. Downloads are tracked in
 * a map keyed by URL. onAppDownloadStart adds entries, onAppDownloadStop removes them, and
 * queryDownloadStatus merges in pending or running tasks reported by the system. A broadcast
 * receiver is active between registerDownloadReceiver and unregisterDownloadReceiver. It matches a
 * completed download id back to its entry, checks the file on a worker thread and starts the
 * install on the main thread.
 */
package com.draterex.monkey.update;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.draterex.base.utils.DirType;
import com.draterex.monkey.SHContext;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 应用下载管理器
 */
public class AppDownloadManager {
    private static final String TAG = AppDownloadManager.class.getSimpleName();
    public static final SimpleDateFormat SIMPLE_DATEFORMAT = new SimpleDateFormat("yyyyMMddHHmmssS");

    public static final Uri CONTENT_URI = Uri.parse("content://downloads/my_downloads");

    DownloadManager mDownloadManager;
    /**
     * Holds one entry per URL, and putting an entry for a URL already present replaces it; the
     * download-complete receiver searches these entries by task id.
     */
    HashMap<String, DownloadInfo> mDownloadMap;
    /**
     * Bound to the main looper so the installer activity is started from the main thread, not from
     * the worker thread that checks the file.
     */
    Handler mHandler;

    private Context mContext;




    public interface IAppDownloadStartCallback {
        void startDownloadCB();
    }
    public AppDownloadManager(Context context) {
        mDownloadMap = new HashMap<String, DownloadInfo>();
        mHandler = new Handler(Looper.getMainLooper());
        mContext = context;
        mDownloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);

    }

    //注册下载状态监测
    public void registerDownloadReceiver()
    {
        // Download-complete broadcasts carry the finished task id in EXTRA_DOWNLOAD_ID, which the
        // receiver uses to find the entry.
        IntentFilter filter = new IntentFilter();
        filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        mContext.registerReceiver(mDownloadReceiver, filter);

        IntentFilter filter2 = new IntentFilter();
        filter2.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter2.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package added and removed broadcasts carry a package: data URI, so this filter needs the
        // scheme to match them; onReceive takes no action on these two actions.
        filter2.addDataScheme("package");
        mContext.registerReceiver(mDownloadReceiver, filter2);
    }

    //取消下载状态监测
    public void unregisterDownloadReceiver()
    {
        // One call drops the receiver for both filters registered above; calling it when the
        // receiver is not registered throws IllegalArgumentException.
        mContext.unregisterReceiver(mDownloadReceiver);
    }

    /**
     * 开始下载应用
     */
    public DownloadInfo onAppDownloadStart(String url, String name, String packageName, String version) {
        DownloadInfo downloadInfo = null;
        // A null or empty URL returns null and enqueues nothing.
        if (TextUtils.isEmpty(url)) {
            return downloadInfo ;
        }

        DownloadInfo downloadInfoExist = getDownloadInfoUrl(url);
        if (downloadInfoExist != null) {
            // An earlier task for the same URL is cancelled in the system manager before its entry
            // is replaced by the put below, so only the newest task id stays tracked.
            mDownloadManager.remove( downloadInfoExist.downloadId);
        }

        downloadInfo =  new DownloadInfo();
        downloadInfo.url = url;
        downloadInfo.packageName = packageName;
        downloadInfo.name = name;
        downloadInfo.version = version;
        mDownloadMap.put(downloadInfo.url, downloadInfo);

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // Every download is written to the same file name, so a leftover file from an earlier run
        // is deleted before enqueueing.
        File file = new File(SHContext.getDirectory(DirType.app), "turedian.apk");
        if (file.exists()) {
            file.delete();
        }

        request.setDestinationUri(Uri.fromFile(file));
        request.setTitle(name);
        // The returned system task id is stored on the entry so that the complete broadcast and
        // onAppDownloadStop can find this task.
        long id = mDownloadManager.enqueue(request);

        downloadInfo = getDownloadInfoUrl(url);
        downloadInfo.downloadId = id;
        downloadInfo.localFilePath = file.getAbsolutePath();

        return downloadInfo;

    }

    /**
     * 停止下载应用
     */
    public synchronized void onAppDownloadStop(String url) {
        // An unknown URL is a no-op; otherwise the system task is removed, which cancels it if it
        // is still running, and the entry is dropped.
        if (mDownloadMap.containsKey(url)) {
            DownloadInfo downloadInfo = mDownloadMap.get(url);
            mDownloadManager.remove( downloadInfo.downloadId);
            mDownloadMap.remove(downloadInfo.url);
        }
    }

    /**
     * 是否仍在下载中
     */
    public synchronized DownloadInfo isDownloading(String url) {
        // Returns the tracked entry rather than a flag; this class removes entries only in
        // onAppDownloadStop, so a finished download still returns its entry.
        if (url != null && mDownloadMap.containsKey(url)) {
            return mDownloadMap.get(url);
        }

        return null;
    }

    /**
     * 根据URL来查询
     */
    private synchronized DownloadInfo getDownloadInfoUrl(String url) {
        if (mDownloadMap.containsKey(url)) {
            return mDownloadMap.get(url);
        }

        return null;
    }

    /**
     * 根据下载ID来查询
     */
    private synchronized DownloadInfo getDownloadInfo(long downloadId) {
        // Linear scan over all entries where the first id match wins; returns null when nothing
        // matches.
        Collection<DownloadInfo> list = mDownloadMap.values();
        Iterator<DownloadInfo> iterator = list.iterator();
        while (iterator.hasNext()) {
            DownloadInfo info = iterator.next();
            if (downloadId == info.downloadId) {
                return info;
            }
        }

        return null;
    }

    /**
     * 根据PackageName来查询
     */
    private synchronized DownloadInfo getDownloadInfoPackage(String packageName) {
        Collection<DownloadInfo> list = mDownloadMap.values();
        Iterator<DownloadInfo> iterator = list.iterator();
        while (iterator.hasNext()) {
            DownloadInfo info = iterator.next();
            if (packageName.equals(info.packageName)) {
                return info;
            }
        }

        return null;
    }



    BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 因为添加了action判断，所以这里必是下载广播
            String action = intent.getAction();
            // Only download-complete broadcasts act here, and a missing id extra reads as -1.
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
                final DownloadInfo downloadInfo = getDownloadInfo(downloadId);
                if (downloadInfo != null) {
                    // The file check runs off the main thread, and the launch is posted back
                    // through mHandler.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final File file = getRealDownloadFile(downloadInfo, mDownloadManager);
                            if (file != null) {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        //启动安装
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        // NEW_TASK is needed because the context starting the
                                        // activity need not be an Activity.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        // The APK MIME type routes this view intent to the system
                                        // package installer.
                                        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                                        mContext.startActivity(intent);
                                    }
                                });
                            }
                        }
                    }).start();
                }
            }
        }
    };

    /**
     * 返回已下载的本地文件，文件不存在时返回null
     */
    private File getRealDownloadFile(DownloadInfo downloadInfo, DownloadManager mDownloadManager) {
        File file = null;
        // Returns null when no local path was recorded or no file exists at that path; the path
        // comes from onAppDownloadStart or queryDownloadStatus.
        if (downloadInfo.localFilePath == null) {
            return file;
        }
        File oldfile = new File(downloadInfo.localFilePath);
        if (oldfile.exists()) {
            file = oldfile;
        }

        return file;
    }

    /**
     * 查询下载管理器的下载状态
     */
    public synchronized HashMap<String, DownloadInfo> queryDownloadStatus() {
        // Returns null when the service or the query cursor is unavailable; otherwise it returns
        // the live map itself, so callers share later changes to it.
        if (mDownloadManager == null) { // 这种情况应该不会出现，做个保护
            return null;
        }

        // 查询所有下载
        DownloadManager.Query query = new DownloadManager.Query();

        Cursor c = mDownloadManager.query(query);
        if (c == null) { // 也不会出现，做个保护
            return null;
        }

        while (c.moveToNext()) {
            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            int fileSizeIdx = c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
            int bytesDLIdx = c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
            int uriIdx = c.getColumnIndex(DownloadManager.COLUMN_URI);
            int idIdx = c.getColumnIndex(DownloadManager.COLUMN_ID);
            int titleIdx = c.getColumnIndex(DownloadManager.COLUMN_TITLE);
            int localFileIdx = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);

            int fileSize = c.getInt(fileSizeIdx);
            int bytesDL = c.getInt(bytesDLIdx);
            String uri = c.getString(uriIdx);
            long id = c.getLong(idIdx);
            String title = c.getString(titleIdx);
            String localFile = c.getString(localFileIdx);
            DownloadInfo existDownloadApp = null;
            // Rows are matched to entries by URI string, so an entry started here for the same URL
            // is updated in place rather than duplicated.
            if (mDownloadMap.containsKey(uri)) {
                existDownloadApp = mDownloadMap.get(uri);
            }

            // Only pending and running rows change the map; all other statuses are skipped, and no
            // entry is removed here. For example, a running row for an untracked URL adds an entry
            // with the title as its name and no packageName or version.
            switch (status) {
                case DownloadManager.STATUS_PENDING:
                case DownloadManager.STATUS_RUNNING:
                    if (existDownloadApp == null) {
                        DownloadInfo item = new DownloadInfo();
                        item.bytesDL = bytesDL;
                        item.downloadId = id;
                        item.fileSize = fileSize;
                        item.localFilePath = localFile;
                        item.name = title;
                        item.url = uri;
                        mDownloadMap.put(item.url, item);
                    } else {
                        existDownloadApp.bytesDL = bytesDL;
                        existDownloadApp.downloadId = id;
                        existDownloadApp.fileSize = fileSize;
                        existDownloadApp.localFilePath = localFile;
                        existDownloadApp.name = title;
                        existDownloadApp.url = uri;
                    }
                    break;
            }
        }

        c.close();

        return mDownloadMap;
    }
}
