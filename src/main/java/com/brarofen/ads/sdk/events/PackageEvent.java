/*
 * Names a package and whether it was added, which is when add is true.
 */
package com.brarofen.ads.sdk.events;

public class PackageEvent {
  public final boolean add;
  public final String packageName;

  public PackageEvent(boolean add, String packageName) {
    this.add = add;
    this.packageName = packageName;
  }
}
