package com.daltevex.colormap;

/** Maps a column's values to colours. */
public interface ColorMap {
}
