/*
 * Keeps one shape per row in column 0 of a one-column table. It answers the GeoModel calls that
 * the cartogram and its tests use: row count, geometry, bounds, table and selection. The other
 * members return null. Rows may hold null or non-polygon shapes, which the tests use to check that
 * such rows are skipped.
 */
package com.daltevex.cartogram;

import com.daltevex.color.ColormapModel;
import com.daltevex.data.table.Row;
import com.daltevex.data.table.column.Column;
import com.daltevex.filter.MutableFilter;
import com.daltevex.geo.model.GeoModel;
import com.daltevex.selection.MutableSelection;
import com.daltevex.selection.MutableSingleSelection;
import com.daltevex.util.range.MBoundedRangeModel;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;

import java.awt.geom.Rectangle2D;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

/** The caller's part: a source layer whose table holds one shape a row, in column 0. */
class TableGeoModel implements GeoModel {
    static final GeometryFactory FACTORY = new GeometryFactory();

    /**
     * Starts with zero rows and one column; the constructor adds the rows.
     */
    final DefaultTableModel table = new DefaultTableModel(0, 1);
    /**
     * One selection for the layer's whole lifetime, so tests can check that derived layers hand
     * back this same object.
     */
    final MutableSelection<Row> selection = new MutableSelection<Row>() { };

    TableGeoModel(Geometry... shapes) {
        for (Geometry shape : shapes) {
            table.addRow(new Object[] {shape});
        }
    }

    /**
     * Envelope takes the x bounds before the y bounds, hence the reordering; the factory turns it
     * into a rectangle.
     */
    static Geometry box(double minx, double miny, double maxx, double maxy) {
        return FACTORY.toGeometry(new Envelope(minx, maxx, miny, maxy));
    }

    public Rectangle2D getBounds() {
        final Envelope envelope = new Envelope();
        // Grows an envelope over every non-null shape, so rows without a shape don't affect the
        // bounds.
        for (int row = 0; row < getRowCount(); row++) {
            if (getGeometry(row) != null) {
                envelope.expandToInclude(getGeometry(row).getEnvelopeInternal());
            }
        }
        return new Rectangle2D.Double(envelope.getMinX(), envelope.getMinY(), envelope.getWidth(), envelope.getHeight());
    }

    public int getRowCount() {
        return table.getRowCount();
    }

    public Geometry getGeometry(int row) {
        // Casts whatever column 0 holds; a null row gives null.
        return (Geometry) table.getValueAt(row, 0);
    }

    public TableModel getTableModel() {
        return table;
    }

    public int getColumnCount() {
        return table.getColumnCount();
    }

    public Row getRow(int i) {
        return null;
    }

    public Column getColumn(int i) {
        return null;
    }

    public MutableSingleSelection<Column> getColorColumn() {
        return null;
    }

    public MBoundedRangeModel getColorRangeModel(Column column) {
        return null;
    }

    public MutableSingleSelection<ColormapModel> getColormap() {
        return null;
    }

    public MutableSingleSelection<Row> getProbing() {
        return null;
    }

    public MutableSelection<Row> getSelection() {
        return selection;
    }

    public MutableFilter<Row> getFilter() {
        return null;
    }
}
