/*
 * Tracks the lifecycle state of protected text views in a process-wide map keyed by instance id,
 * and logs each transition. Callers call create, then attach (which also activates), then toggle
 * activate, occlude and suspend, and finally detach and destroy, with noteRef recording the
 * current reference. The report method compares that map with a registry of overlay panes and with
 * the live view tree under a host view. The resulting counts and orphaned ids can be serialized to
 * JSON and written to a file.
 */
package org.evnevio.protectedtext

import android.util.Log
import android.view.View
import android.view.ViewGroup
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

object ProtectedViewLifecycle {
    /**
     * One mutable record per instance; the lifecycle calls change its fields in place, and view is
     * null when the record was first made by attach.
     */
    data class Snapshot(
        val instanceId: String,
        var viewId: String = "",
        var pane: String = "",
        var workId: String = "",
        var canonicalRef: String = "",
        var attached: Boolean = false,
        var active: Boolean = false,
        var occluded: Boolean = false,
        var view: View? = null,
    )

    data class Report(
        val totalLive: Int,
        val attached: Int,
        val active: Int,
        val sourceIds: List<String>,
        val commentaryIds: List<String>,
        val overlayContainerCount: Int,
        val managerPaneCount: Int,
        val hierarchyPaneCount: Int,
        val orphanedIds: List<String>,
    )

    /**
     * Shared by all callers; each lifecycle call looks up the record by instance id.
     */
    private val entries = ConcurrentHashMap<String, Snapshot>()

    fun newInstanceId(): String = UUID.randomUUID().toString()

    fun create(instanceId: String, view: View) {
        /**
         * Replaces any existing record for the same id, so all flags start false again.
         */
        entries[instanceId] = Snapshot(instanceId = instanceId, view = view)
        log("CREATE", entries[instanceId])
    }

    fun attach(instanceId: String, viewId: String, pane: String, workId: String) {
        // Without a prior create the record has no view, so the next report sweep removes it.
        val s = entries[instanceId] ?: Snapshot(instanceId)
        s.viewId = viewId
        s.pane = pane
        s.workId = workId
        s.attached = true
        entries[instanceId] = s
        log("ATTACH", s)
        // Attaching always ends in the active, non-occluded state.
        activate(instanceId)
    }

    fun activate(instanceId: String) {
        val s = entries[instanceId] ?: return
        s.active = true
        s.occluded = false
        log("ACTIVATE", s)
    }

    fun occlude(instanceId: String) {
        val s = entries[instanceId] ?: return
        s.occluded = true
        s.active = false
        log("OCCLUDE", s)
    }

    /**
     * Unlike occlude, this leaves the occluded flag unchanged.
     */
    fun suspend(instanceId: String) {
        val s = entries[instanceId] ?: return
        s.active = false
        log("SUSPEND", s)
    }

    /**
     * The only state change that is not logged.
     */
    fun noteRef(instanceId: String, canonicalRef: String) {
        val s = entries[instanceId] ?: return
        s.canonicalRef = canonicalRef
    }

    fun detach(instanceId: String) {
        val s = entries[instanceId] ?: return
        s.attached = false
        s.active = false
        log("DETACH", s)
    }

    fun destroy(instanceId: String) {
        // Logs even when the id was unknown; the log line then shows empty fields.
        val s = entries.remove(instanceId)
        log("DESTROY", s)
    }

    fun report(
        overlayPanes: Map<String, ProtectedWebView>,
        overlayContainer: View?,
        host: View?,
    ): Report {
        sweep()
        val snapshot = entries.values.toList()
        val registryIds = overlayPanes.values.map { it.instanceId }.toSet()
        val hierarchyViews = host?.let { collect(it) } ?: emptyList()
        val hierarchyIds = hierarchyViews.map { it.instanceId }.toSet()
        val snapshotIds = snapshot.map { it.instanceId }.toSet()
        // An id counts as orphaned when it is tracked here or found in the tree but is missing
        // from the pane registry. For example, tracked {a,b}, registry {a} and tree {a,c} give
        // [b,c], and the set union drops duplicates.
        val orphaned = (snapshotIds - registryIds) + (hierarchyIds - registryIds)
        // With a host the containers are counted by walking the tree. Without one, the count is 1
        // only if the given container has a parent.
        val containerCount = host?.let { countContainers(it) }
            ?: if (overlayContainer?.parent != null) 1 else 0
        return Report(
            totalLive = snapshot.size,
            attached = snapshot.count { it.attached && it.view?.parent != null },
            active = snapshot.count { it.active },
            sourceIds = snapshot.filter { it.pane == "source" }.map { it.instanceId },
            commentaryIds = snapshot.filter { it.pane == "commentary" }.map { it.instanceId },
            overlayContainerCount = containerCount,
            managerPaneCount = overlayPanes.size,
            hierarchyPaneCount = hierarchyViews.size,
            orphanedIds = orphaned.sorted(),
        )
    }

    fun toJson(report: Report): JSONObject {
        fun ids(list: List<String>) = JSONArray().apply { list.forEach { put(it) } }
        return JSONObject()
            .put("totalLive", report.totalLive)
            .put("attached", report.attached)
            .put("active", report.active)
            .put("sourceIds", ids(report.sourceIds))
            .put("commentaryIds", ids(report.commentaryIds))
            .put("overlayContainerCount", report.overlayContainerCount)
            .put("managerPaneCount", report.managerPaneCount)
            .put("hierarchyPaneCount", report.hierarchyPaneCount)
            .put("orphanedIds", ids(report.orphanedIds))
    }

    fun persist(report: Report, dir: File?) {
        // With no directory nothing is written, and write exceptions are swallowed. Each call
        // overwrites the file with JSON indented by 2 spaces.
        if (dir == null) return
        try {
            File(dir, "shiurim-protected-views.json").writeText(toJson(report).toString(2))
        } catch (e: Exception) {
            // write failures are ignored
        }
    }

    private fun log(event: String, s: Snapshot?) {
        Log.d(
            "ProtectedText",
            "$event: protectedView id=${s?.instanceId ?: ""} pane=${s?.pane ?: ""} workId=${s?.workId ?: ""} viewId=${s?.viewId ?: ""} ref=${s?.canonicalRef ?: ""}"
        )
    }

    private fun sweep() {
        entries.entries.removeIf { it.value.view == null }
    }

    /**
     * Walks the tree depth-first, including the root, and still descends into a matching view if
     * it is a ViewGroup.
     */
    private fun collect(root: View): MutableList<ProtectedWebView> {
        val out = mutableListOf<ProtectedWebView>()
        if (root is ProtectedWebView) out.add(root)
        if (root is ViewGroup) {
            for (i in 0 until root.childCount) out.addAll(collect(root.getChildAt(i)))
        }
        return out
    }

    private fun countContainers(root: View): Int {
        // Nested containers are counted too, so the result can exceed 1.
        var t = if (root is ProtectedOverlayContainer) 1 else 0
        if (root is ViewGroup) {
            for (i in 0 until root.childCount) t += countContainers(root.getChildAt(i))
        }
        return t
    }
}
