package com.torlelin.image.agent.android.adb.screen.injector;

/**
 * The client lifecycle. DONT_EVER is terminal and CREATED means alive.
 */
enum MinicapClientState {
  /**
   * Just as state default value
   */
  NEVER_ATTEMPTED_TO_CREATE_MINICAP_CLIENT,
  CREATED_A_MINICAP_CLIENT,
  /**
   * Minicap usage has been disabled because the first attempt to create a client failed
   */
  DONT_EVER_ATTEMPT_TO_CREATE_MINICAP_CLIENT
}
