/*
 * Shows a long toast in the bottom-right corner with one randomly picked control hint drawn over a
 * bitmap background. pickTip chooses the hint list by AppConfig.isEmulator, and show builds a
 * custom TextView as the toast's view. If the background bitmap fails to load, no toast appears at
 * all.
 */
package com.talsavia.ptsdk.download;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.talsavia.ptsdk.core.AppConfig;
import com.talsavia.ptsdk.core.state.GlobalData;
import com.talsavia.ptsdk.utils.ResourceUtils;

import java.util.Random;

public class TipToast 
{
	private static String[] startTips = {
		"按下[Start键]进入系统菜单"
	};
	private static String[] allTips = {
		"按下[Start键]进入系统菜单",
		"按下[左摇杆键]显示/隐藏按键提示",
		"按下[右摇杆键]禁用/启用鼠标"
	};
	
	private static String pickTip()
	{
		// In emulator mode only the Start-key hint can appear; otherwise any of the three hints
		// can.
		String[] tips = AppConfig.isEmulator ? startTips : allTips;
		
		Random ran = new Random();
		
		// nextInt(length) returns an index from 0 to length - 1, so both arrays must stay
		// non-empty or this throws.
		return tips[ran.nextInt(tips.length)];
	}
	
	public static void show(Context context)
	{
		Toast toast = Toast.makeText(context, "", Toast.LENGTH_LONG);
		toast.setGravity(Gravity.RIGHT | Gravity.BOTTOM, 0, 50);
		
		TextView view = new TextView(context);
		
		// The bitmap is loaded through GlobalData.currentActivity rather than the context passed
		// in; a null result skips the toast entirely.
		Bitmap bitmap = ResourceUtils.loadBitmap(GlobalData.currentActivity, "o/tipb.p");
		if (bitmap != null)
		{
			view.setBackgroundDrawable(new BitmapDrawable(bitmap));
			view.setText(pickTip());
			view.setTextColor(Color.WHITE);
			view.setTextSize(25);
			view.setPadding(40, 8, 40, 8);
			
			toast.setView(view);
			
			toast.show();
		}
	}
}
