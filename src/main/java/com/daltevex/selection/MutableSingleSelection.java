package com.daltevex.selection;

/** A changeable choice of at most one item of type T. */
public interface MutableSingleSelection<T> {
}
