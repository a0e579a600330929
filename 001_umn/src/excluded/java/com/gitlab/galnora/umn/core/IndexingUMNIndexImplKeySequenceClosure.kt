package com.gitlab.galnora.umn.core

/**
 * Reports whether key is present in impl.indexStore, through a call to containsKey.
 */
internal class IndexingUMNIndexImplKeySequenceClosure(private val impl: IndexingUMN.IndexImpl) : ((Comparable<*>) -> Boolean) {
    override fun invoke(it: Comparable<*>): Boolean = impl.indexStore.containsKey(it)
}
