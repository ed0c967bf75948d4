/*
 * One shared pool of two daemon threads for background SDK work such as UrlRequest; tasks queue
 * without limit and start in FIFO order.
 */
package com.brarofen.ads.sdk.utils;

import com.brarofen.ads.sdk.legacy.util.NamedExecutor;

import java.util.concurrent.Executor;

public class TaskRunner {
  public static final TaskRunner instance = new TaskRunner();

  private final Executor executor = new NamedExecutor(2, 60000L, "ads-task-runner");

  public void execute(Runnable task) {
    executor.execute(task);
  }
}
