// Stand-in for the Flutter embedding's ActivityPluginBinding: the host's activity, its lifecycle,
// and the listeners a plugin adds for results, new intents and permission answers.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;
import androidx.lifecycle.Lifecycle;
import io.flutter.plugin.common.PluginRegistry;

public interface ActivityPluginBinding {
  Activity getActivity();

  /**
   * A Lifecycle comes back directly, unlike Flutter's method, which returns an Object wrapping it.
   */
  Lifecycle getLifecycle();

  void addRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener listener);

  void removeRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener listener);

  void addActivityResultListener(PluginRegistry.ActivityResultListener listener);

  void removeActivityResultListener(PluginRegistry.ActivityResultListener listener);

  void addOnNewIntentListener(PluginRegistry.NewIntentListener listener);

  void removeOnNewIntentListener(PluginRegistry.NewIntentListener listener);
}
