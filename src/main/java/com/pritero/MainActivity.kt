/*
 * Hosts a React Native app in an Android activity, naming the JavaScript root component and
 * building a delegate that turns Fabric rendering on or off through the new-architecture flag.
 */
package com.pritero

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate

class MainActivity : ReactActivity() {

  /**
   * This name must match the component registered on the JavaScript side, or no root view can
   * mount.
   */
  override fun getMainComponentName(): String = "PriteRo"

  /**
   * mainComponentName reads the value returned by getMainComponentName above.
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      DefaultReactActivityDelegate(
          this,
          mainComponentName,
          DefaultNewArchitectureEntryPoint.fabricEnabled,
      )
}
