/*
 * Callback interface with one method for each tab shown and one for each list selection; none
 * takes arguments.
 */
package jp.velvaro.mdbooks.viewer.fragment;

/**
 * Navigation screen events: a tab shown, or an entry chosen in the table of contents or the
 * bookmark list.
 */
public interface NavigationListener {
    void onDisplayBookmarkList();

    void onDisplayTOC();

    void onSelectedItemBookmarkList();

    void onSelectedItemTOC();
}
