/*
 * Supplies the device id that LogCollector adds to each header it hands out.
 */
package com.ss.android.dypay.miniapplog.util;

public interface DeviceIdSource {

    String getDeviceId();
}
