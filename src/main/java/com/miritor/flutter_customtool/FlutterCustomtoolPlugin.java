/*
 * Connects a Flutter method channel to Android system features: settings screens, store and URL
 * launching, location permission checks and requests, a one-shot location fix, saving text to a
 * user-chosen document, local notifications and Bluetooth state. Engine attach creates the
 * channel, registers a Bluetooth broadcast receiver and builds the location clients. Activity
 * attach adds the permission-result and activity-result listeners. onMethodCall dispatches by
 * method name, and most branches answer at once. getLocation and saveContentOnAndroidSharedStorage
 * keep the Result and answer it later from location callbacks, a 15-second timeout or
 * onActivityResult, while permission outcomes and Bluetooth changes go back to Dart as
 * invokeMethod calls posted to the main thread.
 */
package com.miritor.flutter_customtool;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FlutterCustomtoolPlugin implements MethodChannel.MethodCallHandler, PluginRegistry.RequestPermissionsResultListener, PluginRegistry.ActivityResultListener, FlutterPlugin,  ActivityAware {
  public static String TAG = "FlutterCustomtoolPlugin";
  /**
   * Application context from the engine binding; set in setup, used for system services, settings
   * intents and the main looper, and nulled in clean.
   */
  Context ctx;
  MethodChannel channel;
  /**
   * Host activity, null while detached; permission requests, dialing, mail, launch, the Bluetooth
   * dialog and the document picker return early, or report false or null, when it is null.
   */
  Activity activity;

  //用户保存文件
  MethodChannel.Result pendingResult;
  /**
   * Together with pendingResult, holds one save request between launching the document picker and
   * onActivityResult with code 1007; both are cleared after the answer.
   */
  String pendingContent;

  //蓝牙
  private BluetoothManager mBluetoothManager;
  /**
   * Read once in setup and used by getBluetoothState.
   */
  private BluetoothAdapter mBluetoothAdapter;

  //定位
  ActivityPluginBinding binding;
  /**
   * Used for isLocationEnabled and as the location source when Google Play services is
   * unavailable; null until setLocation runs and again after clean.
   */
  private LocationManager mLocationManager;
  /**
   * Fallback-path listener, kept so sendLocateError can remove it when a request fails or times
   * out.
   */
  private LocationListener mLocationListener;
  /**
   * Built once in createLocationCallback and reused for every fused getLocation request.
   */
  public LocationCallback mLocationCallback;

  public FusedLocationProviderClient mFusedLocationClient;
  private SettingsClient mSettingsClient;
  private LocationRequest mLocationRequest;
  /**
   * Built from mLocationRequest and checked by the SettingsClient before each fused request.
   */
  private LocationSettingsRequest mLocationSettingsRequest;
  private long updateIntervalMilliseconds = 0; //自定义上报时间间隔, 0则为无时间间隔限制。
  private Integer locationAccuracy = LocationRequest.PRIORITY_HIGH_ACCURACY; //自定义定位精度
  private float distanceFilter = 0; //自定义上报距离间隔, 0则为无距离间隔限制。
  /**
   * Result of the getLocation call in flight. sendLocateSuccess or sendLocateError answers it and
   * sets it to null, so a later fix or timeout cannot answer it a second time.
   */
  public MethodChannel.Result mGetLocationResult;
  /**
   * Timeout for the pending location request; replaced by startTimer and cancelled by cleanTimer.
   */
  private Timer mGetLocationTimer;

  /**
   * Plugin registration.
   */
  @Override
  public void onAttachedToEngine(FlutterPluginBinding binding) {
    // The engine binding supplies only the messenger and application context; the activity arrives
    // later through onAttachedToActivity.
    setup(binding.getBinaryMessenger(), binding.getApplicationContext());
  }

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {
    clean();
  }

  @Override
  public void onAttachedToActivity(ActivityPluginBinding binding){
    // Registering both listeners routes permission outcomes for request codes 105–108 and the
    // document picker result 1007 to this object.
    activity = binding.getActivity();
    binding.addRequestPermissionsResultListener(this);
    binding.addActivityResultListener(this);
    // Kept so the same binding can remove these listeners on detach.
    this.binding = binding;
  }

  @Override
  public void onDetachedFromActivity(){
    // Removing the listeners stops results from reaching this object while detached; reattaching
    // registers them again.
    activity = null;
    if (binding != null) {
      binding.removeRequestPermissionsResultListener(this);
      binding.removeActivityResultListener(this);
      this.binding = null;
    }
  }

  @Override
  public void onDetachedFromActivityForConfigChanges(){
    // A configuration change runs the same teardown, and onReattachedToActivityForConfigChanges
    // adds the listeners back with the new activity.
    activity = null;
    if (binding != null) {
      binding.removeRequestPermissionsResultListener(this);
      binding.removeActivityResultListener(this);
      this.binding = null;
    }
  }

  @Override
  public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding){
    activity = binding.getActivity();
    binding.addRequestPermissionsResultListener(this);
    binding.addActivityResultListener(this);
    this.binding = binding;
  }

  private void setup(final BinaryMessenger messenger, final Context ctx){
    // The channel name must match the name used on the Dart side.
    MethodChannel channel = new MethodChannel(messenger, "flutter_customtool");
    // ctx must be assigned before setLocation, which builds no location clients when ctx is null.
    this.ctx = ctx;
    this.channel = channel;
    channel.setMethodCallHandler(this);

    mBluetoothManager = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
    mBluetoothAdapter = mBluetoothManager.getAdapter();
    //注册蓝牙广播监听
    IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
    // The receiver forwards each adapter state change to Dart; clean unregisters it through the
    // same context.
    ctx.registerReceiver(mReceiver, filter);

    setLocation();
  }

  private void clean() {
    // Runs before ctx is nulled below, because unregistering needs the context the receiver was
    // registered on.
    ctx.unregisterReceiver(mReceiver);
    // A pending getLocation ends here, so its timer and location updates stop with the engine.
    sendLocateError();
    // With these nulled, invokeMethodOnUIThread drops all further callbacks.
    activity = null;
    ctx = null;
    channel = null;
    mLocationManager = null;
    mFusedLocationClient = null;
    mSettingsClient = null;
    binding = null;
  }

  public void setLocation() {
    if (ctx != null) {
      mLocationManager = (LocationManager)ctx.getSystemService(Context.LOCATION_SERVICE);
      mFusedLocationClient = LocationServices.getFusedLocationProviderClient(ctx);

      mSettingsClient = LocationServices.getSettingsClient(ctx);
      // Order matters: buildLocationSettingsRequest reads the mLocationRequest that
      // createLocationRequest has just built.
      createLocationCallback();
      createLocationRequest();
      buildLocationSettingsRequest();
    }
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    // Most branches answer the Result before returning; getLocation and
    // saveContentOnAndroidSharedStorage keep it and answer it later.
    if (call.method.equals("getPlatformVersion")) {
      result.success("Android " + Build.VERSION.RELEASE);
    } else if (call.method.equals("getCurrentWifi")) {
      result.success(new WifiUtils(ctx).getCurrentSsid());
    } else if (call.method.equals("jumpToWifiSettings")) {
      result.success(jumpToWifiSettings());
    } else if (call.method.equals("jumpToNotificationSettings")) {
      jumpToNotificationSettings();
      result.success(null);
    } else if (call.method.equals("jumpToGooglePlay")) {
      result.success(jumpToGooglePlay());
    } else if (call.method.equals("downloadRemotePlusApp")) {
      result.success(downloadRemotePlusApp());
    } else if (call.method.equals("jumpToAppStoreMatter")) {
      result.success(jumpToAppStoreMatter());
    } else if (call.method.equals("jumpToQQDownloader")) {
      result.success(jumpToQQDownloader());
    } else if (call.method.equals("openOrDownloadAmazonAlexaApp")) {
      result.success(openOrDownloadAmazonAlexaApp());
    } else if (call.method.equals("amazonAlexaAppInstalled")) {
      result.success(amazonAlexaAppInstalled());
    } else if (call.method.equals("getRouteIP")) {
      result.success(new WifiUtils(ctx).getGateWayAddress());
    } else if (call.method.equals("encript")) {
      // Expects the bare string as the call argument, not a map; a null argument gives error -1
      // and EncryptHelper is not called.
      String srcString = (String)call.arguments;
      if (srcString == null) {
        result.error("-1", "No source string", null);
        return;
      }
      result.success(EncryptHelper.encrypt(srcString));
    } else if (call.method.equals("jumpToAppSettings")) {
      result.success(jumpToAppSettings());
    } else if (call.method.equals("jumpToBluetoothSettings")) {
      result.success(jumpToBluetoothSettings());
    } else if (call.method.equals("jumpToLocationServiceSettings")) {
      result.success(jumpToLocationServiceSettings());
    } else if (call.method.equals("canLaunch")){
      // canLaunch and launch read the "url" key from a map argument.
      String url = call.argument("url");
      result.success(canLaunch(url));
    } else if (call.method.equals("launch")){
      String url = call.argument("url");
      result.success(launch(url));
    } else if (call.method.equals("mailTo")){
      String to = call.argument("email");
      result.success(mailTo(to));
    } else if (call.method.equals("makePhoneCall")){
      String to = call.argument("phone");
      result.success(makePhoneCall(to));
    } else if (call.method.equals("getLocationServiceStatus")){
      result.success(getLocationServiceStatus());
    } else if (call.method.equals("getCoarseLocationPermissionStatus")){
      result.success(getCoarseLocationServicePermission());
    } else if (call.method.equals("requestCoarseLocationPermission")){
      // The Result is answered with null at once. The user's choice arrives later in
      // onRequestPermissionsResult as request 107, which calls onRequestCoarseLocationPermission
      // on Dart with 0, 1 or 2. Without an activity nothing is requested and no callback follows.
      if(activity != null){
        ActivityCompat.requestPermissions(activity,neededCoarseLocationPermission(),107);
      }
      result.success(null);
    } else if (call.method.equals("getFineLocationPermissionStatus")){
      result.success(getFineLocationServicePermission());
    } else if (call.method.equals("requestFineLocationPermission")){
      // Same pattern with request code 108 and the Dart callback onRequestFineLocationPermission.
      if(activity != null){
        ActivityCompat.requestPermissions(activity,neededFineLocationPermission(),108);
      }
      result.success(null);
    } else if (call.method.equals("requestLocationService")){
      if(activity != null){
        // Request 105 asks only for fine location; its outcome is sent to Dart as
        // onRequestLocationService.
        ActivityCompat.requestPermissions(activity,new String[]{neededLocationPermission()},105);
      }
      result.success(null);
    } else if (call.method.equals("getBackgroundLocationServiceStatus")){
      result.success(getBackgroundLocationServicePermission());
    } else if (call.method.equals("requestBackgroundLocationService")){
      if(activity != null){
        // Request 106 asks for fine and background location together; its outcome is sent as
        // onRequestBackgroundLocationService.
        ActivityCompat.requestPermissions(activity,new String[]{
                neededLocationPermission(),
                Manifest.permission.ACCESS_BACKGROUND_LOCATION
        },106);
      }
      result.success(null);
    } else if (call.method.equals("saveContentOnAndroidSharedStorage")){
      // Arguments must be a map holding the "content" and "fileName" strings.
      Map<String,Object> arguments = (Map<String,Object>)call.arguments;
      String content = (String)arguments.get("content");
      String fileName = (String)arguments.get("fileName");
      if (content == null || fileName == null) {
        result.error("-1", "Arguments error", null);
        return;
      }
      // Not answered here: the Result is handed to the picker flow and answered in
      // onActivityResult, or with null when no activity is attached.
      saveContentOnAndroidSharedStorage(content, fileName, result);
    } else if (call.method.equals("containsEmoji")) {
      String srcString = (String)call.arguments;
      if (srcString == null) {
        result.error("-1", "No source string", null);
        return;
      }
      // The Dart name containsEmoji is served by the regex check isemote, not by the containsEmoji
      // method below.
      result.success(isemote(srcString));
    } else if (call.method.equals("enableBluetooth")) {
      enableBluetooth();
      result.success(null);
    } else if (call.method.equals("locationServiceEnabled")) {
      result.success(checkServiceEnabled());
    } else if (call.method.equals("getLocation")) {
      // 0 means location is on and fine permission is granted, 4 means the service is off, and 1
      // or 2 both mean permission is missing. Example: permission granted but location switched
      // off gives 4, so the caller gets "Location service closed".
      int permission = getLocationServiceStatus();
      if (permission == 0) {
        // A call still pending is answered with an error before this one replaces it.
        if (mGetLocationResult != null) {
          sendLocateError();
        }
        // Stored before startRequestingLocation, because its fallback path can call
        // sendLocateError synchronously, and that method reads this field.
        mGetLocationResult = result;
        startRequestingLocation();
      } else {
        if (permission == 4) {
          result.error("-1", "Location service closed", null);
        } else {
          result.error("-1", "Require location permission", null);
        }
      }
    } else if (call.method.equals("sendLocalNotification")) {
      Map<String, Object> arguments = (Map<String, Object>)call.arguments;
      String title = (String)arguments.get("title");
      String body = (String)arguments.get("body");
      String mainActivityName = (String)arguments.get("mainActivityName");
      String channelName = (String)arguments.get("channelName");
      String channelId = (String)arguments.get("channelId");
      // The casts unbox the values into resource ids; 0 is treated as missing, the same as a null
      // string.
      int smallIcon = (int)arguments.get("smallIcon");
      int largeIcon = (int)arguments.get("largeIcon");
      if (title == null || body == null || mainActivityName == null || channelName == null || channelId == null || smallIcon == 0 || largeIcon == 0) {
        result.error("-1", "arguments error", null);
        return;
      }
      // Failures inside sendNotification are logged and swallowed, so Dart receives success even
      // when nothing is shown.
      sendNotification(title, body, mainActivityName, channelName, channelId, smallIcon, largeIcon);
      result.success(null);
    } else if (call.method.equals("getBluetoothState")) {
      // Returns the same int codes that the receiver sends as onBluetoothStateChanged, both mapped
      // through transferState.
      result.success(transferState(mBluetoothAdapter.getState()));
    } else {
      result.notImplemented();
    }
  }

  //save file
  private void saveContentOnAndroidSharedStorage(String content, String fileName, MethodChannel.Result result) {
    // ACTION_CREATE_DOCUMENT opens the system picker, where the user chooses the location and
    // name; fileName is only the suggested title, and the type is text/plain.
    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    intent.setType("text/plain");
    intent.putExtra(Intent.EXTRA_TITLE, fileName);

    if (activity != null) {
      // Stored before launching so onActivityResult can find them; without an activity the caller
      // gets null instead of a path.
      pendingResult = result;
      pendingContent = content;
      activity.startActivityForResult(intent, 1007);
    } else {
      result.success(null);
    }
  }

  public boolean jumpToWifiSettings() {
    Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
    // FLAG_ACTIVITY_NEW_TASK is required here because the activity is started from the application
    // context rather than from an activity; these jumps report true once startActivity returns.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    ctx.startActivity(intent);
    return true;
  }

  public boolean jumpToBluetoothSettings() {
    Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    ctx.startActivity(intent);
    return true;
  }

  public boolean jumpToLocationServiceSettings() {
    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    ctx.startActivity(intent);
    return true;
  }

  private boolean jumpToAppSettings() {
    // Unlike the Wi-Fi, Bluetooth and location jumps, this one catches a failed start and reports
    // false.
    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.setData(Uri.fromParts("package", ctx.getPackageName(), null));
    try {
      ctx.startActivity(intent);
      return true;
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
  }

  public void jumpToNotificationSettings() {
    // Tries the app's notification settings first, passing the package under both the platform
    // extra keys and the "app_package"/"app_uid" keys. Any exception falls back to the app details
    // screen, and Dart receives null either way.
    try {
      Intent intent = new Intent();
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
      intent.putExtra(Settings.EXTRA_APP_PACKAGE, ctx.getPackageName());
      intent.putExtra(Settings.EXTRA_CHANNEL_ID, ctx.getApplicationInfo().uid);
      intent.putExtra("app_package", ctx.getPackageName());
      intent.putExtra("app_uid", ctx.getApplicationInfo().uid);
      ctx.startActivity(intent);
    } catch (Exception e) {
      e.printStackTrace();
      Intent intent = new Intent();
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
      intent.setData(Uri.fromParts("package", ctx.getPackageName(), null));
      ctx.startActivity(intent);
    }
  }

  public boolean downloadRemotePlusApp() {
    //Google Play 优先
    try {
      // First targets the store package set on the intent. If nothing resolves it, the https store
      // URL is offered to any viewer, such as a browser. Returns false when neither resolves or
      // the start throws.
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.setData(Uri.parse("market://details?id=com.thirdreality.remote"));
      intent.setPackage("com.android.vending");
      ComponentName componentName = intent.resolveActivity(ctx.getPackageManager());
      if (componentName != null) {
        ctx.startActivity(intent);
        return true;
      } else {
        //再次尝试网址跳转
        Intent webIntent = new Intent(Intent.ACTION_VIEW);
        webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        webIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.thirdreality.remote"));
        ComponentName webComponentName = webIntent.resolveActivity(ctx.getPackageManager());
        if (webComponentName != null) {
          ctx.startActivity(webIntent);
          return true;
        }
      }
    } catch (ActivityNotFoundException anf) {
      return false;
    }
    return false;
  }

  public boolean jumpToAppStoreMatter() {
    //Google Play 优先
    try {
      // Same two-step lookup as downloadRemotePlusApp, for a different package id.
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.setData(Uri.parse("market://details?id=com.MiriTor.Matter"));
      intent.setPackage("com.android.vending");
      ComponentName componentName = intent.resolveActivity(ctx.getPackageManager());
      if (componentName != null) {
        ctx.startActivity(intent);
        return true;
      } else {
        //再次尝试网址跳转
        Intent webIntent = new Intent(Intent.ACTION_VIEW);
        webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        webIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.MiriTor.Matter"));
        ComponentName webComponentName = webIntent.resolveActivity(ctx.getPackageManager());
        if (webComponentName != null) {
          ctx.startActivity(webIntent);
          return true;
        }
      }
    } catch (ActivityNotFoundException anf) {
      return false;
    }
    return false;
  }

  public boolean jumpToGooglePlay() {
    try {
      // Same two-step lookup, using this app's own package name, so it opens this app's store
      // listing.
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.setData(Uri.parse("market://details?id=" + ctx.getPackageName()));
      intent.setPackage("com.android.vending");
      ComponentName componentName = intent.resolveActivity(ctx.getPackageManager());
      if (componentName != null) {
        ctx.startActivity(intent);
        return true;
      } else {
        //再次尝试网址跳转
        Intent webIntent = new Intent(Intent.ACTION_VIEW);
        webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        webIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + ctx.getPackageName()));
        ComponentName webComponentName = webIntent.resolveActivity(ctx.getPackageManager());
        if (webComponentName != null) {
          ctx.startActivity(webIntent);
          return true;
        }
      }
    } catch (ActivityNotFoundException anf) {
      return false;
    }
    return false;
  }

  public boolean jumpToQQDownloader() {
    try {
      // Only the package-restricted intent is tried, with no web fallback, so this returns false
      // when that store app is not installed.
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.setData(Uri.parse("market://details?id=" + ctx.getPackageName()));
      intent.setPackage("com.tencent.android.qqdownloader");
      ComponentName componentName = intent.resolveActivity(ctx.getPackageManager());
      if (componentName != null) {
        ctx.startActivity(intent);
        return true;
      }
    } catch (ActivityNotFoundException anf) {
      return false;
    }
    return false;
  }

  boolean openOrDownloadAmazonAlexaApp() {
    try {
      // Opens the web URL with whatever resolves ACTION_VIEW for it, and returns false when
      // nothing on the device can view it.
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.setData(Uri.parse("https://alexa.amazon.com"));
      ComponentName componentName = intent.resolveActivity(ctx.getPackageManager());
      if (componentName != null) {
        ctx.startActivity(intent);
        return true;
      }
    } catch (ActivityNotFoundException anf) {
      return false;
    }
    return false;
  }

  private boolean checkPackInfo(String packName) {
    PackageInfo packageInfo = null;
    try {
      // Flags 0 fetch minimal info; only whether the package exists matters. NameNotFoundException
      // leaves packageInfo null, so the method returns false.
      packageInfo = ctx.getPackageManager().getPackageInfo(packName, 0);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    return packageInfo != null;
  }

  boolean amazonAlexaAppInstalled() {
    return checkPackInfo("com.amazon.dee.app");
  }

  public int getCoarseLocationServicePermission(){
    // Status codes: 0 granted, 2 denied with a rationale to show, 1 otherwise, including when no
    // activity is attached to ask about rationale.
    int state = ActivityCompat.checkSelfPermission(ctx, neededCoarseLocationPermission()[0]);
    Log.d("FlutterCustomToolPlugin","getCoarseLocationServicePermission:"+state);
    if(state == PackageManager.PERMISSION_GRANTED){
      return 0;
    }

    boolean status = activity != null ? ActivityCompat.shouldShowRequestPermissionRationale(activity, neededCoarseLocationPermission()[0]) : false;
    if(status){
      return 2;
    }else{
      return 1;
    }
  }
  public int getFineLocationServicePermission(){
    // The first entry is fine location at every SDK level, so only fine location is checked here.
    int state = ActivityCompat.checkSelfPermission(ctx, neededFineLocationPermission()[0]);
    Log.d("FlutterCustomToolPlugin","getFineLocationServicePermission:"+state);
    if(state == PackageManager.PERMISSION_GRANTED){
      return 0;
    }

    boolean status = activity != null ? ActivityCompat.shouldShowRequestPermissionRationale(activity, neededFineLocationPermission()[0]) : false;
    if(status){
      return 2;
    }else{
      return 1;
    }
  }

  String[] neededCoarseLocationPermission() {
      return new String[]{Manifest.permission.ACCESS_COARSE_LOCATION};
  }
  String[] neededFineLocationPermission() {
    // Above R the fine request also includes coarse location, which the platform expects together
    // from Android 12 on.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      return new String[] {Manifest.permission.ACCESS_FINE_LOCATION};
    } else {
      return new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    }
  }

  String neededLocationPermission() {
    // Fine location is the permission that getLocationServiceStatus and requests 105 and 106 check
    // first.
    return Manifest.permission.ACCESS_FINE_LOCATION;
  }

  public int getLocationServiceStatus(){
    //服务未开启
    if(!checkServiceEnabled()){
      return 4;
    }

    int state = ActivityCompat.checkSelfPermission(ctx, neededLocationPermission());
    Log.d("FlutterCustomToolPlugin","getLocationServiceStatus:"+state);
    if(state == PackageManager.PERMISSION_GRANTED){
      return 0;
    }

    boolean status = activity != null ? ActivityCompat.shouldShowRequestPermissionRationale(activity, neededLocationPermission()) : false;
    if(status){
      return 2;
    }else{
      return 1;
    }
  }

  //获取定位是否开启
  public boolean checkServiceEnabled(){
    // Reads the mLocationManager set by setLocation; isLocationEnabled reflects the device-wide
    // location switch.
    return mLocationManager.isLocationEnabled();
  }

  public int getBackgroundLocationServicePermission(){
    // Background permission uses the same 0/1/2 scheme as the other permission checks.
    int state = ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    Log.d("FlutterCustomToolPlugin","getBackgroundLocationServicePermission:"+state);
    if(state == PackageManager.PERMISSION_GRANTED){
      return 0;
    }
    
    boolean status = activity != null ? ActivityCompat.shouldShowRequestPermissionRationale(activity,Manifest.permission.ACCESS_BACKGROUND_LOCATION) : false;
    if(status){
      return 2;
    }else{
      return 1;
    }
  }

  @Override
  public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    // Every activity result passes through here; only 1007 is consumed with true, and other codes
    // return false so other listeners can handle them.
    Log.d(TAG, "onActivityResult 1007 1");
    if (requestCode == 1007) {
      Log.d(TAG, "onActivityResult 1007");
      // Without pending state, a 1007 result is still consumed, but no Result is answered.
      if (pendingResult != null && pendingContent != null) {
        Log.d(TAG, "onActivityResult");

        // data is null when the user cancels the picker, and the caller then gets null.
        if (data != null) {
          // Opens the chosen document URI for writing; try-with-resources closes the stream even
          // when a write fails.
          try (OutputStream outputStream = activity.getContentResolver().openOutputStream(data.getData())) {
            // String.getBytes() encodes with the platform default charset.
            outputStream.write(pendingContent.getBytes());
            outputStream.flush();

            Log.d(TAG, "onActivityResult result");
            // Returns the path part of the content URI, which is not a file-system path.
            pendingResult.success(data.getData().getPath());
          } catch (FileNotFoundException e) {
            pendingResult.success(null);
            e.printStackTrace();
          } catch (IOException e) {
            pendingResult.success(null);
            e.printStackTrace();
          }
        } else {
          pendingResult.success(null);
        }

        // Cleared after each answer so a later 1007 result cannot answer the same request twice.
        pendingResult = null;
        pendingContent = null;
      }

      return true;
    }

    return false;
  }

  @Override
  public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Each request code sends 0 when granted, 1 when denied with no rationale to show, and 2 when
    // denied with one.
    if(requestCode == 105){
      // An empty grantResults array, as from an interrupted request, counts as not granted.
      if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
        invokeMethodOnUIThread("onRequestLocationService",0);
      }else{
        boolean status = activity != null ? ActivityCompat.shouldShowRequestPermissionRationale(activity, neededLocationPermission()) : false;
        if(!status){
          invokeMethodOnUIThread("onRequestLocationService",1);
        }else{
          invokeMethodOnUIThread("onRequestLocationService",2);
        }
      }
      return true;
    }else if(requestCode == 106){
      // ACCESS_BACKGROUND_LOCATION is the second permission that request 106 asks for.
      if(grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED){
        invokeMethodOnUIThread("onRequestBackgroundLocationService",0);
      }else{
        // The rationale is checked for fine location here, not for background location.
        boolean status = activity != null ? ActivityCompat.shouldShowRequestPermissionRationale(activity, neededLocationPermission()) : false;
        if(!status){
          invokeMethodOnUIThread("onRequestBackgroundLocationService",1);
        }else{
          invokeMethodOnUIThread("onRequestBackgroundLocationService",2);
        }
      }
      return true;
    }else if(requestCode == 107){
      if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
        invokeMethodOnUIThread("onRequestCoarseLocationPermission",0);
      }else{
        boolean status = activity != null ? ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_COARSE_LOCATION) : false;
        if(!status){
          invokeMethodOnUIThread("onRequestCoarseLocationPermission",1);
        }else{
          invokeMethodOnUIThread("onRequestCoarseLocationPermission",2);
        }
      }
      return true;
    }else if(requestCode == 108){
      if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
        invokeMethodOnUIThread("onRequestFineLocationPermission",0);
      } else {
        boolean status = activity != null ? ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION) : false;
        if(!status){
          invokeMethodOnUIThread("onRequestFineLocationPermission",1);
        } else {
          invokeMethodOnUIThread("onRequestFineLocationPermission",2);
        }
      }
      return true;
    }
    return false;
  }

  void invokeMethodOnUIThread(final String name, final Object arg){
    // Calls are dropped silently when context, activity or channel is missing. Posting to the main
    // looper makes channel.invokeMethod run on the main thread, whatever thread called this.
    if(ctx!=null&&activity!=null&&channel!=null){
      Handler mainHandler = new Handler(ctx.getMainLooper());
      Runnable myRunnable = new Runnable() {
        @Override
        public void run() {
          channel.invokeMethod(name, arg);
        }
      };
      mainHandler.post(myRunnable);
    }
  }

  //包含表情符
  public boolean containsEmoji(String str){
    // Returns true at the first char that isEmojiCharacter rejects, and false for an empty string.
    int len = str.length();
    for (int i = 0; i < len; i++) {
      if (!isEmojiCharacter(str.charAt(i))) {
        return true;
      }
    }
    return false;
  }

  private boolean isemote(String str){
    // find() rather than matches() means one matching char anywhere in the string is enough for
    // true; the pattern is compiled again on each call.
    String reg = "[\ud83d\ude01-\ud83d\ude4f]|[\ud83d\ude80-\ud83d\udeff]|[\ud83c\udd00-\ud83d\uddff]|©|®|‼|⁉|⃣|[™ℹ\u2194-\u2199\u21A9\u21AA\u231A\u231B\u2328\u23CF\u23E9-\u23F3\u23F8-\u23FAⓂ\u25AA\u25AB\u25B6\u25C0\u25FB-\u25FE\u2600-\u27BF\u2934\u2935\u2B05-\u2B07\u2B1B\u2B1C\u2B50\u2B55〰〽㊗㊙]|[\uD83C\uDC00-\uD83C\uDC2F]" +
            "|[\uD83C\uDCA0-\uD83C\uDCFF]" +
            "|[\uD83D\uDDFF-\uD83D\uDE36]" +
            "|[\uD83D\uDE80-\uD83D\uDEFF]" +
            "|[\uD83C\uDF0D-\uD83D\uDD67]" +
            "|[\uD83D\uDE00-\uD83D\uDE4F]" +
            "|[\uD83D\uDF00-\uD83D\uDF7F]" +
            "|[\uD83D\uDF80-\uD83D\uDFFF]" +
            "|[\uD83E\uDD00-\uD83E\uDDFF]" +
            "|[\uD83E\uDE00-\uD83E\uDE6F]" +
            "|[\uD83E\uDE70-\uD83E\uDEFF]";

    Pattern pattern =  Pattern.compile(reg);
    Matcher matcher = pattern.matcher(str);
    return matcher.find();
  }

  private boolean isEmojiCharacter(char codePoint) {
    // Logs every char it checks. NUL, tab, line feed, carriage return and the listed ranges pass,
    // while surrogate halves 0xD800–0xDFFF and other controls such as 0x1 fail. Example: a high
    // surrogate 0xD83D returns false, so containsEmoji returns true.
    Log.d("FlutterCustomPlugin", "codePoint:"+(int)codePoint);
    return (codePoint == 0x0) ||
            (codePoint == 0x9) ||
            (codePoint == 0xA) ||
            (codePoint == 0xD) ||
            ((codePoint >= 0x20) && (codePoint <= 0xD7FF)) ||
            ((codePoint >= 0xE000) && (codePoint <= 0xFFFD)) ||
            ((codePoint >= 0x10000) && (codePoint <= 0x10FFFF));
  }

  public void enableBluetooth() {
    // Above R the system enable dialog is shown through the activity, and nothing happens without
    // one; at R or below the adapter is enabled directly, with no prompt.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
      if (activity == null) {
        return;
      }

      Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
      activity.startActivity(enableBtIntent);
    } else {
      BluetoothAdapter.getDefaultAdapter().enable();
    }
  }

  boolean makePhoneCall(String to) {
    if (activity == null) {
      return false;
    }

    // ACTION_DIAL opens the dialer with the number filled in, and the user places the call.
    Intent intent = new Intent(Intent.ACTION_DIAL);
    intent.setData(Uri.parse("tel:" + to));
    try {
      activity.startActivity(intent);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  boolean mailTo(String to) {
    if (activity == null) {
      return false;
    }

    // SENDTO with a mailto URI is handled only by email apps; when none exists, the caught
    // exception gives false.
    Intent intent = new Intent(Intent.ACTION_SENDTO);
    intent.setData(Uri.parse("mailto:" + to));
    try {
      activity.startActivity(intent);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  boolean canLaunch(String urlString) {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setData(Uri.parse(urlString));
    ComponentName componentName = intent.resolveActivity(this.ctx.getPackageManager());
    // A URL that resolves to nothing, or only to the system fallback component named in the
    // literal, is reported as not launchable.
    if (componentName == null || "{com.android.fallback/com.android.fallback.Fallback}".equals(componentName.toShortString())) {
      return false;
    } else {
      return true;
    }
  }

  boolean launch(String urlString) {
    if (activity == null) {
      return false;
    }
    // Only ActivityNotFoundException is caught, and it gives false.
    Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(urlString));
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try {
      activity.startActivity(intent);
      return true;
    } catch (ActivityNotFoundException e) {
      return false;
    }
  }

  /**
   * 创建LocationCallback
   */
  private void createLocationCallback() {

    // Stops updates for the earlier callback before replacing it.
    if (mLocationCallback != null) {
      mFusedLocationClient.removeLocationUpdates(mLocationCallback);
      mLocationCallback = null;
    }

    mLocationCallback = new LocationCallback() {
      @Override
      public void onLocationResult(LocationResult locationResult) {
        super.onLocationResult(locationResult);
        //获取定位信息
        Location location = locationResult.getLastLocation();
        // Reports the latest fix in the batch and then removes the callback, so each request gets
        // a single answer even though the interval is 0.
        sendLocateSuccess(location.getLongitude(), location.getLatitude());

        //停止定位
        if(mFusedLocationClient != null){
          mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        }
      }
    };
  }

  private void buildLocationSettingsRequest() {
    LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
    // createLocationRequest must have run first, because this reads mLocationRequest.
    builder.addLocationRequest(mLocationRequest);
    mLocationSettingsRequest = builder.build();
  }

  /**
   * The three fields it reads are private and assigned only at declaration, so the request is
   * built once in setLocation: interval 0, high accuracy, no distance filter.
   */
  private void createLocationRequest() {
    //获取定位参数对象
    mLocationRequest = LocationRequest.create();

    //自定义上报时间间隔, 0则为无时间间隔限制, 单位毫秒
    mLocationRequest.setInterval(updateIntervalMilliseconds);

    //设定定位精度
    mLocationRequest.setPriority(locationAccuracy);

    //自定义上报距离间隔, 0则为无距离间隔限制
    mLocationRequest.setSmallestDisplacement(distanceFilter);
  }

  /**
   * 检查是否安装并启用Google定位服务
   * return is enable
   */
  private boolean onCheckGooglePlayServices() {
    GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
    // Any status other than SUCCESS sends startRequestingLocation to the LocationManager path.
    int status = googleApiAvailability.isGooglePlayServicesAvailable(ctx);
    return status == ConnectionResult.SUCCESS;
  }

  /**
   * 开始定位
   */
  public void startRequestingLocation() {
    // The timer starts first, so every path, including a settings check that never calls back,
    // ends within 15 seconds through sendLocateError.
    startTimer();
    Log.d(TAG, "开始定时");
    if (onCheckGooglePlayServices()) {
      Log.d(TAG, "已安装并启用Google服务");
      // The settings check is asynchronous; on success, fused updates start with the shared
      // mLocationCallback on the looper of the thread running the listener.
      mSettingsClient.checkLocationSettings(mLocationSettingsRequest).addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
        @Override
        public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
          Log.d(TAG, "OnSuccessListener");
          if (mFusedLocationClient != null) {
            Log.d(TAG, "开始请求位置更新");
            mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
          }
        }
      }).addOnFailureListener(new OnFailureListener() {
        @Override
        public void onFailure(@NonNull Exception e) {
          Log.d(TAG, "addOnFailureListener");
          // A resolvable failure is answered as an error and no resolution dialog is shown;
          // SETTINGS_CHANGE_UNAVAILABLE still attempts updates.
          if(e instanceof ResolvableApiException){
            sendLocateError();
          }else if(((ApiException) e).getStatusCode() == LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE){
            mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
          }else{
            sendLocateError();
          }
        }
      });
    } else {
      try {
        Log.d(TAG, "Google服务不可用");
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        // With enabledOnly set to true, only enabled providers are considered; null means none is
        // available, and the request fails at once.
        String bestProvider = this.mLocationManager.getBestProvider(criteria, true);
        if (bestProvider != null) {
          Log.d(TAG, "启用原生定位");
          // Stored in the field so sendLocateError can remove it; with time and distance 0 it
          // fires as soon as possible and removes itself after the first non-null location.
          this.mLocationManager.requestLocationUpdates(bestProvider, 0L, 0.0F, mLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
              if (location != null) {
                sendLocateSuccess(location.getLongitude(), location.getLatitude());
                mLocationManager.removeUpdates(this);
              }
            }
          });
        } else {
          sendLocateError();
        }
      } catch (Exception e) {
        sendLocateError();
      }
    }
  }

  private void sendLocateError(){
    // Answers with code "-1" only when a request is pending; in every case it cancels the timer
    // and stops both update sources.
    if(mGetLocationResult != null){
      mGetLocationResult.error("-1","Location failed",null);
      mGetLocationResult = null;
    }
    cleanTimer();
    // A failed or timed-out request stops its location updates.
    if (mLocationListener != null) {
      mLocationManager.removeUpdates(mLocationListener);
      mLocationListener = null;
    }
    if (mFusedLocationClient != null) {
      mFusedLocationClient.removeLocationUpdates(mLocationCallback);
    }
  }

  private void sendLocateSuccess(double longitude, double latitude){
    Log.d(TAG, "获取到位置信息：" + longitude + "," + latitude);
    if(mGetLocationResult != null){
      // The answer is a map of longitude and latitude doubles. It is sent only while a request is
      // pending, so a fix that arrives after the timeout is dropped.
      HashMap<String,Double> params = new HashMap<String,Double>();
      params.put("longitude",longitude);
      params.put("latitude",latitude);
      mGetLocationResult.success(params);
      mGetLocationResult = null;
    }
    // Updates are not removed here, because each location callback removes its own registration
    // after calling this.
    cleanTimer();
  }

  private void startTimer(){
    // Cancelling the previous timer keeps only one timeout alive.
    if(mGetLocationTimer != null){
      mGetLocationTimer.cancel();
    }
    mGetLocationTimer = new Timer();
    mGetLocationTimer.schedule(new TimerTask() {
      @Override
      public void run() {
        Log.d(TAG, "获取到位置超时");
        // The TimerTask runs on the Timer's background thread, so sendLocateError is posted to the
        // main looper, where the Result is answered and updates are removed.
        Handler mainHandler = new Handler(ctx.getMainLooper());
        Runnable myRunnable = new Runnable() {
          @Override
          public void run() {
            sendLocateError();
          }
        };
        mainHandler.post(myRunnable);
      }
    }, 15000);
  }

  private void cleanTimer() {
    // Cancels without nulling; the next startTimer replaces the cancelled instance.
    if(mGetLocationTimer != null){
      mGetLocationTimer.cancel();
    }
  }

  private void sendNotification(String title, String body, String mainActivityName,String channelName,String channelId,int smallIcon,int largeIcon) {
    try {
      // mainActivityName must be a fully qualified class name that Class.forName can load;
      // otherwise the exception is logged below and nothing is shown.
      Intent intent = new Intent(this.ctx, Class.forName(mainActivityName));
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later; FLAG_ONE_SHOT lets
      // the intent be sent only once.
      PendingIntent pendingIntent = PendingIntent.getActivity(this.ctx, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
      Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
      Log.d(TAG, defaultSoundUri.toString());
      NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this.ctx, channelId).setSmallIcon(smallIcon).setContentTitle(title).setContentText(body).setStyle(new NotificationCompat.BigTextStyle().bigText(body));
      notificationBuilder.setAutoCancel(true);
      notificationBuilder.setColor(3847935);
      notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), largeIcon));
      notificationBuilder.setSound(defaultSoundUri);
      notificationBuilder.setContentIntent(pendingIntent);

      boolean hasChannel = false;
      NotificationManager notificationManager = (NotificationManager)this.ctx.getSystemService(Context.NOTIFICATION_SERVICE);

      // The channel is created, with high importance and the default sound, only when the loop
      // finds no existing channel with a matching id.
      List<NotificationChannel> channels = notificationManager.getNotificationChannels();
      for (NotificationChannel channel : channels) {
        if (channel.getId() == null || channel.getId().equals(channelId)) {
          hasChannel = true;
          break;
        }
      }

      Log.d(TAG, "hasChannel:" + hasChannel);

      if (!hasChannel) {
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.setSound(defaultSoundUri, null);
        notificationManager.createNotificationChannel(notificationChannel);
      }

      // The fixed id 0 makes each new notification replace the previous one posted here.
      notificationManager.notify(0, notificationBuilder.build());
    } catch (Exception e) {
      Log.d(TAG, e.toString());
    }
  }

  private int transferState(int state) {
    // Any other state, such as the BluetoothAdapter.ERROR default, maps to 0. Example: STATE_ON
    // gives 4 and STATE_OFF gives 6.
    int result = 0;
    switch (state) {
      case BluetoothAdapter.STATE_OFF:
        result = 6;
        break;
      case BluetoothAdapter.STATE_TURNING_ON:
        result = 3;
        break;
      case BluetoothAdapter.STATE_ON:
        result = 4;
        break;
      case BluetoothAdapter.STATE_TURNING_OFF:
        result = 5;
        break;
    }
    return result;
  }

  /**
   * Initialised when the plugin object is built, before setup registers it.
   */
  private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
        // A missing extra yields BluetoothAdapter.ERROR, which transferState reports as 0.
        final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        invokeMethodOnUIThread("onBluetoothStateChanged", transferState(state));
      }
    }
  };
}
