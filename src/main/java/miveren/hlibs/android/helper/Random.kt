/*
 * Makes strings of the given length from the 62 ASCII letters and digits, each drawn by one shared
 * SecureRandom.
 */
package miveren.hlibs.android.helper

import java.security.SecureRandom

object Random {
    private const val CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
    private val random = SecureRandom()

    fun getRandomString(length: Int): String {
        val builder = StringBuilder(length)
        repeat(length) { builder.append(CHARS[random.nextInt(CHARS.length)]) }
        return builder.toString()
    }
}
