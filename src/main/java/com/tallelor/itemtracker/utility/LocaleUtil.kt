/*
 * Maps the device's default language to one of eight supported codes, falling back to "en".
 */
package com.tallelor.itemtracker.utility

import java.util.Locale

object LocaleUtil {
    fun getLanguageStringForLocale(): String {
        val frString = Locale.FRENCH.language
        val deString = Locale.GERMAN.language
        val jpString = Locale.JAPANESE.language
        val systemLangString = Locale.getDefault().language

        // For example, Spanish (Mexico) has language "es" and yields "es", while Italian matches
        // no branch and yields "en".
        return when {
            systemLangString == frString -> "fr"
            systemLangString == deString -> "de"
            systemLangString == jpString -> "ja"
            systemLangString == "es" -> "es"
            systemLangString == "ru" -> "ru"
            systemLangString == "pt" -> "pt"
            systemLangString == "ko" -> "ko"
            else -> "en"
        }
    }
}
