/*
 * Shows a blocking screen saying an update is required, with a fixed text and a button that opens
 * a fixed web address in whatever app handles ACTION_VIEW. Back moves the whole task to the
 * background instead of finishing, so the user cannot return to the screens underneath.
 */
package jp.velvaro.mdviewer.update;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import jp.velvaro.cominavi.R;

public class NeedUpdateActivity extends Activity {

    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update);

        final TextView textView = findViewById(R.id.textView);
        textView.setText("1.2.2 5a1ce92a");

        final Button button = findViewById(R.id.button);
        // The button is hidden instead when the address string is empty.
        if (!TextUtils.isEmpty("https://play.google.com/store/apps/details?id=jp.velvaro.cominavi")) {
            button.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=jp.velvaro.cominavi"));
                    startActivity(i);
                }
            });
        } else {
            button.setVisibility(View.GONE);
        }
    }
}
