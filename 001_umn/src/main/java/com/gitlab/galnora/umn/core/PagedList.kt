/*
 * Presents a fixed-size read-only list whose elements are fetched a page at a time through
 * loadPage. Only the requested page and its two neighbours stay cached. Slots that the loader does
 * not fill yield dataMissingMarker, or an exception when there is no marker.
 */
package com.gitlab.galnora.umn.core

import kotlin.collections.AbstractList
import kotlin.collections.getOrNull
import kotlin.ranges.IntRange

/**
 * Buffers paged list data. Keeps only the current page and its neighbours in memory. Considers that the data won't
 * change in the data source, otherwise data might be missing.
 */
internal class PagedList<T> (
    override val size: Int,
    private val pageSize: Int,
    private val dataMissingMarker: T?,
    private val loadPage: (IntRange) -> List<T>
) : AbstractList<T>() {
    init {
        if (pageSize < 1) throw IllegalArgumentException("pageSize must be 1 or greater: $pageSize")
        if (size < 0) throw IllegalArgumentException("size must be 0 or greater: $size")
    }

    private val pages: MutableMap<Int, List<T?>> = mutableMapOf<Int, List<T?>>()

    override fun get(index: Int): T {
        if (index < 0 || index >= size) throw IndexOutOfBoundsException("$index is not in 0..<$size")
        // With pageSize 10, index 25 lies on page 2 at offset 5.
        val pageId: Int = index / pageSize
        // Pages other than the current page and its neighbours are evicted before loading, so at
        // most three pages are held.
        pages.keys.retainAll(setOf(pageId - 1, pageId, pageId + 1))
        val page: List<T?> = pages.getOrPut(pageId) {
            val start: Int = pageId * pageSize
            // Long arithmetic avoids Int overflow, and the last page is clipped: size 25 with
            // pageSize 10 loads page 2 as 20..24.
            val pageIndices: IntRange = start..minOf(size - 1L, start + pageSize - 1L).toInt()
            loadPage(pageIndices)
        }
        // A short page or a null element yields the marker.
        return page.getOrNull(index % pageSize) ?: dataMissingMarker
            ?: throw IndexOutOfBoundsException("$index: the source has shrunk since this list was created")
    }
}
