package jp.velvaro.mdbooks.viewer.fragment;

import androidx.fragment.app.Fragment;

import jp.velvaro.mdbooks.viewer.PageViewer;

/**
 * Defaults for fixed-layout, page-based viewers: no spreads, FIXED content type, and spread and
 * config calls are ignored. Subclasses override what they support.
 */
public abstract class PageViewerFragment extends Fragment implements PageViewer {

    protected Listener listener;

    @Override
    public boolean isSpreadEnabled() { return false; }

    @Override
    public ParsedContentType getParsedContentType() {
        return ParsedContentType.FIXED;
    }

    public boolean isPageBased() { return true; }

    public void setSpreadEnabled(boolean enabled) {}

    public void applyConfig(ViewerConfig config) {}

    public void setListener(Listener listener) {
        this.listener = listener;
    }

}
