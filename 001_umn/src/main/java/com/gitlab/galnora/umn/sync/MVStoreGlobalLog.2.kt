/*
 * Stores a value at the first free key after the map's last key.
 */
package com.gitlab.galnora.umn.sync

import org.h2.mvstore.MVMap

fun <V> MVMap<Long, V>.append(value: V): Long {
    var last = lastKey() ?: -1L
    while (true) {
        last++
        if (putIfAbsent(last, value) == null) return last
    }
}
