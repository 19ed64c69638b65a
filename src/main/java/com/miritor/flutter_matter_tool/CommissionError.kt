package com.miritor.flutter_matter_tool

/**
 * A failed pairing or commissioning step; code is the controller's error code as text.
 */
class CommissionError(val code: String, message: String) : Exception(message)
