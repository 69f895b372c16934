/*
 * Describes one download with three fixed values. The single changing field is the resolved URL,
 * which stays null until setRealResUrl is called.
 */
package ad.manager.download;

/**
 * What to download and where: the requested url, the target folder and the file name. The real
 * URL after redirects is set by DownloadTask once the server has answered.
 */
public class FilePoint {
    private final String url;
    private final String filePath;
    private final String name;
    /**
     * This is the only field that can change after construction. It is volatile, so a value set on
     * one thread is read on another without locking.
     */
    private volatile String realResUrl;

    /**
     * @param url      下载地址
     * @param filePath 保存文件的文件夹
     * @param name     文件名
     */
    public FilePoint(String url, String filePath, String name) {
        this.url = url;
        this.filePath = filePath;
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getName() {
        return name;
    }

    public String getRealResUrl() {
        return realResUrl;
    }

    public void setRealResUrl(String realResUrl) {
        this.realResUrl = realResUrl;
    }
}
