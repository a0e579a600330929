package com.gitlab.galnora.umn.core

import kotlin.reflect.KClass

/**
 * Resolves document classes to type IDs and back. The type ID is stored along with each serialized
 * document, so that it can be read back as the right class. The library's caller provides the implementation.
 */
interface TypeToClassResolver {
    /**
     * Returns the type ID of documents of given [clazz].
     */
    fun toType(clazz: KClass<*>): Short

    /**
     * Returns the document class of given [type] ID.
     */
    fun toClass(type: Short): KClass<*>
}
