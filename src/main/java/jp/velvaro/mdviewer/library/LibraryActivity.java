/*
 * The launcher screen. LibraryData is created first, and the shelf pager, tabs and footer menu are
 * built around it. Page swipes write the shelf position back into data. Data's events, received
 * only between onStart and onStop, drive the pager, the options menu and secret mode. The options
 * menu switches layout, starts selection and opens About, and About's result sets the secret mode.
 */
package jp.velvaro.mdviewer.library;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import jp.velvaro.cominavi.R;
import jp.velvaro.mdviewer.about.AboutActivity;
import jp.velvaro.mdviewer.app.FirebaseAnalyticsManager;

import org.greenrobot.eventbus.Subscribe;

/**
 * The launcher: one page per shelf (tabs titled by shelf name), the series view above the pages
 * and the floating footer menu. LibraryData holds the state the pages and the menu share.
 */
public class LibraryActivity extends AppCompatActivity {
    /** Request code for the About screen, which returns the secret mode in "secret_mode". */
    static final int REQUEST_ABOUT = 1;

    /**
     * Shared with the shelf pages and the menu fragment. It is registered with this activity only
     * while the activity is started.
     */
    private LibraryData data;
    private ViewPager pager;
    private ShelfPagerAdapter pagerAdapter;
    private LibraryMenuFragment menuFragment;
    private FirebaseAnalyticsManager fam;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before any ShelfFragment or LibraryMenuFragment reaches onActivityCreated.
        data = LibraryData.add(this, getIntent().getBooleanExtra("secret_mode", false));
        setContentView(R.layout.library);
        fam = new FirebaseAnalyticsManager(this);

        pager = findViewById(R.id.pager);
        // The adapter builds its pages from data, so the tab titles follow data's shelves.
        pagerAdapter = new ShelfPagerAdapter(getSupportFragmentManager(), data);
        pager.setAdapter(pagerAdapter);
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(pager);
        // The saved shelf is shown without animation. The listener is added only afterwards, so
        // this restore does not trigger onPageSelected and write the position back.
        pager.setCurrentItem(data.getShelfPosition(), false);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                data.setShelfPosition(position);
            }
        });

        final FragmentManager fm = getSupportFragmentManager();
        // After recreation the restored menu fragment is reused, so a second copy is not added on
        // top.
        menuFragment = (LibraryMenuFragment) fm.findFragmentById(R.id.menu);
        if (menuFragment == null) {
            menuFragment = new LibraryMenuFragment();
            fm.beginTransaction().add(R.id.menu, menuFragment).commit();
        }
        // Leaving a series view gives the title back to the library.
        fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (fm.getBackStackEntryCount() == 0) {
                    // labelRes is the app's label, restored once no series view is left on the
                    // back stack.
                    setTitle(getApplicationInfo().labelRes);
                }
            }
        });
        fam.logEvent(FirebaseAnalyticsManager.FBAEventLogTypes.FBAELT_BookshelfOpened);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Data's events reach the @Subscribe handlers below only while the activity is started.
        // Events posted while it is stopped are not delivered.
        data.register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        data.unregister(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.library, menu);
        // The item is titled with the layout it switches to, not the current one.
        menu.findItem(R.id.layout_mode).setTitle(data.isListLayout() ? R.string.grid_layout : R.string.list_layout);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.layout_mode:
                fam.logEvent(FirebaseAnalyticsManager.FBAEventLogTypes.FBAELT_GridListDisplaySwitching);
                // The title swap happens in onLayoutModeChanged when data posts its change event.
                data.setListLayout(!data.isListLayout());
                return true;
            case R.id.select:
                data.setActionMode();
                return true;
            case R.id.select_all:
                data.setActionModeAll();
                return true;
            case R.id.about:
                // The current mode goes out in the extra, and the same key carries it back in
                // onActivityResult.
                startActivityForResult(new Intent(this, AboutActivity.class).putExtra("secret_mode", data.isSecretMode()), REQUEST_ABOUT);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Canceled or other results leave the secret mode as it was.
        if (requestCode == REQUEST_ABOUT && resultCode == RESULT_OK) {
            data.setSecretMode(intent.getBooleanExtra("secret_mode", false));
        }
    }

    /**
     * Slides the floating footer out while the shelf scrolls down and back in otherwise.
     */
    void onFloatingMenuToggleAtScroll(boolean show) {
        // Returns early when the footer is already in the asked state, so scroll events do not
        // restart the animation.
        if (show == menuFragment.isMenuShown()) return;
        menuFragment.setMenuShown(show);
        View footer = menuFragment.getFooter().getContainer();
        // Moving the footer down by its own height puts it just out of sight, and 0 brings it
        // back. A footer 120 px tall moves to 120.
        footer.animate().translationY(show ? 0 : footer.getHeight());
    }

    @Subscribe
    public void onShelvesChanged(LibraryData.ShelvesChangeEvent ev) {
        // The tabs follow the adapter; data knows the shelf. Its position is read first: the
        // pager follows its old page and writes that shelf back.
        int position = data.getShelfPosition();
        pagerAdapter.notifyDataSetChanged();
        pager.setCurrentItem(position, false);
    }

    @Subscribe
    public void onShelfChanged(LibraryData.ShelfChangeEvent ev) {
        // This change is animated, unlike the restore in onCreate.
        pager.setCurrentItem(data.getShelfPosition());
    }

    @Subscribe
    public void onSecretModeChanged(LibraryData.SecretModeChangeEvent ev) {
        // Screens started from here (purchase history) read the mode from the forwarded extras.
        getIntent().putExtra("secret_mode", ev.secretMode);
        // The shelf list is rebuilt through data for the new mode.
        data.updateShelves(0);
    }

    @Subscribe
    public void onLayoutModeChanged(LibraryData.LayoutModeChangeEvent ev) {
        // Reruns onCreateOptionsMenu, so the layout item's title matches the new mode.
        invalidateOptionsMenu();
    }
}
