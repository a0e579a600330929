/*
 * Steps from one id to the next lower key by calling lowerKey on impl.indexStore, returning null
 * when there is no such key.
 */
package com.gitlab.galnora.umn.core

internal class IndexingUMNIndexImplGetDescSequenceOfAllDocIDsClosure(private val impl: IndexingUMN.IndexImpl) : ((Comparable<*>) -> Comparable<*>?) {
    override fun invoke(id: Comparable<*>): Comparable<*>? = impl.indexStore.lowerKey(id)
}
