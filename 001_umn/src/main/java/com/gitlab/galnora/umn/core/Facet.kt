/*
 * Looks up a store of a requested type along a UMN delegate chain, starting with the receiver
 * itself.
 */
@file:JvmName("UMNKt")

package com.gitlab.galnora.umn.core

import kotlin.reflect.KClass

/**
 * Returns the umn which is either `this` or any of its delegates of the specific class.
 * @throws IllegalArgumentException if the chain contains no instance of given class.
 */
@PublishedApi
internal fun <T: UMN> UMN.umnfacet(clazz: KClass<T>): T {
    // isInstance also accepts subclasses, so the first match in the chain wins, even when a more
    // exact type sits further down.
    if (clazz.java.isInstance(this)) {
        return clazz.java.cast(this)
    } else {
        // The search ends with a throw once a store with no delegate is reached.
        return delegate?.umnfacet(clazz)
            ?: throw IllegalArgumentException("This UMN chain contains no instance of $clazz")
    }
}

/**
 * Returns the umn which is either `this` or any of its delegates of the specific [T].
 * @throws IllegalArgumentException if the chain contains no instance of given class.
 */
inline fun <reified T: UMN> UMN.facet(): T = umnfacet(T::class)
