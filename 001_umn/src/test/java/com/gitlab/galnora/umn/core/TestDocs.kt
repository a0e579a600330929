package com.gitlab.galnora.umn.core

import java.io.Serializable
import kotlin.reflect.KClass

/** A document of the tests. */
data class Person(val name: String, val age: Int) : Serializable

/** A second document class, with tags to index. */
data class Note(val text: String, val tags: Set<String> = setOf()) : Serializable

/** Resolves the test document classes. */
object TestResolver : TypeToClassResolver {
    private val classes = listOf<KClass<*>>(Person::class, Note::class)
    override fun toType(clazz: KClass<*>): Short = classes.indexOf(clazz).also { require(it >= 0) { "$clazz" } }.toShort()
    override fun toClass(type: Short): KClass<*> = classes[type.toInt()]
}

fun newUMN(): MvstoreUMN = MvstoreUMN.inMemory(JavaDocumentSerializer, TestResolver)
