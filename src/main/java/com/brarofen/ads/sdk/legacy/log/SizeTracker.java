/*
 * Interface for collecting log events and writing them to an output stream, with length and offset
 * set separately.
 */
package com.brarofen.ads.sdk.legacy.log;

import java.io.OutputStream;

interface SizeTracker {

  void append(LogEvent logEvent);

  void setLength(long length);

  void setOffset(long offset);

  long writeTo(OutputStream outputStream);
}
