/*
 * A layer's rows paired with shapes, plus the colouring, selection, probing and filter state drawn
 * over them. The cartogram reads only the row count, each row's geometry and the bounds. The table
 * and selection are passed through so that an output layer can share them.
 */
package com.daltevex.geo.model;

import com.daltevex.color.ColormapModel;
import com.daltevex.data.table.Row;
import com.daltevex.data.table.column.Column;
import com.daltevex.filter.MutableFilter;
import com.daltevex.selection.MutableSelection;
import com.daltevex.selection.MutableSingleSelection;
import com.daltevex.util.range.MBoundedRangeModel;
import com.vividsolutions.jts.geom.Geometry;

import java.awt.geom.Rectangle2D;

import javax.swing.table.TableModel;

/**
 * A map layer: a table whose rows each carry a geometry, with the colouring, selection, probing
 * and filter shown over it.
 */
public interface GeoModel {
    Rectangle2D getBounds();

    int getRowCount();

    /**
     * May be null for a row without a shape.
     */
    Geometry getGeometry(int row);

    TableModel getTableModel();

    int getColumnCount();

    Row getRow(int i);

    Column getColumn(int i);

    MutableSingleSelection<Column> getColorColumn();

    MBoundedRangeModel getColorRangeModel(Column column);

    MutableSingleSelection<ColormapModel> getColormap();

    MutableSingleSelection<Row> getProbing();

    MutableSelection<Row> getSelection();

    MutableFilter<Row> getFilter();
}
