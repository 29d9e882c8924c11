/*
 * An image button that acts as a checkbox, keeping its checked state in the view's selected flag
 * so selector drawables can show it. A click flips the state before the normal click handling
 * runs. Every state change, including the initial one read from layout attributes, goes to the
 * listener if one is set.
 */
package jp.velvaro.mdviewer.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageButton;

import jp.velvaro.mdviewer.R;

public class ToggleImageButton extends ImageButton implements Checkable {

    private OnCheckedChangeListener checkedChangeListener;

    public ToggleImageButton(Context context) {
        super(context);
    }

    public ToggleImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setChecked(attrs);
    }

    /**
     * Reads the first attribute of the ToggleImageButton styleable as the initial checked value,
     * false if absent, and recycles the typed array afterwards.
     */
    private void setChecked(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ToggleImageButton);
        setChecked(a.getBoolean(0, false));
        a.recycle();
    }

    public OnCheckedChangeListener getOnCheckedChangeListener() {
        return checkedChangeListener;
    }

    public boolean isChecked() {
        return isSelected();
    }

    public boolean performClick() {
        // Toggling before calling super means click listeners already see the new state.
        toggle();
        return super.performClick();
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.checkedChangeListener = listener;
    }

    public void toggle() {
        setChecked(!isChecked());
    }

    /**
     * The listener is called even when the value does not change; during inflation no listener is
     * set yet, so the initial value produces no callback.
     */
    public void setChecked(boolean checked) {
        setSelected(checked);
        if (checkedChangeListener != null) {
            checkedChangeListener.onCheckedChanged(this, checked);
        }
    }

    public interface OnCheckedChangeListener {
        void onCheckedChanged(ToggleImageButton button, boolean isChecked);
    }
}
