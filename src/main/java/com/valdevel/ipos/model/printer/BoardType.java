/*
 * Identifies the device's board model by running shell commands, and maps between the enum
 * constants and their short codes. getBoard reads the "board" system property with getprop and
 * checks it against five codes. If none match or the command fails, it reads the machine_type
 * sysfs file and checks seven codes, and BOARD_ANY is the final fallback. toString gives the
 * three-letter code, with BOARD_ANY mapped to "".
 */
package com.valdevel.ipos.model.printer;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public enum BoardType {
  BOARD_POV,
  BOARD_PO1,
  BOARD_PO4,
  BOARD_PO5,
  BOARD_AO1,
  BOARD_AO3,
  BOARD_AO4,
  BOARD_AO5,
  BOARD_TS1,
  BOARD_TS2,
  BOARD_TS3,
  BOARD_TS5,
  BOARD_ANY,
  ;

  static final String TAG = "BOARD";

  /**
   * BOARD_ANY has no case, so it falls through to the empty string.
   */
  @Override public String toString() {
    switch (this) {
      case BOARD_POV:
        return "POV";
      case BOARD_PO1:
        return "PO1";
      case BOARD_PO4:
        return "PO4";
      case BOARD_PO5:
        return "PO5";
      case BOARD_AO1:
        return "AO1";
      case BOARD_AO3:
        return "AO3";
      case BOARD_AO4:
        return "AO4";
      case BOARD_AO5:
        return "AO5";
      case BOARD_TS1:
        return "TS1";
      case BOARD_TS2:
        return "TS2";
      case BOARD_TS3:
        return "TS3";
      case BOARD_TS5:
        return "TS5";
    }
    return "";
  }

  /**
   * Matching is exact and case-sensitive: "PO1" gives BOARD_PO1, but "po1" or any unknown text
   * gives BOARD_ANY. A null value throws NullPointerException.
   */
  static BoardType fromString(String value) {
    for (BoardType b : values()) {
      if (value.equals(b.toString())) return b;
    }
    return BOARD_ANY;
  }

  /**
   * Uses declaration order: 0 gives BOARD_POV and 12 gives BOARD_ANY; negative or larger values
   * also give BOARD_ANY.
   */
  static BoardType fromInt(int value) {
    for (BoardType b : values()) {
      if (value == b.ordinal()) return b;
    }
    return BOARD_ANY;
  }

  public static BoardType getBoard(){
    Process exec = null;
    try {
      exec = Runtime.getRuntime().exec("getprop board");
      // Waits for the command to finish before reading. If no output is buffered yet, ready() is
      // false, the line is "" and nothing matches.
      exec.waitFor();
      BufferedReader input = new BufferedReader(new InputStreamReader(exec.getInputStream()));
      String line = input.ready() ? input.readLine() : "";
      Log.d(TAG, "Read from command board<getprop board> :" + line);
      if (line.equalsIgnoreCase("pov")) return BoardType.BOARD_POV;
      if (line.equalsIgnoreCase("po1")) return BoardType.BOARD_PO1;
      if (line.equalsIgnoreCase("po4")) return BoardType.BOARD_PO4;
      if (line.equalsIgnoreCase("ts5")) return BoardType.BOARD_TS5;
      if (line.equalsIgnoreCase("po5")) return BoardType.BOARD_PO5;
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      // The process is destroyed in every case, including early returns.
      if (exec != null) exec.destroy();
    }

    Process process = null;
    try {
      process = Runtime.getRuntime().exec("cat /sys/class/ACLAS_156/156/machine_type");
      process.waitFor();
      BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream()));
      String line = input.ready() ? input.readLine() : "";
      Log.d(TAG, "Read from command <getprop board> :" + line);
      if (line.equalsIgnoreCase("AO1")) return BoardType.BOARD_AO1;
      if (line.equalsIgnoreCase("AO3")) return BoardType.BOARD_AO3;
      if (line.equalsIgnoreCase("AO4")) return BoardType.BOARD_AO4;
      if (line.equalsIgnoreCase("AO5")) return BoardType.BOARD_AO5;
      if (line.equalsIgnoreCase("TS2")) return BoardType.BOARD_TS2;
      if (line.equalsIgnoreCase("TS3")) return BoardType.BOARD_TS3;
      // TS5 is accepted from either source; any exception is printed and the code falls through to
      // the next step.
      if (line.equalsIgnoreCase("TS5")) return BoardType.BOARD_TS5;
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (process != null) process.destroy();
    }

    Log.e(TAG, "unkown board");

    return BoardType.BOARD_ANY;
  }
}
