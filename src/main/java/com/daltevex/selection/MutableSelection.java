package com.daltevex.selection;

/** A changeable set of selected items of type T. */
public interface MutableSelection<T> {
}
