/*
 * Network connection kinds, each tied to a fixed integer code returned by getCode.
 */
package com.brarofen.ads.sdk.legacy.log;

public enum NetworkType {
  NONE(0),
  WIFI(1),
  MOBILE(2);
  
  private int code;

  private NetworkType(int code) {
     this.code = code;
  }

  public int getCode() {
    return code;
  }
}
