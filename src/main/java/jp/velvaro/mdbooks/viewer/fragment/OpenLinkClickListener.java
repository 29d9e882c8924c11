/*
 * Dialog button handler that opens uri with an ACTION_VIEW intent started from fragment, and
 * swallows any exception the launch throws; both fields must be set before the click.
 */
package jp.velvaro.mdbooks.viewer.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class OpenLinkClickListener implements DialogInterface.OnClickListener {
  Uri uri;
  ViewerFragment fragment;

  @Override
  public void onClick(DialogInterface dialog, int which) {
    try {
      Intent intent = new Intent(Intent.ACTION_VIEW, uri);
      fragment.startActivity(intent);
    } catch (Exception e) {
      // 起動に失敗しても無視する
    }
  }
}
