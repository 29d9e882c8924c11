/*
 * Extends the page viewer contract with text features: selection, font family, vertical layout,
 * highlights, search and a menu. A page index for a locator is delivered through a callback rather
 * than a return value. The nested Listener and GetPageIndexCallback add no methods of their own.
 */
package jp.velvaro.mdbooks.viewer;

import androidx.annotation.NonNull;

import java.util.List;

import jp.velvaro.mdbooks.viewer.model.Highlight;
import jp.velvaro.mdbooks.viewer.model.PageLocator;

public interface TextViewer extends PageViewer {
  interface Listener extends PageViewer.Listener {

  }

  interface GetPageIndexCallback {
  }

  @Override
  void close();

  @Override
  long getCurrentPosition();

  void clearSelection();

  void setFontFamily(String fontFamily);

  void refresh();

  void setVertical(boolean vertical);

  void setHighlights(List<? extends Highlight> highlights);

  void search(String query);

  String getSelectedText();

  void showMenu();

  boolean hasHighlights();

  void invalidateLayout();

  void findPageIndex(@NonNull PageLocator pageLocator,
                     @NonNull GetPageIndexCallback callback);
}
