/*
 * Looks up a key in the index store and returns its UUID array as found, or null if the store
 * returns null.
 */
package com.gitlab.galnora.umn.core

import java.util.UUID

internal class IndexingUMNIndexImplGetDescSequenceOfIDsClosure(private val impl: IndexingUMN.IndexImpl) : ((Comparable<*>) -> Array<UUID>?) {
    override fun invoke(key: Comparable<*>): Array<UUID>? = impl.indexStore.find(key) as Array<UUID>?
}
