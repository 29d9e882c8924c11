/*
 * Migration whose migrate() does nothing, so running it leaves every table and row as it was;
 * @Keep stops ProGuard from removing or renaming it.
 */
package jp.velvaro.mdviewer.data.migration;

import androidx.annotation.NonNull;

import com.raizlabs.android.dbflow.sql.migration.BaseMigration;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import org.jetbrains.annotations.NotNull;

import proguard.annotation.Keep;

@Keep
public class Migration1 extends BaseMigration {

    @Override
    public void migrate(@NonNull @NotNull DatabaseWrapper database) {
    }
}
