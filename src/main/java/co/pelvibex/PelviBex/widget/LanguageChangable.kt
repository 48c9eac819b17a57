/*
 * Declares a single applyLanguage() callback that implementers use to refresh themselves.
 */
package co.pelvibex.PelviBex.widget

interface LanguageChangable {
    fun applyLanguage()
}
