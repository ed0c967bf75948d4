package com.brarofen.ads.sdk.legacy.log;

class LogRefreshTask implements Runnable {

  final LogUploader owner;

  LogRefreshTask(LogUploader owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    owner.result = owner.buildResult(owner.provider.load());
    owner.mode = owner.resolveMode();
  }
}
