/*
 * Orders bundles by the integer in their userData index entry, reading Int values directly and
 * parsing String values.
 */
package co.pelvibex.PelviBex.player.brightcove

import android.os.Bundle

object BundleIndexComparator : Comparator<Bundle> {
    override fun compare(a: Bundle, b: Bundle): Int {
        var aUserData = a.getBundle("userData")
        var index: Any? = aUserData?.get("index")
        // A missing userData or index, or a value of any other type, counts as 0, so a bundle with
        // index 2 sorts after one with no index.
        var aIndex = if (index is Int) {
            index
        }else {
            0
        }
        if(index is String){
            aIndex = index.toInt()
        }

        var bUserData = b.getBundle("userData")
        index = bUserData?.get("index")
        var bIndex = if (index is Int) {
            index
        }else {
            0
        }
        if(index is String){
            bIndex = index.toInt()
        }

        return aIndex.compareTo(bIndex)
    }
}
