// Stand-in for React Native's ReactInstanceManager: creates the ReactApplicationContext and the
// native modules of every package. No JS engine runs here.
package com.facebook.react;

import android.app.Application;
import com.facebook.react.bridge.ReactApplicationContext;
import java.util.List;

public class ReactInstanceManager {
  private final ReactApplicationContext mReactContext;

  ReactInstanceManager(Application application, List<ReactPackage> packages) {
    mReactContext = new ReactApplicationContext(application);
    for (ReactPackage reactPackage : packages) {
      mReactContext.addNativeModules(reactPackage.createNativeModules(mReactContext));
    }
  }

  public ReactApplicationContext getCurrentReactContext() {
    return mReactContext;
  }
}
