/*
 * Computes a SHA-256 hex digest of a device address combined with a secret from the native
 * library. getComputedHash checks the address format, reverses its colon-separated octets, appends
 * the secret after decoding it from hex, parses that text as hex bytes and hashes them. The native
 * library loads on first use of the object, before the JNI call.
 */
package com.tallelor.utility.security

import android.content.ContentValues.TAG
import com.tallelor.common.Log
import com.tallelor.trackr.TrackrItem

import java.io.UnsupportedEncodingException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object SecurityUtils {

    init {
        // Must run before invokeSpotStringFromJni, which is bound to this library.
        System.loadLibrary("native-lib")
    }

    fun getComputedHash(deviceAddress: String): String? {
        val formatPattern = TrackrItem.PATTERN_BLUETOOTH_ID
        // Returns null rather than throwing, so callers must handle a missing hash.
        if (!formatPattern.matcher(deviceAddress).matches()) {
            Log.w(TAG, "getComputedHash() failed: unable to compute hash for invalid address format: $deviceAddress")
            return null
        }

        val sharedSecret = SecurityUtils.convertHexToString(invokeSpotStringFromJni())

        val splitStr = deviceAddress.trim { it <= ' ' }.split(":".toRegex())
        val sb = StringBuilder()
        // Trailing empty pieces are dropped, then the order is reversed, so "aa:bb:cc:dd:ee:ff"
        // becomes "FFEEDDCCBBAA".
        for (s in splitStr.dropLastWhile{it.isEmpty()}.toTypedArray().reversed().toTypedArray()) {
            sb.append(s.toUpperCase())
        }
        val bsnWithoutColons = sb.toString()

        // Stays null if hashing throws; those exceptions are logged, not rethrown.
        var localHash: String? = null
        try {
            localHash = SecurityUtils.computeHashFromHexString(bsnWithoutColons, sharedSecret)
        } catch (e: NoSuchAlgorithmException) {
            Log.w(TAG, "unable to compute hash", e)
        } catch (e: UnsupportedEncodingException) {
            Log.w(TAG, "unable to compute hash", e)
        }

        return localHash
    }

    @Throws(NoSuchAlgorithmException::class, UnsupportedEncodingException::class)
    private fun computeHashFromHexString(address: String,
                                         sharedSecret: String): String {

        // Every two hex digits become one byte, so a 12-digit address yields 6 bytes ahead of the
        // secret's bytes.
        val valueToHash = hexStringToByteArray(address + sharedSecret)

        val md = MessageDigest.getInstance("SHA-256")
        md.reset()
        val hash = md.digest(valueToHash)
        // Each byte is offset by 0x100 and the leading hex digit is dropped
        val formatted = StringBuilder()
        for (b in hash) {
            formatted.append((b + 0x100).toString(16).substring(1)) // important to take substring
        }
        return formatted.toString()
    }

    private external fun invokeSpotStringFromJni(): String

    fun hexStringToByteArray(s: String): ByteArray {
        val len = s.length
        val data = ByteArray(len / 2)
        var i = 0
        while (i < len) {
            // The high digit is shifted four bits, so "3f" becomes 3*16+15 = 63.
            data[i / 2] = ((Character.digit(s[i], 16) shl 4) + Character.digit(s[i + 1], 16)).toByte()
            i += 2
        }
        return data
    }

    fun convertStringToHex(str: String): String {
        val chars = str.toCharArray()
        val hex = StringBuilder()
        for (chr in chars) {
            // Each character's code is written in hex, so 'A' gives "41".
            hex.append(Integer.toHexString(chr.toInt()))
        }
        return hex.toString()
    }

    fun convertHexToString(hex: String): String {
        val sb = StringBuilder()
        var i = 0
        // Reads two digits per step, so "4142" decodes to "AB".
        while (i < hex.length - 1) {
            val output = hex.substring(i, i + 2)
            val decimal = Integer.parseInt(output, 16)
            sb.append(decimal.toChar())
            i += 2
        }
        return sb.toString()
    }

}
