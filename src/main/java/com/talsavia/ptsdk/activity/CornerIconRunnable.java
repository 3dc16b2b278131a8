/*
 * Runnable that adds an image, loaded through ResourceUtils, to the bottom-right corner of the
 * activity's root layout. It sets the activity's canExit flag only after the image is attached.
 */
package com.talsavia.ptsdk.activity;

import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.talsavia.ptsdk.utils.ResourceUtils;

class CornerIconRunnable implements Runnable {
    final PTMainActivity activity;

    CornerIconRunnable(final PTMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        ImageView imv = new ImageView(this.activity);
        imv.setScaleType(ImageView.ScaleType.FIT_END);
        imv.setImageBitmap(ResourceUtils.loadBitmap(this.activity,
                "o/eg.p"));
        // Fixed 300x80 pixel box; FIT_END scales the bitmap to fit and aligns it to the box's
        // bottom-right.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(300, 80);
        // bottom-right corner of the parent
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        // Keeps the icon 30 px in from the right edge and 60 px up from the bottom.
        lp.setMargins(0, 0, 30, 60);
        this.activity.rootLayout.addView(imv, lp);
        this.activity.canExit = true;
    }
}
