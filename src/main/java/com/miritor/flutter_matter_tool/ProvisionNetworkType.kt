/*
 * Maps the exact upper-case names to values; any other name, including null, gives null.
 */
package com.miritor.flutter_matter_tool

enum class ProvisionNetworkType {
    THREAD,
    WIFI;

    companion object {
        fun fromName(name: String?): ProvisionNetworkType? {
            return if (name == "THREAD") THREAD else if (name == "WIFI") WIFI else null
        }
    }
}
