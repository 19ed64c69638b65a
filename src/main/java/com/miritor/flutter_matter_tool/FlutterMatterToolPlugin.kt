/*
 * Bridges a Flutter method channel to an Android Matter controller. onMethodCall checks each
 * call's argument map, takes the controller from ChipClient and runs most device work in IO
 * coroutines of the activity lifecycle scope; replies and events go back to Dart through
 * runOnUIThread. A pairing is marked by isCommissioning from beforeCommission until cleanForPair,
 * which pairSuccess or pairFailed run once the outcome arrives from commissionDevice or from the
 * system screen reported in onActivityResult. While a pairing runs, getDeviceController refuses
 * ordinary requests. OTA updates are gated by isUpdating and driven by OTADelegate, and initialize
 * must come first because startController needs its stored ids.
 */
package com.miritor.flutter_matter_tool

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.coroutineScope
import chip.devicecontroller.AttestationInfo
import chip.devicecontroller.ChipClusters
import chip.devicecontroller.ChipDeviceController
import chip.devicecontroller.ChipIdLookup
import chip.devicecontroller.ChipStructs
import chip.devicecontroller.DeviceAttestationDelegate
import chip.devicecontroller.NetworkCredentials
import chip.devicecontroller.OTAProviderDelegate
import chip.devicecontroller.ResubscriptionAttemptCallback
import chip.devicecontroller.SubscriptionEstablishedCallback
import chip.devicecontroller.ThreadScanResult
import chip.devicecontroller.WiFiScanResult
import chip.devicecontroller.model.AttributeWriteRequest
import chip.devicecontroller.model.ChipAttributePath
import chip.devicecontroller.model.ChipEventPath
import chip.devicecontroller.model.ChipPathId
import chip.devicecontroller.model.InvokeElement
import chip.devicecontroller.model.NodeState
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.home.matter.Matter
import com.google.android.gms.home.matter.commissioning.CommissioningRequest
import com.google.android.gms.home.matter.commissioning.CommissioningResult
import com.google.android.gms.home.matter.commissioning.CommissioningWindow
import com.google.android.gms.home.matter.commissioning.DeviceInfo
import com.google.android.gms.home.matter.commissioning.ShareDeviceRequest
import com.google.android.gms.home.matter.commissioning.SharedDeviceData
import com.google.android.gms.home.matter.common.DeviceDescriptor
import com.google.android.gms.home.matter.common.Discriminator
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.embedding.engine.plugins.lifecycle.FlutterLifecycleAdapter
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry
import java.io.BufferedInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.security.SecureRandom
import java.util.ArrayList
import java.util.Optional
import java.util.Timer
import kotlin.coroutines.suspendCoroutine
import kotlin.random.asKotlinRandom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import matter.onboardingpayload.OnboardingPayload
import matter.onboardingpayload.OnboardingPayloadParser
import matter.tlv.AnonymousTag
import matter.tlv.ContextSpecificTag
import matter.tlv.FullyQualifiedTag
import matter.tlv.Tag
import matter.tlv.TlvReader
import matter.tlv.TlvWriter

/**
 * Serves as the channel handler and the activity-aware plugin, and receives activity results, new
 * intents and application-wide activity lifecycle callbacks. Of those lifecycle callbacks only
 * resume and pause do work: they start and stop DNS-SD discovery.
 */
class FlutterMatterToolPlugin: FlutterPlugin, MethodCallHandler, ActivityAware,
  PluginRegistry.ActivityResultListener,
  PluginRegistry.NewIntentListener, Application.ActivityLifecycleCallbacks  {
  companion object {
    const val TAG = "FlutterMatterToolPlugin"
    /**
     * The NUM_ sizes are the length bytes of the Thread dataset entries that
     * makeThreadOperationalDataset writes. NUM_XPANID_BYTES and NUM_MASTER_KEY_BYTES match the 16
     * and 32 hex digits that getNetworksCredentials requires before it converts the strings.
     */
    const val NUM_CHANNEL_BYTES = 3
    const val NUM_XPANID_BYTES = 8
    const val NUM_PANID_BYTES = 2
    const val NUM_MASTER_KEY_BYTES = 16


    const val STATUS_PAIRING_SUCCESS = 0L

    /**
     * The codes are strings because MethodChannel.Result.error takes a string code. resultError
     * instead turns a numeric controller status into its decimal text.
     */
    const val ERROR_CODE_SYSTEM = "-100"
    const val ERROR_CODE_PARAMETER = "-200"
    const val ERROR_MESSAGE_PARAMETER = "one or more parameters are wrong"
    const val ERROR_CODE_LOGIC = "-300"

    /**
     * Type bytes that open each dataset entry. Every entry is laid out as type, length, value, so
     * these values tell the receiver which field follows.
     */
    const val TYPE_CHANNEL = 0x00
    const val TYPE_PANID = 0x01
    const val TYPE_XPANID = 0x02
    const val TYPE_MASTER_KEY = 0x05
  }

  /**
   * Created in onAttachedToEngine and used by invokeMethodOnUiThread for every event sent to Dart,
   * so no event may be sent before the engine attaches.
   */
  private lateinit var channel : MethodChannel
  /**
   * Null whenever no activity is attached. runOnUIThread only runs its action while this is set,
   * and shareDeviceUsingGoogleSDK reads it with !!.
   */
  internal var activity: Activity? = null
  private var applicationContext: Context? = null
  private var binding: ActivityPluginBinding? = null
  /**
   * Request code that tags the system commissioning screen started from openCommissionFlow.
   * The two request codes must differ, since onActivityResult routes on them.
   */
  private val commissionRequestCode = 100000
  /**
   * Tags the multi-admin sharing screen. onActivityResult consumes its result and only logs
   * whether it was RESULT_OK.
   */
  internal val multiAdminRequestCode = 100001

  /**
   * Set by startOTA once the device is connected, and cleared by otaFinished or reset. Each
   * OTADelegate callback and each OTA event checks it, so callbacks that arrive after success or
   * error are ignored.
   */
  internal var isUpdating = false
  /**
   * Stored by initialize and cleared by stopRunning. startController reads it with !!, so
   * initialize has to run before any start or restart.
   */
  private var fabricId:Long? = null
  /**
   * True from beforeCommission until cleanForPair or reset. While true, getDeviceController
   * returns null, a second commission request is refused, and pausing the activity no longer stops
   * DNS-SD.
   */
  private var isCommissioning = false
  /**
   * Node id of the pairing in progress. onActivityResult handles the system commissioning result
   * only while this and isCommissioning are both set.
   */
  private var commissioningNodeId:Long? = null
  private var controllerNodeId:Long? = null
  /**
   * Read with !! by startController and by startOTA, which puts it into the announcement and,
   * through getMetadataForOTARequestor, into the metadata.
   */
  private var controllerVendorId:Int? = null
  /**
   * The shared ChipClient instance. It holds the controller and DNS-SD, and provides the suspend
   * steps that commissionDevice runs one after another.
   */
  private lateinit var chipClient: ChipClient
  /**
   * At most one timer exists, because startWaitTimer cancels the previous one before it schedules
   * a new one.
   */
  private var waitTimer: Timer? = null
  /**
   * Scope tied to the activity lifecycle and replaced on each attach. It is null while detached,
   * and the ?.launch calls in onMethodCall then skip their work.
   */
  private var lifecycleCoroutineScope: LifecycleCoroutineScope? = null
  private var mJob: Job? = null

  /**
   * Registers under the channel name "flutter_matter_tool", which the Dart side has to use.
   * ChipClient is created from the application context rather than from an activity.
   */
  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "flutter_matter_tool")
    channel.setMethodCallHandler(this)

    applicationContext = flutterPluginBinding.applicationContext
    chipClient = ChipClient.getInstance(applicationContext!!)

  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
    applicationContext = null
  }

  /**
   * Keeps the activity and its lifecycle coroutine scope, and registers for activity results and
   * new intents. The cast requires applicationContext to be the Application instance.
   */
  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    activity = binding.activity
    lifecycleCoroutineScope = FlutterLifecycleAdapter.getActivityLifecycle(binding).coroutineScope
    this.binding = binding
    binding.addActivityResultListener(this)
    binding.addOnNewIntentListener(this)
    (applicationContext as Application).registerActivityLifecycleCallbacks(this)
  }

  /**
   * Unregisters every listener added on attach, so that reattaching after a configuration change
   * does not register them twice. The binding check makes a second detach do nothing.
   */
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

  /**
   * Mirrors onAttachedToActivity for the new activity instance that exists after the configuration
   * change.
   */
  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    activity = binding.activity
    lifecycleCoroutineScope = FlutterLifecycleAdapter.getActivityLifecycle(binding).coroutineScope
    this.binding = binding
    binding.addActivityResultListener(this)
    binding.addOnNewIntentListener(this)

    (applicationContext as Application).registerActivityLifecycleCallbacks(this)
  }

  /**
   * Same cleanup as onDetachedFromActivityForConfigChanges. applicationContext must still be set,
   * because it is cast here.
   */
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

  /**
   * Registered on the Application, so this runs when any activity of the app resumes, not only the
   * Flutter one.
   */
  override fun onActivityResumed(activity: Activity) {
    chipClient.startDnssd()
  }

  /**
   * Discovery is left running during a pairing, for example when the system commissioning screen
   * started by openCommissionFlow pauses this activity.
   */
  override fun onActivityPaused(activity: Activity) {
    if (isCommissioning) {
      return
    }

    chipClient.stopDnssd()
  }

  /**
   * Returns true only for results it handled. A commission result that arrives while no pairing is
   * tracked falls through to false, which leaves it to other listeners.
   */
  override fun onActivityResult(
    requestCode: Int,
    resultCode: Int,
    data: Intent?
  ): Boolean {
    Log.d(TAG, "onActivityResult: requestCode:$requestCode resultCode:$resultCode")

    if (requestCode == commissionRequestCode) { // ------------ HERE WE GET THE RESULT --------------

      if (this.isCommissioning && this.commissioningNodeId != null) {

        if (resultCode == Activity.RESULT_OK) {
          Log.d(TAG, "CommissionDevice: Success")
          try {
            // fromIntentSenderResult parses the returned Intent. Both it and the token conversion
            // below can throw, and the catch reports that through pairFailed with the system error
            // code.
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

            // The result token is read as the decimal node id. A missing token fails the !! and a
            // non-numeric one fails toLong, and both end in the catch.
            val nodeId = commissioningResult.token!!.toLong()

            // pairSuccess sends onPairSuccess with the device name and then clears the pairing
            // state. It does nothing if the pairing has already ended.
            pairSuccess(nodeId, commissioningResult.deviceName)
          } catch (e: Exception) {
            Log.d(TAG, e.toString())
            pairFailed(this.commissioningNodeId!!, ERROR_CODE_SYSTEM, e.message)
          }
        } else {
          Log.d(TAG, "CommissionDevice: Failed")
          // A cancelled screen (RESULT_CANCELED, 0) is reported without restarting the controller;
          // any other non-OK code restarts it. The error code is the result code as text, for
          // example "0" with the message "commission failed with code: 0".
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
      return true
    }

    return false
  }

  override fun onNewIntent(intent: Intent): Boolean {
    Log.d(TAG, intent.toString())
    if(isMultiAdminCommissioning(intent)){
      if (!isCommissioning) {
        Log.d(TAG, "commissioning is not in progress. So start commissioning")
        // SharedDeviceData is parsed only for logging. The values sent to Flutter are read
        // directly from the extras below.
        val sharedDeviceData = SharedDeviceData.fromIntent(intent)
        Log.d(TAG, "multiadminCommissioning: sharedDeviceData [$sharedDeviceData]")
        Log.d(TAG, "multiadminCommissioning: manualPairingCode [${sharedDeviceData.manualPairingCode}]")

        val commissioningWindowExpiration = intent.getLongExtra(
          "com.google.android.gms.home.matter.EXTRA_COMMISSIONING_WINDOW_EXPIRATION", -1
        )
        // The code treats the expiry extra as milliseconds on the elapsedRealtime clock. An expiry
        // of uptime + 180000 gives 180 seconds, and an expiry already in the past gives a negative
        // count.
        val uptime = SystemClock.elapsedRealtime()
        val expires = if (commissioningWindowExpiration == -1L) {
          Log.d(TAG, "EXTRA_COMMISSIONING_WINDOW_EXPIRATION not specified in multi-admin call. Still going ahead with the multi-admin though.")
          null
        }else {
          (commissioningWindowExpiration - uptime) / 1000
        }
        Log.d(TAG, "commissionDevice: TargetCommissioner for MultiAdmin. uptime [$uptime] commissioningWindowExpiration [$commissioningWindowExpiration] -> expires in $expires seconds")

        // A missing id arrives as -1 and a missing name or code as null. They are forwarded
        // unchanged, so the Dart handler has to accept both forms.
        val vendorId = intent.getIntExtra("com.google.android.gms.home.matter.EXTRA_VENDOR_ID", -1)
        val productId = intent.getIntExtra("com.google.android.gms.home.matter.EXTRA_PRODUCT_ID", -1)
        val deviceType = intent.getIntExtra("com.google.android.gms.home.matter.EXTRA_DEVICE_TYPE", -1)
        val deviceName = intent.getStringExtra("com.google.android.gms.home.matter.EXTRA_DEVICE_NAME")
        val onboardingPayload = intent.getStringExtra("com.google.android.gms.home.matter.EXTRA_MANUAL_PAIRING_CODE")
        Log.d(TAG, "multiadmin: commissioningRequest onboardingPayload [$onboardingPayload] vendorId [$vendorId] productId [$productId]" +
              "deviceType [$deviceType]" +
              "deviceName [$deviceName]")
        // Instead of commissioning here, the offer goes to Flutter. timeLeftSeconds is null when
        // the intent carried no expiry.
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

  /**
   * Only the action string decides. Extras are not checked here, so an intent with this action but
   * no extras is still handled and forwards -1 and null values.
   */
  private fun isMultiAdminCommissioning(intent: Intent): Boolean {
    return intent.action == "com.google.android.gms.home.matter.ACTION_COMMISSION_DEVICE"
  }


  /**
   * Describes a commissioning window by discriminator, passcode and duration, opened now by
   * elapsedRealtime, and asks Google Play services for an IntentSender for the share screen. On
   * success the sender goes to ShareDeviceSenderLambda together with the pending Result and the
   * two codes. On failure the Result gets a system error.
   */
  internal fun shareDeviceUsingGoogleSDK(
    result: Result,
    discriminator: Int,
    setupPinCode: Long,
    duration: Int,
    manualPairingCode: String?,
    qrCode:String?){

    Log.d(TAG, "ShareDevice: Setting up the IntentSender")

    // The descriptor is empty and the device name is fixed, so only the window fields carry values
    // from the caller.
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

    // activity!! requires an attached activity. Without one, this call throws before any request
    // is sent.
    Matter.getCommissioningClient(this.activity!!)
            .shareDevice(shareDeviceRequest)
            .addOnSuccessListener(ShareDeviceSenderLambda(result, this,manualPairingCode,qrCode)::invoke)
            .addOnFailureListener { error: Exception ->
              Log.e(TAG, error.toString())
              resultSystemError(result, "Setting up the IntentSender failed")
            }

  }

  /**
   * Returns true only for ConnectionResult.SUCCESS. Every other status, such as a missing,
   * disabled or outdated Play services install, counts as unavailable.
   */
  private fun onCheckGooglePlayServices(): Boolean {
    val result = GoogleApiAvailability.getInstance()
            .isGooglePlayServicesAvailable(applicationContext!!)
    Log.d(TAG, "onCheckGooglePlayServices code: $result")

    return result == ConnectionResult.SUCCESS
  }

  /**
   * These helpers answer through runOnUIThread because MethodChannel.Result has to be answered on
   * the platform thread, while many replies come from IO coroutines or controller callbacks. A
   * Result can be answered only once.
   */
  internal fun resultSystemError(result: Result, message: String?) {
    runOnUIThread {
      result.error(ERROR_CODE_SYSTEM, message, null)
    }
  }

  private fun resultParameterError(result: Result) {
    runOnUIThread {
      result.error(ERROR_CODE_PARAMETER, ERROR_MESSAGE_PARAMETER, null)
    }
  }

  internal fun resultLogicError(result: Result, message: String?) {
    runOnUIThread {
      result.error(ERROR_CODE_LOGIC, message, null)
    }
  }

  private fun resultControllerNotRunningError(result: Result) {
    runOnUIThread {
      resultLogicError(result, "Controller is not running.")
    }
  }

  /**
   * value must be something the standard message codec can encode, such as null, numbers, strings,
   * lists and maps of these.
   */
  internal fun resultSuccess(result: Result, value: Any?) {
    runOnUIThread {
      result.success(value)
    }
  }

  /**
   * Turns a numeric controller status into a channel error. For example, code 1 becomes the error
   * code "1" with the given message.
   */
  internal fun resultError(result: Result, code: Long, message: String) {
    runOnUIThread {
      result.error(code.toString(), message, null)
    }
  }

  /**
   * Activity.runOnUiThread runs the action at once when called on the UI thread, as onMethodCall
   * is, and posts it otherwise. With no activity attached the action is dropped.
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
   * Creates the controller from the stored fabric id and vendor id. Both !! throw if initialize
   * has not stored them or stopRunning has cleared them.
   */
  private fun startController() {
    runOnUIThread {
      chipClient.createDeviceController(fabricId!!, controllerVendorId!!)
    }
  }


  /**
   * Events only. They tell Dart about controller restarts and shutdowns and are separate from the
   * replies of the calls that cause them.
   */
  private fun onChipDeviceControllerRestart() {
    invokeMethodOnUiThread("onChipDeviceControllerRestart", null)
  }

  private fun onChipDeviceControllerShutdown() {
    invokeMethodOnUiThread("onChipDeviceControllerShutdown", null)
  }


  /**
   * During a pairing, ordinary requests get null here and are answered "Controller is not
   * running.", even though the controller exists.
   */
  private fun getDeviceController(): ChipDeviceController? {
    if (isCommissioning) {
      return null
    }

    return chipClient.getController()
  }

  /**
   * Used by the calls that belong to the pairing in progress, such as continueCommissioning and
   * updateCommissioningNetworkCredentials, so it ignores isCommissioning.
   */
  private fun getCommissioningDeviceController(): ChipDeviceController? {
    return chipClient.getController()
  }

  /**
   * Clears the flags but not commissioningNodeId or the attestation delegate; cleanForPair does
   * the full cleanup after a pairing. Each controller command calls it after starting or stopping.
   */
  private fun reset() {
    isUpdating = false
    isCommissioning = false
    mJob = null
  }

  /**
   * Turns the controller's callback API into a suspend call. The coroutine waits until
   * ConnectedDevicePointerCallback resumes the continuation with the device pointer. An exception
   * resumed into it is thrown here and reaches the caller's catch.
   */
  internal suspend fun getConnectedDevicePointer(nodeId: Long, controller: ChipDeviceController): Long = suspendCoroutine { continuation ->
    controller.getConnectedDevicePointer(nodeId, ConnectedDevicePointerCallback(continuation))
  }


    /**
     * Installs the network-scan listener and the attestation delegate on the controller, then
     * marks the pairing as started and keeps the screen on. From then on getDeviceController
     * returns null, so callers fetch the controller before calling this.
     */
    private fun beforeCommission(nodeId: Long, deviceController: ChipDeviceController, sendDeviceAttestation: Boolean = false) {
        deviceController.setScanNetworksListener(object : ChipDeviceController.ScanNetworksListener {
            // Both scan outcomes lead to the same event: Flutter is asked for credentials and
            // answers with updateCommissioningNetworkCredentials. Callbacks that arrive after the
            // pairing has ended are dropped.
            override fun onScanNetworksFailure(errorCode: Long) {
                runOnUIThread {
                    if (!isCommissioning) {
                        return@runOnUIThread
                    }
                    Log.d(TAG, "onScanNetworksFailure code: $errorCode")
                    invokeMethodOnUiThread("onNeedNetworkCredentials", null)
                }
            }

            override fun onScanNetworksSuccess(networkingStatus: Int?, debugText: Optional<String>, wiFiScanResults: Optional<ArrayList<WiFiScanResult>>, threadScanResults: Optional<ArrayList<ThreadScanResult>>) {
                runOnUIThread {
                    Log.d(TAG, "onScanNetworksSuccess networkingStatus:" + networkingStatus + " debugText: " + debugText + " wiFiScanResults: " + wiFiScanResults)
                    if (!isCommissioning) {
                        return@runOnUIThread
                    }
                    invokeMethodOnUiThread("onNeedNetworkCredentials", null)
                }
            }
        })

        // The delegate receives the device pointer, attestation details and an error code. The
        // code treats 0 as a passed attestation and any other value as a failure.
        deviceController.setDeviceAttestationDelegate(600) {
                devicePtr,
                attestationInfo,
                errorCode ->
            Log.i(
                TAG,
                "Device attestation errorCode: " + errorCode +
                        ", Look at 'src/credentials/attestation_verifier/DeviceAttestationVerifier.h' " +
                        "AttestationVerificationResult enum to understand the errors"
            )
            runOnUIThread {
                // A failed attestation is reported to Flutter unless sendDeviceAttestation is set;
                // otherwise commissioning continues.
                if (errorCode != 0L && !sendDeviceAttestation) {
                    // Commissioning does not go on until Flutter answers onDeviceAttestation with
                    // continueCommissioning, which says whether to ignore the failure for this
                    // node.
                    invokeMethodOnUiThread("onDeviceAttestation", mapOf("nodeId" to nodeId))
                } else {
                    deviceController.continueCommissioning(devicePtr, true)
                }
            }
        }
        // These are set at once on the calling thread. A second commission request that arrives
        // straight after therefore already sees isCommissioning and is refused.
        isCommissioning = true
        commissioningNodeId = nodeId
        setScreenOn(true)
    }

    /**
     * Runs on the platform thread. Each branch either answers the Result itself or hands it to a
     * coroutine or callback that answers later, and it must do exactly one of these because a
     * Result can be answered only once.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        Log.d(TAG, "onMethodCall: " + call.method)
        when {
            applicationContext == null -> {
                resultSystemError(result, "application context is null")
            }
            // Arguments must be a map for every method, even for methods that read none. A call
            // with no arguments gets a parameter error before its name is looked at.
            call.arguments !is Map<*, *> -> {
                resultParameterError(result)
            }
            else -> {
                // Numbers are read in two ways. Int? casts need values that the codec sends as
                // Int, which covers 32-bit ranges. toString().toLong() accepts Int, Long and
                // numeric strings, because the standard codec sends larger Dart ints as Long.
                val argMap = call.arguments as Map<String, Any?>
                when (call.method) {
                    // Controller interface
                    "initialize" -> {
                        // Store the controller identity, then start the controller
                        val fabricId = argMap["fabricId"]?.toString()?.toLong()
                        // vendorId is cast, so it has to arrive as an Int. A Long here throws
                        // ClassCastException.
                        val vendorId = argMap["controllerVendorId"] as Int?
                        val nodeId = argMap["controllerNodeId"]?.toString()?.toLong()
                        if (vendorId == null || nodeId == null || fabricId == null) {
                            resultParameterError(result)
                            return
                        }
                        controllerVendorId = vendorId
                        controllerNodeId = nodeId
                        this.fabricId = fabricId
                        // startController runs inline here because runOnUiThread executes
                        // immediately on the UI thread, so the controller exists before the
                        // success reply.
                        startController()
                        // Clears any pairing or OTA flags left over from an earlier controller.
                        reset()
                        resultSuccess(result, null)
                    }
                    "stopRunning" -> {
                        // Clear the controller identity, shut down the controller and reset commission state
                        controllerVendorId = null
                        controllerNodeId = null
                        fabricId = null
                        // onChipDeviceControllerShutdown informs Flutter through an event,
                        // separately from the success reply below.
                        stopController()
                        onChipDeviceControllerShutdown()
                        reset()
                        resultSuccess(result, null)
                    }
                    "restartController" -> {
                        // Shut down the controller, reset commission state and start it again
                        stopController()
                        onChipDeviceControllerShutdown()
                        reset()
                        startController()
                        onChipDeviceControllerRestart()
                        resultSuccess(result, null)
                    }

                    // Matter device interface
                    "checkGooglePlayServicesAvailable" -> {
                        // Answers with a Boolean rather than an error when Play services is
                        // missing.
                        resultSuccess(result, onCheckGooglePlayServices())
                    }
                    "parseQRCode", "parseManualSetupCode" -> {
                        // Parse payload device info
                        val onboardingPayload = when (call.method) {
                            "parseQRCode" -> {
                                val qrCode = argMap["QRCode"] as String?
                                if (qrCode == null) {
                                    resultParameterError(result)
                                    return
                                }
                                try {
                                    // Parser exceptions, for example for a string that is not a
                                    // valid QR payload, are answered as logic errors carrying the
                                    // parser's message.
                                    OnboardingPayloadParser().parseQrCode(qrCode)
                                } catch (e: Exception) {
                                    resultLogicError(result, e.message)
                                    return
                                }
                            }
                            else -> {
                                val manualSetupCode = argMap["manualSetupCode"] as String?
                                if (manualSetupCode == null) {
                                    resultParameterError(result)
                                    return
                                }
                                try {
                                    OnboardingPayloadParser().parseManualPairingCode(manualSetupCode, false)
                                } catch (e: Exception) {
                                    resultLogicError(result, e.message)
                                    return
                                }
                            }
                        }
                        // CHIPDeviceInfo supplies the fields of the reply map. The discovery
                        // capabilities come from the payload directly, as enum names.
                        val deviceInfo = CHIPDeviceInfo.fromSetupPayload(onboardingPayload)
                        val discoveryCapabilityList = mutableListOf<String>()
                        Log.d(TAG, onboardingPayload.discoveryCapabilities.toString())
                        onboardingPayload.discoveryCapabilities.forEach { discoveryCapabilityList.add(it.name) }
                        // An empty capability set is reported as ["NONE"] rather than as an empty
                        // list, so the Dart side always gets at least one entry.
                        if (discoveryCapabilityList.isEmpty()) {
                            discoveryCapabilityList.add("NONE")
                        }
                        resultSuccess(
                            result,
                            mapOf(
                                "version" to deviceInfo.version,
                                "vendorId" to deviceInfo.vendorId,
                                "productId" to deviceInfo.productId,
                                "discriminator" to deviceInfo.discriminator,
                                "setupPinCode" to deviceInfo.setupPinCode,
                                "commissioningFlow" to deviceInfo.commissioningFlow,
                                "discoveryCapability" to discoveryCapabilityList,
                                "isShortDiscriminator" to deviceInfo.isShortDiscriminator
                            )
                        )
                    }
                    "commissionDevice" -> {
                        // Commission Device Method:
                        // Establish PASE, remove an existing fabric if any, then commission the device
                        // Report pairSuccess/pairFailed when commissioning succeeds/fails
                        if (isCommissioning) {
                            resultSystemError(result, "commission is in progress")
                            return
                        }
                        val onboardingPayload = argMap["onboardingPayload"] as String?
                        val nodeId = argMap["nodeId"]?.toString()?.toLong()
                        if (onboardingPayload == null || nodeId == null) {
                            resultParameterError(result)
                            return
                        }
                        // The controller is fetched before beforeCommission, because afterwards
                        // isCommissioning would make getDeviceController return null.
                        val deviceController = getDeviceController()
                        if (deviceController == null) {
                            resultControllerNotRunningError(result)
                            return
                        }
                        // Credentials are optional here. Null is passed on when the map has no
                        // usable Wi-Fi or Thread entry, and the scan listener can ask for
                        // credentials later through onNeedNetworkCredentials.
                        val networksCredentials = getNetworksCredentials(argMap)
                        beforeCommission(nodeId, deviceController)
                        // The three steps run in order on an IO thread, and each suspends until it
                        // is done. Any exception ends the pairing through pairFailed with the
                        // logic error code, which also restarts the controller.
                        lifecycleCoroutineScope?.launch(Dispatchers.IO) {
                            try {
                                chipClient.awaitEstablishPaseConnection(nodeId, onboardingPayload, false)
                                chipClient.awaitDeleteExistFabricIfExist(nodeId)
                                chipClient.awaitCommissionDevice(nodeId, networksCredentials)
                                pairSuccess(nodeId)
                            } catch (e: Exception) {
                                pairFailed(nodeId, ERROR_CODE_LOGIC, e.message)
                            }
                        }
                        // The reply only confirms that commissioning has started. The outcome
                        // arrives later as onPairSuccess or onPairError.
                        resultSuccess(result, null)
                    }
                    "openCommissionFlow" -> {
                        // Open GMS system commission UI flow:
                        // The nodeId is saved into shared preferences for AppCommissioningService
                        // A failure of the commission request is reported through pairFailed
                        if (isCommissioning) {
                            resultSystemError(result, "commission is in progress")
                            return
                        }
                        val nodeId = argMap["nodeId"]?.toString()?.toLong()
                        if (nodeId == null) {
                            resultParameterError(result)
                            return
                        }
                        val deviceController = getDeviceController()
                        if (deviceController == null) {
                            resultControllerNotRunningError(result)
                            return
                        }
                        // commit writes synchronously and returns false on failure, so the node id
                        // is on disk before the system flow starts.
                        val prefs = applicationContext!!.getSharedPreferences(
                            "com.miritor.flutter_matter_tool.commission",
                            Context.MODE_PRIVATE
                        )
                        if (!prefs.edit().putLong("commissionNodeId", nodeId).commit()) {
                            resultSystemError(result, "Write nodeId failed")
                            return
                        }
                        beforeCommission(nodeId, deviceController)
                        val commissioningRequestBuilder =
                            CommissioningRequest.builder().setCommissioningService(
                                ComponentName(
                                    applicationContext!!,
                                    AppCommissioningService::class.java
                                )
                            )
                        // Device info is attached only when both ids are given; one without the
                        // other is ignored. The onboarding payload is optional as well.
                        val vendorId = argMap["vendorId"]?.toString()?.toInt()
                        val productId = argMap["productId"]?.toString()?.toInt()
                        val onboardingPayload = argMap["onboardingPayload"]?.toString()
                        if (vendorId != null && productId != null) {
                            val deviceInfo = DeviceInfo.builder()
                                .setProductId(productId)
                                .setVendorId(vendorId)
                                .build()
                            commissioningRequestBuilder.setDeviceInfo(deviceInfo)
                        }
                        if (onboardingPayload != null) {
                            commissioningRequestBuilder.setOnboardingPayload(onboardingPayload)
                        }
                        val request: CommissioningRequest = commissioningRequestBuilder.build()
                        // Inside the success listener, result is the IntentSender from Play
                        // services and hides the channel Result. The screen it starts reports back
                        // to onActivityResult with commissionRequestCode.
                        Matter.getCommissioningClient(applicationContext!!)
                            .commissionDevice(request)
                            .addOnSuccessListener { result ->
                                Log.d(TAG, "Success getting the IntentSender: result [${result}]")
                                activity?.startIntentSenderForResult(result, commissionRequestCode, null, 0, 0, 0)
                            }
                            .addOnFailureListener { e ->
                                Log.e(TAG, e.toString())
                                pairFailed(nodeId, ERROR_CODE_SYSTEM, e.message)
                            }
                        // Answered at once, before the system screen has even been requested.
                        resultSuccess(result, null)
                    }
                    "discoverCommissionableNodes" -> {
                        // Discover Commission:
                        // Start discovering commissionable nodes with the controller
                        val deviceController = getDeviceController()
                        if (deviceController == null) {
                            resultControllerNotRunningError(result)
                            return
                        }
                        // discoverAndReport answers the Result itself, so the branch returns
                        // without replying.
                        lifecycleCoroutineScope?.launch(Dispatchers.IO) {
                            discoverAndReport(deviceController, this@FlutterMatterToolPlugin, result)
                        }
                        return
                    }
                    "getDiscoveredDevice" -> {
                        // Show Device Info:
                        // Send the discovered device at idx
                        val idx = argMap["idx"]?.toString()?.toInt()
                        if (idx == null) {
                            resultParameterError(result)
                            return
                        }
                        val deviceController = getDeviceController()
                        if (deviceController == null) {
                            resultControllerNotRunningError(result)
                            return
                        }
                        // getDiscoveredDeviceInfo replies with the entry at idx. Validation of idx
                        // against the discovered list is left to it.
                        lifecycleCoroutineScope?.launch(Dispatchers.IO) {
                            getDiscoveredDeviceInfo(deviceController, idx, this@FlutterMatterToolPlugin, result)
                        }
                        return
                    }
                    // Operational device interface
                    "unpairDevice" -> {
                        // unpairDevice:
                        // Remove one device which is paired
                        val nodeId = argMap["nodeId"]?.toString()?.toLong()
                        if (nodeId == null) {
                            resultParameterError(result)
                            return
                        }
                        val deviceController = getDeviceController()
                        if (deviceController == null) {
                            resultControllerNotRunningError(result)
                            return
                        }
                        // unpairDevice answers the Result itself; this branch only checks the
                        // arguments and the controller.
                        lifecycleCoroutineScope?.launch(Dispatchers.IO) {
                            unpairDevice(deviceController, nodeId, this@FlutterMatterToolPlugin, result)
                        }
                        return
                    }
                    "on" -> {
                        // endpoint is cast and must arrive as an Int, while the node id may be an
                        // Int, a Long or a numeric string.
                        val endpoint = argMap["endpoint"] as Int?
                        val nodeId = argMap["nodeId"]?.toString()?.toLong()
                        if (endpoint == null || nodeId == null) {
                            resultParameterError(result)
                            return
                        }
                        val deviceController = getDeviceController()
                        if (deviceController == null) {
                            resultControllerNotRunningError(result)
                            return
                        }
                        lifecycleCoroutineScope?.launch(Dispatchers.IO) {
                            try {
                                val pointer = getConnectedDevicePointer(nodeId, deviceController)
                                // The TurnOnCommandCallback given below owns the reply once the command
                                // has been sent.
                                val clusterOnOff = ChipClusters.OnOffCluster(pointer, endpoint)
                                clusterOnOff.on(TurnOnCommandCallback(this@FlutterMatterToolPlugin, result))
                            } catch (e: Exception) {
                                resultLogicError(result, e.message)
                            }
                        }
                    }
                    "off" -> {
                        val endpoint = argMap["endpoint"] as Int?
                        val nodeId = argMap["nodeId"]?.toString()?.toLong()
                        if (endpoint == null || nodeId == null) {
                            resultParameterError(result)
                            return
                        }
                        val deviceController = getDeviceController()
                        if (deviceController == null) {
                            resultControllerNotRunningError(result)
                            return
                        }
                        lifecycleCoroutineScope?.launch(Dispatchers.IO) {
                            try {
                                val pointer = getConnectedDevicePointer(nodeId, deviceController)
                                val clusterOnOff = ChipClusters.OnOffCluster(pointer, endpoint)
                                clusterOnOff.off(
                                    TurnOffCommandCallback(this@FlutterMatterToolPlugin, result)
                                )
                            } catch (e: Exception) {
                                resultLogicError(result, e.message)
                            }
                        }
                    }
                    "moveToLevel" -> {
                        val endpoint = argMap["endpoint"] as Int?
                        val level = argMap["level"] as Int?
                        val nodeId = argMap["nodeId"]?.toString()?.toLong()
                        // A missing transition time defaults to 0. level is passed unchanged to
                        // moveToLevelWithOnOff, the form of the command that also drives the
                        // on/off state.
                        val transitionTime = argMap["transitionTime"] as Int? ?: 0
                        if (nodeId == null || endpoint == null || level == null) {
                            resultParameterError(result)
                            return
                        }
                        val deviceController = getDeviceController()
                        if (deviceController == null) {
                            resultControllerNotRunningError(result)
                            return
                        }
                        lifecycleCoroutineScope?.launch(Dispatchers.IO) {
                            try {
                                val pointer = getConnectedDevicePointer(nodeId, deviceController)

                                val clusterMoveLevel = ChipClusters.LevelControlCluster(pointer, endpoint)
                                val moveToLevelCallback = MoveToLevelCallback(this@FlutterMatterToolPlugin, result)
                                clusterMoveLevel.moveToLevelWithOnOff(moveToLevelCallback, level, transitionTime, 0, 0)
                            } catch (e: Exception) {
                                resultLogicError(result, e.message)
                            }
                        }
                    }
                    "moveToHueAndSaturation" -> {
                        val endpoint = argMap["endpoint"] as Int?
                        val nodeId = argMap["nodeId"]?.toString()?.toLong()
                        val hue = argMap["hue"] as Int?
                        val saturation = argMap["saturation"] as Int?
                        val transitionTime = argMap["transitionTime"] as Int?
                        val optionsMask = argMap["optionsMask"] as Int? ?: 0
                        val optionsOverride = argMap["optionsOverride"] as Int? ?: 0
                        // optionsMask and optionsOverride default to 0, while hue, saturation and
                        // transition time are required. The values are passed unchanged, so the
                        // Dart caller chooses the device units.
                        if (nodeId == null || hue == null || saturation == null || transitionTime == null || endpoint == null) {
                            resultParameterError(result)
                            return
                        }
                        val deviceController = getDeviceController()
                        if (deviceController == null) {
                            resultControllerNotRunningError(result)
                            return
                        }
                        lifecycleCoroutineScope?.launch(Dispatchers.IO) {
                            try {
                                val pointer = getConnectedDevicePointer(nodeId, deviceController)
                                val clusterMoveToHueAndSaturation = ChipClusters.ColorControlCluster(pointer, endpoint)
                                val moveToHueAndSaturationCallback = MoveToHueAndSaturationCallback(this@FlutterMatterToolPlugin, result)
                                clusterMoveToHueAndSaturation.moveToHueAndSaturation(
                                    moveToHueAndSaturationCallback,
                                    hue,
                                    saturation,
                                    transitionTime,
                                    optionsMask,
                                    optionsOverride
                                )
                            } catch (e: Exception) {
                                resultLogicError(result, e.message)
                            }
                        }
                    }
                    "moveToColorTemperature" -> {
                        val endpoint = argMap["endpoint"] as Int?
                        val nodeId = argMap["nodeId"]?.toString()?.toLong()
                        // The value is passed unchanged, so the Dart caller sends it in mireds,
                        // not kelvin.
                        val colorTemperatureMireds = argMap["colorTemperatureMireds"] as Int?
                        val transitionTime = argMap["transitionTime"] as Int?
                        val optionsMask = argMap["optionsMask"] as Int? ?: 0
                        val optionsOverride = argMap["optionsOverride"] as Int? ?: 0
                        if (nodeId == null || colorTemperatureMireds == null || transitionTime == null || endpoint == null) {
                            resultParameterError(result)
                            return
                        }
                        val deviceController = getDeviceController()
                        if (deviceController == null) {
                            resultControllerNotRunningError(result)
                            return
                        }
                        lifecycleCoroutineScope?.launch(Dispatchers.IO) {
                            try {
                                val pointer = getConnectedDevicePointer(nodeId, deviceController)
                                val clusterMoveToColorTemperature = ChipClusters.ColorControlCluster(pointer, endpoint)
                                val moveToColorTemperatureCallback = MoveToColorTemperatureCallback(this@FlutterMatterToolPlugin, result)
                                clusterMoveToColorTemperature.moveToColorTemperature(
                                    moveToColorTemperatureCallback,
                                    colorTemperatureMireds,
                                    transitionTime,
                                    optionsMask,
                                    optionsOverride
                                )
                            } catch (e: Exception) {
                                resultLogicError(result, e.message)
                            }
                        }
                    }
                    "shutdownSubscriptions" -> {
                        val nodeId = argMap["nodeId"]?.toString()?.toLong()
                        if (nodeId == null) {
                            resultParameterError(result)
                            return
                        }
                        val deviceController = getDeviceController()
                        if (deviceController == null) {
                            resultControllerNotRunningError(result)
                            return
                        }
                        // Runs synchronously on the platform thread and makes no device
                        // connection. It only needs the node id and the controller's own fabric
                        // index.
                        try {
                            deviceController.shutdownSubscriptions(deviceController.getFabricIndex(), nodeId)
                            resultSuccess(result, null)
                        } catch (e: Exception) {
                            Log.e(TAG, "shutdownSubscriptions failed:", e)
                            resultLogicError(result, e.message)
                        }
                    }
                    "continueCommissioning" -> {
                        // The flag is cast directly, so it must arrive as a Boolean.
                        val ignoreAttestationFailure = argMap["ignoreAttestationFailure"] as Boolean?
                        val nodeId = argMap["nodeId"]?.toString()?.toLong()
                        if (ignoreAttestationFailure == null || nodeId == null) {
                            resultParameterError(result)
                            return
                        }
                        // Uses the pairing controller, which getDeviceController would hide while
                        // isCommissioning is true, and then checks that a pairing is actually
                        // running.
                        val commissioningDeviceController =
                            getCommissioningDeviceController()
                        if (commissioningDeviceController == null) {
                            resultControllerNotRunningError(result)
                            return
                        }
                        if (!isCommissioning) {
                            resultLogicError(result, "no commissioning device found")
                            return
                        }
                        try {
                            // Looks up the device being commissioned under the node id given to
                            // commissionDevice or openCommissionFlow. Controller exceptions are
                            // answered as logic errors.
                            val pointer = commissioningDeviceController.getDeviceBeingCommissionedPointer(nodeId)
                            commissioningDeviceController.continueCommissioning(pointer, ignoreAttestationFailure)
                            resultSuccess(result, null)
                        } catch (e: Exception) {
                            resultLogicError(result, e.message)
                        }
                    }
                    "readPath" -> {
                        // imTimeoutMs must arrive as an Int.
                        val nodeId = argMap["nodeId"]?.toString()?.toLong()
                        val pathList = argMap["pathList"] as List<*>?
                        val isFabricFiltered = argMap["isFabricFiltered"] as Boolean?
                        val imTimeoutMs = argMap["imTimeoutMs"] as Int?
                        if (nodeId == null || isFabricFiltered == null || pathList == null || imTimeoutMs == null) {
                            resultParameterError(result)
                            return
                        }
                        // An empty pathList becomes a single wildcard path that reads every
                        // attribute of every endpoint.
                        val attributePaths = getAttributePaths(pathList as List<Map<String, Any?>>)
                        val deviceController = getDeviceController()
                        if (deviceController == null) {
                            resultControllerNotRunningError(result)
                            return
                        }
                        lifecycleCoroutineScope?.launch(Dispatchers.IO) {
                            readPathOnConnectedDevice(
                                deviceController,
                                this@FlutterMatterToolPlugin,
                                nodeId,
                                attributePaths,
                                isFabricFiltered,
                                imTimeoutMs,
                                result
                            )
                        }
                        // readPathOnConnectedDevice owns the reply. This branch returns without answering.
                        return
                    }
                    "subscribe" -> {
                        // Every subscription argument is required. The intervals and timeout
                        // are cast directly and must be Ints.
                        val nodeId = argMap["nodeId"]?.toString()?.toLong()
                        val isFabricFiltered = argMap["isFabricFiltered"] as Boolean?
                        val minInterval = argMap["minInterval"] as Int?
                        val maxInterval = argMap["maxInterval"] as Int?
                        val keepSubscriptions = argMap["keepSubscriptions"] as Boolean?
                        val isUrgent = argMap["isUrgent"] as Boolean?
                        val imTimeoutMs = argMap["imTimeoutMs"] as Int?
                        if (nodeId == null || isFabricFiltered == null || minInterval == null || maxInterval == null || keepSubscriptions == null || isUrgent == null || imTimeoutMs == null) {
                            resultParameterError(result)
                            return
                        }
                        val deviceController = getDeviceController()
                        if (deviceController == null) {
                            resultControllerNotRunningError(result)
                            return
                        }
                        lifecycleCoroutineScope?.launch(Dispatchers.IO) {
                            try {
                                // The node has to be connected before subscribing. Reports from
                                // the subscription reach Flutter through NodeReportCallback, keyed
                                // by this node id.
                                val connected = getConnectedDevicePointer(nodeId, deviceController)
                                // Both path lists are empty, so each helper returns one
                                // all-wildcard path and the subscription covers every attribute
                                // and event of the node.
                                deviceController.subscribeToPath(
                                    SubscriptionEstablishedCallback { subscriptionId ->
                                        Log.i(TAG, "onSubscriptionEstablishedWithId: $subscriptionId")
                                        invokeMethodOnUiThread(
                                            "onSubscriptionEstablished",
                                            mapOf("nodeId" to nodeId, "value" to subscriptionId)
                                        )
                                    },
                                    ResubscriptionAttemptCallback { terminationCause, nextResubscribeIntervalMsec ->
                                        Log.d(
                                            TAG,
                                            "Resubscription attempt terminationCause:$terminationCause, nextResubscribeIntervalMsec:$nextResubscribeIntervalMsec"
                                        )
                                        invokeMethodOnUiThread("onResubscriptionAttemptCallback", mapOf("nodeId" to nodeId))
                                    },
                                    NodeReportCallback(this@FlutterMatterToolPlugin, nodeId),
                                    connected,
                                    getAttributePaths(listOf()),
                                    getEventPaths(listOf()),
                                    minInterval,
                                    maxInterval,
                                    keepSubscriptions,
                                    isFabricFiltered,
                                    imTimeoutMs,
                                    1
                                )
                                // Sent once subscribeToPath returns, before the subscription is
                                // established. Establishment arrives later as
                                // onSubscriptionEstablished with the subscription id.
                                resultSuccess(result, null)
                            } catch (e: Exception) {
                                resultLogicError(result, e.message)
                            }
                        }
                    }
                    "startOTA" -> {
                        // start OTA Provider, wait for OTA Request from node
                        val nodeId = argMap["nodeId"]?.toString()?.toLong()
                        val imagePath = argMap["imagePath"] as String?
                        val softwareVersion = argMap["softwareVersion"] as Int?
                        val softwareVersionString = argMap["softwareVersionString"] as String?
                        if (nodeId == null || imagePath == null || softwareVersion == null || softwareVersionString == null) {
                            resultParameterError(result)
                            return
                        }
                        // One OTA at a time. isUpdating stays set until otaFinished runs after
                        // success or error.
                        if (isUpdating) {
                            resultLogicError(result, "OTA provider is busy")
                            return
                        }
                        val deviceController = getDeviceController()
                        if (deviceController == null) {
                            resultControllerNotRunningError(result)
                            return
                        }
                        lifecycleCoroutineScope?.launch(Dispatchers.IO) {
                            try {
                                val connected = getConnectedDevicePointer(nodeId, deviceController)
                                // The controller acts as the OTA provider, so its own node id and
                                // the vendor id from initialize go into the announcement.
                                val providerNodeId = deviceController.getControllerNodeId()
                                val vendorId = controllerVendorId!!
                                // Set before the provider starts, because OTADelegate answers
                                // queries with NotAvailable while it is false.
                                isUpdating = true
                                // endpoint is optional. Without a positive endpoint,
                                // getMetadataForOTARequestor returns empty and no metadata is
                                // sent.
                                val endpoint = argMap["endpoint"] as Int?
                                deviceController.startOTAProvider(
                                    OTADelegate(
                                        nodeId,
                                        endpoint,
                                        imagePath,
                                        softwareVersion,
                                        softwareVersionString
                                    )
                                )
                                // The requestor cluster is addressed on endpoint 0 of the node.
                                // The announcement asks the node to query this provider, and those
                                // queries arrive in OTADelegate.
                                val clusterOTASoftwareUpdateRequestor =
                                    ChipClusters.OtaSoftwareUpdateRequestorCluster(connected, 0)
                                val announceOTAProviderCallback = AnnounceOtaCallback(this@FlutterMatterToolPlugin, nodeId )
                                clusterOTASoftwareUpdateRequestor.announceOTAProvider(
                                    announceOTAProviderCallback,
                                    providerNodeId,
                                    vendorId,
                                    1,
                                    getMetadataForOTARequestor(endpoint, 1),
                                    0
                                )
                                // Sent once the announcement has been issued. The outcome of the
                                // announcement is handled by AnnounceOtaCallback, not by
                                // this reply.
                                resultSuccess(result, null)
                            } catch (e: Exception) {
                                resultLogicError(result, e.message)
                            }
                        }
                    }
                    // Controller interface
                    "openPairingWindow" -> {
                        // Open Pairing Window:
                        // Generate a random setup passcode, then read the commissioning window status of the node
                        val nodeId = argMap["nodeId"]?.toString()?.toLong()
                        val duration = argMap["duration"]?.toString()?.toInt()
                        val iteration = argMap["iteration"]?.toString()?.toLong()
                        val discriminator = argMap["discriminator"]?.toString()?.toInt()
                        val androidShared = argMap["androidShared"]?.toString()?.toBoolean()
                        // The Play services check runs before the parameter checks, so a missing
                        // install is reported even when arguments are also missing.
                        if (androidShared == true && !onCheckGooglePlayServices()) {
                            resultSystemError(result, "Google Play services is not available")
                            return
                        }
                        if (nodeId == null || duration == null || iteration == null || discriminator == null) {
                            resultParameterError(result)
                            return
                        }
                        val deviceController = getDeviceController()
                        if (deviceController == null) {
                            resultControllerNotRunningError(result)
                            return
                        }
                        lifecycleCoroutineScope?.launch(Dispatchers.IO) {
                            try {
                                val connected = getConnectedDevicePointer(nodeId, deviceController)
                                // Drawn on the IO thread before the window status is read, and
                                // handed to the callback that continues the pairing-window flow.
                                val setupPassCode: Long = generateRandomSetupPasscode()

                                // read commissioning window status first
                                val clusterAdminCommissioning = ChipClusters.AdministratorCommissioningCluster(connected, 0)
                                // Only the window status is read here. AdminCommissioningAttributeCallback
                                // receives everything it needs to continue, including the Result
                                // it replies through.
                                clusterAdminCommissioning.readWindowStatusAttribute(
                                    AdminCommissioningAttributeCallback(
                                        deviceController,
                                        connected,
                                        duration,
                                        iteration,
                                        discriminator,
                                        setupPassCode,
                                        clusterAdminCommissioning,
                                        this@FlutterMatterToolPlugin, result, androidShared
                                    ))
                            } catch (e: Exception) {
                                resultLogicError(result, e.message)
                            }
                        }
                        return
                    }
                    "updateCommissioningNetworkCredentials" -> {
                        // update network credentials for commissioning node
                        val networksCredentials = getNetworksCredentials(argMap)
                        // Null from getNetworksCredentials, for an absent or malformed entry, is a
                        // parameter error here, unlike in commissionDevice, where null is allowed.
                        if (networksCredentials == null) {
                            resultParameterError(result)
                            return
                        }
                        val commissioningDeviceController =
                            getCommissioningDeviceController()
                        if (commissioningDeviceController == null) {
                            resultControllerNotRunningError(result)
                            return
                        }
                        if (!isCommissioning) {
                            resultLogicError(result, "no commissioning device found")
                            return
                        }
                        // Hands the credentials to the pairing that is waiting after
                        // onNeedNetworkCredentials, then answers at once.
                        commissioningDeviceController.updateCommissioningNetworkCredentials(networksCredentials)
                        resultSuccess(result, null)
                    }
                    // Matter device interface
                    "writeStartupOnOff" -> {
                        val endpoint = argMap["endpoint"] as Int?
                        val nodeId = argMap["nodeId"]?.toString()?.toLong()
                        // value is not checked and is passed through unchanged, so a missing value
                        // is written as null.
                        val value = argMap["value"] as Int?
                        if (endpoint == null || nodeId == null) {
                            resultParameterError(result)
                            return
                        }
                        val deviceController = getDeviceController()
                        if (deviceController == null) {
                            resultControllerNotRunningError(result)
                            return
                        }
                        lifecycleCoroutineScope?.launch(Dispatchers.IO) {
                            try {
                                val pointer = getConnectedDevicePointer(nodeId, deviceController)
                                val clusterOnOff = ChipClusters.OnOffCluster(pointer, endpoint)
                                val writeStartUpOnOffCallback = StartUpOnOffCallback(this@FlutterMatterToolPlugin, result)
                                clusterOnOff.writeStartUpOnOffAttribute(writeStartUpOnOffCallback, value)
                            } catch (e: Exception) {
                                resultLogicError(result, e.message)
                            }
                        }
                    }
                    "goToLiftPercentage" -> {
                        val endpoint = argMap["endpoint"] as Int?
                        val nodeId = argMap["nodeId"]?.toString()?.toLong()
                        val value = argMap["value"] as Int?
                        val timedInvokeTimeoutMs = argMap["timedInvokeTimeoutMs"] as Int?
                        if (endpoint == null || nodeId == null || value == null) {
                            resultParameterError(result)
                            return
                        }
                        val deviceController = getDeviceController()
                        if (deviceController == null) {
                            resultControllerNotRunningError(result)
                            return
                        }
                        lifecycleCoroutineScope?.launch(Dispatchers.IO) {
                            try {
                                val pointer = getConnectedDevicePointer(nodeId, deviceController)
                                val clusterWindowCovering = ChipClusters.WindowCoveringCluster(pointer, endpoint)
                                // A timeout selects the timed-invoke variant and its callback;
                                // without one, the plain command is sent. The other
                                // window-covering commands below follow the same rule.
                                if (timedInvokeTimeoutMs != null) {
                                    val goToLiftPercentageTimedCallback = GoToLiftPercentageTimedCallback(this@FlutterMatterToolPlugin, result)
                                    clusterWindowCovering.goToLiftPercentage(
                                        goToLiftPercentageTimedCallback,
                                        value,
                                        timedInvokeTimeoutMs
                                    )
                                } else {
                                    val goToLiftPercentageCallback = GoToLiftPercentageCallback(this@FlutterMatterToolPlugin, result)
                                    clusterWindowCovering.goToLiftPercentage(goToLiftPercentageCallback, value)
                                }
                            } catch (e: Exception) {
                                resultLogicError(result, e.message)
                            }
                        }
                    }
                    "goToTiltPercentage" -> {
                        val endpoint = argMap["endpoint"] as Int?
                        val nodeId = argMap["nodeId"]?.toString()?.toLong()
                        val value = argMap["value"] as Int?
                        val timedInvokeTimeoutMs = argMap["timedInvokeTimeoutMs"] as Int?
                        if (endpoint == null || nodeId == null || value == null) {
                            resultParameterError(result)
                            return
                        }
                        val deviceController = getDeviceController()
                        if (deviceController == null) {
                            resultControllerNotRunningError(result)
                            return
                        }
                        lifecycleCoroutineScope?.launch(Dispatchers.IO) {
                            try {
                                val pointer = getConnectedDevicePointer(nodeId, deviceController)
                                val clusterWindowCovering = ChipClusters.WindowCoveringCluster(pointer, endpoint)
                                if (timedInvokeTimeoutMs != null) {
                                    val goToTiltPercentageTimedCallback = GoToTiltPercentageTimedCallback(this@FlutterMatterToolPlugin, result)
                                    clusterWindowCovering.goToTiltPercentage(
                                        goToTiltPercentageTimedCallback,
                                        value,
                                        timedInvokeTimeoutMs
                                    )
                                } else {
                                    val goToTiltPercentageCallback = GoToTiltPercentageCallback(this@FlutterMatterToolPlugin, result)
                                    clusterWindowCovering.goToTiltPercentage(goToTiltPercentageCallback, value)
                                }
                            } catch (e: Exception) {
                                resultLogicError(result, e.message)
                            }
                        }
                    }
                    "upOrOpen" -> {
                        val endpoint = argMap["endpoint"] as Int?
                        val nodeId = argMap["nodeId"]?.toString()?.toLong()
                        val timedInvokeTimeoutMs = argMap["timedInvokeTimeoutMs"] as Int?
                        if (endpoint == null || nodeId == null) {
                            resultParameterError(result)
                            return
                        }
                        val deviceController = getDeviceController()
                        if (deviceController == null) {
                            resultControllerNotRunningError(result)
                            return
                        }
                        lifecycleCoroutineScope?.launch(Dispatchers.IO) {
                            try {
                                val pointer = getConnectedDevicePointer(nodeId, deviceController)
                                val clusterWindowCovering = ChipClusters.WindowCoveringCluster(pointer, endpoint)
                                // With a timeout the command is sent as a timed invoke limited to
                                // that many milliseconds; otherwise it goes untimed with the plain
                                // callback.
                                if (timedInvokeTimeoutMs != null) {
                                    clusterWindowCovering.upOrOpen(
                                        UpOrOpenTimedCallback(this@FlutterMatterToolPlugin, result),
                                        timedInvokeTimeoutMs
                                    )
                                } else {
                                    clusterWindowCovering.upOrOpen(UpOrOpenCallback(this@FlutterMatterToolPlugin, result))
                                }
                            } catch (e: Exception) {
                                resultLogicError(result, e.message)
                            }
                        }
                    }
                    "downOrClose" -> {
                        val endpoint = argMap["endpoint"] as Int?
                        val nodeId = argMap["nodeId"]?.toString()?.toLong()
                        val timedInvokeTimeoutMs = argMap["timedInvokeTimeoutMs"] as Int?
                        if (endpoint == null || nodeId == null) {
                            resultParameterError(result)
                            return
                        }
                        val deviceController = getDeviceController()
                        if (deviceController == null) {
                            resultControllerNotRunningError(result)
                            return
                        }
                        lifecycleCoroutineScope?.launch(Dispatchers.IO) {
                            try {
                                val pointer = getConnectedDevicePointer(nodeId, deviceController)
                                val clusterWindowCovering = ChipClusters.WindowCoveringCluster(pointer, endpoint)
                                if (timedInvokeTimeoutMs != null) {
                                    clusterWindowCovering.downOrClose(
                                        DownOrCloseTimedCallback(this@FlutterMatterToolPlugin, result),
                                        timedInvokeTimeoutMs
                                    )
                                } else {
                                    clusterWindowCovering.downOrClose(DownOrCloseCallback(this@FlutterMatterToolPlugin, result))
                                }
                            } catch (e: Exception) {
                                resultLogicError(result, e.message)
                            }
                        }
                    }
                    "stopMotion" -> {
                        val endpoint = argMap["endpoint"] as Int?
                        val nodeId = argMap["nodeId"]?.toString()?.toLong()
                        val timedInvokeTimeoutMs = argMap["timedInvokeTimeoutMs"] as Int?
                        if (endpoint == null || nodeId == null) {
                            resultParameterError(result)
                            return
                        }
                        val deviceController = getDeviceController()
                        if (deviceController == null) {
                            resultControllerNotRunningError(result)
                            return
                        }
                        lifecycleCoroutineScope?.launch(Dispatchers.IO) {
                            try {
                                val pointer = getConnectedDevicePointer(nodeId, deviceController)
                                val clusterWindowCovering = ChipClusters.WindowCoveringCluster(pointer, endpoint)
                                if (timedInvokeTimeoutMs != null) {
                                    clusterWindowCovering.stopMotion(
                                        StopMotionTimedCallback(this@FlutterMatterToolPlugin, result),
                                        timedInvokeTimeoutMs
                                    )
                                } else {
                                    clusterWindowCovering.stopMotion(StopMotionCallback(this@FlutterMatterToolPlugin, result))
                                }
                            } catch (e: Exception) {
                                resultLogicError(result, e.message)
                            }
                        }
                    }
                    "readFabrics" -> {
                        val nodeId = argMap["nodeId"]?.toString()?.toLong()
                        if (nodeId == null) {
                            resultParameterError(result)
                            return
                        }
                        val deviceController = getDeviceController()
                        if (deviceController == null) {
                            resultControllerNotRunningError(result)
                            return
                        }
                        lifecycleCoroutineScope?.launch(Dispatchers.IO) {
                            try {
                                val connected = getConnectedDevicePointer(nodeId, deviceController)
                                val clusterOperationalCredentials =
                                    ChipClusters.OperationalCredentialsCluster(connected, 0)
                                // Only the current fabric index is read here.
                                // CurrentFabricIndexCallback gets the cluster and the Result, and
                                // answers the Result itself.
                                clusterOperationalCredentials.readCurrentFabricIndexAttribute(
                                    CurrentFabricIndexCallback(
                                        clusterOperationalCredentials,
                                        this@FlutterMatterToolPlugin,
                                        result
                                    )
                                )
                            } catch (e: Exception) {
                                resultLogicError(result, e.message)
                            }
                        }
                    }
                    "removeFabric" -> {
                        val nodeId = argMap["nodeId"]?.toString()?.toLong()
                        val fabricIndex = argMap["fabricIndex"]?.toString()?.toInt()
                        if (nodeId == null || fabricIndex == null) {
                            resultParameterError(result)
                            return
                        }
                        val deviceController = getDeviceController()
                        if (deviceController == null) {
                            resultControllerNotRunningError(result)
                            return
                        }
                        lifecycleCoroutineScope?.launch(Dispatchers.IO) {
                            try {
                                val connected = getConnectedDevicePointer(nodeId, deviceController)
                                val clusterOperationalCredentials =
                                    ChipClusters.OperationalCredentialsCluster(connected, 0)
                                // fabricIndex chooses which fabric entry the node removes.
                                // RemoveFabricCallback answers the Result with the outcome.
                                clusterOperationalCredentials.removeFabric(
                                    RemoveFabricCallback(this@FlutterMatterToolPlugin, result),
                                    fabricIndex
                                )
                            } catch (e: Exception) {
                                resultLogicError(result, e.message)
                            }
                        }
                    }
                    "writeAttribute" -> {
                        val endpoint = argMap["endpoint"] as Int?
                        val nodeId = argMap["nodeId"]?.toString()?.toLong()
                        val attributeId = argMap["attributeId"]?.toString()?.toLong()
                        val clusterId = argMap["clusterId"]?.toString()?.toLong()
                        val timeoutMs = argMap["timeoutMs"] as Int?
                        if (endpoint == null || nodeId == null || attributeId == null || clusterId == null) {
                            resultParameterError(result)
                            return
                        }
                        // value is a map with type and value keys. getAttributeWriteRequest
                        // encodes it as TLV or returns null, which is answered as a parameter
                        // error.
                        val values = argMap["value"] as Map<*, *>?
                        val writeRequest = getAttributeWriteRequest(values, endpoint.toLong(), clusterId, attributeId)
                        if (writeRequest == null) {
                            resultParameterError(result)
                            return
                        }
                        val deviceController = getDeviceController()
                        if (deviceController == null) {
                            resultControllerNotRunningError(result)
                            return
                        }
                        lifecycleCoroutineScope?.launch(Dispatchers.IO) {
                            try {
                                val pointer = getConnectedDevicePointer(nodeId, deviceController)
                                // A missing timeoutMs is sent as 0; otherwise both branches make
                                // the same write.
                                if (timeoutMs == null) {
                                    deviceController.write(
                                        WriteAttributeCallback(this@FlutterMatterToolPlugin, result),
                                        pointer, writeRequest, 0,
                                        0
                                    )
                                } else {
                                    deviceController.write(
                                        WriteAttributeCallback(this@FlutterMatterToolPlugin, result),
                                        pointer, writeRequest, 0,
                                        timeoutMs
                                    )
                                }
                            } catch (e: Exception) {
                                resultLogicError(result, e.message)
                            }
                        }
                    }
                    "invokeCommand" -> {
                        val endpoint = argMap["endpoint"] as Int?
                        val nodeId = argMap["nodeId"]?.toString()?.toLong()
                        val commandId = argMap["commandId"]?.toString()?.toLong()
                        val clusterId = argMap["clusterId"]?.toString()?.toLong()
                        val timedInvokeTimeout = argMap["timedInvokeTimeout"] as Int?
                        if (endpoint == null || nodeId == null || commandId == null || clusterId == null) {
                            resultParameterError(result)
                            return
                        }
                        // The type key of value names a command layout. Unknown layouts or missing
                        // fields make getCommandInvokeElement return null.
                        val values = argMap["value"] as Map<*, *>?
                        val invokeElement = getCommandInvokeElement(values, endpoint.toLong(), clusterId, commandId)
                        if (invokeElement == null) {
                            resultParameterError(result)
                            return
                        }
                        val deviceController = getDeviceController()
                        if (deviceController == null) {
                            resultControllerNotRunningError(result)
                            return
                        }
                        lifecycleCoroutineScope?.launch(Dispatchers.IO) {
                            try {
                                val pointer = getConnectedDevicePointer(nodeId, deviceController)
                                // A missing timedInvokeTimeout is sent as 0.
                                deviceController.invoke(
                                    InvokeCommandCallback(this@FlutterMatterToolPlugin, result),
                                    pointer, invokeElement, timedInvokeTimeout ?: 0, 0
                                )
                            } catch (e: Exception) {
                                resultLogicError(result, e.message)
                            }
                        }
                    }
                    "identify" -> {
                        val endpoint = argMap["endpoint"] as Int?
                        val nodeId = argMap["nodeId"]?.toString()?.toLong()
                        // identifyTime goes through toString().toInt(), so both 10 and "10" are
                        // accepted.
                        val identifyTime = argMap["identifyTime"]?.toString()?.toInt()
                        if (endpoint == null || nodeId == null || identifyTime == null) {
                            resultParameterError(result)
                            return
                        }
                        val deviceController = getDeviceController()
                        if (deviceController == null) {
                            resultControllerNotRunningError(result)
                            return
                        }
                        lifecycleCoroutineScope?.launch(Dispatchers.IO) {
                            try {
                                val pointer = getConnectedDevicePointer(nodeId, deviceController)
                                val clusterIdentify = ChipClusters.IdentifyCluster(pointer, endpoint)
                                clusterIdentify.identify(
                                    SimpleCommandCallback(this@FlutterMatterToolPlugin, result),
                                    identifyTime
                                )
                            } catch (e: Exception) {
                                resultLogicError(result, e.message)
                            }
                        }
                    }
                    "writeUserLabelLabelList" -> {
                        val endpoint = argMap["endpoint"] as Int?
                        val nodeId = argMap["nodeId"]?.toString()?.toLong()
                        val labelList = argMap["labelList"]
                        if (endpoint == null || nodeId == null || labelList == null) {
                            resultParameterError(result)
                            return
                        }
                        // For example, [{label: room, value: kitchen}, 5] gives one label and
                        // skips 5, while [{label: room}] fails. A labelList that is not a list
                        // leaves labels empty and is answered as a parameter error.
                        val labels = arrayListOf<ChipStructs.UserLabelClusterLabelStruct>()
                        var parsed = true
                        if (labelList is List<*>) {
                            // Items that are not maps are skipped; a map without string label/value fails parsing
                            for (item in labelList) {
                                if (item is Map<*, *>) {
                                    val labelValue = item["label"]
                                    val valueValue = item["value"]
                                    if (labelValue is String && valueValue is String) {
                                        labels.add(ChipStructs.UserLabelClusterLabelStruct(labelValue, valueValue))
                                        continue
                                    }
                                    parsed = false
                                    break
                                }
                            }
                        }
                        if (!parsed || labels.isEmpty()) {
                            resultParameterError(result)
                            return
                        }
                        val deviceController = getDeviceController()
                        if (deviceController == null) {
                            resultControllerNotRunningError(result)
                            return
                        }
                        lifecycleCoroutineScope?.launch(Dispatchers.IO) {
                            try {
                                val pointer = getConnectedDevicePointer(nodeId, deviceController)
                                val clusterUserLabel = ChipClusters.UserLabelCluster(pointer, endpoint)
                                // The whole parsed list is sent as the new value of the LabelList
                                // attribute in one write.
                                clusterUserLabel.writeLabelListAttribute(
                                    WriteUserLabelListCallback(this@FlutterMatterToolPlugin, result),
                                    labels
                                )
                            } catch (e: Exception) {
                                resultLogicError(result, e.message)
                            }
                        }
                    }
                    else -> result.notImplemented()
                }
            }
        }
    }

    // Helper functions

    private fun generateRandomSetupPasscode(): Long {
        // Draws from 0..99999998 and adds one, which gives 1..99999999; a draw of 41 yields 42. A
        // value that isValidSetupPIN rejects is discarded and drawn again.
        val validRange = 0L..99999998L
        var setupPasscode: Long
        do {
            setupPasscode = validRange.random(SecureRandom().asKotlinRandom()) + 1L
        } while (!OnboardingPayload.isValidSetupPIN(setupPasscode))
        return setupPasscode
    }

    /**
     * Shared tail of success and error. It restores the screen flag, clears isUpdating so later
     * delegate callbacks are ignored, cancels the wait timer and stops the provider. During a
     * pairing getDeviceController returns null, and the provider is then not finished here.
     */
    private fun otaFinished() {
        setScreenOn(false)
        isUpdating = false
        stopWaitTimer()
        getDeviceController()?.finishOTAProvider()
    }

    /**
     * Runs on the UI thread, so the isUpdating check and otaFinished are ordered with otaError.
     * Whichever arrives first reports, and the other then finds isUpdating false and does nothing.
     */
    private fun otaSuccess(nodeId: Long) {
        runOnUIThread {
            if (!isUpdating) return@runOnUIThread

            otaFinished()

            Log.d(TAG, "onOTASuccess nodeId:$nodeId")
            invokeMethodOnUiThread(
                "onOTASuccess",
                mapOf("nodeId" to nodeId)
            )
        }
    }

    /**
     * Not private, so code outside this class can end an OTA with an error. errorCode is text, for
     * example a BDX status converted with toString.
     */
    fun otaError(nodeId: Long, errorCode: String, errorMessage: String?) {
        runOnUIThread {
            if (!isUpdating) return@runOnUIThread

            otaFinished()

            Log.e(TAG, "onOTAError nodeId:$nodeId errorCode:$errorCode")
            invokeMethodOnUiThread(
                "onOTAError",
                mapOf("nodeId" to nodeId, "errorCode" to errorCode, "errorMessage" to errorMessage)
            )
        }
    }

    /**
     * Progress events are dropped once otaFinished has cleared isUpdating.
     */
    private fun otaProgress(nodeId: Long, progress: Int) {
        runOnUIThread {
            if (!isUpdating) return@runOnUIThread

            Log.d(TAG, "onOTAProgress nodeId:$nodeId $progress %")
            invokeMethodOnUiThread(
                "onOTAProgress",
                mapOf("nodeId" to nodeId, "value" to progress)
            )
        }
    }

    /**
     * Keeps the display awake during a pairing or an OTA by setting the window flag. Clearing it
     * is a no-op when it was never set.
     */
    internal fun setScreenOn(screenOn: Boolean) {
        runOnUIThread {
            if (screenOn) {
                activity?.window?.addFlags(FLAG_KEEP_SCREEN_ON)
            } else {
                activity?.window?.clearFlags(FLAG_KEEP_SCREEN_ON)
            }
        }
    }

    /**
     * Encodes one attribute value as a single anonymous TLV element and wraps it in a one-item
     * write request for the given path. Unknown type names and a null value give null. Conversions
     * keep only the low bits: uint8 300 becomes 44, sint16 40000 becomes -25536, and uint32 -1
     * becomes 4294967295.
     */
    private fun getAttributeWriteRequest(
        request: Map<*, *>?,
        endpointId: Long,
        clusterId: Long,
        attributeId: Long,
    ): MutableList<AttributeWriteRequest>? {
        if (request == null) {
            return null
        }
        val type = request["type"]
        val value = request["value"]
        if (type !is String || (type != "uint8" &&
                    type != "uint16" &&
                    type != "uint32" &&
                    type != "string" &&
                    type != "bool" &&
                    type != "enum8" &&
                    type != "map8" &&
                    type != "sint16")
        ) {
            return null
        }
        value ?: return null
        val tlvWriter = TlvWriter()
        // enum8 and map8 are encoded like uint8. A value whose Kotlin type does not match its type
        // name, such as "uint8" with a String, is not written, and the writer stays empty before
        // validation.
        when (type) {
            "uint8", "enum8", "map8" -> {
                if (value is Int) {
                    tlvWriter.put(AnonymousTag, value.toUByte())
                }
            }

            "uint16" -> {
                if (value is Int) {
                    tlvWriter.put(AnonymousTag, value.toUShort())
                }
            }

            "sint16" -> {
                if (value is Int) {
                    tlvWriter.put(AnonymousTag, value.toShort())
                }
            }

            "uint32" -> {
                if (value is Int) {
                    tlvWriter.put(AnonymousTag, value.toUInt())
                }
            }

            "string" -> {
                if (value is String) {
                    tlvWriter.put(AnonymousTag, value)
                }
            }

            "bool" -> {
                if (value is Boolean) {
                    tlvWriter.put(AnonymousTag, value)
                }
            }
        }

        // The encoded bytes form the whole attribute value. The path ids are taken directly from
        // the arguments, with no wildcards.
        val tlv = tlvWriter.validateTlv().encoded
        return mutableListOf(
            AttributeWriteRequest.newInstance(
                ChipPathId.forId(endpointId),
                ChipPathId.forId(clusterId),
                ChipPathId.forId(attributeId),
                tlv
            )
        )
    }

    /**
     * Builds the TLV fields of one command from a map whose type key selects a fixed layout. Each
     * layout is an anonymous structure with context tags numbered from 0. Any other type, or a
     * required field that is missing or has the wrong type, leaves tlv null, and the method
     * returns null.
     */
    private fun getCommandInvokeElement(
        request: Map<*, *>?,
        endpointId: Long,
        clusterId: Long,
        commandId: Long,
    ): InvokeElement? {
        if (request == null) {
            return null
        }

        val type = request["type"]
        var tlv: ByteArray? = null
        // For example, {type: DeleteZigbee, endpoint: 3} encodes {0: 3 as uint16, 1: 0 as uint8,
        // 2: 0 as uint8}.
        if (type is String && type == "DeleteZigbee") {
            val endpoint = request["endpoint"]
            if (endpoint != null && endpoint is Int) {
                val tlvWriter = TlvWriter()
                tlvWriter.startStructure(AnonymousTag)
                tlvWriter.put(ContextSpecificTag(0), endpoint.toUShort())
                tlvWriter.put(ContextSpecificTag(1), 0.toUByte())
                tlvWriter.put(ContextSpecificTag(2), 0.toUByte())
                tlvWriter.endStructure()
                tlv = tlvWriter.validateTlv().encoded
            }
        } else if (type == "OpenOrCloseZigbee") {
            val duration = request["duration"]
            if (duration != null && duration is Int) {
                val tlvWriter = TlvWriter()
                tlvWriter.startStructure(AnonymousTag)
                tlvWriter.put(ContextSpecificTag(0), duration.toUShort())
                tlvWriter.endStructure()
                tlv = tlvWriter.validateTlv().encoded
            }
        } else if (type == "ChangeNetworkChannel") {
            val channel = request["channel"]
            if (channel != null && channel is Int) {
                val tlvWriter = TlvWriter()
                tlvWriter.startStructure(AnonymousTag)
                tlvWriter.put(ContextSpecificTag(0), channel.toUShort())
                tlvWriter.endStructure()
                tlv = tlvWriter.validateTlv().encoded
            }
        } else if (type == "resetSummationDelivered") {
            // Writes a single null field at tag 0 and needs no other keys in the map.
            val tlvWriter = TlvWriter()
            tlvWriter.startStructure(AnonymousTag)
            tlvWriter.putNull(ContextSpecificTag(0))
            tlvWriter.endStructure()
            tlv = tlvWriter.validateTlv().encoded
        } else if (type == "addGroup" || type == "groupConfig") {
            // Two type names share this layout: a nested structure at tag 0 holding the group id,
            // the endpoint array, the name and the group type at tags 1 to 4, all inside the outer
            // structure.
            val groupInfo = request["groupInfo"]
            if (groupInfo != null && groupInfo is Map<*, *>) {
                val groupId = groupInfo["groupId"]
                val endpoints = groupInfo["endpoints"]
                val groupName = groupInfo["groupName"]
                val groupType = groupInfo["groupType"]
                if (groupId != null && groupId is Int && endpoints != null && endpoints is List<*> && groupName != null && groupName is String && groupType != null && groupType is Int) {
                    val tlvWriter = TlvWriter()
                    tlvWriter.startStructure(AnonymousTag)
                    tlvWriter.startStructure(ContextSpecificTag(0))
                    tlvWriter.put(ContextSpecificTag(1), groupId.toUShort())
                    tlvWriter.startArray(ContextSpecificTag(2))
                    // Each endpoint has to be an Int. The cast throws for any other element.
                    for (item in endpoints) {
                        val id = item as Int
                        tlvWriter.put(AnonymousTag, id.toUShort())
                    }
                    tlvWriter.endArray()
                    tlvWriter.put(ContextSpecificTag(3), groupName)
                    tlvWriter.put(ContextSpecificTag(4), groupType.toUByte())
                    tlvWriter.endStructure()
                    tlvWriter.endStructure()
                    tlv = tlvWriter.validateTlv().encoded
                }
            }
        } else if (type == "deleteGroup") {
            val groupId = request["groupId"]
            if (groupId != null && groupId is Int) {
                val tlvWriter = TlvWriter()
                tlvWriter.startStructure(AnonymousTag)
                tlvWriter.put(ContextSpecificTag(0), groupId.toUShort())
                tlvWriter.endStructure()
                tlv = tlvWriter.validateTlv().encoded
            }
        } else if (type == "groupAdd" || type == "groupDel") {
            // Flat layout: the group id at tag 0 and the endpoints as an array of uint16 at tag 1,
            // shared by both type names.
            val groupId = request["groupId"]
            val endpoints = request["endpoints"]
            if (groupId != null && groupId is Int && endpoints != null && endpoints is List<*>) {
                val tlvWriter = TlvWriter()
                tlvWriter.startStructure(AnonymousTag)
                tlvWriter.put(ContextSpecificTag(0), groupId.toUShort())
                tlvWriter.startArray(ContextSpecificTag(1))
                for (item in endpoints) {
                    val id = item as Int
                    tlvWriter.put(AnonymousTag, id.toUShort())
                }
                tlvWriter.endArray()
                tlvWriter.endStructure()
                tlv = tlvWriter.validateTlv().encoded
            }
        } else if (type == "changeToMode") {
            val mode = request["mode"]
            if (mode != null && mode is Int) {
                val tlvWriter = TlvWriter()
                tlvWriter.startStructure(AnonymousTag)
                tlvWriter.put(ContextSpecificTag(0), mode.toUShort())
                tlvWriter.endStructure()
                tlv = tlvWriter.validateTlv().encoded
            }
        }
        // The element carries the caller's endpoint, cluster and command ids, and null is passed
        // as its last argument.
        if (tlv != null) {
            return InvokeElement.newInstance(
                ChipPathId.forId(endpointId),
                ChipPathId.forId(clusterId),
                ChipPathId.forId(commandId),
                tlv,
                null
            )
        }
        return null
    }

    /**
     * Builds optional metadata for the OTA exchange: a structure under a fully qualified tag
     * numbered by the tag argument, holding the endpoint at context tag 0. It is produced only for
     * a positive endpoint once initialize has set the vendor id; otherwise the result is empty.
     * startOTA passes tag 1 and handleQueryImage passes tag 3.
     */
    private fun getMetadataForOTARequestor(endpoint: Int?, tag: Int): Optional<ByteArray> {
        if (endpoint != null && endpoint > 0) {
            if (controllerVendorId != null) {
                val profileNum =
                    if (tag > 65535) 8 else 6 // tag numbers above 16 bits need the 8-byte fully qualified form
                val tlvWriter = TlvWriter()
                tlvWriter.startStructure(
                    FullyQualifiedTag(
                        profileNum,
                        4659.toUShort(),
                        1.toUShort(),
                        tag.toUInt()
                    )
                )
                tlvWriter.putUnsigned(ContextSpecificTag(0), endpoint)
                tlvWriter.endStructure()
                return Optional.of(tlvWriter.encoded)
            }
        }
        return Optional.empty()
    }

    /**
     * Wi-Fi takes precedence. When wifiCredentials is present, threadCredentials is never looked
     * at, even if the Wi-Fi entry is incomplete and null is returned.
     */
    private fun getNetworksCredentials(request: Map<*, *>): NetworkCredentials? {
        val wifiCredentials = request["wifiCredentials"] as Map<*, *>?
        val threadCredentials = request["threadCredentials"] as Map<*, *>?
        if (wifiCredentials != null) {
            val ssid = wifiCredentials["ssid"] as String?
            val pwd = wifiCredentials["pwd"] as String?
            if (ssid == null || pwd == null) {
                return null
            }
            return NetworkCredentials.forWiFi(
                NetworkCredentials.WiFiCredentials(
                    ssid,
                    pwd
                )
            )
        } else if (threadCredentials != null) {
            val channelString = threadCredentials["channel"] as String?
            val extendedPanIdString = threadCredentials["extendedPanId"] as String?
            val panIdString = threadCredentials["panId"] as String?
            val masterKeyString = threadCredentials["masterKey"] as String?
            if (channelString == null || panIdString == null || extendedPanIdString == null || masterKeyString == null) {
                return null
            }
            // Colons are removed, so both colon-separated and plain hex are accepted. 16 hex
            // digits give the 8 bytes that NUM_XPANID_BYTES declares, and 32 digits give the
            // 16-byte master key.
            val extendedPanId =
                extendedPanIdString.filter { it != ':' }
            if (extendedPanId.length != 16) {
                return null
            }
            val masterKey =
                masterKeyString.filter { it != ':' }
            if (masterKey.length != 32) {
                return null
            }
            // Channel and PAN id must be decimal strings. parseInt throws NumberFormatException
            // for anything else, such as "0x1234".
            val channel = Integer.parseInt(channelString)
            val panId = Integer.parseInt(panIdString)
            // The values are packed into a dataset by makeThreadOperationalDataset, and only that
            // dataset is handed to forThread.
            val networkDataset = makeThreadOperationalDataset(
                channel,
                panId,
                extendedPanId.hexToByteArray(),
                masterKey.hexToByteArray()
            )
            return NetworkCredentials.forThread(NetworkCredentials.ThreadCredentials(networkDataset))
        }
        return null
    }

    /**
     * Ends a pairing on the UI thread. It restores the screen flag, closes the pairing controller
     * and swaps in a no-op attestation delegate so a late attestation no longer reaches Flutter,
     * then clears the flags that gate getDeviceController.
     */
    private fun cleanForPair() {
        runOnUIThread {
            setScreenOn(false)
            getCommissioningDeviceController()?.close()
            getCommissioningDeviceController()?.setDeviceAttestationDelegate(0, EmptyAttestationDelegate())
            isCommissioning = false
            commissioningNodeId = null
            mJob = null
        }
    }

    /**
     * Events to Dart take the same UI-thread path as replies, because MethodChannel.invokeMethod
     * must also be called on the platform thread. They are not sent while no activity is attached.
     */
    fun invokeMethodOnUiThread(methodName: String, arguments: Any?) {
        runOnUIThread {
            Log.d(TAG, "invokeMethodOnUiThread $methodName")
            channel.invokeMethod(methodName, arguments)
        }
    }

    /**
     * Reports onPairError once per pairing, because the isCommissioning check drops any report
     * after cleanForPair. Unless restartController is false, the controller is then stopped and
     * recreated, with shutdown and restart events sent to Flutter in that order.
     */
    private fun pairFailed(
        nodeId: Long,
        errorCode: String,
        errorMessage: String?,
        restartController: Boolean = true
    ) {
        runOnUIThread {
            if (!isCommissioning) {
                return@runOnUIThread
            }
            invokeMethodOnUiThread(
                "onPairError",
                mapOf(
                    "nodeId" to nodeId,
                    "errorCode" to errorCode,
                    "errorMessage" to (errorMessage ?: "commission failed")
                )
            )
            // cleanForPair runs before the restart, so the new controller starts with
            // isCommissioning already false.
            cleanForPair()
            if (restartController) {
                stopController()
                onChipDeviceControllerShutdown()
                startController()
                onChipDeviceControllerRestart()
            }
        }
    }

    /**
     * Ignores every attestation result. cleanForPair installs it so that the delegate set by
     * beforeCommission stops reacting.
     */
    private class EmptyAttestationDelegate : DeviceAttestationDelegate {
        override fun onDeviceAttestationCompleted(
            devicePtr: Long,
            attestationInfo: AttestationInfo,
            errorCode: Long
        ) {
        }
    }

  /**
   * Same once-only guard as pairFailed. Only the system commissioning flow in onActivityResult
   * passes a device name.
   */
  private fun pairSuccess(nodeId: Long, deviceName: String? = null) {
    runOnUIThread {
      if (!isCommissioning) {
        return@runOnUIThread
      }
      onPairSuccess(nodeId, deviceName)
    }
  }

  /**
   * The event map always contains nodeId. deviceName and value are added only when given, so the
   * Dart side has to treat them as optional.
   */
  private fun onPairSuccess(nodeId: Long, deviceName: String? = null, value: Map<Any, Any>? = null) {
    val map = mutableMapOf<Any, Any>(
      "nodeId" to nodeId,
    )
    deviceName?.let {
      map["deviceName"] = deviceName
    }
    value?.let {
      map["value"] = value
    }
    invokeMethodOnUiThread("onPairSuccess", map)
    cleanForPair()
  }

  /**
   * Runs through the activity's UI thread, so creating and cancelling the timer are ordered with
   * stopWaitTimer. The task itself runs on the Timer's own thread after delayInMilliseconds. With
   * no activity attached, nothing is scheduled.
   */
  internal fun startWaitTimer(message: String, nodeId: Long, delayInMilliseconds: Long = 120000) {
    activity?.runOnUiThread {
      stopWaitTimer()
      waitTimer = Timer()
      // ends the OTA with an error if the timer is not stopped in time; the default 120000 ms is
      // two minutes
      waitTimer!!.schedule(WaitTimerTask(this, nodeId, message), delayInMilliseconds)
    }
  }

  /**
   * cancel discards the scheduled task and purge removes cancelled tasks from the queue. Nothing
   * happens when no timer exists.
   */
  private fun stopWaitTimer() {
    activity?.runOnUiThread {
      Log.d(TAG, "stopWaitTimer")
      waitTimer?.cancel()
      waitTimer?.purge()
      waitTimer = null
    }
  }

  /**
   * Lays out four type-length-value entries back to back: channel, PAN id, extended PAN id and
   * master key. Channel 15 gives 00 03 00 00 0F and PAN id 0x1234 gives 01 02 12 34; then come 02
   * 08 plus the 8 extended PAN id bytes and 05 10 plus the 16 key bytes, 37 bytes in all.
   */
  private fun makeThreadOperationalDataset(
    channel_: Int, panId_: Int, extendedPanId: ByteArray, masterKey:
    ByteArray
  ): ByteArray {
    val channel = byteArrayOf(TYPE_CHANNEL.toByte(), NUM_CHANNEL_BYTES.toByte(), 0x00, (channel_ shr 8).toByte(), channel_.toByte())
    val panId = byteArrayOf(TYPE_PANID.toByte(), NUM_PANID_BYTES.toByte(), (panId_ shr 8).toByte(), panId_.toByte())
    val extPanId = byteArrayOf(TYPE_XPANID.toByte(), NUM_XPANID_BYTES.toByte()) + extendedPanId
    val networkMasterKey = byteArrayOf(TYPE_MASTER_KEY.toByte(), NUM_MASTER_KEY_BYTES.toByte()) + masterKey

    return channel + panId + extPanId + networkMasterKey
  }

  /**
   * Reads two hex digits per byte: "0aff" gives 0x0A and 0xFF, the latter stored as -1 in a signed
   * Byte. Callers check the length first, because chunked would leave a one-digit last chunk for
   * odd input.
   */
  private fun String.hexToByteArray(): ByteArray {
    return chunked(2).map { it.toUByte(16).toByte() }.toByteArray()
  }

  /**
   * Turns a NodeState into nested maps for Dart. Endpoint ids map to cluster names from
   * ChipIdLookup, which hold attributeStates and eventStates keyed by name, with values decoded
   * from TLV by TlvReader.toAny. Not private, so callbacks outside this class can use it.
   */
  fun getNodeStateResultWithState(nodeState: NodeState): Map<Any, Any> {
    val result = mutableMapOf<Any, Any>()
    nodeState.endpointStates.forEach { (endpointId, endpointState) ->
      val endpoint = mutableMapOf<Any, Any>()
      result[endpointId] = endpoint
      endpointState.clusterStates.forEach { (clusterId, clusterState) ->
        val cluster = mutableMapOf<Any, Any>()
        val name = ChipIdLookup.clusterIdToName(clusterId)
        endpoint[name] = cluster
        if (clusterState.attributeStates != null) {
          val attributeStates = mutableMapOf<Any, Any?>()
          cluster["attributeStates"] = attributeStates
          clusterState.attributeStates.forEach { (key, value) ->
            val keyValue = TlvReader(value.tlv).toAny()
            val attributeName = ChipIdLookup.attributeIdToName(clusterId, key)
            attributeStates[attributeName] = keyValue
          }
        }
        if (clusterState.eventStates != null) {
          val eventStates = mutableMapOf<Any, Any>()
          cluster["eventStates"] = eventStates
          clusterState.eventStates.forEach { (eventId, value) ->
            val eventState = mutableMapOf<Any, Any?>()
            val eventName = ChipIdLookup.eventIdToName(clusterId, eventId)
            eventStates[eventName] = eventState
            Log.d(TAG, "eventId: $eventId eventStates：$value")
            // Each event in the list writes the same keys, so the map ends up with the fields of
            // the last event. With three events, only the third's number, priority, timestamp and
            // value remain.
            value.forEach {
              eventState["eventNumber"] = it.eventNumber
              eventState["priorityLevel"] = it.priorityLevel
              eventState["systemTimeStamp"] = it.timestampValue
              eventState["value"] = TlvReader(it.tlv).toAny()
            }
          }
        }
      }
    }
    Log.d(TAG, "getNodeStateResultWithState: $result")
    return result
  }

  /**
   * The codec sends Dart ints that fit 32 bits as Int, so small cluster or event ids fail the Long
   * checks and their entries are dropped. When nothing is kept, one all-wildcard path is returned,
   * so an empty or null list means every event.
   */
  private fun getEventPaths(eventList: List<Map<String, Any?>>?): List<ChipEventPath> {
    val output: MutableList<ChipEventPath> = ArrayList()
    eventList?.forEach { map ->
      // map需要包含 Int endpoint、Long clusterId、Long eventId（键为 attributeId）
      val endpoint = map["endpoint"]
      val clusterId = map["clusterId"]
      val eventId = map["attributeId"]

      if (endpoint is Int && clusterId is Long && eventId is Long) {
        output.add(
          ChipEventPath.newInstance(
            endpoint,
            clusterId,
            eventId,
            true
          )
        )
      }
    }
    if (output.isEmpty()) {
      output.add(
        ChipEventPath.newInstance(
          ChipPathId.forWildcard(),
          ChipPathId.forWildcard(),
          ChipPathId.forWildcard(),
          true
        )
      )
    }
    return output
  }

  /**
   * Each entry becomes one path, and a missing key becomes a wildcard, so {endpoint: 1} reads
   * every attribute of every cluster on endpoint 1. Values go through toString().toLong(), so Int,
   * Long and numeric strings all work. An empty or null list yields one all-wildcard path.
   */
  private fun getAttributePaths(pathList: List<Map<String, Any?>>?): List<ChipAttributePath> {
    val output: MutableList<ChipAttributePath> = ArrayList()
    pathList?.forEach { map ->
      // map需要支持int clusterId, int attributeId, int endpoint
      val endpoint = map["endpoint"]
      val clusterId = map["clusterId"]
      val attributeId = map["attributeId"]
      output.add(
        ChipAttributePath.newInstance(
          if (endpoint != null) {
            ChipPathId.forId(endpoint.toString().toLong())
          } else {
            ChipPathId.forWildcard()
          },
          if (clusterId != null) {
            ChipPathId.forId(clusterId.toString().toLong())
          } else {
            ChipPathId.forWildcard()
          },
          if (attributeId != null) {
            ChipPathId.forId(attributeId.toString().toLong())
          } else {
            ChipPathId.forWildcard()
          },
        )
      )
    }
    if (output.isEmpty()) {
      output.add(
        ChipAttributePath.newInstance(
          ChipPathId.forWildcard(),
          ChipPathId.forWildcard(),
          ChipPathId.forWildcard(),
        )
      )
    }
    return output
  }

  /**
   * Required by ActivityLifecycleCallbacks. Only resume and pause do work; these remaining
   * callbacks are empty.
   */
  override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

  }

  override fun onActivityDestroyed(activity: Activity) {
  }

  override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
  }

  override fun onActivityStarted(activity: Activity) {
  }

  override fun onActivityStopped(activity: Activity) {
  }

  /**
   * Answers the controller's OTA provider callbacks for one node. A query starts a wait timer and
   * offers the image, the BDX session then streams imagePath block by block with progress events,
   * and the apply request reports success. Each callback first checks isUpdating, so once
   * otaFinished has run, further requests are turned away.
   */
  inner class OTADelegate(
    private val nodeId: Long,
    private val endpoint: Int?,
    private val imagePath: String,
    private val softwareVersion: Int,
    private val softwareVersionString: String
  ) : OTAProviderDelegate {
    /**
     * Set in handleBDXTransferSessionBegin and cleared in handleBDXTransferSessionEnd or after a
     * file error. handleBDXQuery uses fileSize for progress and for its end check.
     */
    private var uri: Uri? = null
    private var fileSize: Long? = null
    private var inputStream: InputStream? = null
    private var bufferedInputStream: BufferedInputStream? = null

    /**
     * Opens the file through the content resolver. Uri.fromFile produces a file URI, which
     * openInputStream accepts.
     */
    private fun getInputStream(mUri: Uri?): InputStream? {
      return if (mUri == null) null else applicationContext!!.contentResolver.openInputStream(mUri)
    }

    /**
     * The wait timer started here is stopped when the BDX session begins; if the node never starts
     * the transfer, the timer ends the OTA. The response offers softwareVersion, its string and
     * imagePath, plus the metadata built for tag 3.
     */
    override fun handleQueryImage(vendorId: Int, productId: Int, softwareVersion: Long,
      hardwareVersion: Int?, location: String?, requestorCanConsent: Boolean?,
      metadataForProvider: ByteArray?): OTAProviderDelegate.QueryImageResponse {
      Log.d(TAG, "handleQueryImage, $vendorId, $productId, $softwareVersion, $hardwareVersion, $location")
        if (!isUpdating) {
            return OTAProviderDelegate.QueryImageResponse(OTAProviderDelegate
                .QueryImageResponseStatusEnum.NotAvailable, false)
        } else {
          // start wait timer
          startWaitTimer("Waiting for image transfer timeout", nodeId)
          // Without a positive endpoint or a vendor id the Optional is empty, and null is sent in
          // place of metadata.
          val info = getMetadataForOTARequestor(endpoint, 3)
          val byteArray = if (info.isPresent) info.get() else null
          Log.d(TAG, "byteArray: $byteArray")
          return OTAProviderDelegate.QueryImageResponse(
            this.softwareVersion.toLong(),
            softwareVersionString,
            imagePath,
            false,
            byteArray
          )
        }
    }

    /**
     * Reports the query failure with the controller's error number as the code.
     */
    override fun handleOTAQueryFailure(error: Int) {
      Log.d(TAG, "handleOTAQueryFailure, $error")
        if (!isUpdating) return
      otaError(nodeId, error.toString(), "Query image failed")
    }


    /**
     * nodeId here is the controller's parameter and hides the delegate's own nodeId, so the error
     * below is reported for the node named by the session.
     */
    override fun handleBDXTransferSessionBegin(
      nodeId: Long,
      fileDesignator: String?,
      offset: Long
    ) {
      Log.d(TAG, "handleBDXTransferSessionBegin, $nodeId, $fileDesignator, $offset")
        if (!isUpdating) return
        // Without a file designator nothing is opened and the wait timer keeps running;
        // handleBDXQuery then returns an empty final block.
        if (fileDesignator != null) {
            stopWaitTimer()
          Log.d(TAG, "handleBDXTransferSessionBegin, $nodeId, $fileDesignator, $offset")
          try {
            val file = File(imagePath)
            // The requested designator has to resolve to the same canonical path as imagePath. A
            // relative path to the same file passes, while any other file is refused with an
            // IOException and ends the OTA.
            if (File(fileDesignator).canonicalPath != file.canonicalPath) {
              throw IOException("Unexpected file designator: $fileDesignator")
            }
            fileSize = file.length()
            uri = Uri.fromFile(file)
            inputStream = getInputStream(uri)
            bufferedInputStream = BufferedInputStream(inputStream)
          } catch (e: IOException) {
            Log.d(TAG, "exception", e)
              inputStream?.close()
              bufferedInputStream?.close()
              inputStream = null
              bufferedInputStream = null
            otaError(nodeId, ERROR_CODE_LOGIC, "File error")
          }
        }
    }

    /**
     * Each call reads the next blockSize bytes of the stream in order. position, computed as
     * blockSize * blockIndex + bytesToSkip, is used only for the end check and the progress.
     * Blocks of 1024 at index 3 in a 10240-byte file give position 3072 and progress 30.
     */
    override fun handleBDXQuery(
      nodeId: Long,
      blockSize: Int,
      blockIndex: Long,
      bytesToSkip: Long
    ): OTAProviderDelegate.BDXData {
        Log.d(TAG, "handleBDXQuery, $nodeId, $blockSize, $blockIndex, $bytesToSkip")
        // A query for another node, or after the OTA has ended, gets a null block marked as the
        // end.
        if (!isUpdating || nodeId != this.nodeId) return OTAProviderDelegate.BDXData(null, true)
        val inputStream = bufferedInputStream
        if (inputStream == null) {
          otaProgress(nodeId, 100)
          return OTAProviderDelegate.BDXData(ByteArray(0), true)
        }
      val position = blockSize * blockIndex + bytesToSkip
      val buffer = ByteArray(blockSize)
      val len = inputStream.read(buffer)
      // A negative or short read marks the end, and the block is trimmed to the bytes actually
      // read.
      val block: ByteArray = if (len < 0) { //end of input
          ByteArray(0)
      } else if (len < blockSize) { //read block shorter than blocksize
          buffer.copyOf(len)
      } else {
          buffer.clone()
      }

      // fileSize was set together with the stream in handleBDXTransferSessionBegin, so it is
      // non-null whenever this point is reached.
      val isEof = len < blockSize || position >= fileSize!!

      val progress = (position*100 / fileSize!!).toInt()
      otaProgress(nodeId, if (isEof) 100 else progress)
      return OTAProviderDelegate.BDXData(block, isEof)
    }

    /**
     * Closes the streams for the matching node. A zero code only closes them, and success is
     * reported later by handleApplyUpdateRequest.
     */
    override fun handleBDXTransferSessionEnd(errorCode: Long, nodeId: Long) {
      Log.d(TAG, "handleBDXTransferSessionEnd, $errorCode, $nodeId")
        if (!isUpdating) return
        if (nodeId != this.nodeId) return
        inputStream?.close()
        bufferedInputStream?.close()
        inputStream = null
        bufferedInputStream = null
        if (errorCode != 0L) {
            otaError(nodeId, errorCode.toString(), "Handle BDX session end failed")
        }
    }

    /**
     * Only the node this delegate serves, while the OTA is running, is told to proceed; any other
     * request is told to discontinue. otaSuccess then ends the OTA and stops the provider on the
     * UI thread.
     */
    override fun handleApplyUpdateRequest(
      nodeId: Long,
      newVersion: Long
    ): OTAProviderDelegate.ApplyUpdateResponse {
      Log.d(TAG, "handleApplyUpdateRequest, $nodeId, $newVersion")
      if (!isUpdating || nodeId != this.nodeId)
        return OTAProviderDelegate.ApplyUpdateResponse(
          OTAProviderDelegate.ApplyUpdateActionEnum.Discontinue,
          0
        )
      otaSuccess(nodeId)
      return OTAProviderDelegate.ApplyUpdateResponse(
        OTAProviderDelegate.ApplyUpdateActionEnum.Proceed,
        0
      )
    }
  }
}
