/*
 * Shows one bitmap on top of another used as background, and spins the view about its centre on
 * demand. startSpin starts an endless rotation, and stopSpin clears it.
 */
package com.talsavia.ptsdk.download;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

public class SpinningImageView extends ImageView {
    public SpinningImageView(Context context, Bitmap bitmap, Bitmap bit) {
        super(context);
		setBackgroundDrawable(new BitmapDrawable(bit));
		setImageDrawable(new BitmapDrawable(bitmap));  
    }
    
    public void startSpin() {
    	final AnimationSet spinAnimationSet = new AnimationSet(true);
		final DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
		
		spinAnimationSet.setInterpolator(decelerateInterpolator);
		spinAnimationSet.setFillAfter(true);
		spinAnimationSet.setFillEnabled(true);
		
		// Rotate anim
		
		final RotateAnimation rotateAnimation = new RotateAnimation(0, 360,
			Animation.RELATIVE_TO_SELF,0.5f,
			Animation.RELATIVE_TO_SELF,0.5f);
		rotateAnimation.setDuration(1500);
		rotateAnimation.setFillAfter(true);
		// With an infinite repeat, the spin keeps going until stopSpin clears it.
		rotateAnimation.setRepeatCount( Animation.INFINITE);
		
		// This replaces the decelerate interpolator set above. Because the set shares its
		// interpolator, the rotation turns at a steady 240 degrees per second (360 degrees over
		// 1500 ms).
		spinAnimationSet.setInterpolator(new LinearInterpolator());
		spinAnimationSet.addAnimation(rotateAnimation);

		this.startAnimation(spinAnimationSet);
    }
   
   public void stopSpin() {
	    this.clearAnimation();
   }
}
