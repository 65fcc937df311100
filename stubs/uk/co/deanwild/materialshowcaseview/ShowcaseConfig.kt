// Replacement for a tutorial overlay library (not served), written from its callers.
package uk.co.deanwild.materialshowcaseview

class ShowcaseConfig {
    var delayMillis = 0L
    var contentColor = 0
    var dismissColor = 0
    /**
     * Unlike the library, the mask color defaults to transparent.
     */
    var mask = 0

    fun setDelay(delay: Long) { delayMillis = delay }
    fun setContentTextColor(color: Int) { contentColor = color }
    fun setDismissTextColor(color: Int) { dismissColor = color }
    fun setMaskColor(color: Int) { mask = color }
}
