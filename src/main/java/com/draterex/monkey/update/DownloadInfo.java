/*
 * Mutable record for one tracked download: the system task id, the local file path, the source
 * URL, app details, and the byte counts filled in by status queries.
 */
package com.draterex.monkey.update;

public class DownloadInfo {
    public long downloadId;         // 下载任务ID
    public String localFilePath;    // 存储本地路径
    public String url;
    public String packageName;
    public String name;
    public String version;
    public int bytesDL;
    public int fileSize;
    public int status;

    public DownloadInfo() {

    }

    public DownloadInfo(long downloadId, String localFilePath, String url, String name) {
        this.downloadId = downloadId;
        this.localFilePath = localFilePath;
        this.url = url;
        this.name = name;
    }
}
