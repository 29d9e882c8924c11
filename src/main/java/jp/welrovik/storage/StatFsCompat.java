/*
 * Wraps android.os.StatFs for one path; StatFs reads its figures when the object is built, not on
 * each call.
 */
package jp.welrovik.storage;

import android.os.StatFs;

/**
 * ストレージ上のファイルシステムの容量をバイト単位で返すクラス。
 */
public class StatFsCompat {
    private final StatFs statFs;

    public StatFsCompat(String path) {
        this.statFs = new StatFs(path);
    }

    /**
     * アプリが使える空き容量を返す。
     * @return 空き容量(バイト)
     */
    public long getAvailableBytes() {
        return statFs.getAvailableBytes();
    }
}
