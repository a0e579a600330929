package com.gitlab.galnora.umn.core

import org.h2.mvstore.type.DataType
import org.h2.mvstore.type.ObjectDataType

/**
 * The key type of the index maps: stores and orders any index key, [CompositeKey] included. H2's
 * [ObjectDataType] does the work, comparing keys of one [Comparable] class through their `compareTo`.
 */
internal class CompositeKeyDataType : DataType by ObjectDataType()
