/*
 * Stand-in for the launch-trial billing library that the MIDlet calls. No package registry
 * serves the library, so this plain replacement keeps only the members the game calls. It
 * answers unpaid: the trial always reads as expired, so the game canvas is never shown. Only a
 * test's own call to setTrialExpired may make it answer otherwise.
 */
package com.fourthpass.billing.midp;

import javax.microedition.midlet.MIDlet;

public final class TrialOnLaunches
{
  private static boolean expired = true;
  private static boolean checked;

  private TrialOnLaunches()
  {
  }

  /** True when the trial has run out, which it always has unless a test said otherwise. */
  public static boolean expirationOnLaunches(MIDlet midlet)
  {
    return expired;
  }

  /** Records that the launch passed the check. */
  public static void setIsCheckedExpiration()
  {
    checked = true;
  }

  /** For tests only: sets the answer of expirationOnLaunches. */
  public static void setTrialExpired(boolean value)
  {
    expired = value;
  }
}
