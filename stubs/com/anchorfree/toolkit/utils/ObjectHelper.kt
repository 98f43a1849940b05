// Stand-in for ObjectHelper of the maker's toolkit, which no registry serves: requireNonNull alone,
// handed on to java.util.Objects.
package com.anchorfree.toolkit.utils

import java.util.Objects

object ObjectHelper {
    @JvmStatic
    fun <T : Any> requireNonNull(value: T?): T = Objects.requireNonNull<T>(value)
}
