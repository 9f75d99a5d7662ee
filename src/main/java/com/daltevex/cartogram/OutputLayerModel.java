/*
 * Holds a copy of each source polygon after the coordinate filter from engine.transf() has been
 * applied, keeping one list entry per row so indices line up with the source table. Rows whose
 * geometry is null, or is neither a Polygon nor a MultiPolygon, are kept as null entries. Like the
 * input layer, it takes table data, selection, probing, filter and colormap from the source, and
 * owns only the geometries and their bounds. updateBounds recomputes those bounds after any
 * in-place transform, and the InputLayerModel passed in is kept and returned by getInputMap.
 */
package com.daltevex.cartogram;

import com.daltevex.color.ColormapModel;
import com.daltevex.colormap.ColorMap;
import com.daltevex.data.table.Row;
import com.daltevex.data.table.column.Column;
import com.daltevex.filter.MutableFilter;
import com.daltevex.geo.model.GeoListener;
import com.daltevex.geo.model.GeoModel;
import com.daltevex.selection.MutableSelection;
import com.daltevex.selection.MutableSingleSelection;
import com.daltevex.util.range.MBoundedRangeModel;
import com.vividsolutions.jts.geom.CoordinateFilter;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Polygon;

import java.awt.Image;
import java.awt.geom.Rectangle2D;
import java.util.LinkedList;

import javax.swing.table.TableModel;

public class OutputLayerModel implements GeoModel {
    /**
     * One entry per row in transformed coordinates; null for rows without a usable polygon.
     */
    private final LinkedList<Geometry> geometries;
    private Rectangle2D.Double bounds;
    private GeoModel source;
    /**
     * Only stored and returned; the constructor reads its row count and nothing else from it.
     */
    private InputLayerModel inputMap;

    public OutputLayerModel(GeoModel geoModel, InputLayerModel inputGeoModel, Engine engine) {
        this.source = geoModel;
        this.inputMap = inputGeoModel;
        geometries = new LinkedList<Geometry>();

        bounds = null;

        // Fetched once and applied to every row in turn.
        CoordinateFilter transf = engine.transf();

        // Loops over the input layer's row count but reads geometries from geoModel, so the filter
        // gets each clone in the source's own coordinates, not in grid units.
        for (int i = 0; i < inputGeoModel.getRowCount(); i++) {
            Geometry geometry = geoModel.getGeometry(i);
            if (geometry != null) {
                // Cloning keeps the filter from rewriting the source's geometry.
                geometry = (Geometry) geometry.clone();

                geometry.apply(transf);
                // Invalidates the envelope JTS cached before the transform, so addPolygon measures
                // the moved shape.
                geometry.geometryChanged();

                // Polygon is tested first; the branches differ only in which addPolygon overload
                // takes the shape.
                if (geometry instanceof Polygon) {
                    addPolygon((Polygon) geometry);
                } else if (geometry instanceof MultiPolygon) {
                    addPolygon((MultiPolygon) geometry);
                } else {
                    // Other shapes get a null row, as in the input layer.
                    addPolygon((Polygon) null);
                }
            } else {
                // A null row stays in the list to keep indices aligned with the source.
                addPolygon((Polygon) null);
            }
        }
        // Recomputes the envelope from the complete list.
        updateBounds();
    }

    public String getName() {
        return "Output";
    }

    public InputLayerModel getInputMap() {
        return inputMap;
    }

    /**
     * Grows bounds to the envelope corners, or creates them from the first non-null polygon; nulls
     * are appended without touching bounds.
     */
    public void addPolygon(Polygon polygon) {
        if (polygon != null) {
            final Envelope envelope = polygon.getEnvelopeInternal();
            if (bounds != null) {
                bounds.add(envelope.getMinX(), envelope.getMinY());
                bounds.add(envelope.getMaxX(), envelope.getMaxY());
            } else {
                bounds = new Rectangle2D.Double(envelope.getMinX(), envelope.getMinY(), envelope.getWidth(), envelope.getHeight());
            }
        }
        geometries.add(polygon);
    }

    public void addPolygon(MultiPolygon polygon) {
        if (polygon != null) {
            final Envelope envelope = polygon.getEnvelopeInternal();
            if (bounds != null) {
                bounds.add(envelope.getMinX(), envelope.getMinY());
                bounds.add(envelope.getMaxX(), envelope.getMaxY());
            } else {
                bounds = new Rectangle2D.Double(envelope.getMinX(), envelope.getMinY(), envelope.getWidth(), envelope.getHeight());
            }
        }
        geometries.add(polygon);
    }

    public Image getImage(int row) {
        return null;
    }

    public MutableSingleSelection<Column> getImageColumn() {
        return null;
    }


    /**
     * Resets bounds and rebuilds them from every non-null row, leaving null when there are none;
     * used after in-place transforms that may shrink the envelope.
     */
    private void updateBounds() {
        bounds = null;

        for (int i = 0; i < getRowCount(); i++) {
            final Geometry geometry = getGeometry(i);
            if (geometry != null) {
                final Envelope envelopeInternal = geometry.getEnvelopeInternal();
                if (bounds != null) {
                    bounds.add(envelopeInternal.getMinX(), envelopeInternal.getMinY());
                    bounds.add(envelopeInternal.getMaxX(), envelopeInternal.getMaxY());
                } else {
                    bounds = new Rectangle2D.Double(envelopeInternal.getMinX(), envelopeInternal.getMinY(), envelopeInternal.getWidth(), envelopeInternal.getHeight());
                }
            }
        }
    }

    /**
     * Returns the live rectangle held in the field.
     */
    public Rectangle2D.Double getBounds() {
        return bounds;
    }

    public Geometry getGeometry(int row) {
        return geometries.get(row);
    }

    /**
     * Size of the geometry list, fixed at construction to the input layer's row count.
     */
    public int getGeometryCount() {
        return geometries.size();
    }

    public TableModel getTableModel() {
        return source.getTableModel();
    }

    public void setGeometryColumn(int i) {
    }

    public int getColumnCount() {
        return source.getColumnCount();
    }

    /**
     * Comes from the source, while getGeometryCount counts this layer's list; the loops in both
     * apply methods use this value to index the list.
     */
    public int getRowCount() {
        return source.getRowCount();
    }

    public Row getRow(int i) {
        return source.getRow(i);
    }

    public Column findColumn(String s) {
        throw new UnsupportedOperationException();
    }

    public Column getColumn(int i) {
        return source.getColumn(i);
    }

    public MutableSingleSelection<Column> getColorColumn() {
        return source.getColorColumn();
    }

    public MutableSingleSelection<Column> getSizeColumn() {
        return source.getColorColumn();
    }

    public MutableSingleSelection<Column> getLabelColumn() {
        return null;
    }

    public MBoundedRangeModel getColorRangeModel(Column column) {
        return source.getColorRangeModel(column);
    }

    public ColorMap getColormap(Column column) {
        return null;
    }

    public void setColormap(Column column, ColorMap colormap) {
    }

    public MutableSingleSelection<ColormapModel> getColormap() {
        return source.getColormap();
    }

    public MutableSingleSelection<Row> getProbing() {
        return source.getProbing();
    }

    public MutableSelection<Row> getSelection() {
        return source.getSelection();
    }

    public MutableFilter<Row> getFilter() {
        return source.getFilter();
    }

    public void apply(int column, CoordinateFilter filter){
        for (int row = 0; row < getRowCount(); row++) {
            // The table belongs to the source, so this changes the source's geometries in place
            // before bounds are recomputed from this layer's list.
            final Geometry geometry = (Geometry) getTableModel().getValueAt(row, column);
            if (geometry != null) {
                geometry.apply(filter);
                geometry.geometryChanged();
            }
        }
        updateBounds();
    }

    /**
     * Moves this layer's geometries in place, resetting each cached envelope, then rebuilds
     * bounds.
     */
    public void apply(CoordinateFilter filter){
        for (int row = 0; row < getRowCount(); row++) {
            final Geometry geometry = getGeometry(row);
            if (geometry != null) {
                geometry.apply(filter);
                geometry.geometryChanged();
            }
        }
        updateBounds();
    }

    public void addListener(GeoListener geoListener) {

    }

    public void removeListener(GeoListener geoListener) {

    }

}
