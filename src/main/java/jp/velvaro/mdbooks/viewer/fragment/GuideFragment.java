/*
 * Shows a one-time guide screen from a given layout resource and records in the private
 * MDBViewerGuide preferences, keyed by guide name, that it was shown. newInstance returns null for
 * a name already recorded, so callers must check for null. The record is written when the view is
 * created, not when the guide is dismissed. Tapping anywhere on the guide pops the back stack.
 */
package jp.velvaro.mdbooks.viewer.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.Fragment;

import jp.velvaro.mdbooks.viewer.R;

public class GuideFragment extends Fragment {

  // Static Methods
  private static SharedPreferences getPreferences(Context context) {
    return context.getSharedPreferences("MDBViewerGuide", Context.MODE_PRIVATE);
  }

  public static GuideFragment newInstance(Context context, String name, int layoutResId) {
    // A name never stored reads as false, so a new guide is shown.
    boolean guideAlreadyRead = getPreferences(context).getBoolean(name, false);
    if ( guideAlreadyRead ) {
      return null;
    }
    Bundle args = new Bundle();
    args.putString("name", name);
    args.putInt("layout", layoutResId);
    GuideFragment fragment = new GuideFragment();
    fragment.setArguments(args);
    return fragment;
  }

  // Instance Methods
  public String getName() {
    Bundle args = getArguments();
    return args.getString("name");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    inflater = inflater.cloneInContext(new ContextThemeWrapper(requireContext(), R.style.ViewerTheme));
    Bundle args = getArguments();
    String name = args.getString("name");
    int layout = args.getInt("layout");
    // apply writes to disk in the background but updates the in-memory value at once, so a later
    // newInstance with this name already returns null.
    getPreferences(requireContext()).edit().putBoolean(name, true).apply();
    View view = inflater.inflate(layout, container, false);
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Pops the top back-stack entry, so the guide must have been added to the back stack.
        getFragmentManager().popBackStack();
      }
    });
    ImageView imageView = view.findViewById(R.id.guide_image);
    // The guide_image view is optional in the layout.
    if ( imageView != null ) {
      // Tints the image opaque white.
      imageView.setColorFilter(Color.argb(255, 255, 255, 255));
    }
    return view;
  }

}
