/*
 * Runnable that rebuilds the owner's upload body from its loaded store, then re-resolves the
 * owner's upload strategy.
 */
package com.brarofen.ads.sdk.legacy.log;

class LogRefreshTask implements Runnable {

  final LogUploader owner;

  LogRefreshTask(LogUploader owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    owner.body = owner.buildBody(owner.store.load());
    owner.strategy = owner.resolveStrategy();
  }
}
