package jp.velvaro.mdviewer.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import jp.welrovik.storage.Storage;

@RunWith(RobolectricTestRunner.class)
public class AppSequenceTest {

    @Test
    public void changeStorageMovesFilesToThePickedStorage() throws Exception {
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        AppConfig config = AppConfig.getInstance(activity);
        List<Storage> storages = Storage.listStorages(activity);
        Storage from = config.getStorage();
        // AppConfig outlives the App of an earlier test, so its storage may be one no longer listed.
        Storage to = storages.get(storages.get(0).equals(from) ? 1 : 0);
        File book = from.resolve("books", "s1", "p1");
        book.getParentFile().mkdirs();
        Files.write(book.toPath(), "content".getBytes());

        List<String> settled = new ArrayList<>();
        new AppSequence(activity).changeStorage().always((state, r, f) -> settled.add(state.name()));
        shadowOf(Looper.getMainLooper()).idle();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(storages.size(), dialog.getItems().size());
        assertEquals(storages.indexOf(from), dialog.getSelectedIndex());
        dialog.getRecyclerView().getChildAt(storages.indexOf(to)).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(dialog.isShowing());
        assertEquals(List.of("RESOLVED"), settled);
        assertEquals(to, config.getStorage());
        assertFalse(book.exists());
        assertEquals("content", new String(Files.readAllBytes(to.resolve("books", "s1", "p1").toPath())));
    }
}
