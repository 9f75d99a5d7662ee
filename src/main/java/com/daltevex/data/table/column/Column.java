package com.daltevex.data.table.column;

/** One column of a layer's table. */
public interface Column {
}
