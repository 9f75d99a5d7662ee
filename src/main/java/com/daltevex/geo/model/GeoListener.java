package com.daltevex.geo.model;

/** Told when a layer changes. */
public interface GeoListener {
}
