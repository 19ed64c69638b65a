// Stand-in for the Flutter embedding's FlutterLifecycleAdapter.
package io.flutter.embedding.engine.plugins.lifecycle;

import androidx.lifecycle.Lifecycle;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

public class FlutterLifecycleAdapter {
  public static Lifecycle getActivityLifecycle(ActivityPluginBinding binding) {
    // No unwrapping here; Flutter's adapter unwraps a hidden lifecycle reference first.
    return binding.getLifecycle();
  }
}
