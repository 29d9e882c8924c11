/*
 * An image button that keeps its checked state in the view's selected flag. The checked XML
 * attribute seeds that flag in the constructor, and each click toggles it. Every setChecked call
 * notifies the listener, even when the value does not change.
 */
package jp.velvaro.mdbooks.viewer.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Checkable;

import androidx.appcompat.widget.AppCompatImageButton;

import jp.velvaro.mdbooks.viewer.R;

public class ToggleImageButton extends AppCompatImageButton implements Checkable {
    private OnCheckedChangeListener checkedChangeListener;

    public ToggleImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The listener is still null at this point, so the initial value read from XML is never
        // reported.
        setChecked(attrs);
    }

    /**
     * Reads the checked attribute with false as the default and recycles the TypedArray before
     * returning.
     */
    private void setChecked(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ToggleImageButton);
        setChecked(a.getBoolean(R.styleable.ToggleImageButton_checked, false));
        a.recycle();
    }

    public OnCheckedChangeListener getOnCheckedChangeListener() {
        return checkedChangeListener;
    }

    @Override
    public boolean isChecked() {
        return isSelected();
    }

    /**
     * Toggling before super.performClick means any click listener already sees the new checked
     * state.
     */
    @Override
    public boolean performClick() {
        toggle();
        return super.performClick();
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.checkedChangeListener = listener;
    }

    @Override
    public void setChecked(boolean selected) {
        setSelected(selected);
        if (checkedChangeListener != null) {
            checkedChangeListener.onCheckedChanged(this, selected);
        }
    }

    @Override
    public void toggle() {
        setChecked(!isChecked());
    }

    public interface OnCheckedChangeListener {
        void onCheckedChanged(ToggleImageButton button, boolean checked);
    }
}
