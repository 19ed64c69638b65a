// Stand-in for the Flutter embedding's BinaryMessenger (not served by any registry). Messages
// travel as objects, not encoded bytes: whatever drives the messenger (the example host, the
// tests) receives the handlers that channels register and the calls that plugins send to Dart.
package io.flutter.plugin.common;

/**
 * Flutter's interface instead has send and setMessageHandler over ByteBuffers.
 */
public interface BinaryMessenger {
  void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

  void invokeMethod(String channel, String method, Object arguments);
}
