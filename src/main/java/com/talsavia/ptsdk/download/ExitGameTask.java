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
    // Mouse mappings are re-initialised before the process is killed.
    MouseCursor.initMappings();
    System.exit(0);
  }
}
