/*
 * Makes the document's own ID its index key and ignores the document itself.
 */
package com.gitlab.galnora.umn.core

import java.util.UUID

internal object IndexingUMNIndexDefCompanionSimpleClosure : ((UUID, Any) -> UUID) {
    override fun invoke(id: UUID, document: Any): UUID = id
}
