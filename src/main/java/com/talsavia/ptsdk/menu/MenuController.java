/*
 * Shows an overlay menu and floating controller-button hints over an Activity through the
 * WindowManager. init builds the single instance, which stores the context and window manager in
 * static fields, sets the SdkConfig.enabled screen-size flag and seeds default preferences; the
 * other calls depend on those statics, so init must run first. toggleMenu switches the open state,
 * resets GrapeMenuView's static page, cursor and layer fields, and posts numbered messages to the
 * shared MessageHandler. addConfigTips reads a binary layout and adds one hint view per record,
 * tracking each in configViews so clearConfigViews can remove them. Boolean settings persist in
 * the SharedPreferences file "com.talsavia.ptsdk".
 */
package com.talsavia.ptsdk.menu;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Environment;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.talsavia.ptsdk.debug.Logger;
import com.talsavia.ptsdk.debug.SdkConfig;
import com.talsavia.ptsdk.download.GrapeMenuView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class MenuController
{
  public static boolean isMenuOpenFlag = false;
  /**
   * Static open state that isShowing reports and toggleMenu flips. Because it is static, every
   * instance shares it and it survives a new init.
   */
  public static boolean isMenuOpen = false;
  /**
   * In-memory copy set by setHandlerModeOpen. toggleMenu, showFirstTips and isHandlerModeOpen read
   * the saved "handlermodelopen" preference instead of this field.
   */
  public static boolean handlerModeOpen = false;
  /**
   * Set by the private constructor. The preference helpers return false or do nothing while it is
   * null. loadAssetBitmap, loadCachedBitmaps and addConfigTips use it without a null check, so
   * init must come first.
   */
  private static Context appContext = null;
  /**
   * Static window manager used to add and remove both the menu view and the hint views.
   * measureScreen skips its work when this is null.
   */
  private static WindowManager windowManager = null;
  /**
   * Replaced on every init call. Before the first init it is null, and so is the value getInstance
   * returns.
   */
  public static MenuController instance = null;
  /**
   * Holds every hint view that addConfigTips has added, so clearConfigViews can remove each one
   * from the window manager. It is static and outlives any single instance.
   */
  private static ArrayList<View> configViews = new ArrayList<View>();
  /**
   * Static, so a value written through any instance is shared by all of them and survives init. It
   * supplies the package part of the on-device hint file path.
   */
  public static String packageName = null;
  private Activity activity = null;
  private MessageHandler handler = null;
  /**
   * Created in initMenu. addMenuView reads it, so initMenu must run before addMenuView.
   */
  private WindowManager.LayoutParams layoutParams = null;
  /**
   * Created in initMenu. refreshView, addMenuView and removeMenuView dereference it, so each of
   * them needs initMenu to have run first.
   */
  private GrapeMenuView menuView = null;
  ImageView imageView = null;

  /**
   * Leaves every instance field null and sets no statics. Only init, through the private
   * constructor, stores the context and window manager and publishes the instance.
   */
  public MenuController() {
  }

  /**
   * Returns null when the file cannot be opened or when BitmapFactory cannot decode its contents.
   * The stream is closed in every case. Errors from opening or closing the file are printed and
   * not rethrown.
   */
  public static Bitmap readBitmap(File file) {
    InputStream input = null;
    Bitmap bitmap = null;
    try {
      input = new FileInputStream(file);
      bitmap = BitmapFactory.decodeStream(input);
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } finally {
      try {
        if (input != null) {
          input.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return bitmap;
  }

  /**
   * Returns whatever init stored last, without creating an instance.
   */
  public static MenuController getInstance() {
    return instance;
  }

  /**
   * Joins buffer[0] and buffer[1] into a big-endian signed 16-bit value. Masking each byte with
   * 0xFF stops sign extension before the shift. For example, bytes 0x01 and 0x2C give 256 + 44 =
   * 300, while 0xFF and 0xFF give 0xFFFF, which the cast to short turns into -1.
   */
  public static short readShort(byte[] buffer)
  {
    return (short)((short)((buffer[0] & 0xFF) << 8) | (short)(buffer[1] & 0xFF));
  }

  /**
   * Both limits are strict and both must pass. 1920×1080 sets the flag true. 1280×720 sets it
   * false, and so does 1920×900, because the height must be over 900. addConfigTips reads the flag
   * to choose between full-size and 0.667-scaled placement.
   */
  private void updateScreenFlags(int width, int height) {
    if ((height > 900) && (width > 1800))
      SdkConfig.enabled = true;
    else
      SdkConfig.enabled = false;
  }

  /**
   * Tips from an earlier instance are cleared first, while the old window manager is still in the
   * static field. The constructor then overwrites that field, and clearConfigViews removes views
   * through whichever window manager is stored at the time.
   */
  public static void init(Activity activity, Context context, WindowManager windowmanager)
  {
    clearConfigViews();
    instance = new MenuController(activity, context, windowmanager);
  }

  /**
   * The context and window manager go into the statics before measureScreen and
   * buildSharePreference run, because both of those calls read them.
   */
  private MenuController(Activity activity, Context context, WindowManager windowmanager) {
    this.activity = activity;
    appContext = context;
    windowManager = windowmanager;
    this.handler = MessageHandler.getInstance();

    measureScreen();
    buildSharePreference("com.talsavia.ptsdk");
  }

  /**
   * Does nothing when no window manager was supplied. Otherwise it recomputes SdkConfig.enabled
   * from the default display's current pixel size. It is public, so a caller can run it again to
   * refresh the flag.
   */
  public void measureScreen()
  {
    if (windowManager != null) {
      Display display = windowManager.getDefaultDisplay();
      int width = display.getWidth();
      int height = display.getHeight();
      Logger.log("GrapeMenueControler", "width ==== " + width + " height===" + height);
      updateScreenFlags(width, height);
    }
  }

  /**
   * Only type 2 acts. object must then be an Integer; a null or any other type throws. pages sets
   * that many of the four page flags to true, counting from p1: 3 sets p1, p2 and p3 true and p4
   * false. A value outside 0–4 leaves all four flags as they were.
   */
  public void setMenuState(int type, Object object)
  {
    switch (type) {
    case 2:
      int pages = ((Integer)object).intValue();

      if (0 == pages) {
        GrapeMenuView.p1Selected = false;
        GrapeMenuView.p2Selected = false;
        GrapeMenuView.p3Selected = false;
        GrapeMenuView.p4Selected = false;
      }
      
      if (1 == pages)
      {
        GrapeMenuView.p1Selected = true;
        GrapeMenuView.p2Selected = false;
        GrapeMenuView.p3Selected = false;
        GrapeMenuView.p4Selected = false;
      }
      
      if (2 == pages)
      {
        GrapeMenuView.p1Selected = true;
        GrapeMenuView.p2Selected = true;
        GrapeMenuView.p3Selected = false;
        GrapeMenuView.p4Selected = false;
      }

      if (3 == pages)
      {
        GrapeMenuView.p1Selected = true;
        GrapeMenuView.p2Selected = true;
        GrapeMenuView.p3Selected = true;
        GrapeMenuView.p4Selected = false;
      }

      if (4 == pages)
      {
        GrapeMenuView.p1Selected = true;
        GrapeMenuView.p2Selected = true;
        GrapeMenuView.p3Selected = true;
        GrapeMenuView.p4Selected = true;
      }

    default:
    }
  }

  /**
   * Writes the static field through this, so the value is shared by all instances.
   */
  public void setPackageName(String packageName)
  {
    this.packageName = packageName;
  }

  /**
   * Saves the choice before touching the in-memory flag. Turning it on removes any current hints
   * before adding them again, so they are not doubled. Turning it off only removes them. While a
   * menu layer is active, addConfigTips returns early, so turning it on with the menu open adds
   * nothing until the layers are cleared.
   */
  public void setHandlerModeOpen(boolean tag)
  {
    setBooleanPref("com.talsavia.ptsdk", "handlermodelopen", tag);
    if (tag) {
      handlerModeOpen = true;
      if ((configViews != null) && (configViews.size() > 0)) {
        clearConfigViews();
      }
      addConfigTips(this.packageName);
    } else {
      handlerModeOpen = false;
      if ((configViews != null) && (configViews.size() > 0)) {
        clearConfigViews();
      }

    }

  }

  public boolean isShowing()
  {
    return isMenuOpen;
  }

  /**
   * Records only what setRotationLocked last asked for. It starts false and does not reflect the
   * activity's actual requested orientation until that method is called.
   */
  private boolean rotationLocked = false;

  public boolean isRotationLocked() {
    return rotationLocked;
  }

  /**
   * Locking holds the game in landscape, the TV's orientation; unlocking lets the game choose
   * again.
   */
  public void setRotationLocked(boolean locked) {
    rotationLocked = locked;
    this.activity.setRequestedOrientation(locked ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
  }

  /**
   * Reads the live configuration, so it reports the actual orientation whether or not
   * rotationLocked is set.
   */
  public boolean isLandscape() {
    return this.activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
  }

  /**
   * postInvalidate schedules a redraw on the view's thread and may be called from other threads.
   * It needs initMenu to have created menuView.
   */
  public void refreshView() {
    this.menuView.postInvalidate();
  }

  /**
   * When closed, this opens the menu by sending message 1. When open with exactly one layer
   * active, it closes and resets page, cursor and layers to their starting values. When both or
   * neither layer is active, it clears both layers and marks the menu closed. In the closing
   * paths the tips are re-added only if handler mode is saved as on; this must happen after the
   * layer flags are cleared, because addConfigTips returns while a layer is set.
   */
  public void toggleMenu() {
    if (!isMenuOpen) {
      // Hints are removed before the menu is marked open, so none remain over it.
      clearConfigViews();
      isMenuOpen = true;
      Logger.log("GrapeMenueControler", " keyevent -> keycode is 8");
      this.handler.sendEmptyMessage(1);

      clearConfigViews();
    }
    else if ((!GrapeMenuView.layerOne) && (GrapeMenuView.layerTwo)) {
      // Page 1, cursor index 0 and cursorY 200 are the start values, so the next open begins from
      // them.
      GrapeMenuView.page = 1;
      isMenuOpen = false;
      GrapeMenuView.layerOne = false;
      GrapeMenuView.layerTwo = false;
      GrapeMenuView.cursorIndex = 0;
      GrapeMenuView.cursorY = 200;
      if (getBooleanPref("com.talsavia.ptsdk", "handlermodelopen")) {
        addConfigTips(packageName);
      }
      // The static fields are reset before these messages are posted, so anything that reads those
      // fields while handling the messages finds the closed state.
      this.handler.sendEmptyMessage(0);
      this.handler.sendEmptyMessage(2);
    }
    else if ((GrapeMenuView.layerOne) && (!GrapeMenuView.layerTwo)) {
      GrapeMenuView.page = 1;
      isMenuOpen = false;
      GrapeMenuView.layerOne = false;
      GrapeMenuView.layerTwo = false;
      GrapeMenuView.cursorIndex = 0;
      GrapeMenuView.cursorY = 200;
      if (getBooleanPref("com.talsavia.ptsdk", "handlermodelopen")) {
        addConfigTips(this.packageName);
      }
      this.handler.sendEmptyMessage(0);
      this.handler.sendEmptyMessage(2);
    } else {
      // In this branch message 2 is posted here and again through sendRedrawMessage, so two copies
      // are queued. The page and cursor are not reset here.
      this.handler.sendEmptyMessage(2);
      isMenuOpen = false;
      GrapeMenuView.layerOne = false;
      GrapeMenuView.layerTwo = false;
      sendRedrawMessage();
      if (getBooleanPref("com.talsavia.ptsdk", "handlermodelopen")) {
        addConfigTips(this.packageName);
      }
    }
  }

  /**
   * Posts message 2, the same message each closing path of toggleMenu posts.
   */
  public void sendRedrawMessage()
  {
    this.handler.sendEmptyMessage(2);
  }

  /**
   * Adds the hints only if handler mode was saved as on. Before init the preference reads as
   * false, so nothing is shown.
   */
  public void showFirstTips()
  {
    Logger.log("GrapeMenueControler", "showTipsFirst");
    boolean tag = getBooleanPref("com.talsavia.ptsdk", "handlermodelopen");
    Logger.log("GrapeMenueControler", "showTipsFirst tipopen is:" + tag);

    if (tag) {
      addConfigTips(this.packageName);
    }
  }

  /**
   * Reads "tipopen", which buildSharePreference seeds as false. No method in this class writes it
   * afterwards.
   */
  public boolean isTipOpen() {
    boolean tag = getBooleanPref("com.talsavia.ptsdk", "tipopen");
    return tag;
  }

  /**
   * Returns the saved value, not the handlerModeOpen field. It is false before init or when the
   * key is absent.
   */
  public boolean isHandlerModeOpen() {
    boolean tag = getBooleanPref("com.talsavia.ptsdk", "handlermodelopen");

    return tag;
  }

  /**
   * Returns at once while either menu layer is active. Otherwise it reads the layout from the
   * on-device ptsdk/t.b if that file exists, or from the bundled asset. The layout holds one byte
   * that is only logged, one byte giving the record count, then five big-endian shorts per record:
   * key code, x, y, width, height. Each known key code with a loadable image becomes an overlay
   * ImageView that is added to the window and to configViews. Unknown codes and missing images are
   * skipped. An IOException stops reading, but hints already added stay on screen.
   */
  public void addConfigTips(String pkgnm)
  {
    Logger.log("GrapeMenueControler", "  addConfigTips  pkgnm : " + pkgnm);

    if ((GrapeMenuView.layerOne) || (GrapeMenuView.layerTwo)) {
      return;
    }
    try
    {
      InputStream inputBin = null;

      // The check builds the same path as configPath. It also returns false when external storage
      // is not mounted, in which case the asset copy is used even if the on-device file exists.
      if (isTipFileExist("/t.b", pkgnm)) {
        Logger.log("GrapeMenueControler", "  t.b exist in sdcard : ");
        String configPath = "/data/data" + File.separator + pkgnm + "/ptsdk/t.b";
        inputBin = openFileStream(configPath);
        if (inputBin == null) {
          Logger.log("GrapeMenueControler", "  t.b exist in sdcard but read fail ");
          return;
        }
      } else {
        Logger.log("GrapeMenueControler", "  t.b exist in assent : ");
        // AssetManager.open throws IOException for a missing asset rather than returning null, so
        // a missing asset ends in the catch below.
        inputBin = appContext.getAssets().open("ptsdk/t.b");
        if (inputBin == null) {
          Logger.log("GrapeMenueControler", "  t.b exist in assent but read fail: ");
          return;
        }
      }

      // One two-byte buffer is reused for every field of every record.
      byte[] buffer = new byte[2];

      // read returns one unsigned byte, 0 to 255, or -1 at the end of the stream. This value is
      // only logged.
      int configcount = inputBin.read();

      Logger.log("GrapeMenueControler", "  read from t.b ,and the tip configcount is : " + configcount);

      // At most 255 records can be declared. A -1 from an empty stream makes the loop below run
      // zero times.
      int tipcount = inputBin.read();

      Logger.log("GrapeMenueControler", "  read from t.b ,and the tip count is : " + tipcount);

      // Not focusable and not touchable, so the tips float above the app without taking key or
      // touch input. The same params object is reused for every tip in this call.
      WindowManager.LayoutParams tipLp = new WindowManager.LayoutParams(
          WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
          WindowManager.LayoutParams.TYPE_PHONE,
          WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
          PixelFormat.RGBA_8888);

      // Applies to every hint added in this call, since all of them share tipLp.
      tipLp.alpha = 0.8F;
      for (int i = 0; i < tipcount; i++) {
        Logger.log("GrapeMenueControler", "  read from t.b , start read number is : " + i);
        // Reset for each record. They are only used when the first read of the record succeeds.
        int keyCode = 0;
        int x = 0;
        int y = 0;
        int width = 0;
        int height = 0;

        // each tip record: key code, x, y, width, height as big-endian shorts
        int index = inputBin.read(buffer, 0, 2);
        
        // Only the key-code read is checked. At the end of the stream the record is skipped, and
        // the loop still counts up to tipcount.
        if (index != -1) {
          keyCode = readShort(buffer);

          inputBin.read(buffer, 0, 2);
          x = readShort(buffer);

          inputBin.read(buffer, 0, 2);
          y = readShort(buffer);

          inputBin.read(buffer, 0, 2);
          width = readShort(buffer);

          inputBin.read(buffer, 0, 2);
          height = readShort(buffer);

          Logger.log("GrapeMenueControler", "  read from t.b , key code is : " + keyCode + " x = " + x + " y=" + y + " w=" + width + " h=" + height);

          // x and y are offsets from the top-left corner of the screen.
          tipLp.gravity = Gravity.TOP | Gravity.LEFT;

          // Every case differs only in the asset image it loads. Placement, scaling and tracking
          // are the same in each.
          switch (keyCode)
          {
          // Worked example for the scaled branch, with SdkConfig.enabled false: x 300, y 150,
          // width 120, height 90 become x 200 (300 × 0.667 = 200.1, truncated), y 100, width 80
          // and height 60. A width or height of 0 leaves tipLp's value unchanged. For the first
          // hint that value is WRAP_CONTENT; for later hints it is the size left by the previous
          // hint, because tipLp is shared.
          case KeyEvent.KEYCODE_BUTTON_A:
            ImageView aview = new ImageView(appContext);
            Bitmap bitmap_a = loadAssetBitmap("ptsdk/t/a.p");
            if (bitmap_a != null) {
              aview.setImageBitmap(bitmap_a);
              // setScaleX and setScaleY also shrink the drawn image inside the window, around the
              // view's pivot, which defaults to its center.
              if (!SdkConfig.enabled) {
                aview.setScaleX(0.667F);
                aview.setScaleY(0.667F);

                if (width != 0) {
                  tipLp.width = ((int)(width * 0.667F));
                }
                if (height != 0) {
                  tipLp.height = ((int)(height * 0.667F));
                }

                tipLp.x = ((int)(x * 0.667F));
                tipLp.y = ((int)(y * 0.667F));
              } else {
                if (width != 0) {
                  tipLp.width = width;
                }
                if (height != 0) {
                  tipLp.height = height;
                }
                tipLp.x = x;
                tipLp.y = y;
              }

              // The view is recorded only after addView returns, so configViews lists only views
              // that were actually added.
              windowManager.addView(aview, tipLp);
              Logger.log("GrapeMenueControler", "  addConfigTips: case 96");
              configViews.add(aview);
            }
            break;
          // Same placement rules as the A case, using the b.p image.
          case KeyEvent.KEYCODE_BUTTON_B:
            ImageView bview = new ImageView(appContext);
            Bitmap bitmap_b = loadAssetBitmap("ptsdk/t/b.p");
            if (bitmap_b != null) {
              bview.setImageBitmap(bitmap_b);
              if (!SdkConfig.enabled) {
                bview.setScaleX(0.667F);
                bview.setScaleY(0.667F);
                if (width != 0) {
                  tipLp.width = ((int)(width * 0.667F));
                }
                if (height != 0) {
                  tipLp.height = ((int)(height * 0.667F));
                }
                tipLp.x = ((int)(x * 0.667F));
                tipLp.y = ((int)(y * 0.667F));
              } else {
                if (width != 0) {
                  tipLp.width = width;
                }
                if (height != 0) {
                  tipLp.height = height;
                }
                tipLp.x = x;
                tipLp.y = y;
              }

              windowManager.addView(bview, tipLp);
              Logger.log("GrapeMenueControler", "  addConfigTips: case 96");
              configViews.add(bview);
            }
            break;
          case KeyEvent.KEYCODE_BUTTON_X:
            ImageView xview = new ImageView(appContext);
            Bitmap bitmap_x = loadAssetBitmap("ptsdk/t/x.p");
            if (bitmap_x != null) {
              xview.setImageBitmap(bitmap_x);
              if (!SdkConfig.enabled) {
                xview.setScaleX(0.667F);
                xview.setScaleY(0.667F);
                if (width != 0) {
                  tipLp.width = ((int)(width * 0.667F));
                }
                if (height != 0) {
                  tipLp.height = ((int)(height * 0.667F));
                }
                tipLp.x = ((int)(x * 0.667F));
                tipLp.y = ((int)(y * 0.667F));
              } else {
                if (width != 0) {
                  tipLp.width = width;
                }
                if (height != 0) {
                  tipLp.height = height;
                }
                tipLp.x = x;
                tipLp.y = y;
              }

              windowManager.addView(xview, tipLp);
              Logger.log("GrapeMenueControler", "  addConfigTips: case 96");
              configViews.add(xview);
            }
            break;
          case KeyEvent.KEYCODE_BUTTON_Y:
            ImageView yview = new ImageView(appContext);
            Bitmap bitmap_y = loadAssetBitmap("ptsdk/t/y.p");
            if (bitmap_y != null) {
              yview.setImageBitmap(bitmap_y);
              if (!SdkConfig.enabled) {
                yview.setScaleX(0.667F);
                yview.setScaleY(0.667F);
                if (width != 0) {
                  tipLp.width = ((int)(width * 0.667F));
                }
                if (height != 0) {
                  tipLp.height = ((int)(height * 0.667F));
                }
                tipLp.x = ((int)(x * 0.667F));
                tipLp.y = ((int)(y * 0.667F));
              } else {
                if (width != 0) {
                  tipLp.width = width;
                }
                if (height != 0) {
                  tipLp.height = height;
                }
                tipLp.x = x;
                tipLp.y = y;
              }

              windowManager.addView(yview, tipLp);
              Logger.log("GrapeMenueControler", "  addConfigTips: case 96");
              configViews.add(yview);
            }
            break;
          case KeyEvent.KEYCODE_BUTTON_L1:
            ImageView lbview = new ImageView(appContext);
            Bitmap bitmap_lb = loadAssetBitmap("ptsdk/t/lb.p");
            if (bitmap_lb != null) {
              lbview.setImageBitmap(bitmap_lb);
              if (!SdkConfig.enabled) {
                lbview.setScaleX(0.667F);
                lbview.setScaleY(0.667F);
                if (width != 0) {
                  tipLp.width = ((int)(width * 0.667F));
                }
                if (height != 0) {
                  tipLp.height = ((int)(height * 0.667F));
                }
                tipLp.x = ((int)(x * 0.667F));
                tipLp.y = ((int)(y * 0.667F));
              } else {
                if (width != 0) {
                  tipLp.width = width;
                }
                if (height != 0) {
                  tipLp.height = height;
                }
                tipLp.x = x;
                tipLp.y = y;
              }

              windowManager.addView(lbview, tipLp);
              Logger.log("GrapeMenueControler", "  addConfigTips: case 96");
              configViews.add(lbview);
            }
            break;
          case KeyEvent.KEYCODE_BUTTON_R1:
            ImageView rbview = new ImageView(appContext);
            Bitmap bitmap_rb = loadAssetBitmap("ptsdk/t/rb.p");
            if (bitmap_rb != null) {
              rbview.setImageBitmap(bitmap_rb);
              if (!SdkConfig.enabled) {
                rbview.setScaleX(0.667F);
                rbview.setScaleY(0.667F);
                if (width != 0) {
                  tipLp.width = ((int)(width * 0.667F));
                }
                if (height != 0) {
                  tipLp.height = ((int)(height * 0.667F));
                }
                tipLp.x = ((int)(x * 0.667F));
                tipLp.y = ((int)(y * 0.667F));
              } else {
                if (width != 0) {
                  tipLp.width = width;
                }
                if (height != 0) {
                  tipLp.height = height;
                }
                tipLp.x = x;
                tipLp.y = y;
              }

              windowManager.addView(rbview, tipLp);
              Logger.log("GrapeMenueControler", "  addConfigTips: case 96");
              configViews.add(rbview);
            }
            break;
          // Same placement rules, using the st.p image.
          case KeyEvent.KEYCODE_BUTTON_START:
            ImageView stview = new ImageView(appContext);
            Bitmap bitmap_st = loadAssetBitmap("ptsdk/t/st.p");
            if (bitmap_st != null) {
              stview.setImageBitmap(bitmap_st);
              if (!SdkConfig.enabled) {
                stview.setScaleX(0.667F);
                stview.setScaleY(0.667F);
                if (width != 0) {
                  tipLp.width = ((int)(width * 0.667F));
                }
                if (height != 0) {
                  tipLp.height = ((int)(height * 0.667F));
                }
                tipLp.x = ((int)(x * 0.667F));
                tipLp.y = ((int)(y * 0.667F));
              } else {
                if (width != 0) {
                  tipLp.width = width;
                }
                if (height != 0) {
                  tipLp.height = height;
                }
                tipLp.x = x;
                tipLp.y = y;
              }

              windowManager.addView(stview, tipLp);
              Logger.log("GrapeMenueControler", "  addConfigTips: case 96");
              configViews.add(stview);
            }
            break;
          // The four directional codes each load their own image and use the same placement rules.
          case KeyEvent.KEYCODE_DPAD_UP:
            ImageView upview = new ImageView(appContext);
            Bitmap bitmap_up = loadAssetBitmap("ptsdk/t/du.p");
            if (bitmap_up != null) {
              upview.setImageBitmap(bitmap_up);
              if (!SdkConfig.enabled) {
                upview.setScaleX(0.667F);
                upview.setScaleY(0.667F);
                if (width != 0) {
                  tipLp.width = ((int)(width * 0.667F));
                }
                if (height != 0) {
                  tipLp.height = ((int)(height * 0.667F));
                }
                tipLp.x = ((int)(x * 0.667F));
                tipLp.y = ((int)(y * 0.667F));
              } else {
                if (width != 0) {
                  tipLp.width = width;
                }
                if (height != 0) {
                  tipLp.height = height;
                }
                tipLp.x = x;
                tipLp.y = y;
              }

              windowManager.addView(upview, tipLp);
              Logger.log("GrapeMenueControler", "  addConfigTips: case 96");
              configViews.add(upview);
            }
            break;
          case KeyEvent.KEYCODE_DPAD_DOWN:
            ImageView downview = new ImageView(appContext);
            Bitmap bitmap_down = loadAssetBitmap("ptsdk/t/dd.p");
            if (bitmap_down != null) {
              downview.setImageBitmap(bitmap_down);
              if (!SdkConfig.enabled) {
                downview.setScaleX(0.667F);
                downview.setScaleY(0.667F);
                if (width != 0) {
                  tipLp.width = ((int)(width * 0.667F));
                }
                if (height != 0) {
                  tipLp.height = ((int)(height * 0.667F));
                }
                tipLp.x = ((int)(x * 0.667F));
                tipLp.y = ((int)(y * 0.667F));
              } else {
                if (width != 0) {
                  tipLp.width = width;
                }
                if (height != 0) {
                  tipLp.height = height;
                }
                tipLp.x = x;
                tipLp.y = y;
              }

              windowManager.addView(downview, tipLp);
              Logger.log("GrapeMenueControler", "  addConfigTips: case 96");
              configViews.add(downview);
            }
            break;
          case KeyEvent.KEYCODE_DPAD_LEFT:
            ImageView leftview = new ImageView(appContext);
            Bitmap bitmap_left = loadAssetBitmap("ptsdk/t/dl.p");
            if (bitmap_left != null) {
              leftview.setImageBitmap(bitmap_left);
              if (!SdkConfig.enabled) {
                leftview.setScaleX(0.667F);
                leftview.setScaleY(0.667F);
                if (width != 0) {
                  tipLp.width = ((int)(width * 0.667F));
                }
                if (height != 0) {
                  tipLp.height = ((int)(height * 0.667F));
                }
                tipLp.x = ((int)(x * 0.667F));
                tipLp.y = ((int)(y * 0.667F));
              } else {
                if (width != 0) {
                  tipLp.width = width;
                }
                if (height != 0) {
                  tipLp.height = height;
                }
                tipLp.x = x;
                tipLp.y = y;
              }

              windowManager.addView(leftview, tipLp);
              Logger.log("GrapeMenueControler", "  addConfigTips: case 96");
              configViews.add(leftview);
            }
            break;
          case KeyEvent.KEYCODE_DPAD_RIGHT:
            ImageView rightview = new ImageView(appContext);
            Bitmap bitmap_right = loadAssetBitmap("ptsdk/t/dr.p");
            if (bitmap_right != null) {
              rightview.setImageBitmap(bitmap_right);
              if (!SdkConfig.enabled) {
                rightview.setScaleX(0.667F);
                rightview.setScaleY(0.667F);
                if (width != 0) {
                  tipLp.width = ((int)(width * 0.667F));
                }
                if (height != 0) {
                  tipLp.height = ((int)(height * 0.667F));
                }
                tipLp.x = ((int)(x * 0.667F));
                tipLp.y = ((int)(y * 0.667F));
              } else {
                if (width != 0) {
                  tipLp.width = width;
                }
                if (height != 0) {
                  tipLp.height = height;
                }
                tipLp.x = x;
                tipLp.y = y;
              }

              windowManager.addView(rightview, tipLp);
              Logger.log("GrapeMenueControler", "  addConfigTips: case 96");
              configViews.add(rightview);
            }
            break;
          // Records may name system keys such as HOME and BACK. Here the key code only chooses
          // which image is shown.
          case KeyEvent.KEYCODE_HOME:
            ImageView hmview = new ImageView(appContext);
            Bitmap bitmap_hm = loadAssetBitmap("ptsdk/t/hm.p");
            if (bitmap_hm != null) {
              hmview.setImageBitmap(bitmap_hm);
              if (!SdkConfig.enabled) {
                hmview.setScaleX(0.667F);
                hmview.setScaleY(0.667F);
                if (width != 0) {
                  tipLp.width = ((int)(width * 0.667F));
                }
                if (height != 0) {
                  tipLp.height = ((int)(height * 0.667F));
                }
                tipLp.x = ((int)(x * 0.667F));
                tipLp.y = ((int)(y * 0.667F));
              } else {
                if (width != 0) {
                  tipLp.width = width;
                }
                if (height != 0) {
                  tipLp.height = height;
                }
                tipLp.x = x;
                tipLp.y = y;
              }

              windowManager.addView(hmview, tipLp);
              Logger.log("GrapeMenueControler", "  addConfigTips: case 96");
              configViews.add(hmview);
            }
            break;
          case KeyEvent.KEYCODE_BACK:
            ImageView bkview = new ImageView(appContext);
            Bitmap bitmap_bk = loadAssetBitmap("ptsdk/t/bk.p");
            if (bitmap_bk != null) {
              bkview.setImageBitmap(bitmap_bk);
              if (!SdkConfig.enabled) {
                bkview.setScaleX(0.667F);
                bkview.setScaleY(0.667F);
                if (width != 0) {
                  tipLp.width = ((int)(width * 0.667F));
                }
                if (height != 0) {
                  tipLp.height = ((int)(height * 0.667F));
                }
                tipLp.x = ((int)(x * 0.667F));
                tipLp.y = ((int)(y * 0.667F));
              } else {
                if (width != 0) {
                  tipLp.width = width;
                }
                if (height != 0) {
                  tipLp.height = height;
                }
                tipLp.x = x;
                tipLp.y = y;
              }

              windowManager.addView(bkview, tipLp);
              Logger.log("GrapeMenueControler", "  addConfigTips: case 96");
              configViews.add(bkview);
            }
            break;
          // Codes 240 to 244 are matched as raw numbers, each with its own image and the same
          // placement rules.
          case 241:
            ImageView alview = new ImageView(appContext);
            Bitmap bitmap_al = loadAssetBitmap("ptsdk/t/al.p");
            if (bitmap_al != null) {
              alview.setImageBitmap(bitmap_al);
              if (!SdkConfig.enabled) {
                alview.setScaleX(0.667F);
                alview.setScaleY(0.667F);
                if (width != 0) {
                  tipLp.width = ((int)(width * 0.667F));
                }
                if (height != 0) {
                  tipLp.height = ((int)(height * 0.667F));
                }
                tipLp.x = ((int)(x * 0.667F));
                tipLp.y = ((int)(y * 0.667F));
              } else {
                if (width != 0) {
                  tipLp.width = width;
                }
                if (height != 0) {
                  tipLp.height = height;
                }
                tipLp.x = x;
                tipLp.y = y;
              }

              windowManager.addView(alview, tipLp);
              Logger.log("GrapeMenueControler", "  addConfigTips: case 96");
              configViews.add(alview);
            }
            break;
          case 242:
            ImageView arview = new ImageView(appContext);
            Bitmap bitmap_ar = loadAssetBitmap("ptsdk/t/ar.p");
            if (bitmap_ar != null) {
              arview.setImageBitmap(bitmap_ar);
              if (!SdkConfig.enabled) {
                arview.setScaleX(0.667F);
                arview.setScaleY(0.667F);
                if (width != 0) {
                  tipLp.width = ((int)(width * 0.667F));
                }
                if (height != 0) {
                  tipLp.height = ((int)(height * 0.667F));
                }
                tipLp.x = ((int)(x * 0.667F));
                tipLp.y = ((int)(y * 0.667F));
              } else {
                if (width != 0) {
                  tipLp.width = width;
                }
                if (height != 0) {
                  tipLp.height = height;
                }
                tipLp.x = x;
                tipLp.y = y;
              }

              windowManager.addView(arview, tipLp);
              Logger.log("GrapeMenueControler", "  addConfigTips: case 96");
              configViews.add(arview);
            }
            break;
          case 243:
            ImageView ltview = new ImageView(appContext);
            Bitmap bitmap_lt = loadAssetBitmap("ptsdk/t/lt.p");
            if (bitmap_lt != null) {
              ltview.setImageBitmap(bitmap_lt);
              if (!SdkConfig.enabled) {
                ltview.setScaleX(0.667F);
                ltview.setScaleY(0.667F);
                if (width != 0) {
                  tipLp.width = ((int)(width * 0.667F));
                }
                if (height != 0) {
                  tipLp.height = ((int)(height * 0.667F));
                }
                tipLp.x = ((int)(x * 0.667F));
                tipLp.y = ((int)(y * 0.667F));
              } else {
                if (width != 0) {
                  tipLp.width = width;
                }
                if (height != 0) {
                  tipLp.height = height;
                }
                tipLp.x = x;
                tipLp.y = y;
              }

              windowManager.addView(ltview, tipLp);
              Logger.log("GrapeMenueControler", "  addConfigTips: case 96");
              configViews.add(ltview);
            }
            break;
          case 244:
            ImageView rtview = new ImageView(appContext);
            Bitmap bitmap_rt = loadAssetBitmap("ptsdk/t/rt.p");
            if (bitmap_rt != null) {
              rtview.setImageBitmap(bitmap_rt);
              if (!SdkConfig.enabled) {
                rtview.setScaleX(0.667F);
                rtview.setScaleY(0.667F);
                if (width != 0) {
                  tipLp.width = ((int)(width * 0.667F));
                }
                if (height != 0) {
                  tipLp.height = ((int)(height * 0.667F));
                }
                tipLp.x = ((int)(x * 0.667F));
                tipLp.y = ((int)(y * 0.667F));
              } else {
                if (width != 0) {
                  tipLp.width = width;
                }
                if (height != 0) {
                  tipLp.height = height;
                }
                tipLp.x = x;
                tipLp.y = y;
              }

              windowManager.addView(rtview, tipLp);
              Logger.log("GrapeMenueControler", "  addConfigTips: case 96");
              configViews.add(rtview);
            }
            break;
          case 240:
            ImageView dpview = new ImageView(appContext);
            Bitmap bitmap_dp = loadAssetBitmap("ptsdk/t/dp.p");
            if (bitmap_dp != null) {
              dpview.setImageBitmap(bitmap_dp);
              if (!SdkConfig.enabled) {
                dpview.setScaleX(0.667F);
                dpview.setScaleY(0.667F);
                if (width != 0) {
                  tipLp.width = ((int)(width * 0.667F));
                }
                if (height != 0) {
                  tipLp.height = ((int)(height * 0.667F));
                }
                tipLp.x = ((int)(x * 0.667F));
                tipLp.y = ((int)(y * 0.667F));
              } else {
                if (width != 0) {
                  tipLp.width = width;
                }
                if (height != 0) {
                  tipLp.height = height;
                }
                tipLp.x = x;
                tipLp.y = y;
              }

              windowManager.addView(dpview, tipLp);
              Logger.log("GrapeMenueControler", "  addConfigTips: case 96");
              configViews.add(dpview);
            }
            break;
          }
        }

        Logger.log("GrapeMenueControler", "  read from t.b , end read number is : " + i);
      }
      // Runs only after every declared record has been processed.
      inputBin.close();
    }
    catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * True only for MEDIA_MOUNTED. Storage mounted read-only reports MEDIA_MOUNTED_READ_ONLY and
   * gives false.
   */
  public static boolean isSdCardMounted()
  {
    return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
  }

  /**
   * Does nothing before init. commit writes synchronously, and its success result is ignored.
   */
  public static void setBooleanPref(String prefname, String field, boolean flag) {
    if (appContext != null) {
      SharedPreferences pref = appContext.getSharedPreferences(prefname, Context.MODE_PRIVATE);
      SharedPreferences.Editor edit = pref.edit();
      edit.putBoolean(field, flag);
      edit.commit();
    }
  }

  /**
   * Returns false when there is no context yet or the key has never been written.
   */
  public static boolean getBooleanPref(String prefname, String field) {
    if (appContext != null) {
      SharedPreferences pref = appContext.getSharedPreferences(prefname, Context.MODE_PRIVATE);
      boolean flag = pref.getBoolean(field, false);
      return flag;
    }
    return false;
  }

  /**
   * A missing "sharefirst" key reads as true. So the first run writes sharefirst false, tipopen
   * false and handlermodelopen false, and later runs leave any saved values alone.
   */
  public static void buildSharePreference(String prefname) {
    if (appContext != null) {
      SharedPreferences pref = appContext.getSharedPreferences(prefname, Context.MODE_PRIVATE);

      boolean sharebuildflag = pref.getBoolean("sharefirst", true);
      Logger.log("GrapeMenueControler", "  buildSharepreference  judeg if sharepreference creat fist defalut is true : " + sharebuildflag);

      if (sharebuildflag) {
        Logger.log("GrapeMenueControler", "  buildSharepreference  sharepreference is first creat next to set for first time : ");
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean("sharefirst", false);
        edit.putBoolean("tipopen", false);
        edit.putBoolean("handlermodelopen", false);
        edit.commit();
      }
    }
  }

  /**
   * Removes each tracked view through the current static window manager, then empties the list.
   * With no tracked views it does nothing and needs no window manager.
   */
  public static void clearConfigViews()
  {
    Logger.log("GrapeMenueControler", "  to remove config tips : ");
    if (configViews.size() > 0) {
      for (int i = 0; i < configViews.size(); i++) {
        windowManager.removeView(configViews.get(i));
      }
      configViews.clear();
    }
  }

  /**
   * Scans /data/data/<the context's own package>/ptsdk for files ending in ".p", except "dft.p".
   * It returns null when the folder is missing or empty. When files exist but none decode, it
   * returns an empty list. The order follows File.listFiles, which guarantees none. It uses the
   * context's package name, not the packageName field.
   */
  public static ArrayList<Bitmap> loadCachedBitmaps() {
    ArrayList<Bitmap> bitmaps = null;

    ArrayList<Bitmap> list = new ArrayList<Bitmap>();

    File contentFp = new File("/data/data" + File.separator + appContext.getPackageName() + "/ptsdk");
    if (contentFp.exists()) {
      File[] pngFiles = contentFp.listFiles();
      if ((pngFiles != null) && (pngFiles.length > 0)) {
        for (int i = 0; i < pngFiles.length; i++)
          if ((pngFiles[i].getName().endsWith(".p")) && (!pngFiles[i].getName().equals("dft.p"))) {
            Bitmap bitmap = readBitmap(pngFiles[i]);
            if (bitmap != null)
              list.add(bitmap);
          }
        bitmaps = list;
      } else {
        bitmaps = null;
      }
    } else {
      bitmaps = null;
    }

    return bitmaps;
  }

  /**
   * Tries the assets 1.p to 4.p in order and skips any that loadAssetBitmap returns as null. For
   * example, if only 2.p and 4.p load, the list holds those two and the dft.p fallback is not
   * tried. If all four fail, dft.p is tried, and the list can still come back empty.
   */
  public static ArrayList<Bitmap> loadAssetBitmaps() {
    ArrayList<Bitmap> list = new ArrayList<Bitmap>();
    try {
      Bitmap bitmap1 = loadAssetBitmap("ptsdk/1.p");
      if (bitmap1 != null) {
        list.add(bitmap1);
      }
      Bitmap bitmap2 = loadAssetBitmap("ptsdk/2.p");
      if (bitmap2 != null) {
        list.add(bitmap2);
      }
      Bitmap bitmap3 = loadAssetBitmap("ptsdk/3.p");
      if (bitmap3 != null) {
        list.add(bitmap3);
      }
      Bitmap bitmap4 = loadAssetBitmap("ptsdk/4.p");
      if (bitmap4 != null) {
        list.add(bitmap4);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    if ((list == null) || (list.size() <= 0)) {
      try {
        Logger.log("GrapeMenueControler", " read bitmap from ptsdk ");
        Bitmap bitmap = loadAssetBitmap("ptsdk/dft.p");
        if (bitmap != null) {
          list.add(bitmap);
        }
      }
      catch (Exception e) {
        e.printStackTrace();
        list = null;
      }

    }

    return list;
  }

  /**
   * Checks the same on-device path that addConfigTips opens. It returns false whenever external
   * storage is not mounted.
   */
  public boolean isTipFileExist(String fabnm, String pkgnm) {
    return isSdFileExists("/data/data" + File.separator + pkgnm + "/ptsdk/t.b");
  }

  /**
   * Returns false without looking at the file when external storage is not mounted, even for a
   * path outside external storage.
   */
  public static boolean isSdFileExists(String fnm) {
    boolean exist = false;
    if (isSdCardMounted()) {
      File file = new File(fnm);
      exist = file.exists();
    }
    return exist;
  }

  /**
   * Returns null when the asset is missing or cannot be decoded. A null from decodeStream still
   * reaches close. If open throws, there is no stream to close.
   */
  public static Bitmap loadAssetBitmap(String assetpath) {
    Bitmap bitmap = null;
    try {
      InputStream in = appContext.getAssets().open(assetpath);
      bitmap = BitmapFactory.decodeStream(in);
      in.close();
    }
    catch (IOException e) {
      e.printStackTrace();
    }
    return bitmap;
  }

  /**
   * Returns null when the file is absent or cannot be opened. Otherwise the caller owns the stream
   * and must close it.
   */
  public InputStream openFileStream(String fnm) {
    InputStream input = null;
    File file = new File(fnm);
    if (file.exists())
      try {
        input = new FileInputStream(file);
      } catch (FileNotFoundException e) {
        input = null;
        e.printStackTrace();
      }
    else {
      input = null;
    }
    return input;
  }

  /**
   * Marks layer one active before the view exists. Until toggleMenu clears the layers,
   * addConfigTips returns without adding hints. This method must run before addMenuView,
   * refreshView and removeMenuView.
   */
  public void initMenu()
  {
    Logger.log("GrapeMenueControler", "initGrapeControlMenue");
    GrapeMenuView.layerOne = true;
    GrapeMenuView.layerTwo = false;
    this.layoutParams = new WindowManager.LayoutParams();

    this.layoutParams.flags = WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;

    // This assignment replaces the previous one, so only FLAG_FULLSCREEN remains in effect.
    this.layoutParams.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN;
    // Built with the application context and the shared MessageHandler instance.
    this.menuView = new GrapeMenuView(this.activity.getApplicationContext(), this.handler);
  }

  /**
   * A null tag keeps the current static title.
   */
  public void setMenuTag(String tag) {
    if (tag != null)
      GrapeMenuView.title = tag;
  }

  /**
   * Applies 95% opacity to the params from initMenu. Adding the same view again before
   * removeMenuView makes WindowManager throw, because the view is already attached.
   */
  public void addMenuView()
  {
    Logger.log("GrapeMenueControler", "addGrapeControlView");

    this.layoutParams.alpha = 0.95F;

    windowManager.addView(this.menuView, this.layoutParams);
  }

  /**
   * The redraw is posted before removal. removeView throws if the view is not currently attached,
   * for example when addMenuView was never called.
   */
  public void removeMenuView() {
    this.menuView.postInvalidate();
    windowManager.removeView(this.menuView);
  }
}
