// Stand-in for React Native's ReactActivityDelegate: takes the Application's React host, whose
// instance manager creates the ReactApplicationContext and the packages' native modules, and shows
// a plain root view naming the JS component in place of that component.
package com.facebook.react;

import android.app.Activity;
import android.widget.TextView;

public class ReactActivityDelegate {
  private final Activity mActivity;
  private final String mMainComponentName;
  private ReactInstanceManager mReactInstanceManager;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    mActivity = activity;
    mMainComponentName = mainComponentName;
  }

  void onCreate() {
    mReactInstanceManager =
        ((ReactApplication) mActivity.getApplication()).getReactNativeHost().getReactInstanceManager();
    TextView rootView = new TextView(mActivity);
    rootView.setText(mMainComponentName);
    mActivity.setContentView(rootView);
  }

  void onResume() {
    mReactInstanceManager.getCurrentReactContext().onHostResume(mActivity);
  }

  void onPause() {
    mReactInstanceManager.getCurrentReactContext().onHostPause(mActivity);
  }
}
