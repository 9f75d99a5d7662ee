package com.daltevex.filter;

/** The items of type T that are filtered out of view. */
public interface MutableFilter<T> {
}
