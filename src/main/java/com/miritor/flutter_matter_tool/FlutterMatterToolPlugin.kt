package com.miritor.flutter_matter_tool

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.coroutineScope
import chip.devicecontroller.ChipDeviceController
import chip.devicecontroller.GetConnectedDeviceCallbackJni
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.home.matter.Matter
import com.google.android.gms.home.matter.commissioning.CommissioningResult
import com.google.android.gms.home.matter.commissioning.CommissioningWindow
import com.google.android.gms.home.matter.commissioning.ShareDeviceRequest
import com.google.android.gms.home.matter.commissioning.SharedDeviceData
import com.google.android.gms.home.matter.common.DeviceDescriptor
import com.google.android.gms.home.matter.common.Discriminator
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.embedding.engine.plugins.lifecycle.FlutterLifecycleAdapter
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry
import java.util.Timer
import kotlinx.coroutines.Job
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

class FlutterMatterToolPlugin: FlutterPlugin, MethodCallHandler, ActivityAware,
  PluginRegistry.ActivityResultListener,
  PluginRegistry.NewIntentListener, Application.ActivityLifecycleCallbacks  {
  companion object {
    const val TAG = "FlutterMatterToolPlugin"
    const val NUM_CHANNEL_BYTES = 3
    const val NUM_XPANID_BYTES = 8
    const val NUM_PANID_BYTES = 2
    const val NUM_MASTER_KEY_BYTES = 16


    const val STATUS_PAIRING_SUCCESS = 0.toLong()

    const val ERROR_CODE_SYSTEM = "-100"
    const val ERROR_CODE_PARAMETER = "-200"
    const val ERROR_MESSAGE_PARAMETER = "one or more parameters are wrong"
    const val ERROR_CODE_LOGIC = "-300"

    const val TYPE_CHANNEL = 0x00
    const val TYPE_PANID = 0x01
    const val TYPE_XPANID = 0x02
    const val TYPE_MASTER_KEY = 0x05
  }

  private lateinit var channel : MethodChannel
  internal var activity: Activity? = null
  private var applicationContext: Context? = null
  private var binding: ActivityPluginBinding? = null
  /**
   * The two request codes must differ, since onActivityResult routes on them.
   */
  private val commissionRequestCode = 100000
  internal val multiAdminRequestCode = 100001

  internal var isUpdating = false
  private var fabricId:Long? = null
  private var isCommissioning = false
  private var commissioningNodeId:Long? = null
  private var controllerNodeId:Long? = null
  private var controllerVendorId:Int? = null
  private lateinit var chipClient: ChipClient
  private var waitTimer: Timer? = null
  private var lifecycleCoroutineScope: LifecycleCoroutineScope? = null
  private var mJob: Job? = null

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "flutter_matter_tool")
    channel.setMethodCallHandler(this)

    applicationContext = flutterPluginBinding.applicationContext
    // chipClient is lateinit and set only here, so every handler that uses it must run after the
    // plugin is attached to the engine.
    chipClient = ChipClient.getInstance(applicationContext!!)

  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
    applicationContext = null
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    activity = binding.activity
    lifecycleCoroutineScope = FlutterLifecycleAdapter.getActivityLifecycle(binding).coroutineScope
    this.binding = binding
    binding.addActivityResultListener(this)
    binding.addOnNewIntentListener(this)
    (applicationContext as Application).registerActivityLifecycleCallbacks(this)
  }

  override fun onDetachedFromActivityForConfigChanges() {
    activity = null
    lifecycleCoroutineScope = null
    if (this.binding != null) {
      this.binding!!.removeActivityResultListener(this)
      this.binding!!.removeOnNewIntentListener(this)
      this.binding = null
      (applicationContext as Application).unregisterActivityLifecycleCallbacks(this)
    }
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    activity = binding.activity
    lifecycleCoroutineScope = FlutterLifecycleAdapter.getActivityLifecycle(binding).coroutineScope
    this.binding = binding
    binding.addActivityResultListener(this)
    binding.addOnNewIntentListener(this)

    (applicationContext as Application).registerActivityLifecycleCallbacks(this)
  }

  override fun onDetachedFromActivity() {
    activity = null
    lifecycleCoroutineScope = null
    if (this.binding != null) {
      this.binding!!.removeActivityResultListener(this)
      this.binding!!.removeOnNewIntentListener(this)
      this.binding = null
      (applicationContext as Application).unregisterActivityLifecycleCallbacks(this)
    }
  }

  override fun onActivityResumed(activity: Activity) {
    chipClient.startDnssd()
  }

  override fun onActivityPaused(activity: Activity) {
    // While commissioning, DNS-SD keeps running even when the activity is paused; otherwise it
    // stops on every pause and restarts on resume.
    if (isCommissioning) {
      return
    }

    chipClient.stopDnssd()
  }

  /**
   * Returns true only for the two request codes this plugin starts, so other plugins still receive
   * their own results.
   */
  override fun onActivityResult(
    requestCode: Int,
    resultCode: Int,
    data: Intent?
  ): Boolean {
    Log.d(TAG, "onActivityResult: requestCode:$requestCode resultCode:$resultCode")

    if (requestCode == commissionRequestCode) { // ------------ HERE WE GET THE RESULT --------------

      // A commissioning result that arrives when no commissioning is tracked is not consumed and
      // falls through to return false.
      if (this.isCommissioning && this.commissioningNodeId != null) {

        if (resultCode == Activity.RESULT_OK) {
          Log.d(TAG, "CommissionDevice: Success")
          try {
            val commissioningResult = CommissioningResult.fromIntentSenderResult(resultCode, data)
            Log.i(TAG,
              "Device commissioned successfully! " +
                      "deviceName [${commissioningResult.deviceName}]")
            Log.i(TAG,
              "Device commissioned successfully! DeviceDescriptor of device:\n" +
                      "deviceType [${commissioningResult.commissionedDeviceDescriptor.deviceType}]\n" +
                      "productId [${commissioningResult.commissionedDeviceDescriptor.productId}]\n" +
                      "vendorId [${commissioningResult.commissionedDeviceDescriptor.vendorId}]\n" +
                      "hashCode [${commissioningResult.commissionedDeviceDescriptor.hashCode()}]")

            // The token must be a decimal node id; a null or non-numeric token throws here and is
            // reported through pairFailed with ERROR_CODE_SYSTEM.
            val nodeId = commissioningResult.token!!.toLong()

            pairSuccess(nodeId, commissioningResult.deviceName)
          } catch (e: Exception) {
            Log.d(TAG, e.toString())
            pairFailed(this.commissioningNodeId!!, ERROR_CODE_SYSTEM, e.message)
          }
        } else {
          Log.d(TAG, "CommissionDevice: Failed")
          // The last argument is false only for RESULT_CANCELED, so a user cancel is told apart
          // from a real failure.
          pairFailed(this.commissioningNodeId!!, resultCode.toString(), "commission failed with code: $resultCode", resultCode != Activity.RESULT_CANCELED)
        }

        return true
      }
    }else if(requestCode == multiAdminRequestCode){
      // open google multi admin intent
      // success：  requestCode:100001 resultCode:-1
      // cancel：  requestCode:100001 resultCode:0
      if (resultCode == Activity.RESULT_OK) {
        Log.d(TAG, "open google multi admin intent: Success")
      }else{
        Log.d(TAG, "open google multi admin intent: Failed")
      }
      // The result is only logged and always consumed, whatever its code.
      return true
    }

    return false
  }

  override fun onNewIntent(intent: Intent): Boolean {
    Log.d(TAG, intent.toString())
    if(isMultiAdminCommissioning(intent)){
      // While a commissioning is running the intent is left unconsumed and Flutter is not told.
      if (!isCommissioning) {
        Log.d(TAG, "commissioning is not in progress. So start commissioning")
        val sharedDeviceData = SharedDeviceData.fromIntent(intent)
        Log.d(TAG, "multiadminCommissioning: sharedDeviceData [$sharedDeviceData]")
        Log.d(TAG, "multiadminCommissioning: manualPairingCode [${sharedDeviceData.manualPairingCode}]")

        // The expiration is read on the elapsedRealtime clock, so it is compared with
        // elapsedRealtime below; -1 marks a missing extra.
        val commissioningWindowExpiration = intent.getLongExtra(
          "com.google.android.gms.home.matter.EXTRA_COMMISSIONING_WINDOW_EXPIRATION", -1
        )
        val uptime = SystemClock.elapsedRealtime()
        val expires = if (commissioningWindowExpiration == -1L) {
          Log.d(TAG, "EXTRA_COMMISSIONING_WINDOW_EXPIRATION not specified in multi-admin call. Still going ahead with the multi-admin though.")
          null
        }else {
          (commissioningWindowExpiration - uptime) / (1000)
        }
        Log.d(TAG, "commissionDevice: TargetCommissioner for MultiAdmin. uptime [$uptime] commissioningWindowExpiration [$commissioningWindowExpiration] -> expires in $expires seconds")

        // Missing integer extras arrive in the map as -1, missing strings as null.
        val vendorId = intent.getIntExtra("com.google.android.gms.home.matter.EXTRA_VENDOR_ID", -1)
        val productId = intent.getIntExtra("com.google.android.gms.home.matter.EXTRA_PRODUCT_ID", -1)
        val deviceType = intent.getIntExtra("com.google.android.gms.home.matter.EXTRA_DEVICE_TYPE", -1)
        val deviceName = intent.getStringExtra("com.google.android.gms.home.matter.EXTRA_DEVICE_NAME")
        val onboardingPayload = intent.getStringExtra("com.google.android.gms.home.matter.EXTRA_MANUAL_PAIRING_CODE")
        Log.d(TAG, "multiadmin: commissioningRequest onboardingPayload [$onboardingPayload] vendorId [$vendorId] productId [$productId]" +
              "deviceType [$deviceType]" +
              "deviceName [$deviceName]")
        invokeMethodOnUiThread("onMultiAdminRequested", mapOf(
          "vendorId" to vendorId,
          "productId" to productId,
          "deviceType" to deviceType,
          "deviceName" to deviceName,
          "manualPairingCode" to onboardingPayload,
          "timeLeftSeconds" to expires
        ))
        return true
      } else {
        Log.d(TAG, "commissioning is in progress.")
      }
    }

    return false
  }

  private fun isMultiAdminCommissioning(intent: Intent): Boolean {
    return intent.action == "com.google.android.gms.home.matter.ACTION_COMMISSION_DEVICE"
  }


  internal fun shareDeviceUsingGoogleSDK(
    result: Result,
    discriminator: Int,
    setupPinCode: Long,
    duration: Int,
    manualPairingCode: String,
    qrCode:String){

    Log.d(TAG, "ShareDevice: Setting up the IntentSender")

    val shareDeviceRequest = ShareDeviceRequest.builder()
            .setDeviceDescriptor(DeviceDescriptor.builder().build())
            .setDeviceName("temp device name")
            .setCommissioningWindow(
                    CommissioningWindow.builder()
                            .setDiscriminator(Discriminator.forLongValue(discriminator))
                            .setPasscode(setupPinCode)
                            .setWindowOpenMillis(SystemClock.elapsedRealtime())
                            .setDurationSeconds(duration)
                            .build()
            )
            .build()
    Log.d(TAG, "ShareDevice: shareDeviceRequest onboardingPayload [" +
            "${shareDeviceRequest.commissioningWindow.passcode}] discriminator [" +
            "${shareDeviceRequest.commissioningWindow.discriminator}]")

    // Throws if no activity is attached; the request needs an activity to start the sharing UI.
    Matter.getCommissioningClient(this.activity!!)
            .shareDevice(shareDeviceRequest)
            .addOnSuccessListener(ShareDeviceCallback(result, this,manualPairingCode,qrCode))
            .addOnFailureListener { error: Exception ->
              Log.e(TAG, error.toString())
              // ERROR_CODE_SYSTEM goes through Long and back to a string, so Flutter sees the same
              // "-100" code as from resultSystemError.
              resultError(result, ERROR_CODE_SYSTEM.toLong(), "Setting up the IntentSender failed")
            }

  }

  private fun onCheckGooglePlayServices(): Boolean {
    val result = GoogleApiAvailability.getInstance()
            .isGooglePlayServicesAvailable(applicationContext!!)
    Log.d(TAG, "onCheckGooglePlayServices code: $result")

    // Any code other than SUCCESS, including ones Play services could resolve, counts as
    // unavailable.
    return result == ConnectionResult.SUCCESS
  }

  internal fun resultSystemError(result: Result, message: String) {
    runOnUIThread {
      result.error(ERROR_CODE_SYSTEM, message, null)
    }
  }

  private fun resultParameterError(result: Result) {
    runOnUIThread {
      result.error(ERROR_CODE_PARAMETER, ERROR_MESSAGE_PARAMETER, null)
    }
  }

  internal fun resultLogicError(result: Result, message: String) {
    runOnUIThread {
      result.error(ERROR_CODE_LOGIC, message, null)
    }
  }

  private fun resultControllerNotRunningError(result: Result) {
    runOnUIThread {
      resultLogicError(result, "Controller is not running.")
    }
  }

  internal fun resultSuccess(result: Result, value: Any?) {
    runOnUIThread {
      result.success(value)
    }
  }

  internal fun resultError(result: Result, code: Long, message: String) {
    runOnUIThread {
      result.error(code.toString(), message, null)
    }
  }

  /**
   * When no activity is attached the action is dropped without running, so the Result passed to
   * the helpers above gets no reply.
   */
  private fun runOnUIThread(action: Runnable) {
    if (activity != null) {
      activity!!.runOnUiThread(action)
    }
  }

  private fun stopController() {
    runOnUIThread {
      chipClient.stopController()
    }
  }

  /**
   * Both fabricId and controllerVendorId must be set before this is called; a null throws on the
   * UI thread.
   */
  private fun startController() {
    runOnUIThread {
      chipClient.createDeviceController(fabricId!!, controllerVendorId!!)
    }
  }


  private fun onChipDeviceControllerRestart() {
    invokeMethodOnUiThread("onChipDeviceControllerRestart", null)
  }

  private fun onChipDeviceControllerShutdown() {
    invokeMethodOnUiThread("onChipDeviceControllerShutdown", null)
  }


  /**
   * Returns null while commissioning so ordinary calls cannot use the controller that the
   * commissioning flow holds.
   */
  private fun getDeviceController(): ChipDeviceController? {
    if (isCommissioning) {
      return null
    }

    return chipClient.getController()
  }

  /**
   * Returns the controller even during commissioning, for the commissioning flow itself.
   */
  private fun getCommissioningDeviceController(): ChipDeviceController? {
    return chipClient.getController()
  }

  /**
   * The job reference is only cleared; the job itself is not cancelled here.
   */
  private fun reset() {
    isUpdating = false
    isCommissioning = false
    mJob = null
  }

  /**
   * Suspends until exactly one of the two callbacks fires; a connection failure is rethrown to the
   * caller.
   */
  internal suspend fun getConnectedDevicePointer(nodeId: Long, controller: ChipDeviceController): Long = suspendCoroutine { continuation ->
    controller.getConnectedDevicePointer(nodeId, object :
      GetConnectedDeviceCallbackJni.GetConnectedDeviceCallback {
      override fun onDeviceConnected(devicePointer: Long) {
        continuation.resume(devicePointer)
      }

      override fun onConnectionFailure(nodeId: Long, error: Exception) {
        continuation.resumeWithException(error)
      }

    })
  }

}
