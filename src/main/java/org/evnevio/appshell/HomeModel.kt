package org.evnevio.appshell

import com.getcapacitor.JSObject
import org.json.JSONArray

/**
 * Typed model of the home snapshot: the date pill title, the selected date
 * (null when none), whether that date is today, the study buttons and the
 * most recently used study id.
 */
data class HomeModel(
    val dateTitle: String,
    val selectedDate: String?,
    val isToday: Boolean,
    val buttons: List<HomeButtonModel>,
    val mostRecentlyUsedStudyId: String?,
) {
    /**
     * Index of the row whose id equals [mostRecentlyUsedStudyId]. Falls back
     * to the first row (0) when the id is null or no row matches.
     */
    val leaderIndex: Int
        get() {
            val id = mostRecentlyUsedStudyId ?: return 0
            // Ids are matched against the sorted list, so the leader is a position in display
            // order.
            val index = buttons.indexOfFirst { it.id == id }
            return if (index >= 0) index else 0
        }

    companion object {
        val EMPTY = HomeModel(
            dateTitle = "",
            selectedDate = null,
            isToday = true,
            buttons = emptyList(),
            mostRecentlyUsedStudyId = null,
        )

        /**
         * Parse the raw `home` snapshot; buttons without an id or title are
         * skipped, and the rest are sorted by `order`.
         */
        fun from(obj: JSObject?): HomeModel {
            if (obj == null) return EMPTY
            val arr = obj.optJSONArray("buttons") ?: JSONArray()
            val buttons = buildList {
                for (i in 0 until arr.length()) {
                    val b = arr.optJSONObject(i) ?: continue
                    // optString returns an empty string for a missing key, so an empty value is
                    // treated as absent and the row is skipped.
                    val id = b.optString("id").takeIf { it.isNotEmpty() } ?: continue
                    val title = b.optString("title").takeIf { it.isNotEmpty() } ?: continue
                    add(
                        HomeButtonModel(
                            id = id,
                            title = title,
                            subtitle = b.optString("subtitle").let { if (it.isEmpty() || it == "null") null else it },
                            enabled = b.optBoolean("enabled", true),
                            order = b.optInt("order", i),
                            accessibilityLabel = b.optString("accessibilityLabel").let { if (it.isEmpty() || it == "null") null else it },
                        )
                    )
                }
            }.sortedBy { it.order }
            // The same "null" text handling is used here, so leaderIndex falls back to row 0 and
            // doesn't look up a missing id.
            val mru = obj.optString("mostRecentlyUsedStudyId").let {
                if (it.isEmpty() || it == "null") null else it
            }
            val dateTitle = obj.optString("dateTitle")
            // No "null" check is done here, so the text "null" would be kept as a date.
            val selectedDate = obj.optString("selectedDate").takeIf { it.isNotEmpty() }
            val isToday = obj.optBoolean("isToday", true)
            return HomeModel(
                dateTitle = dateTitle,
                selectedDate = selectedDate,
                isToday = isToday,
                buttons = buttons,
                mostRecentlyUsedStudyId = mru,
            )
        }
    }
}
