/*
 * Keeps a lazily created single instance behind double-checked locking, so concurrent first calls
 * still build only one.
 */
package com.miritor.flutter_matter_tool

/**
 * Holds one instance, which creator makes on first use from the argument of that first call.
 * Later calls return the same instance whatever their argument.
 */
open class ChipClientHoler<T, A>(private val creator: (A) -> T) {
    @Volatile
    private var instance: T? = null

    fun getInstance(arg: A): T {
        return instance ?: synchronized(this) {
            // The second check inside the lock stops a thread that lost the race from calling
            // creator again.
            instance ?: creator(arg).also { instance = it }
        }
    }
}
