/*
 * Pure string parsing of trid forms, with no state; @JvmStatic lets Java callers use both
 * functions as static methods.
 */
package com.pritanor.android.utils.push.trid

import android.util.Pair

/**
 * Reads the transaction id forms notifications arrive with: "AR"/"IR" copies carry the original
 * trid after their two-letter prefix (and an optional dash), e.g. "AR-t1"; the trid-with-campaign
 * form joins the trid and the campaign with '|', e.g. "t1|c9".
 */
object TridParser {
    /**
     * Needs at least two characters, or substring throws. Only one leading dash goes, e.g.
     * "IR--t1" gives "-t1".
     */
    @JvmStatic
    fun extractTrid(id: String): String = id.substring(2).removePrefix("-")

    /**
     * Gives (true, trid) for the trid-with-campaign form and (false, id) for any other id.
     */
    @JvmStatic
    fun parseTridPair(id: String): Pair<Boolean, String> {
        val separator = id.indexOf('|')
        // separator > 0 rejects a leading '|', so "|c9" gives (false, "|c9"). Only the first '|'
        // splits, e.g. "t1|c9|x" gives (true, "t1").
        return if (separator > 0) Pair(true, id.substring(0, separator)) else Pair(false, id)
    }
}
