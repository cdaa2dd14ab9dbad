/*
 * Stand-in for the device tone player of the Nokia UI API (com.nokia.mid.sound.Sound), which no
 * package registry serves. It keeps the members the game calls and the state they read:
 * getState() is SOUND_PLAYING (0) from play until stop, SOUND_STOPPED (1) otherwise. It plays no
 * audio.
 */
package com.nokia.mid.sound;

public class Sound
{
  public static final int SOUND_PLAYING = 0;
  public static final int SOUND_STOPPED = 1;

  private int state = SOUND_STOPPED;
  private int gain = 255;

  /** The tone data and its format are kept by the device; here nothing is played. */
  public Sound(byte[] data, int type)
  {
  }

  public int getState()
  {
    return this.state;
  }

  public void play(int loops)
  {
    this.state = SOUND_PLAYING;
  }

  public void stop()
  {
    this.state = SOUND_STOPPED;
  }

  public void setGain(int gain)
  {
    this.gain = Math.max(0, Math.min(255, gain));
  }
}
