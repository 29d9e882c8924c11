/*
 * Declares the page viewer contract: load content from a ContentReader at a starting locator with
 * optional cache data, then move between pages, report position, page counts and layout, and
 * finally close. Events such as readiness, the parse outcome, page changes, progress, taps and
 * link clicks go back through the nested Listener. ParseResult has a REFLOW value beside success,
 * failure and cancel, matching the REFLOW kind of ParsedContentType.
 */
package jp.velvaro.mdbooks.viewer;

import android.content.Context;
import android.widget.ImageView;

import java.util.ArrayList;

import jp.velvaro.mdbooks.io.ContentReader;
import jp.velvaro.mdbooks.viewer.model.PageLocator;

public interface PageViewer {
  enum ParsedContentType {
    FIXED,
    REFLOW
  }

  enum ParseResult {
    SUCCEEDED,
    FAILED,
    CANCELED,
    REFLOW
  }

  interface Listener {
    void onReady();

    void onLastPage();

    void onScrollStarted();

    void onParseResult(ParseResult result, Exception error);

    void onLinkClick(int pageIndex, String target);

    void onPageChanged(long pageIndex);

    void onProgress(long progress, long total);

    void onSpreadChanged(boolean spread);

    void onPageTap(float x, float y);

    void onPageViewportChange(int[] pageCoordinate);
  }

  void load(Context context, ContentReader reader, PageLocator pageLocator, String cacheData);

  void close();

  /**
   * The boolean tells whether a thumbnail was set; BookmarkFragment shows a page number instead
   * when it is false.
   */
  boolean loadThumbnail(ImageView imageView, PageLocator pageLocator);

  String getCacheData();

  boolean isReady();

  long getPageCount();

  long getTotalPageCount();

  ArrayList<PageLocator> getPageLocators();

  PageLocator getCurrentLocator();

  long getPageIndex();

  long getCurrentPosition();

  void goToPage(int pageIndex);

  void jumpTo(PageLocator pageLocator, boolean smoothScroll);

  boolean isLeftToRight();

  boolean isSpreadEnabled();

  ParsedContentType getParsedContentType();

  void showPage(long pageIndex, boolean smoothScroll);

  void scrollToOffset(long offset, boolean leftPage);
}
