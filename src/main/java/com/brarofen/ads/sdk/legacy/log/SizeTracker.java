package com.brarofen.ads.sdk.legacy.log;

import java.io.OutputStream;

abstract interface SizeTracker {

  public abstract void append(LogEvent logEvent);

  public abstract void setLength(long length);

  public abstract void setOffset(long offset);

  public abstract long writeTo(OutputStream outputStream);
}
