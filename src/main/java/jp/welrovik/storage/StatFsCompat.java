package jp.welrovik.storage;

import android.os.StatFs;

/**
 * ファイルシステムの容量情報。
 */
public class StatFsCompat {
    private final StatFs statFs;

    public StatFsCompat(String path) {
        this.statFs = new StatFs(path);
    }
}
