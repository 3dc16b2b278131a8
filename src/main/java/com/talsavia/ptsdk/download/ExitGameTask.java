package com.talsavia.ptsdk.download;

import com.talsavia.ptsdk.core.input.MouseCursor;

/**
 * Delayed exit posted from the menu. The owner reference is kept but not used in run.
 */
class ExitGameTask implements Runnable {
  final GrapeMenuView owner;

  ExitGameTask(GrapeMenuView menuView) {
    this.owner = menuView;
  }

  @Override
  public void run() {
    // An off-screen tap is injected before the process is killed.
    MouseCursor.tapOffScreen();
    System.exit(0);
  }
}
