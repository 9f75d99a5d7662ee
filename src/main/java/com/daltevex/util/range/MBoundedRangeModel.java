package com.daltevex.util.range;

/** The range of a column's values shown in colour. */
public interface MBoundedRangeModel {
}
