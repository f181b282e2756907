/*
 * Holds integer resource IDs for two drawable resources as compile-time constants.
 */
package com.lanveria.firebaseLib;

public final class R$drawable {
  public static final int push = 2131100063;

  public static final int whirte_icon = 2131100069;
}
