package i18n

object Localization {
    /** The app ships no translations, so a text stays as it is. */
    fun translate(text: String) = text
}
