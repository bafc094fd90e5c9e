/*
 * Starts GeofenceConfigurationService through the application object held by AppManager.
 */
package com.brarotra.BraroTraCarWash.utilities;

import android.content.Intent;

/**
 * Starts GeofenceConfigurationService, which does the work.
 */
public class GeofenceConfigurationManager {
  /**
   * Created when the class loads, so getInstance always returns this one instance.
   */
  private static final GeofenceConfigurationManager instance = new GeofenceConfigurationManager();

  public static GeofenceConfigurationManager getInstance() {
    return instance;
  }

  public void configureGeofence() {
    AppManager.getInstance().startService(new Intent(AppManager.getInstance(), GeofenceConfigurationService.class));
  }
}
