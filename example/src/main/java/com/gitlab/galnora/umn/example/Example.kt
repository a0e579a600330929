/*
 * Syncs two replicas through the stand-in Proxy Server: books written on the first one are pulled
 * by the second one, whose index by author then finds them.
 */
package com.gitlab.galnora.umn.example

import com.gitlab.galnora.umn.core.For
import com.gitlab.galnora.umn.core.IndexingUMN
import com.gitlab.galnora.umn.core.JavaDocumentSerializer
import com.gitlab.galnora.umn.core.MvstoreUMN
import com.gitlab.galnora.umn.core.TypeToClassResolver
import com.gitlab.galnora.umn.core.facet
import com.gitlab.galnora.umn.proxyclient.ProxyClient
import com.gitlab.galnora.umn.proxyclient.destroy
import com.gitlab.galnora.umn.stubs.ProxyServerStandIn
import com.gitlab.galnora.umn.sync.MVStoreGlobalLog
import com.gitlab.galnora.umn.sync.SyncingUMN
import com.gitlab.galnora.umn.sync.syncing
import java.io.Serializable
import kotlin.reflect.KClass
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.h2.mvstore.MVStore

/**
 * The one document class of the example.
 */
data class Book(val title: String, val author: String) : Serializable

/**
 * Resolves [Book], the one document class, to type 1 and back.
 */
object BookResolver : TypeToClassResolver {
    override fun toType(clazz: KClass<*>): Short = if (clazz == Book::class) 1 else throw IllegalArgumentException("Unknown class $clazz")
    override fun toClass(type: Short): KClass<*> = if (type == 1.toShort()) Book::class else throw IllegalArgumentException("Unknown type $type")
}

private val byAuthor = IndexingUMN.IndexDef.simple("author", { book: Book -> setOf(book.author) }, Book::class)

/**
 * Opens a replica which syncs through the Proxy Server at [url]; its index sits under the Syncer, so
 * records pulled from the other replica are indexed too.
 */
private fun replica(http: OkHttpClient, url: HttpUrl): SyncingUMN =
    IndexingUMN(MvstoreUMN.inMemory(JavaDocumentSerializer, BookResolver), setOf(byAuthor))
        .syncing({ ProxyClient(http, Request.Builder().url(url), "reader", "secret") }, JavaDocumentSerializer, autoStart = true)

/**
 * Writes books on one replica, waits until the other one has them and prints what its index finds.
 */
fun main() {
    val globalLog = MVStoreGlobalLog(MVStore.open(null))
    globalLog.createOrUpdateUser("reader", "secret")
    val server = ProxyServerStandIn(globalLog)
    val url = server.start()
    val http = OkHttpClient()
    val first = replica(http, url)
    val second = replica(http, url)

    val ids = listOf(Book("Emma", "Austen"), Book("Dune", "Herbert"), Book("Persuasion", "Austen")).map { first.create(it) }
    while (!ids.all { second.exists(it) }) Thread.sleep(50)
    val found = second.facet<IndexingUMN>().getIndex(byAuthor).findAllDocs(For.Key("Austen"))
    println("The second replica has ${ids.size} books; by Austen: ${found.values.map { it.title }.sorted()}")

    first.close()
    second.close()
    server.close()
    globalLog.close()
    http.destroy()
}
