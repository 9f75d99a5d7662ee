package com.daltevex.color;

/** A colour scale a layer can be drawn with. */
public interface ColormapModel {
}
