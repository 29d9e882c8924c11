/*
 * Paints a repeating shelf background behind a RecyclerView's items and gives every item the same
 * insets. The constructor cuts one shelf bitmap into a left cap, a middle piece and a right cap
 * once. onDraw then tiles rows of those three pieces down the visible canvas, stretching only the
 * middle piece to fit the clip width. The first row is placed relative to the first child's top,
 * so the shelves scroll with the items. The spacing fields are used by both getItemOffsets and
 * onDraw.
 */
package jp.velvaro.mdviewer.library;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import jp.velvaro.cominavi.R;

public class ShelfItemDecoration extends RecyclerView.ItemDecoration {
	private Drawable centerDrawable;
	private Drawable leftDrawable;
    private Drawable rightDrawable;
	int horizontalSpacing;
	int topSpacing;
	int bottomSpacing;
	
	ShelfItemDecoration(Context context, boolean gray) {
		Resources resources = context.getResources();
		int resId = gray ? R.drawable.bg_shelf_gray : R.drawable.bg_shelf;
		
		Rect clip = new Rect();
		int height;

		int leftCapWidth = resources.getDimensionPixelSize(R.dimen.bg_shelf_cap_left);
		int rightCapWidth = resources.getDimensionPixelSize(R.dimen.bg_shelf_cap_right);
		
		// Split the shelf bitmap into left cap, stretchable center and right cap.
		Bitmap bitmap = BitmapFactory.decodeResource(resources, resId);
		
		height = bitmap.getHeight();
		
		Bitmap bitmapLeft = Bitmap.createBitmap(bitmap, 0, 0, leftCapWidth, height);
		leftDrawable = new BitmapDrawable(resources, bitmapLeft);

		int center = 0;
		clip.left = center + leftCapWidth;
		// clip.right holds the middle piece's width, not a right edge: for a 100 px bitmap with 10
		// px and 12 px caps, the middle is cut from x=10 with width 78, and the right cap starts
		// at 10+78=88.
		clip.right = bitmap.getWidth() - leftCapWidth - rightCapWidth;
		Bitmap bitmapCenter = Bitmap.createBitmap(bitmap, clip.left, 0, clip.right, height);
		centerDrawable = new BitmapDrawable(resources, bitmapCenter);

		Bitmap bitmapRight = Bitmap.createBitmap(bitmap, clip.left + clip.right, 0, rightCapWidth, height);
		rightDrawable = new BitmapDrawable(resources, bitmapRight);

		horizontalSpacing = resources.getDimensionPixelSize(R.dimen.library_shelf_horizontal_spacing);
		topSpacing = resources.getDimensionPixelSize(R.dimen.library_shelf_top_spacing);
		bottomSpacing = resources.getDimensionPixelSize(R.dimen.library_shelf_bottom_spacing);
		
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		// Every item gets the same insets whatever its position; topSpacing is also subtracted in
		// onDraw to line the shelf rows up with the first child.
		outRect.set(horizontalSpacing, topSpacing, horizontalSpacing, bottomSpacing);
	}
	
	@Override
	public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
		int start = 0;
		int rowHeight = centerDrawable.getIntrinsicHeight();
		
		if (parent.getChildCount() > 0) {
			// Starts one row above the first visible child's top, minus its top inset and the list
			// padding, so the tiling follows scrolling and also covers the band above that child;
			// with no children, rows start at 0.
			start = parent.getChildAt(0).getTop() - topSpacing - parent.getPaddingTop() - rowHeight;
		}
		
		final Rect clip = canvas.getClipBounds();
		
		// The caps keep their intrinsic bitmap widths, so only the middle piece between left and
		// right is stretched.
		final int left = clip.left + leftDrawable.getIntrinsicWidth();
		final int right = clip.right - rightDrawable.getIntrinsicWidth();
		
		// Rows repeat every rowHeight (the bitmap height) until they pass the clip bottom; one
		// Rect is reused, and its left and right edges are moved for each piece.
		for (int top = start; top < clip.bottom; top += rowHeight) {
			Rect rect = new Rect(clip.left, top, left, top + rowHeight);
			leftDrawable.setBounds(rect);
			leftDrawable.draw(canvas);
			
			rect.left = left;
			rect.right = right;
			centerDrawable.setBounds(rect);
			centerDrawable.draw(canvas);
			
			rect.left = right;
			rect.right = clip.right;
			rightDrawable.setBounds(rect);
			rightDrawable.draw(canvas);
		}
	}
}
