package com.miritor.flutter_matter_tool

import android.app.Activity
import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.util.Log

import chip.devicecontroller.AttestationInfo
import chip.devicecontroller.ChipIdLookup
import chip.devicecontroller.DeviceAttestationDelegate
import chip.devicecontroller.OTAProviderDelegate
import chip.devicecontroller.model.ChipAttributePath
import chip.devicecontroller.model.ChipEventPath
import chip.devicecontroller.model.ChipPathId
import chip.devicecontroller.model.NodeState

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

import java.io.BufferedInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.Timer
import java.util.TimerTask
import matter.tlv.TlvReader

class FlutterMatterToolPlugin : FlutterPlugin,
    MethodChannel.MethodCallHandler, ActivityAware, PluginRegistry.ActivityResultListener,
    PluginRegistry.NewIntentListener, Application.ActivityLifecycleCallbacks {

  companion object {
    private const val TAG = "FlutterMatterToolPlugin"
  }

  private var applicationContext: Context? = null
  private var activity: Activity? = null
  private var isCommissioning = false
  private var waitTimer: Timer? = null
  private var isUpdating = false

  private fun pairSuccess(nodeId: Long, deviceName: String? = null) {
    runOnUIThread {
      // Checked on the UI thread so that a success arriving after commissioning ended is dropped
      // instead of reported.
      if (!isCommissioning) {
        return@runOnUIThread
      }
      onPairSuccess(nodeId, deviceName)
    }
  }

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
    // Runs after the result is sent, so isCommissioning and related state are still set while the
    // map is built.
    cleanForPair()
  }

  private fun startWaitTimer(message: String, nodeId: Long, delayInMillSeconds: Long = 120000) {
    activity?.runOnUiThread {
      // Cancels any earlier timer first, so at most one timeout is pending. If activity is null,
      // nothing is scheduled.
      stopWaitTimer()
      waitTimer = Timer()
      // reports a timeout error if the timer is not stopped in time
      waitTimer!!.schedule(object : TimerTask() {
        override fun run() {
          // TimerTask runs on the timer's own thread, hence the UI-thread hop. The default 120000
          // ms is two minutes.
          invokeMethodOnUiThread("onCommissioningError", mapOf(
            "code" to 8,
            "nodeId" to nodeId,
            "message" to message
          ))
        }
      }, delayInMillSeconds)
    }
  }

  private fun stopWaitTimer() {
    // Posted to the UI thread like startWaitTimer, so a stop and a start run in the order they
    // were called.
    activity?.runOnUiThread {
      Log.d(TAG, "stopWaitTimer")
      waitTimer?.cancel()
      waitTimer?.purge()
      waitTimer = null
    }
  }

  private fun makeThreadOperationalDataset(
    channel_: Int, panId_: Int, extendedPanId: ByteArray, masterKey:
    ByteArray
  ): ByteArray {
    // Builds a Thread operational dataset as type, length, value entries. Channel is type 0 with 3
    // bytes (page 0, then the channel big-endian), so channel 15 gives 00 03 00 00 0F.
    val channel = byteArrayOf(0x00, 0x03, 0x00, (channel_ shr 8).toByte(), channel_.toByte())
    // PAN ID is type 1 with 2 bytes big-endian, so 0x1234 gives 01 02 12 34.
    val pandId = byteArrayOf(0x01, 0x02, (panId_ shr 8).toByte(), panId_.toByte())
    // The length bytes are fixed at 8 and 16, so extendedPanId must be exactly 8 bytes and
    // masterKey exactly 16.
    val extPandId = byteArrayOf(0x02, 0x08) + extendedPanId
    val networkMasterKey = byteArrayOf(0x05, 0x10) + masterKey

    return channel + pandId + extPandId + networkMasterKey
  }

  private fun String.hexToByteArray(): ByteArray {
    // toUByte accepts "80".."ff", which toByte would reject; "ab" becomes 0xAB (-85 as Byte).
    // Non-hex text throws NumberFormatException.
    return chunked(2).map { it.toUByte(16).toByte() }.toByteArray()
  }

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
          val attributeStates = mutableMapOf<Any, Any>()
          cluster["attributeStates"] = attributeStates
          clusterState.attributeStates.forEach { (key, value) ->
            val keyValue = TlvReader(value.tlv).toAny()
            val attrubuteName = ChipIdLookup.attributeIdToName(clusterId, key)
            attributeStates[attrubuteName] = keyValue
          }
        }
        if (clusterState.eventStates != null) {
          val eventStates = mutableMapOf<Any, Any>()
          cluster["eventStates"] = eventStates
          clusterState.eventStates.forEach { (eventId, value) ->
            val eventState = mutableMapOf<Any, Any>()
            val eventName = ChipIdLookup.eventIdToName(clusterId, eventId)
            eventStates[eventName] = eventState
            Log.d(TAG, "eventId: $eventId eventStates：$value")
            // Each event in the list overwrites the same keys, so only the last event's fields
            // remain in the result.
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

  private fun getEventPaths(eventList: List<Map<String, Any?>>?): List<ChipEventPath> {
    val output: MutableList<ChipEventPath> = ArrayList()
    eventList?.forEach { map ->
      // map需要包含 Int endpoint、Long clusterId、Long eventId（键为 attributeId）
      val endpoint = map["endpoint"]
      val clusterId = map["clusterId"]
      val eventId = map["attributeId"]

      // Entries whose values do not have exactly these types are skipped without notice.
      if (endpoint is Int && clusterId is Long && eventId is Long) {
        output.add(
          ChipEventPath.newInstance(
            endpoint.toInt(),
            clusterId.toLong(),
            eventId.toLong(),
            true
          )
        )
      }
    }
    // With no usable entries, one all-wildcard path is used, which covers every endpoint, cluster
    // and event.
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
            // Going through toString accepts Int, Long or numeric strings. Other text throws
            // NumberFormatException. A missing key becomes a wildcard for that part only.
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

  private class EmptyAttestationDelegate : DeviceAttestationDelegate {
    override fun onDeviceAttestationCompleted(
      devicePtr: Long,
      attestationInfo: AttestationInfo?,
      errorCode: Long
    ) {
    }
  }

  inner class OTADelegate(
    private val nodeId: Long,
    private val endpoint: Int?,
    private val imagePath: String,
    private val softwareVersion: Int,
    private val softwareVersionString: String
  ) : OTAProviderDelegate {
    private var uri: Uri? = null
    private var fileSize: Long? = null
    private var inputStream: InputStream? = null
    private var bufferedInputStream: BufferedInputStream? = null

    private fun getInputStream(mUri: Uri?): InputStream? {
      return if (mUri == null) null else applicationContext!!.contentResolver.openInputStream(mUri)
    }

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

    override fun handleOTAQueryFailure(error: Int) {
      Log.d(TAG, "handleOTAQueryFailure, $error")
        if (!isUpdating) return
      otaError(nodeId, error.toString(), "Query image failed")
    }


    override fun handleBDXTransferSessionBegin(
      nodeId: Long,
      fileDesignator: String?,
      offset: Long
    ) {
      Log.d(TAG, "handleBDXTransferSessionBegin, $nodeId, $fileDesignator, $offset")
        if (!isUpdating) return
        if (fileDesignator != null) {
            stopWaitTimer()
          Log.d(TAG, "handleBDXTransferSessionBegin, $nodeId, $fileDesignator, $offset")
          try {
            val file = File(imagePath)
            // Comparing canonical paths means only the file at imagePath can be served, even if
            // the designator spells the path differently.
            if (File(fileDesignator).canonicalPath != file.canonicalPath) {
              throw IOException("Unexpected file designator: $fileDesignator")
            }
            // fileSize is set before the stream, so whenever bufferedInputStream is non-null,
            // fileSize is too. handleBDXQuery relies on this.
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
            otaError(nodeId, "-300", "File error")
          }
        }
    }

    override fun handleBDXQuery(
      nodeId: Long,
      blockSize: Int,
      blockIndex: Long,
      bytesToSkip: Long
    ): OTAProviderDelegate.BDXData {
        Log.d(TAG, "handleBDXQuery, $nodeId, $blockSize, $blockIndex, $bytesToSkip")
        if (!isUpdating || nodeId != this.nodeId) return OTAProviderDelegate.BDXData(null, true)
        val inputStream = bufferedInputStream
        // No open stream, for example because the designator was null or opening failed, ends the
        // transfer with an empty last block.
        if (inputStream == null) {
          otaProgress(nodeId, 100)
          return OTAProviderDelegate.BDXData(ByteArray(0), true)
        }
      // The stream is read in order and never seeks. position is only used for EOF and progress.
      // Example: blockSize 1024, blockIndex 3, bytesToSkip 0 gives 3072. With a 10240-byte file,
      // progress is 30.
      val position = blockSize * blockIndex + bytesToSkip
      val buffer = ByteArray(blockSize)
      val len = inputStream.read(buffer)
      val buffer2: ByteArray = if (len < 0) { //end of input
          ByteArray(0)
      } else if (len < blockSize) { //read block shorter than blocksize
          buffer.copyOf(len)
      } else {
          buffer.clone()
      }

      // A short read marks the last block, so a final partial block is sent with EOF set.
      val isEof = len < blockSize || position >= fileSize!!

      val progress = (position*100 / fileSize!!).toInt()
      otaProgress(nodeId, if (isEof) 100 else progress)
      return OTAProviderDelegate.BDXData(buffer2, isEof)
    }

    override fun handleBDXTransferSessionEnd(errorCode: Long, nodeId: Long) {
      Log.d(TAG, "handleBDXTransferSessionEnd, $errorCode, $nodeId")
        if (!isUpdating) return
        if (nodeId != this.nodeId) return
        // Closes both streams on every end, success or not, for this node only.
        inputStream?.close()
        bufferedInputStream?.close()
        inputStream = null
        bufferedInputStream = null
        if (errorCode != 0L) {
            otaError(nodeId, errorCode.toString(), "Handle BDX session end failed")
        }
    }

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
      // Success is reported when the device asks to apply the image, not after it has applied it.
      otaSuccess(nodeId)
      return OTAProviderDelegate.ApplyUpdateResponse(
        OTAProviderDelegate.ApplyUpdateActionEnum.Proceed,
        0
      )
    }
  }

}
