package jp.velvaro.mdviewer.main;

import android.content.Context;
import android.content.DialogInterface;
import android.text.format.Formatter;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.List;

import jp.velvaro.cominavi.R;
import jp.welrovik.storage.StatFsCompat;
import jp.welrovik.storage.Storage;

import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

public class AppSequence {

    private Context context;

    public AppSequence(Context context) {
        super();
        this.context = context;
    }

    /**
     * Offers the writable storages with their free space. Picking another one moves what the
     * current storage holds there and keeps it in AppConfig. Settles when the dialog closes.
     */
    public Promise<Void, Exception, Void> changeStorage() {
        final AppConfig config = AppConfig.getInstance(context);
        final List<Storage> storages = Storage.listStorages(context);
        final int current = storages.indexOf(config.getStorage());
        String[] items = new String[storages.size()];
        for (int i = 0; i < items.length; i++) {
            StatFsCompat statFs = storages.get(i).getStatFs();
            items[i] = context.getString(R.string.setting_storage_item, storages.get(i),
                    statFs == null ? "-" : Formatter.formatFileSize(context, statFs.getAvailableBytes()));
        }

        final DeferredObject<Void, Exception, Void> deferred = new DeferredObject<>();
        new MaterialDialog.Builder(context)
                .title(R.string.setting_storage_contents)
                .items(items)
                .itemsCallbackSingleChoice(current, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        if (which == current) return true;
                        try {
                            moveFiles(config.getStorage().resolve(), storages.get(which).resolve());
                            config.setStorage(storages.get(which));
                        } catch (IOException e) {
                            deferred.reject(e);
                        }
                        return true;
                    }
                })
                .negativeText(android.R.string.cancel)
                .dismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (deferred.isPending()) deferred.resolve(null);
                    }
                })
                .show();
        return deferred;
    }

    /**
     * Moves the files under fromDir into toDir, keeping their relative paths.
     */
    private static void moveFiles(File fromDir, File toDir) throws IOException {
        File[] files = fromDir.listFiles();
        if (files == null) return;
        toDir.mkdirs();
        for (File file : files) {
            File target = new File(toDir, file.getName());
            if (file.isDirectory()) {
                moveFiles(file, target);
                file.delete();
            } else {
                Files.move(file, target);
            }
        }
    }
}
