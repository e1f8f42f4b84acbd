/*
 * Clears the shared reconnect slot, then asks the bridge for a controller only if it is unreleased
 * and neither connected nor connecting.
 */
package uts.sdk.modules.meloMediaNotification

// controller 重连任务；执行前先校验自己仍是当前登记的任务。
internal class MeloPlayerBridgeReconnectTask : Runnable {
  override fun run() {
    if (MeloPlayerBridge.reconnectRunnable !== this) {
      return;
    }
    MeloPlayerBridge.reconnectRunnable = null;
    if (!MeloPlayerBridge.released && MeloPlayerBridge.controller == null && MeloPlayerBridge.controllerFuture == null) {
      MeloPlayerBridge.ensureController();
    }
  }
}
