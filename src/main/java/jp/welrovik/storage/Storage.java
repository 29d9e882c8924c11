/*
 * Lists writable directories where the app can keep files and classifies each one as internal,
 * removable external, or a public SD card location. listStorages builds the list from the app's
 * files directory and its external files directories, using the per-volume API from SDK 19 and,
 * below that, the primary external directory plus a fixed list of candidate SD card mount points.
 * Each Storage wraps one root: resolve builds paths beneath it, and getStatFs queries the
 * filesystem holding the nearest existing ancestor of that root. Two storages are equal when their
 * roots are equal.
 */
package jp.welrovik.storage;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * ストレージを表すクラス。
 */
public class Storage {
    /**
     * KitKat 未満で外部SDカードとして探索するパスの候補
     */
    private static final String[] externalSdPaths = {
            "/mnt/sdcard/external_sd",
            "/mnt/extSdCard",
            "/mnt/sdcard-ext",
            "/mnt/sdcard/_ExternalSD",
            "/mnt/extsd",
            "/mnt/sdcard/extStorages/SdCard",
            "/mnt/external_sd",
            "/mnt/sdcard2",
            "/Removable/MicroSD",
            "/mnt/sdcard/ext_sd",
            "/data/sdext2",
            "/mnt/ext_card",
            "/mnt/external1",
            "/sdcard/sd",
            "/mnt/extern_sd",
            "/mnt/sdcard/sdcard2",
            "/mnt/sdcard/removable_sdcard",
            "/mnt/sdcard/external_sdcard",
            "/mnt/sdcard/sdcard1",
            "/mnt/ext_sdcard",
            "/mnt/sdcard/SD_CARD",
            "/mnt/ext_sd",
            "/mnt/external_sdcard"
    };

    /**
     * 指定されたパスの配列からFileオブジェクトを構築する。
     * もし基準となるFileオブジェクトがnullの場合は、paths[0]を基準とする。
     * @param base ベースとなるFileオブジェクト
     * @param paths 続けて指定するパス
     * @return 構築されたFileオブジェクト
     */
    private static File resolvePath(File base, String... paths) {
        // Example: resolvePath(null, "a", "b") gives a/b, while resolvePath(dir) with no segments
        // returns dir unchanged, or null when base is null.
        for(String path : paths) {
            if(base == null) {
                base = new File(path);
            } else {
                base = new File(base, path);
            }
        }
        return base;
    }

    /**
     * ストレージを表す列挙体。
     * ディレクトリの性質を表す。
     */
    public enum Type {
        /**
         * 内部ストレージ。
         * アプリの内部ファイルディレクトリ、または着脱不可能なストレージがこれにあたる。
         */
        INTERNAL,
        /**
         * 着脱可能な外部ストレージ。
         */
        EXTERNAL,
        /**
         * 外部公開ディレクトリ。
         * KitKat 未満で候補パスから見つかったSDカード上のディレクトリがこれにあたる。
         */
        EXTERNAL_PUBLIC
    }

    private Storage(Type type, File root) {
        this.type = type;
        this.root = root;
    }

    /**
     * Only the private constructor assigns these, so a Storage does not change after listStorages
     * creates it.
     */
    private Type type;
    private File root;

    /**
     * ルートから親をたどり、最も近い既存のディレクトリを返す。
     */
    private File nearestDirectory() {
        File root = this.root;
        // Walks upward because a root may not exist yet, such as an SD card candidate's
        // Android/data/<package>/files path: if only /mnt/extSdCard exists, that directory is
        // returned.
        while(!root.isDirectory()) {
            root = root.getParentFile();
        }
        return root;
    }


    /**
     * 書き込み可能なストレージのオブジェクト一覧を構築する。
     * @param context コンテキスト
     * @return ストレージのオブジェクト一覧
     */
    public static List<Storage> listStorages(Context context) {
        List<Storage> storages = new ArrayList<>();

        // When it is writable, the app's private files directory is the first entry in the list.
        File internalStorage = context.getFilesDir();
        if(internalStorage != null && internalStorage.canWrite()) {
            storages.add(new Storage(Type.INTERNAL, internalStorage));
        }


        if(Build.VERSION.SDK_INT >= 19) {
            // Returns one entry per external volume; an entry is null when its volume is
            // unavailable, and null or unwritable entries are skipped.
            for (final File dir : context.getExternalFilesDirs(null)) {
                if(dir == null || !dir.canWrite()) continue;

                Type type = Type.EXTERNAL;
                // From SDK 21 the removability of each directory's own volume is checked, so
                // non-removable storage is listed as INTERNAL; on SDK 19 and 20 every entry counts
                // as EXTERNAL.
                if (Build.VERSION.SDK_INT >= 21) {
                    if (!Environment.isExternalStorageRemovable(dir)) {
                        type = Type.INTERNAL;
                    }
                }

                storages.add(new Storage(type, dir));
            }
        } else {
            final File primaryStorage = context.getExternalFilesDir(null);
            if (primaryStorage != null && primaryStorage.canWrite()) {
                // Below SDK 19 only the primary volume's removability can be queried, and that
                // decides its type.
                storages.add(new Storage(Environment.isExternalStorageRemovable() ? Type.EXTERNAL : Type.INTERNAL, primaryStorage));
            }

            for(final String potential : externalSdPaths) {
                final File potentialSdCard = new File(potential);
                if (potentialSdCard.isDirectory() && potentialSdCard.canWrite()) {
                    // Only the mount point is checked. The app directory under it, such as
                    // /mnt/extSdCard/Android/data/<package>/files, becomes the root whether or not
                    // it exists yet.
                    storages.add(new Storage(Type.EXTERNAL_PUBLIC, resolvePath(potentialSdCard, "Android", "data", context.getPackageName(), "files")));
                }
            }
        }
        return storages;
    }

    /**
     * 指定されたパスのFileオブジェクトを構築する。
     * pathが空の場合は、コンストラクタ時に渡したrootがそのまま返る。
     * @param path 相対パス
     * @return Fileオブジェクト
     */
    public File resolve(String... path) {
        if(this.type == Type.EXTERNAL_PUBLIC) {
            // Each segment is appended under the root in order, so resolve("img", "a.png") gives
            // <root>/img/a.png.
            return resolvePath(this.root, path);
        } else {
            return resolvePath(this.root, path);
        }
    }

    /**
     * ディレクトリの種別を返す。
     * @return ディレクトリの種別
     */
    public Type getType() {
        return this.type;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof Storage) {
            // Equality rests on the root alone, so two storages with the same root but different
            // types are equal; any other object falls back to identity, which gives false.
            return root.equals(((Storage) obj).root);
        }

        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        // Equal roots give equal hash codes, as equals asks.
        return root.hashCode();
    }

    /**
     * ストレージ上のファイルシステムから各種データの取得を行う。
     * @return ファイルシステムのStatFs、パスを解決できない場合はnull
     */
    @Nullable
    public StatFsCompat getStatFs() {
        try {
            // Uses the canonical path of the nearest existing directory because the root itself
            // may be missing; an IOException thrown in this block yields null.
            return new StatFsCompat(nearestDirectory().getCanonicalPath());
        } catch (IOException ignored) {

        }
        return null;
    }

    /**
     * このオブジェクトの文字列表記を返す。
     * @return ルートディレクトリのパス
     */
    @Override
    public String toString() {
        return root.toString();
    }

}
