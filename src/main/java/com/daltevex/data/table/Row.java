package com.daltevex.data.table;

/** One row of a layer's table. */
public interface Row {
}
