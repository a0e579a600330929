/*
 * Fetches a document by ID, read as the index's value type, and pairs it with that ID, giving null
 * if the lookup finds nothing.
 */
package com.gitlab.galnora.umn.core

import java.util.UUID

internal class IndexingUMNIndexImplGetSequenceOfDocsClosure(private val impl: IndexingUMN.IndexImpl) : ((UUID) -> Pair<UUID, Any>?) {
    override fun invoke(id: UUID): Pair<UUID, Any>? = impl.indexingUMN.delegate.find(id, impl.def.valueType)?.let { id to it }
}
