/*
 * Reads the name and the gateway of the current Wi-Fi connection from the system WifiManager,
 * which is fetched once when the object is built. Each getter asks the manager again at call time,
 * so its result reflects the connection at that moment and no state is kept between calls.
 */
package com.miritor.flutter_customtool;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * Facts about the Wi-Fi network the device is connected to, read from WifiManager.
 */
public class WifiUtils {
  private final WifiManager wifiManager;

  public WifiUtils(Context ctx) {
    wifiManager = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
  }

  /**
   * The platform wraps a UTF-8 SSID in double quotes; they are removed here.
   */
  public String getCurrentSsid() {
    String ssid = wifiManager.getConnectionInfo().getSSID();
    // The length check keeps a lone quote character from being stripped: for "\"" both end tests
    // hold, and substring(1, 0) would throw.
    if (ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
      ssid = ssid.substring(1, ssid.length() - 1);
    }
    return ssid;
  }

  /**
   * DhcpInfo holds the gateway as an int whose lowest byte is the first octet.
   */
  public String getGateWayAddress() {
    int gateway = wifiManager.getDhcpInfo().gateway;
    return (gateway & 0xFF) + "." + ((gateway >> 8) & 0xFF) + "." + ((gateway >> 16) & 0xFF) + "." + ((gateway >> 24) & 0xFF);
  }
}
