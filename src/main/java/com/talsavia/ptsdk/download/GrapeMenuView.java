/*
 * Draws and drives a full-screen in-game menu laid out in fixed 1920x1080 coordinates, with all
 * navigation state held in static fields shared by every instance. Two flags pick the screen:
 * layerOne alone shows the four-item main menu, and layerTwo alone shows the sub page chosen by
 * page (2 for the bitmap help pages, 3 for settings). When neither flag is set, aboutShown shows
 * the about image; without it the menu is in the state the close paths set. Key and touch handlers
 * change these fields and post message 0 to the shared MessageHandler, onDraw reads them to paint,
 * and activate performs the highlighted row's action.
 */
package com.talsavia.ptsdk.download;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.talsavia.ptsdk.analytics.StatisticsReporter;
import com.talsavia.ptsdk.core.input.InputDeviceManager;
import com.talsavia.ptsdk.core.state.GlobalData;
import com.talsavia.ptsdk.debug.Logger;
import com.talsavia.ptsdk.debug.SdkConfig;
import com.talsavia.ptsdk.menu.MenuController;
import com.talsavia.ptsdk.menu.MessageHandler;

import java.util.ArrayList;

/**
 * Because the state is static, two instances would share one cursor and one page; commands go
 * through MessageHandler.getInstance() rather than through a stored handler.
 */
public class GrapeMenuView extends View {

  /**
   * Six characters long; onDraw uses this length in x offsets, centred on the main menu and
   * right-aligned on the settings page.
   */
  public static String title = "\u8461\u8404\u6e38\u620f\u83dc\u5355";

  // item默认高度
  public static int itemHeight = 100;

  public static boolean layerOneDefault = true;
  public static boolean layerOne = false;
  public static boolean layerTwo = false;
  
  public static boolean aboutShown = false;
  
  public static int page = 0;

  public static int nextPage = 0;

  public static int bitmapCount = 0;

  public static int bitmapIndex = 0;

  /**
   * activate maps index 0 to closing the menu, 1 to exiting the game, 2 to the help pages and 3 to
   * settings, and the down-key limit on the main menu is derived from this array's length.
   */
  public static final String[] menuItems = new String[] {
      "\u8fd4\u56de\u6e38\u620f",
      "\u7ed3\u675f\u6e38\u620f",
      "\u67e5\u770b\u5e2e\u52a9",
      "\u529f\u80fd\u8bbe\u7f6e" };

  /**
   * Null until the first help activation loads it; it is then kept for later visits. bitmapIndex
   * picks the bitmap drawn, and bitmapCount caps right-key paging.
   */
  public static ArrayList<Bitmap> bitmaps = null;

  // p1选中
  public static boolean p1Selected = false;

  // p2选中
  public static boolean p2Selected = false;

  // p3选中
  public static boolean p3Selected = false;

  // p4选中
  public static boolean p4Selected = false;

  public static boolean unusedFlag = false;

  /**
   * Top edge of the highlight band, kept at 200 + 100 * cursorIndex by every move and reset. For
   * example, index 2 gives a band from 400 to 500, which holds the row whose baseline is 2 * 100 +
   * 267 = 467.
   */
  public static int cursorY = 200;

  // 总共的item数量，设置页面为5，其他的为4
  public static int itemCount = 0;

  // 当前选中的item索引，范围为0到itemCount-1
  public static int cursorIndex = 0;

  /**
   * Replaced by a fresh Paint on each onDraw, so colour, alpha and alignment never carry over from
   * one frame to the next.
   */
  private Paint paint = null;

  /**
   * The handler argument is not kept; every message is sent through the singleton instead.
   */
  public GrapeMenuView(Context context, MessageHandler handler) {
    super(context);
  }

  /**
   * Integer division applies, so centerX(1920) for the six-character title gives 960 - 3 = 957,
   * just left of the screen middle under CENTER alignment.
   */
  private float centerX(int len) {
    return len / 2 - title.length() / 2;
  }

  /**
   * Acts on the highlighted row of the current screen for both confirm keys and any touch-down,
   * and returns true on every path. On the main menu each branch resets the cursor before
   * switching screens; on a sub page, page picks the action. Row 1, and a help request that finds
   * no bitmaps, reach the final return without changing any screen state.
   */
  boolean activate() {
    if (GrapeMenuView.layerOne && !GrapeMenuView.layerTwo) {
      // Closing the menu clears both layers and isMenuOpen, re-adds config tips when the
      // handlermodelopen preference is set, then sends messages 0 and 2.
      if (GrapeMenuView.cursorIndex == 0) {
        GrapeMenuView.page = 0;
        GrapeMenuView.layerOne = false;
        GrapeMenuView.layerTwo = false;
        GrapeMenuView.cursorIndex = 0;
        GrapeMenuView.cursorY = 200;
        MenuController.isMenuOpen = false;
        if (MenuController.getBooleanPref("com.talsavia.ptsdk",
          "handlermodelopen")) {
          MenuController.getInstance().addConfigTips(
            MenuController.packageName);
        }
        MessageHandler.getInstance().sendEmptyMessage(0);
        MessageHandler.getInstance().sendEmptyMessage(2);

        return true;
      }

      if (GrapeMenuView.cursorIndex == 1) {
        // Exit reports, shows a short toast and posts ExitGameTask 1200 ms later, so the toast is
        // on screen before System.exit; the menu fields stay as they are.
        StatisticsReporter.reportExit("menu");
        Toast.makeText(GlobalData.currentActivity,
          "\u6b63\u5728\u7ed3\u675f\u6e38\u620f...",
          Toast.LENGTH_SHORT).show();

        GlobalData.toastHandler.postDelayed(new ExitGameTask(this),
          1200);
      }

      if (GrapeMenuView.cursorIndex == 2) {
        // Cached bitmaps are tried first and asset bitmaps only when the cache yields none. The
        // list is stored only when it is non-empty, so an empty result is looked up again on the
        // next activation.
        if (bitmaps == null) {
          ArrayList<Bitmap> ret = MenuController.loadCachedBitmaps();
          if (ret == null || ret.size() == 0) {
            ret = MenuController.loadAssetBitmaps();
            bitmapCount = ret.size();
          }
          if (ret != null && ret.size() > 0) {
            bitmaps = ret;
            bitmapCount = ret.size();
          }
        }
        // Only a non-empty list opens the help page, keeping whatever bitmapIndex already holds.
        if (bitmaps != null && bitmaps.size() > 0) {
          GrapeMenuView.page = 2;
          GrapeMenuView.layerOne = false;
          GrapeMenuView.layerTwo = true;
          GrapeMenuView.cursorIndex = 0;
          GrapeMenuView.cursorY = 200;
          MessageHandler.getInstance().sendEmptyMessage(0);

          StatisticsReporter.reportHelpView();
          return true;
        }
      }
      // Settings opens with row 0, the tips toggle, highlighted.
      if (GrapeMenuView.cursorIndex == 3) {
        GrapeMenuView.page = 3;
        GrapeMenuView.layerTwo = true;
        GrapeMenuView.layerOne = false;
        GrapeMenuView.cursorIndex = 0;
        GrapeMenuView.cursorY = 200;
        MessageHandler.getInstance().sendEmptyMessage(0);
        StatisticsReporter.reportSetupView();
        return true;
      }
    }
    // On a sub page, any confirm on help returns to the main menu. On settings, row 0 toggles
    // tipopen and stays, row 1 opens about, and row 2 returns to the main menu.
    if (!GrapeMenuView.layerOne && GrapeMenuView.layerTwo) {
      Logger.log("GrapeGameControlView",
        "  !GrapeGameControlView.layer_one&&GrapeGameControlView.layer_two ");
      if (GrapeMenuView.page == 2) {
        GrapeMenuView.layerOne = true;
        GrapeMenuView.layerTwo = false;
        GrapeMenuView.cursorIndex = 0;
        GrapeMenuView.cursorY = 200;
        MessageHandler.getInstance().sendEmptyMessage(0);
      }
      if (GrapeMenuView.page == 3) {
        // Flipping the stored preference is enough to change the toggle image, because onDraw
        // reads tipopen again on every frame.
        if (GrapeMenuView.cursorIndex == 0) {
          GrapeMenuView.layerOne = false;
          GrapeMenuView.layerTwo = true;
          GrapeMenuView.cursorIndex = 0;
          GrapeMenuView.cursorY = 200;
          if (MenuController
            .getBooleanPref("com.talsavia.ptsdk", "tipopen")) {
            Logger.log("GrapeGameControlView", "  close tipopen ");
            MenuController.setBooleanPref("com.talsavia.ptsdk",
              "tipopen", false);

          } else {
            Logger.log("GrapeGameControlView", "  open tipopen ");
            MenuController.setBooleanPref("com.talsavia.ptsdk",
              "tipopen", true);
          }
          MessageHandler.getInstance().sendEmptyMessage(0);
        } else if(GrapeMenuView.cursorIndex == 1){
          Logger.log("GrapeGameControlView", " in setting page on click about sdk");
          MessageHandler.getInstance().sendEmptyMessage(0);
          GrapeMenuView.layerOne = false;
          GrapeMenuView.layerTwo = false;
          // page is left at 3, which lets the back key on the about screen return to settings.
          GrapeMenuView.aboutShown = true;
          GrapeMenuView.cursorIndex = 0;
          GrapeMenuView.cursorY = 200;
        }else if(GrapeMenuView.cursorIndex == 2){
          Logger.log("GrapeGameControlView", " in setting page on click return");
          MessageHandler.getInstance().sendEmptyMessage(0);
          GrapeMenuView.layerOne = true;
          GrapeMenuView.layerTwo = false;
          GrapeMenuView.cursorIndex = 0;
          GrapeMenuView.cursorY = 200;
        }
      }
    }
    return true;
  }

  /**
   * Paints the screen chosen by the static fields, then a footer with a logo and four player slots
   * on every screen except help. When SdkConfig.enabled is false the canvas is scaled by 0.667, so
   * the 1920x1080 layout fits about 1281x720.
   */
  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    paint = new Paint();
    if (!SdkConfig.enabled) {
      canvas.scale(0.667f, 0.667f);
    }
    // Adds anti-aliasing and bitmap filtering to every draw, which smooths text and scaled
    // bitmaps.
    canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
      Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
    if (GrapeMenuView.layerOne && !GrapeMenuView.layerTwo) {
      // itemCount is written only here and on the settings draw, so the key handlers cap
      // cursorIndex with the value from the last frame drawn; before any draw it is 0.
      GrapeMenuView.itemCount = GrapeMenuView.menuItems.length;
      GrapeMenuView.page = 0;

      paint.setColor(Color.rgb(108, 17, 166));
      paint.setTextAlign(Paint.Align.CENTER);
      // The highlight band is 100 high from cursorY, and the two dark rectangles fill the screen
      // above and below it.
      canvas.drawRect(0, GrapeMenuView.cursorY, 1920, GrapeMenuView.cursorY+100,
        paint);
      paint.setColor(Color.rgb(41, 42, 43));
      canvas.drawRect(0, 0, 1920, GrapeMenuView.cursorY,
        paint);
      canvas.drawRect(0, GrapeMenuView.cursorY+100, 1920, 1080,
        paint);
      paint.setColor(Color.WHITE);
      paint.setStrokeWidth(1);
      paint.setAlpha(30);
      paint.setColor(Color.WHITE);
      paint.setStrokeWidth(1);
      paint.setAlpha(30);
      // This divider at y 830 separates the page from the footer, which starts at y 860.
      canvas.drawLine(30, 830, 1890, 830, paint);

      paint.setColor(Color.WHITE);
      paint.setAlpha(255);

      paint.setColor(Color.WHITE);
      paint.setTextSize(52f);
      paint.setTextAlign(Paint.Align.CENTER);
      canvas.drawText(GrapeMenuView.title, centerX(1920), 130, paint);

      paint.setAlpha(255);
      float vSize = 40f;
      paint.setTextSize(vSize);
      // Baselines fall at 267, 367, 467 and 567, one inside each band that a cursorY of 200 to 500
      // selects. Every label shares x 960 - 4 / 2 = 958, computed from the first label's length.
      for (int i = 0; i < GrapeMenuView.menuItems.length; ++i) {
        canvas.drawText(GrapeMenuView.menuItems[i], 960
          - GrapeMenuView.menuItems[0].length() / 2, i
          * 100 + 267, paint);
      }

    }

    if (!GrapeMenuView.layerOne && GrapeMenuView.layerTwo) {
      // Draws the selected help bitmap at the origin with alpha 200 over a dark fill; only the
      // left and right keys change which bitmap is shown.
      if (GrapeMenuView.page == 2) {
        paint.setColor(Color.rgb(40, 42, 44));
        canvas.drawRect(0, 0, 1920, 1080, paint);
        paint.setAlpha(200);
        if (GrapeMenuView.bitmaps != null
          && GrapeMenuView.bitmaps.size() != 0) {
          canvas.drawBitmap(
            GrapeMenuView.bitmaps
              .get(GrapeMenuView.bitmapIndex), 0, 0, paint);
        }
      }

      if (GrapeMenuView.page == 3) {
        // Setting 5 only raises the cap, because the down key stops at cursorY 400. Rows 0 to 2
        // (tips at 247, about at 367, return at 467) are therefore reachable, matching activate's
        // three settings branches.
        GrapeMenuView.itemCount = 5;
        
        paint.setColor(Color.rgb(108, 17, 166));
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawRect(0, GrapeMenuView.cursorY, 1920, GrapeMenuView.cursorY+100,
          paint);
        paint.setColor(Color.rgb(41, 42, 43));
        canvas.drawRect(0, 0, 1920, GrapeMenuView.cursorY,
          paint);
        canvas.drawRect(0, GrapeMenuView.cursorY+100, 1920, 1080,
          paint);
        
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(1);
        paint.setAlpha(30);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(1);
        paint.setAlpha(30);
        canvas.drawLine(30, 830, 1890, 830, paint);

        paint.setColor(Color.WHITE);
        paint.setAlpha(255);

        paint.setColor(Color.WHITE);
        paint.setTextSize(52f);
        paint.setTextAlign(Paint.Align.RIGHT);
        // Right-aligned, the title ends at 960 - 120 - 6 - 50 = 784, left of the page label, which
        // ends at 956.
        canvas.drawText(GrapeMenuView.title, 960 - 4 * 30 - title.length()-50, 130, paint);
        
        paint.setTextAlign(Paint.Align.RIGHT);
        float vSize = 40f;
        paint.setTextSize(vSize);
        canvas.drawText("\u529f\u80fd\u8bbe\u7f6e",
          960 - "\u529f\u80fd\u8bbe\u7f6e".length(), 130,
          paint);
        paint.setColor(Color.WHITE);
        paint.setAlpha(255);

        vSize = 40f;
        paint.setTextSize(vSize);
        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText("\u5feb\u901f\u63d0\u793a",
          960 - "\u5feb\u901f\u63d0\u793a".length(), 247, paint);

        vSize = 25f;
        paint.setTextSize(vSize);
        paint.setAlpha(125);
        paint.setTextSize(30f);

        canvas.drawText("\u5de6\u6447\u6746\u6309\u4e0b\u5feb\u901f\u663e\u793a\u64cd\u4f5c\u63d0\u793a",
          960 - "\u5de6\u6447\u6746\u6309\u4e0b\u5feb\u901f\u663e\u793a\u64cd\u4f5c\u63d0\u793a".length(), 282, paint);
        
        paint.setAlpha(255);

        vSize = 40f;
        paint.setTextSize(vSize);
        // The about and return labels take their x from the tips label's length, so all three row
        // labels end at 956.
        canvas.drawText("\u5173\u4e8e\u6211\u4eec",
          960 - "\u5feb\u901f\u63d0\u793a".length(), 367, paint);

        vSize = 25f;
        paint.setTextSize(vSize);
        
        paint.setAlpha(255);
        
        vSize = 40f;
        paint.setTextSize(vSize);
        
        canvas.drawText("\u8fd4\u56de",
          960 - "\u5feb\u901f\u63d0\u793a".length(), 467, paint);

        paint.setTextAlign(Paint.Align.LEFT);
        // The toggle image is chosen from tipopen on every frame and placed at x 960, just right
        // of the labels, inside the first band at y 215.
        boolean checked = MenuController.getBooleanPref(
          "com.talsavia.ptsdk", "tipopen");
        Logger.log("GrapeGameControlView", "===chek tip open====" + checked);
        if (checked) {
          canvas.drawBitmap(MenuController
            .loadAssetBitmap("ptsdk/i/tn.p"), 960, 215, paint);
        } else {
          canvas.drawBitmap(MenuController
            .loadAssetBitmap("ptsdk/i/tf.p"), 960, 215, paint);
        }

      }
    }
    
    // About screen: a dark fill, the divider, and the about image at (715, 150) when the asset
    // loads.
    if(!GrapeMenuView.layerOne && !GrapeMenuView.layerTwo && GrapeMenuView.aboutShown){
      Logger.log("GrapeGameControlView", " the page view is :" + GrapeMenuView.layerOne + ":" + GrapeMenuView.layerTwo + ":" + GrapeMenuView.aboutShown);
      paint.setColor(Color.rgb(40, 42, 44));
      canvas.drawRect(0, 0, 1920, 1080, paint);
      paint.setColor(Color.WHITE);
      paint.setStrokeWidth(1);
      paint.setAlpha(30);
      paint.setColor(Color.WHITE);
      paint.setStrokeWidth(1);
      paint.setAlpha(30);
      canvas.drawLine(30, 830, 1890, 830, paint);

      paint.setColor(Color.WHITE);
      paint.setAlpha(255);

      paint.setColor(Color.WHITE);
      paint.setTextSize(52f);
      paint.setTextAlign(Paint.Align.RIGHT);
      
      Bitmap abt = MenuController.loadAssetBitmap("ptsdk/i/abt.p");
      Logger.log("GrapeGameControlView", " about bitmap is :" + abt);
      if(abt != null){
        canvas.drawBitmap(abt, 715, 150, paint);
      }
    }
    

    // The empty branch leaves the footer off the help page so the bitmap stays uncovered; every
    // other state, a closed menu included, gets the footer.
    if (!GrapeMenuView.layerOne && GrapeMenuView.layerTwo
      && GrapeMenuView.page == 2) {
      ;
    } else {
      paint.setAlpha(255);
      paint.setTextAlign(Paint.Align.CENTER);
      paint.setTextSize(30f);
      canvas.drawBitmap(MenuController.loadAssetBitmap("ptsdk/i/ptglg.p"), 100, 860, paint);

      // Each slot shows one of two images according to its pN flag. Slots sit 200 apart from x
      // 660, and each label is centred at slot x + 2 / 2 + 50, for example 711 for P1.
      if (GrapeMenuView.p1Selected) {
        canvas.drawBitmap(MenuController.loadAssetBitmap("ptsdk/i/g.p"), 660,
          860, paint);
      } else {
        canvas.drawBitmap(MenuController.loadAssetBitmap("ptsdk/i/n.p"), 660,
          860, paint);
      }
      canvas.drawText("P1", 660 + "P1".length() / 2 + 50, 995, paint);

      if (GrapeMenuView.p2Selected) {
        canvas.drawBitmap(MenuController.loadAssetBitmap("ptsdk/i/g.p"), 860,
          860, paint);
      } else {
        canvas.drawBitmap(MenuController.loadAssetBitmap("ptsdk/i/n.p"), 860,
          860, paint);
      }
      canvas.drawText("P2", "P2".length() / 2 + 860 + 50, 995, paint);

      if (GrapeMenuView.p3Selected) {
        canvas.drawBitmap(MenuController.loadAssetBitmap("ptsdk/i/g.p"), 1060,
          860, paint);
      } else {
        canvas.drawBitmap(MenuController.loadAssetBitmap("ptsdk/i/n.p"), 1060,
          860, paint);
      }
      canvas.drawText("P3", 1060 + "P3".length() / 2 + 50, 995, paint);

      if (GrapeMenuView.p4Selected) {
        canvas.drawBitmap(MenuController.loadAssetBitmap("ptsdk/i/g.p"), 1260,
          860, paint);
      } else {
        canvas.drawBitmap(MenuController.loadAssetBitmap("ptsdk/i/n.p"), 1260,
          860, paint);
      }
      canvas.drawText("P4", 1260 + "P4".length() / 2 + 50, 995, paint);
    }
  }

  /**
   * Handles navigation for the screen chosen by the layer flags and returns true for every key,
   * including ones it ignores.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Repeats are dropped, so holding a key moves only one step.
    if (event.getRepeatCount() != 0) {
      return true;
    }

    // A mapping from InputDeviceManager takes precedence; -1 means no mapping, and the raw key
    // code is used instead.
    int mapped = InputDeviceManager.getInstance().mapKeyEvent(event); 
    if (mapped == -1) {
      mapped = event.getKeyCode();
    }

    if (event.getAction() == KeyEvent.ACTION_DOWN) {
      if (mapped == KeyEvent.KEYCODE_DPAD_DOWN) {
        Logger.log("GrapeGameControlView", "  KeyEvent.ACTION_DOWN: "+mapped+"--layer_one----"+GrapeMenuView.layerOne+"--layer_two---"+GrapeMenuView.layerTwo+"--position---"+GrapeMenuView.cursorIndex) ;
        // The limit is 4 * 100 + 200 - 200 = 400, so steps go 200, 300, 400, 500 and stop on the
        // fourth row. cursorIndex follows each step but is also capped at itemCount - 1.
        if (GrapeMenuView.layerOne
          && !GrapeMenuView.layerTwo
          && GrapeMenuView.cursorY <= GrapeMenuView.menuItems.length
            * 100
            + 200
            - 200) {
          MessageHandler.getInstance().sendEmptyMessage(0);
          GrapeMenuView.cursorY += 100;
          if (GrapeMenuView.cursorIndex < GrapeMenuView.itemCount - 1) {
            ++GrapeMenuView.cursorIndex;
          }
          Logger.log("GrapeGameControlView", "-------------KEYCODE_DPAD_DOWN------- ===--"+GrapeMenuView.cursorIndex);
        }
        // On settings the band stops at cursorY 400, which is row 2.
        if (!GrapeMenuView.layerOne && GrapeMenuView.layerTwo
          && GrapeMenuView.page == 3 && GrapeMenuView.cursorY <= 300) {
          MessageHandler.getInstance().sendEmptyMessage(0);
          GrapeMenuView.cursorY += 100;
          if (GrapeMenuView.cursorIndex < GrapeMenuView.itemCount - 1) {
            ++GrapeMenuView.cursorIndex;
          }
          Logger.log("GrapeGameControlView", "-------------KEYCODE_DPAD_DOWN------- ===--"+GrapeMenuView.cursorIndex);
        }
      }

      if (mapped == KeyEvent.KEYCODE_DPAD_UP) {
        Logger.log("GrapeGameControlView", "  KeyEvent.KEYCODE_DPAD_UP: "+mapped+"--layer_one----"+GrapeMenuView.layerOne+"--layer_two---"+GrapeMenuView.layerTwo+"--position---"+GrapeMenuView.cursorIndex) ;
        // On both screens, up stops once the band is back at 200, row 0.
        if (GrapeMenuView.layerOne && !GrapeMenuView.layerTwo
          && GrapeMenuView.cursorY >= 300) {
          MessageHandler.getInstance().sendEmptyMessage(0);
          GrapeMenuView.cursorY -= 100;
          if (GrapeMenuView.cursorIndex > 0) {
            --GrapeMenuView.cursorIndex;
          }
          Logger.log("GrapeGameControlView", "-------------KEYCODE_DPAD_UP------- ===--"+GrapeMenuView.cursorIndex);
        }
        if (!GrapeMenuView.layerOne && GrapeMenuView.layerTwo
          && GrapeMenuView.page == 3 && GrapeMenuView.cursorY >= 300) {
          MessageHandler.getInstance().sendEmptyMessage(0);
          GrapeMenuView.cursorY -= 100;
          if (GrapeMenuView.cursorIndex > 0) {
            --GrapeMenuView.cursorIndex;
          }
          Logger.log("GrapeGameControlView", "-------------KEYCODE_DPAD_UP------- ===--"+GrapeMenuView.cursorIndex);
        }
      }

      // Left and right page the help bitmaps only within 0 to bitmapCount - 1, each step posting
      // message 0.
      if (mapped == KeyEvent.KEYCODE_DPAD_LEFT) {
        if (!GrapeMenuView.layerOne
          && GrapeMenuView.layerTwo
          && GrapeMenuView.page == 2
          && GrapeMenuView.bitmapIndex > 0) {
          --GrapeMenuView.bitmapIndex;
          MessageHandler.getInstance().sendEmptyMessage(0);
        }
      }

      if (mapped == KeyEvent.KEYCODE_DPAD_RIGHT) {
        if (!GrapeMenuView.layerOne
          && GrapeMenuView.layerTwo
          && GrapeMenuView.page == 2
          && GrapeMenuView.bitmapIndex < GrapeMenuView.bitmapCount - 1) {
          ++GrapeMenuView.bitmapIndex;
          MessageHandler.getInstance().sendEmptyMessage(0);
        }
      }

      // Back keys test the states in order, and every matching branch returns. Help and settings
      // go back to the main menu (help also resets bitmapIndex), the main menu closes with a
      // menu-off report, any other sub page closes, and about returns to settings.
      if (mapped == KeyEvent.KEYCODE_BACK ||
          mapped == KeyEvent.KEYCODE_ESCAPE ||
          mapped == KeyEvent.KEYCODE_BUTTON_SELECT) {
        if (!GrapeMenuView.layerOne && GrapeMenuView.layerTwo
          && GrapeMenuView.page == 2) {
          GrapeMenuView.page = 1;
          GrapeMenuView.layerOne = true;
          GrapeMenuView.layerTwo = false;
          GrapeMenuView.cursorIndex = 0;
          GrapeMenuView.cursorY = 200;
          GrapeMenuView.bitmapIndex = 0;
          MessageHandler.getInstance().sendEmptyMessage(0);
          return true;
        }
        if (!GrapeMenuView.layerOne && GrapeMenuView.layerTwo
          && GrapeMenuView.page == 3) {
          GrapeMenuView.page = 1;
          GrapeMenuView.layerOne = true;
          GrapeMenuView.layerTwo = false;
          GrapeMenuView.cursorIndex = 0;
          GrapeMenuView.cursorY = 200;
          MessageHandler.getInstance().sendEmptyMessage(0);
          return true;
        }
        if (GrapeMenuView.layerOne && !GrapeMenuView.layerTwo) {
          GrapeMenuView.page = 1;
          GrapeMenuView.layerOne = false;
          GrapeMenuView.layerTwo = false;
          GrapeMenuView.cursorIndex = 0;
          GrapeMenuView.cursorY = 200;
          MenuController.isMenuOpen = false;
          if (MenuController.getBooleanPref("com.talsavia.ptsdk",
            "handlermodelopen")) {
            MenuController.getInstance().addConfigTips(
              MenuController.packageName);
          }
          MessageHandler.getInstance().sendEmptyMessage(0);
          MessageHandler.getInstance().sendEmptyMessage(2);
          StatisticsReporter.reportMenuOff();
          return true;
        }
        // Reached only for a sub page other than 2 or 3; here the tipopen preference decides
        // whether config tips are added.
        if (!GrapeMenuView.layerOne && GrapeMenuView.layerTwo) {
          GrapeMenuView.page = 1;
          GrapeMenuView.layerOne = false;
          GrapeMenuView.layerTwo = false;
          GrapeMenuView.cursorIndex = 0;
          GrapeMenuView.cursorY = 200;
          MenuController.isMenuOpen = false;
          if (MenuController.getBooleanPref("com.talsavia.ptsdk",
            "tipopen")) {
            MenuController.getInstance().addConfigTips(
              MenuController.packageName);
          }
          MessageHandler.getInstance().sendEmptyMessage(0);
          MessageHandler.getInstance().sendEmptyMessage(2);
          return true;
        }
        
        // Goes back to layerTwo with page still 3, so the settings page is drawn again with row 0
        // highlighted.
        if (!GrapeMenuView.layerOne && !GrapeMenuView.layerTwo && GrapeMenuView.aboutShown) {
          GrapeMenuView.nextPage = 1;
          GrapeMenuView.layerOne = false;
          GrapeMenuView.layerTwo = true;
          GrapeMenuView.aboutShown = false;
          GrapeMenuView.cursorIndex = 0;
          GrapeMenuView.cursorY = 200;
          MessageHandler.getInstance().sendEmptyMessage(0);
          return true;
        }
      }

      // Each listed confirm or face button runs activate on the highlighted row.
      if (mapped == KeyEvent.KEYCODE_ENTER
          || mapped == KeyEvent.KEYCODE_DPAD_CENTER
          || mapped == KeyEvent.KEYCODE_BUTTON_A
          || mapped == KeyEvent.KEYCODE_BUTTON_B
          || mapped == KeyEvent.KEYCODE_BUTTON_X
          || mapped == KeyEvent.KEYCODE_BUTTON_Y
          || mapped == KeyEvent.KEYCODE_BUTTON_START
          || mapped == KeyEvent.KEYCODE_BUTTON_1
          || mapped == KeyEvent.KEYCODE_BUTTON_2
          || mapped == KeyEvent.KEYCODE_BUTTON_3
          || mapped == KeyEvent.KEYCODE_BUTTON_4
          ) {
    	  Logger.log("GrapeGameControlView", "  KeyEvent.KEYCODE_ENTER: "+mapped+"--layer_one----"+GrapeMenuView.layerOne+"--layer_two---"+GrapeMenuView.layerTwo+"--position---"+GrapeMenuView.cursorIndex) ;
    	  return activate();
      }
    }
    return true;
  }

  /**
   * Any touch-down activates the highlighted row whatever its position; every other touch action
   * is consumed without effect.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      return activate();
    }
    return true;
  }

}
