/*
 * Shows a themed navigation screen with a toolbar, tabs and a view pager whose pages follow the
 * injected flags: contents always, bookmarks when enabled, and highlights and search only when
 * text is enabled. Arguments are read in onCreate and must be in place before onCreateView builds
 * the pager. Each page sends its result to a headless child fragment tagged "adapter", using this
 * fragment's own target request code. The contents and bookmark pages route their callbacks
 * through this fragment to the optional listener given to setListener. Results that reach this
 * fragment's onActivityResult are passed on to its parent fragment.
 */
package jp.velvaro.mdbooks.viewer.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.hannesdorfmann.fragmentargs.annotation.Arg;
import com.hannesdorfmann.fragmentargs.annotation.FragmentWithArgs;

import java.util.ArrayList;
import java.util.List;

import jp.velvaro.mdbooks.viewer.Book;
import jp.velvaro.mdbooks.viewer.R;
import jp.velvaro.mdbooks.viewer.model.PageLocator;

@FragmentWithArgs
public class NavigationFragment extends Fragment implements NavigationListener {

    /**
     * Filled from the arguments Bundle by NavigationFragmentBuilder.injectArguments in onCreate;
     * the pager adapter reads them while it builds its page list.
     */
    @Arg Book book;
    @Arg ArrayList<? extends PageLocator> tocList;
    @Arg boolean textEnabled;
    @Arg boolean highlightEnabled;
    @Arg boolean bookmarkEnabled;

    /**
     * Optional; each NavigationListener callback below checks it for null, so events raised before
     * setListener are dropped.
     */
    private NavigationListener listener = null;
    private Fragment adapterFragment;

    public void setListener(NavigationListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes results up to the parent fragment unchanged; with no parent the result is
        // dropped.
        Fragment targetFragment = getParentFragment();
        if (targetFragment != null) {
            targetFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Throws IllegalStateException when the arguments, or any required key in them, are
        // absent.
        NavigationFragmentBuilder.injectArguments(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ContextThemeWrapper ctx = new ContextThemeWrapper(requireContext(), R.style.ViewerTheme);
        // Inflating through the cloned inflater gives the views the viewer theme whatever the
        // host's theme is.
        inflater = inflater.cloneInContext(ctx);

        FragmentManager fm = getChildFragmentManager();
        // Reusing a fragment that the child manager already holds under this tag stops a second
        // one being added when the view is created again.
        adapterFragment = fm.findFragmentByTag("adapter");
        if (adapterFragment == null) {
            adapterFragment = new AdapterFragment();
            // The reference is assigned at once, so pages built by the adapter can target it even
            // though commit only schedules the transaction.
            fm.beginTransaction().add(adapterFragment, "adapter").commit();
        }

        View view = inflater.inflate(R.layout.viewer_navigation, container, false);
        // A clickable root consumes touches, so they do not fall through to views below this
        // screen.
        view.setClickable(true);
        TabLayout tabs = view.findViewById(R.id.navigation_tabs);

        ViewPager pager = view.findViewById(R.id.navigation_pager);
        // Selecting or reselecting a tab tells the listener, when one is set, of the TOC tab at
        // position 0 and of the bookmark tab. Other tabs produce no callback.
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                onTabSelected(tab);
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Position 0 is always the contents page because the adapter constructor adds
                // PageToc first. Other positions are mapped to a page kind through the adapter's
                // pageItems, whose indexes match tab positions because setupWithViewPager makes
                // one tab per adapter page.
                if (tab.getPosition() == 0) {
                    onDisplayTOC();
                } else if (((NavigationPagerAdapter) pager.getAdapter()).pageItems.get(tab.getPosition())
                        == PageItem.PageBookmark) {
                    onDisplayBookmarkList();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }
        });

        // The pager shares the child fragment manager with the headless fragment.
        pager.setAdapter(new NavigationPagerAdapter(fm));
        // Creates one tab per adapter page, titled by getPageTitle.
        tabs.setupWithViewPager(pager);

        Toolbar toolbar = view.findViewById(R.id.navigation_toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the manager that holds this fragment, not the child manager.
                NavigationFragment.this.getFragmentManager().popBackStack();
            }
        });

        return view;
    }

    @Override
    public void onDisplayBookmarkList() {
        if (listener != null) {
            listener.onDisplayBookmarkList();
        }
    }

    @Override
    public void onDisplayTOC() {
        if (listener != null) {
            listener.onDisplayTOC();
        }
    }

    @Override
    public void onSelectedItemBookmarkList() {
        if (listener != null) {
            listener.onSelectedItemBookmarkList();
        }
    }

    @Override
    public void onSelectedItemTOC() {
        if (listener != null) {
            listener.onSelectedItemTOC();
        }
    }

    /**
     * Tab order comes from the order in which entries are added to pageItems, not from the order
     * of these constants.
     */
    private enum PageItem {
        PageToc,
        PageBookmark,
        PageHighlight,
        PageSearch,
        PageCount
    }

    private class NavigationPagerAdapter extends FragmentPagerAdapter {

        /**
         * Maps pager position to page kind. For example, bookmarkEnabled false with textEnabled
         * and highlightEnabled true gives [PageToc, PageHighlight, PageSearch]. When textEnabled
         * is false, highlightEnabled has no effect.
         */
        private List<PageItem> pageItems = new ArrayList<>();

        NavigationPagerAdapter(FragmentManager fm) {
            super(fm);
            pageItems.add(PageItem.PageToc);
            if (bookmarkEnabled) { pageItems.add(PageItem.PageBookmark); }
            if (textEnabled) {
                if (highlightEnabled) { pageItems.add(PageItem.PageHighlight); }
                pageItems.add(PageItem.PageSearch);
            }
        }

        @Override
        public int getCount() {
            return pageItems.size();
        }

        /**
         * A new wrapper is built on each call. It forwards through this fragment's null-guarded
         * callbacks, which read the listener field when invoked, so a later setListener also
         * reaches pages that already exist.
         */
        public Fragment getItem(int position) {
            NavigationListener navigationListener = new NavigationListener() {
                @Override
                public void onDisplayBookmarkList() {
                    NavigationFragment.this.onDisplayBookmarkList();
                }

                @Override
                public void onDisplayTOC() {
                    NavigationFragment.this.onDisplayTOC();
                }

                @Override
                public void onSelectedItemBookmarkList() {
                    NavigationFragment.this.onSelectedItemBookmarkList();
                }

                @Override
                public void onSelectedItemTOC() {
                    NavigationFragment.this.onSelectedItemTOC();
                }
            };

            // Every page gets the headless fragment as its target, with this fragment's target
            // request code; only the contents and bookmark pages receive the forwarding listener.
            switch (pageItems.get(position)) {
                case PageToc: {
                    TocFragment fragment = TocFragmentBuilder.create(tocList);
                    fragment.setListener(navigationListener);
                    fragment.setTargetFragment(adapterFragment, NavigationFragment.this.getTargetRequestCode());
                    return fragment;
                }
                case PageBookmark: {
                    BookmarkFragment fragment = BookmarkFragmentBuilder.newInstance(book);
                    fragment.setListener(navigationListener);
                    fragment.setTargetFragment(adapterFragment, NavigationFragment.this.getTargetRequestCode());
                    return fragment;
                }
                case PageHighlight: {
                    Fragment fragment = HighlightFragmentBuilder.newInstance(book);
                    fragment.setTargetFragment(adapterFragment, NavigationFragment.this.getTargetRequestCode());
                    return fragment;
                }
                case PageSearch: {
                    SearchFragment fragment = new SearchFragment();
                    fragment.setTargetFragment(adapterFragment, NavigationFragment.this.getTargetRequestCode());
                    return fragment;
                }
            }
            // Not reached for the kinds the constructor adds.
            return null;
        }

        public CharSequence getPageTitle(int position) {
            switch (pageItems.get(position)) {
                case PageToc:
                    return getString(R.string.viewer_contents);
                case PageBookmark:
                    return getString(R.string.viewer_bookmarks);
                case PageHighlight:
                    return getString(R.string.viewer_highlights);
                case PageSearch:
                    return getString(R.string.viewer_search);
            }
            // Fallback for a kind with no title above.
            return super.getPageTitle(position);
        }
    }
}
