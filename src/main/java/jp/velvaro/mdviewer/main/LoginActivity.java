package jp.velvaro.mdviewer.main;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.Promise;

/**
 * Where the web login sends the browser back (mdviewer://login?assertionid=...): logs in with that
 * id, then closes; a failure is shown first.
 */
public class LoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri link = getIntent().getData();
        String assertionId = link == null ? null : link.getQueryParameter("assertionid");
        new AppSequence(this).login(assertionId).catchErrors().getQueue().always(new AlwaysCallback<Void, Exception>() {
            @Override
            public void onAlways(Promise.State state, Void resolved, Exception rejected) {
                finish();
            }
        });
    }
}
