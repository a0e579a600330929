/*
 * Wraps a UUID array as a sequence in array order, so an empty array gives an empty sequence.
 */
package com.gitlab.galnora.umn.core

import java.util.UUID

internal object IndexingUMNIndexImplGetDescSequenceOfIDsClosure2 : ((Array<UUID>) -> Sequence<UUID>) {
    override fun invoke(it: Array<UUID>): Sequence<UUID> = it.asSequence()
}
