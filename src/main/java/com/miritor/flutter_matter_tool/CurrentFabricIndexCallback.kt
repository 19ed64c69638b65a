/*
 * Answers a Flutter call with the fabric indexes known to the device, ordered so the current
 * fabric comes last. Once the current fabric index is read, it reads the Fabrics attribute of the
 * same OperationalCredentials cluster. It then drops the entry matching the current index and
 * appends that index at the end before replying through the plugin. A failure in either read
 * answers as a logic error carrying the exception message.
 */
package com.miritor.flutter_matter_tool

import android.util.Log
import chip.devicecontroller.ChipClusters
import chip.devicecontroller.ChipStructs
import io.flutter.plugin.common.MethodChannel

class CurrentFabricIndexCallback(
    private val cluster: ChipClusters.OperationalCredentialsCluster,
    private val plugin: FlutterMatterToolPlugin,
    private val result: MethodChannel.Result
) :
    ChipClusters.IntegerAttributeCallback {
  override fun onSuccess(value: Int) {
    Log.d("FlutterMatterToolPlugin", "read current fabric index success, current index: $value")
    cluster.readFabricsAttributeWithFabricFilter(object :
        ChipClusters.OperationalCredentialsCluster.FabricsAttributeCallback {
      override fun onSuccess(valueList: MutableList<ChipStructs.OperationalCredentialsClusterFabricDescriptorStruct>?) {
        val fabricList: MutableList<Int> = ArrayList()
        if (valueList != null) {
          Log.d("FlutterMatterToolPlugin", "all fabric count: " + valueList.size)
          // The current fabric is appended at the end of the list
          for (fabric in valueList) {
            val fabricValue = fabric.fabricIndex
            if (fabricValue!! != value) {
              fabricList.add(fabricValue)
            } else {
              Log.d(
                  "FlutterMatterToolPlugin",
                  "current fabric index: " + fabricValue + " skip, leave it to the last."
              )
            }
          }
          // The current index is appended even when no descriptor matched it. For example, fabrics
          // 1, 2, 3 with current index 2 give [1, 3, 2]. A null list replies with an empty list.
          fabricList.add(value)
        }
        plugin.resultSuccess(result, fabricList)
      }

      override fun onError(ex: Exception?) {
        plugin.resultLogicError(result, ex?.message)
      }

    }, false)
  }

  override fun onError(ex: Exception?) {
    Log.d("FlutterMatterToolPlugin", "read current fabric index failed: " + ex?.message)
    plugin.resultLogicError(result, ex?.message)
  }
}
