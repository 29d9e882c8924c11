/*
 * Builds an "About" settings screen as a list of heterogeneous rows: each row is an AboutItem that
 * reports a layout kind, fills its own view and reacts to taps. onCreate builds the item list and
 * onActivityCreated adds a header row and attaches the shared adapter. The adapter inflates a
 * layout per ItemType and delegates binding to the item. List clicks are shifted past the header
 * and routed to the matching item. The rows cover login/logout, a passcode-guarded secret shelf
 * switch, version info, web pages and storage selection.
 */
package jp.velvaro.mdviewer.about;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.velvaro.cominavi.R;
import jp.velvaro.mdcms.MDCMSProfile;
import jp.velvaro.mdviewer.BuildConfig;
import jp.velvaro.mdviewer.app.FirebaseAnalyticsManager;
import jp.velvaro.mdviewer.data.DB;
import jp.velvaro.mdviewer.library.PasscodeLocker;
import jp.velvaro.mdviewer.main.AppConfig;
import jp.velvaro.mdviewer.main.AppSequence;
import jp.velvaro.mdviewer.web.WebActivity;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.Promise;

public class AboutFragment extends ListFragment {
    /**
     * Row models in display order; filled in onCreate, which runs before onActivityCreated
     * attaches the adapter, so the adapter never sees it null.
     */
    private List<AboutItem> items;
    private FirebaseAnalyticsManager analytics;
    /**
     * Every position gets its own view type (getItemViewType returns the position,
     * getViewTypeCount the item count). A recycled convertView therefore always comes from the
     * same row, which lets items such as SecretModeItem cache views they bound once.
     */
    private BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AboutItem item = items.get(position);
            // Only a fresh view is inflated by kind. Checked and Switch share the switch layout.
            // Custom inflates nothing and leaves a null view, which SpaceItem.bindView handles
            // itself.
            if (convertView == null) {
                switch(item.getType()) {
                    case DoubleLabel:
                        convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.simple_list_item_2, parent, false);
                        break;
                    case SingleLabel:
                        convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.simple_list_item_1, parent, false);
                        break;
                    case Checked:
                        convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.simple_list_item_switch, parent, false);
                        break;
                    case Switch:
                        convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.simple_list_item_switch, parent, false);
                        break;
                    default:
                        break;
                }
            }
            return item.bindView(convertView, parent);
        }

        @Override
        public int getViewTypeCount() {
            return items.size();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }
    };

    /**
     * Tags the web intent with an application id derived from this package, so a browser can reuse
     * one window for all pages opened from this screen instead of opening a new one each time.
     */
    private Intent createIntent(String uriString) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uriString)).putExtra(Browser.EXTRA_APPLICATION_ID, getActivity().getPackageName() + ".about");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The header occupies list position 0, which is why onListItemClick subtracts one.
        // Long-pressing the publisher text replaces it with the device code.
        View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.about_header, null, false);
        headerView.findViewById(R.id.publisher).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ((TextView)v).setText(MDCMSProfile.getInstance(getActivity()).getDeviceCode());
                return true;
            }
        });
        // The header is added before setListAdapter below, the order older ListView versions
        // require.
        getListView().addHeaderView(headerView, null, true);
        getListView().setHeaderDividersEnabled(true);
        getListView().setFooterDividersEnabled(true);

        // Reads the theme's listDivider drawable so header, footer and row dividers match the
        // current theme. The TypedArray is recycled once the drawable has been taken.
        TypedArray a = getActivity().obtainStyledAttributes(new int[] {
                android.R.attr.listDivider
        });
        getListView().setDivider(a.getDrawable(0));
        a.recycle();

        setListAdapter(adapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = new FirebaseAnalyticsManager(getActivity());
        // Each page URL gets the build variant as its whole query string when one is set. For
        // example, a variant "x" turns ".../help" into ".../help?x".
        String helpUrl = getString(R.string.content_server) + "/viewer/mdviewer/help";
        String termsUrl = getString(R.string.content_server) + "/viewer/mdviewer/terms";
        String privacyUrl = getString(R.string.content_server) + "/viewer/mdviewer/privacy-policy";
        String versionName = "1.2.2";
        String versionCode = "26";
        String revision = "5a1ce92a";
        String buildVariant = BuildConfig.buildVariant;
        if (buildVariant != null) {
            helpUrl = helpUrl + "?" + buildVariant;
            termsUrl = termsUrl + "?" + buildVariant;
            privacyUrl = privacyUrl + "?" + buildVariant;
        }
        // Order matters: onListItemClick and the DB check below address rows by index, and
        // SecretModeItem must stay at index 1.
        items = new ArrayList<>(Arrays.asList(
                new LoginItem(),
                new SecretModeItem(),
                new SpaceItem(),
                new DescriptionItem("バージョン", versionName + " (" + versionCode + ")"),
                new DescriptionItem("リビジョン", revision),
                new SpaceItem(),
                new IntentItem("ヘルプ", createIntent(helpUrl)),
                new IntentItem("利用規約", createIntent(termsUrl)),
                new IntentItem("プライバシーポリシー", createIntent(privacyUrl)),
                new SpaceItem(),
                new IntentItem("謝辞", WebActivity.createIntent(getActivity(), Uri.parse("file:///android_asset/acknowledgement.html"), null)),
                new SpaceItem(),
                new StorageItem(),
                new SpaceItem()

        ));

        // Without DB support the secret mode item is not offered
        if (!DB.isSupported()) items.remove(1);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Position 0 is the header, so list position 1 maps to items.get(0), the login row.
        if (position <= 0) return;
        items.get(position - 1).onSelect();
    }

    /**
     * Contract for one row: getType picks the layout the adapter inflates, bindView fills it and
     * returns the view to show, and onSelect handles a tap on the row or its control.
     */
    private interface AboutItem {
        ItemType getType();
        View bindView(View v, ViewGroup parent);
        void onSelect();
    }

    private class SecretModeItem implements AboutItem {
        /**
         * Initial state comes from the "secret_mode" extra of the launching intent, defaulting to
         * off.
         */
        boolean checked = getActivity().getIntent().getBooleanExtra("secret_mode", false);
        SwitchCompat switchButton;

        /**
         * Updates the field and the switch, then sets the activity result to RESULT_OK with the
         * new state. The caller of this activity learns of the change only through this result.
         */
        private void setSecretMode(boolean enabled) {
            checked = enabled;
            switchButton.setChecked(enabled);
            Intent intent = new Intent();
            intent.putExtra("secret_mode", checked);
            getActivity().setResult(Activity.RESULT_OK, intent);
        }

        @Override
        public ItemType getType() {
            return ItemType.Switch;
        }

        @Override
        public void onSelect() {
            // Turning the mode off needs no check. Turning it on only happens after the passcode
            // locker reports an unlock.
            if (checked) {
                setSecretMode(false);
            } else {
                PasscodeLocker locker = new PasscodeLocker(getActivity());
                locker.onUnlockHandler(new PasscodeLocker.OnUnlockHandler() {
                    @Override
                    public void onUnlock() {
                        setSecretMode(true);
                    }
                }).onDismissHandler(new PasscodeLocker.OnDismissHandler() {
                    @Override
                    public void onDismiss() {
                        // A tap on the switch already flipped it visually. If the locker is
                        // dismissed without unlocking, checked is still false, so the switch is
                        // put back to off.
                        if (!checked) switchButton.setChecked(false);
                    }
                }).show();
            }
        }

        @Override
        public View bindView(View v, ViewGroup parent) {
            // Wiring happens only on the first bind. This is sound because the adapter's
            // per-position view types hand this row back the same view on later binds.
            if (switchButton == null) {
                TextView textView = v.findViewById(android.R.id.text1);
                textView.setText(R.string.secret_shelf);
                switchButton = v.findViewById(android.R.id.button1);
                switchButton.setChecked(checked);
                switchButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onSelect();
                    }
                });
            }
            return v;
        }
    }
    private class LoginItem implements AboutItem {
        @Override
        public ItemType getType() {
            return ItemType.SingleLabel;
        }

        @Override
        public void onSelect() {
            // When logged in, a confirmation dialog appears first. Otherwise the login page opens
            // in a browser.
            if (MDCMSProfile.getInstance(getActivity()).isLoggedIn()) {
                MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
                        .cancelable(true)
                        .content(R.string.about_message_confirm_logout)
                        .positiveText(R.string.logout)
                        .negativeText(R.string.cancel)
                        .negativeColor(getResources().getColor(R.color.app_text_secondary))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                analytics.logEvent(FirebaseAnalyticsManager.FBAEventLogTypes.FBAELT_LogoutButtonPress);
                                // The activity is finished once the logout queue settles, whether
                                // it resolved or was rejected.
                                new AppSequence(getActivity()).logout().getQueue().always(new AlwaysCallback<Void, Exception>() {
                                    @Override
                                    public void onAlways(Promise.State state, Void resolved, Exception rejected) {
                                        getActivity().finish();
                                    }
                                });
                            }
                        });
                builder.show();
            } else {
                MDCMSProfile profile = MDCMSProfile.getInstance(getActivity());
                if (profile.isLoggedIn()) return;

                // The URL already has a query, so the build variant is appended after "&" rather
                // than "?".
                String url = getString(R.string.content_server) + "/viewer/mdviewer/login?viewer_webview=android&viewer_version=1.2.2";
                String buildVariant = BuildConfig.buildVariant;
                if (buildVariant != null) {
                    url += "&" + buildVariant;
                }

                analytics.logEvent(FirebaseAnalyticsManager.FBAEventLogTypes.FBAELT_LoginAccess);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        .putExtra(Browser.EXTRA_APPLICATION_ID, getActivity().getPackageName() + ".sequence");
                startActivity(intent);
            }
        }

        @Override
        public View bindView(View v, ViewGroup parent) {
            TextView textView = v.findViewById(android.R.id.text1);
            // The label reflects login state at bind time, so it only changes when the list
            // rebinds.
            textView.setText(MDCMSProfile.getInstance(getActivity()).isLoggedIn() ? R.string.logout : R.string.login);
            return v;
        }
    }

    private class IntentItem implements AboutItem {
        String title;
        Intent intent;

        @Override
        public ItemType getType() {
            return ItemType.SingleLabel;
        }

        @Override
        public void onSelect() {
            // Analytics events are chosen by matching the title text. Titles outside these three,
            // such as the acknowledgement row, open their intent without logging anything.
            if (title.equals("ヘルプ")) {
                analytics.logEvent(FirebaseAnalyticsManager.FBAEventLogTypes.FBAELT_HelpPageDisplay);
            } else if (title.equals("利用規約")) {
                analytics.logEvent(FirebaseAnalyticsManager.FBAEventLogTypes.FBAELT_TermsOfUsePageDisplay);
            } else if (title.equals("プライバシーポリシー")) {
                analytics.logEvent(FirebaseAnalyticsManager.FBAEventLogTypes.FBAELT_PrivacyPolicyPageDisplay);
            }
            startActivity(intent);
        }

        @Override
        public View bindView(View v, ViewGroup parent) {
            TextView textView = v.findViewById(android.R.id.text1);
            textView.setText(title);
            return v;
        }

        private IntentItem(String title, Intent intent) {
            this.title = title;
            this.intent = intent;
        }
    }

    /**
     * Visual spacer between groups. Its onSelect does nothing even though the adapter reports
     * every row as enabled.
     */
    private class SpaceItem implements AboutItem {

        @Override
        public ItemType getType() {
            return ItemType.Custom;
        }

        @Override
        public View bindView(View v, ViewGroup parent) {
            // Inflates its own layout because the adapter leaves Custom rows with a null view.
            return (v != null) ? v : LayoutInflater.from(parent.getContext()).inflate(R.layout.about_space, parent, false);
        }

        @Override
        public void onSelect() {

        }
    }

    private class DescriptionItem implements AboutItem {
        String title;
        String value;

        @Override
        public ItemType getType() {
            return ItemType.DoubleLabel;
        }

        @Override
        public void onSelect() {

        }

        @Override
        public View bindView(View v, ViewGroup parent) {
            // A clickable row view consumes taps itself, so the ListView does not dispatch
            // onListItemClick or show press feedback for these info rows.
            v.setClickable(true);
            ((TextView)v.findViewById(android.R.id.text1)).setText(title);
            ((TextView)v.findViewById(android.R.id.text2)).setText(value);
            return v;
        }

        private DescriptionItem(String title, String value) {
            this.title = title;
            this.value = value;
        }
    }

    private class StorageItem implements AboutItem {
        @Override
        public ItemType getType() {
            return ItemType.DoubleLabel;
        }

        @Override
        public void onSelect() {
            // Runs the storage-change sequence. Rebinding afterwards, whatever the outcome, makes
            // bindView reread the configured storage.
            new AppSequence(getActivity()).changeStorage().always(new AlwaysCallback<Void, Exception>() {
                @Override
                public void onAlways(Promise.State state, Void resolved, Exception rejected) {
                    adapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public View bindView(View v, ViewGroup parent) {
            ((TextView)v.findViewById(android.R.id.text1)).setText(R.string.setting_storage_contents);
            TextView textView = v.findViewById(android.R.id.text2);
            // The storage text can be long, so the second label wraps to at most three lines
            // instead of the single line used by the other rows.
            textView.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            textView.setSingleLine(false);
            textView.setLines(0);
            textView.setMaxLines(3);
            AppConfig appConfig = AppConfig.getInstance(getActivity());
            textView.setText(appConfig.getStorage().toString());
            return v;
        }
    }

    /**
     * Layout kind used by the adapter: SingleLabel and DoubleLabel select the one- and two-line
     * layouts, Checked and Switch the switch layout, and Custom leaves inflation to the item.
     */
    private enum ItemType {
        SingleLabel,
        DoubleLabel,
        Checked,
        Switch,
        Custom
    }
}
