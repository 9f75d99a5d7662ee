/*
 * Builds a gridded copy of another GeoModel's polygons for cartogram computation. The constructor
 * sizes a power-of-two grid of about 2^totalBits square cells from the source's aspect ratio. It
 * widens the source bounds by expansion so the shapes sit inside a margin, then rescales every
 * polygon into cell units, where one unit is one cell. Each source row gets exactly one entry in
 * the geometry list, null when the row has no polygon, so list indices match source row indices.
 * Table data, rows, columns, selection, probing, filter and colormap come from the source, while
 * geometries and bounds come from the rescaled list.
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
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.CoordinateFilter;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Polygon;

import java.awt.Image;
import java.awt.geom.Rectangle2D;
import java.util.LinkedList;

import javax.swing.table.TableModel;

public class InputLayerModel implements GeoModel {
    /**
     * Factor by which the limiting extent of the source bounds is widened about its centre; 1.5
     * makes that side of the grid half again as wide as the data. It is read only in the
     * constructor, so changing it afterwards has no effect on a built model.
     */
    double expansion = 1.5;

    /**
     * Exponent of the intended total cell count, 2^18 = 262144 when the rounded log2 aspect ratio
     * is even; odd values lose a factor of two to int truncation.
     */
    double totalBits = 18.0;
    /**
     * One entry per source row, in row order and in grid-cell units; null entries stand for rows
     * without a polygon.
     */
    private final LinkedList<Geometry> geometries;
    /**
     * Envelope of the non-null geometries in grid units, null while there are none; it covers the
     * shapes, not the whole grid.
     */
    private Rectangle2D.Double bounds;
    private GeoModel source;

    /**
     * Grid size in cells on each axis; both are powers of two.
     */
    private final int cellCountX;
    private final int cellCountY;
    /**
     * Source units per cell; the constructor makes the two equal to within 0.1% so cells are
     * square.
     */
    private final double xStepsize;
    private final double yStepsize;
    /**
     * Grid extent in source coordinates, wider than the source bounds by the expansion margin.
     */
    private final double maxx;
    private final double maxy;
    private final double minx;
    private final double miny;

    public InputLayerModel(GeoModel geoModel) {
        this.source = geoModel;
        geometries = new LinkedList<Geometry>();

        bounds = null;

        final double x_max = geoModel.getBounds().getMaxX();
        final double y_max = geoModel.getBounds().getMaxY();
        final double x_min = geoModel.getBounds().getMinX();
        final double y_min = geoModel.getBounds().getMinY();

        double roundedLog2Ratio;

        // Width over height of the source bounds; it decides how the cells are split between the
        // two axes.
        final double ratio = (x_max - x_min) / (y_max - y_min);

        /* round log2 of the aspect ratio to the nearest integer */
        if (Math.ceil(Math.log(ratio)/Math.log(2.0)) +
                Math.floor(Math.log(ratio)/Math.log(2.0)) > 2.0 * Math.log(ratio)/Math.log(2.0)) {
            // x is nearer its floor when ceil + floor exceeds 2x; a value exactly halfway, or an
            // integer, falls through to ceil.
            roundedLog2Ratio = Math.floor(Math.log(ratio)/Math.log(2.0));
        } else {
            roundedLog2Ratio = Math.ceil(Math.log(ratio)/Math.log(2.0));
        }

        // Example: ratio 3 gives log2 1.585, rounded to 2, so 2^10 = 1024 by 2^8 = 256
        // cells. The int casts truncate, so roundedLog2Ratio 1 gives 512 by 256.
        cellCountX = (int) Math.pow(2.0, (int) (0.5 * (roundedLog2Ratio + totalBits)));
        cellCountY = (int) Math.pow(2.0, (int) (0.5 * (totalBits - roundedLog2Ratio)));

        /* create square area elements, expand box in direction whose factor is smaller */

        if ( (x_max - x_min) / cellCountX > (y_max - y_min) / cellCountY) {
            // This is the centre plus expansion times the half-width, so the limiting side grows
            // by the expansion factor while the other side is derived from it to keep cells
            // square.
            maxx = ( 0.5 * ( (1.0 + expansion) * x_max + (1.0 - expansion) * x_min ) );
            minx = ( 0.5 * ( (1.0 - expansion) * x_max + (1.0 + expansion) * x_min ) );
            maxy = ( 0.5 * (y_max + y_min + (maxx - minx) *  cellCountY / cellCountX ) );
            miny = ( 0.5 * (y_max + y_min - (maxx - minx) *  cellCountY / cellCountX ) );
        } else {
            maxy = ( 0.5 * ( (1.0 + expansion) * y_max + (1.0 - expansion) * y_min) );
            miny = ( 0.5 * ( (1.0 - expansion) * y_max + (1.0 + expansion) * y_min));
            maxx = ( 0.5 * (x_max + x_min + (maxy - miny) *  cellCountX / cellCountY ) );
            minx = ( 0.5 * (x_max + x_min - (maxy - miny) *  cellCountX / cellCountY ) );
        }

        xStepsize = (maxx - minx) / cellCountX;
        yStepsize = (maxy - miny) / cellCountY;

        // Catches floating-point drift in the derivation above; it only prints a warning and
        // construction continues.
        if (Math.abs(xStepsize /yStepsize-1) > .001){
            System.err.println("WARNING: Area elements are not square: " + xStepsize +" : " + yStepsize);
        }

        /* copy each shape, rescaled to grid cell units */
        for (int i = 0; i < geoModel.getRowCount(); i++) {
            Geometry shape = geoModel.getGeometry(i);
            if (shape instanceof MultiPolygon){
                // The transform runs on the clone rather than on the source's geometry.
                shape = (MultiPolygon) shape.clone();
                shape.apply(new CoordinateFilter() {
                    public void filter(Coordinate coordinate) {
                        // Maps minx to 0 and maxx to cellCountX; in the example above x = 150
                        // becomes (150 + 150) / 0.586 = 512, the grid centre.
                        coordinate.x = (coordinate.x-minx)/xStepsize;
                        coordinate.y = (coordinate.y-miny)/yStepsize;
                    }
                });
                // Clears the envelope JTS cached before the coordinates moved; without it
                // addPolygon would read the old envelope in source units.
                shape.geometryChanged();
                addPolygon((MultiPolygon) shape);
            } else if (shape instanceof Polygon){
                shape = (Polygon) shape.clone();
                shape.apply(new CoordinateFilter() {
                    public void filter(Coordinate coordinate) {
                        coordinate.x = (coordinate.x-minx)/xStepsize;
                        coordinate.y = (coordinate.y-miny)/yStepsize;
                    }
                });
                shape.geometryChanged();
                addPolygon((Polygon) shape);
            } else {
                if (shape != null) {
                    System.err.println("Unsupported geometry for " + shape.getClass());
                }
                // A null entry still takes up the row, so later rows stay aligned with the source.
                addPolygon((Polygon) null);
            }
        }
        // Recomputes from the final list, giving the same envelope that addPolygon built up step
        // by step.
        updateBounds();
    }

    public String getName() {
        return "Input";
    }

    /**
     * Extends bounds to the polygon's envelope corners, or starts bounds from it if none exist
     * yet; a null polygon is still appended as an empty row and leaves bounds alone.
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

    /**
     * Same bookkeeping as the Polygon overload, for multipolygons.
     */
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

    /**
     * Rebuilds bounds from scratch over every row, skipping nulls, and ends null when no row has a
     * geometry. It is needed after in-place transforms, which can shrink the envelope as well as
     * grow it, something the add-only updates in addPolygon cannot express.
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
     * Returns the field itself, so a caller that changes the rectangle changes this model's bounds
     * until the next updateBounds.
     */
    public Rectangle2D.Double getBounds() {
        return bounds;
    }

    public Geometry getGeometry(int row) {
        return geometries.get(row);
    }

    public Image getImage(int row) {
        return null;
    }

    public MutableSingleSelection<Column> getImageColumn() {
        return null;
    }

    /**
     * Counts list entries, which match the source's row count at construction.
     */
    public int getRowCount() {
        return geometries.size();
    }

    /**
     * The table is the source's, so its geometry cells hold source coordinates, not the grid-unit
     * shapes that getGeometry returns.
     */
    public TableModel getTableModel() {
        return source.getTableModel();
    }

    public void setGeometryColumn(int i) {
    }

    public int getColumnCount() {
        return source.getColumnCount();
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

    /**
     * Transforms the geometries held in the table model's column, skipping empty cells, then
     * recomputes bounds from this layer's own list.
     */
    public void apply(int column, CoordinateFilter filter){
        for (int row = 0; row < getRowCount(); row++) {
            // Because getTableModel delegates to the source, this changes the source's geometry
            // objects in place; the row limit is this layer's list size.
            final Geometry geometry = (Geometry) getTableModel().getValueAt(row, column);
            if (geometry != null) {
                geometry.apply(filter);
                geometry.geometryChanged();
            }
        }
        updateBounds();
    }

    /**
     * Transforms this layer's own geometries in place, then recomputes bounds, since the filter
     * may move shapes in any direction.
     */
    public void apply(CoordinateFilter filter){
        for (int row = 0; row < getRowCount(); row++) {
            final Geometry geometry = getGeometry(row);
            if (geometry != null) {
                geometry.apply(filter);
                // Resets the cached JTS envelope so updateBounds sees the new coordinates.
                geometry.geometryChanged();
            }
        }
        updateBounds();
    }

    public int getLX() {
        return cellCountX;
    }

    public int getLY() {
        return cellCountY;
    }

    /**
     * These limits and the step sizes below are in source coordinates; a grid value g maps back to
     * minx + g * xStepsize, and y likewise.
     */
    public double getMaxx() {
        return maxx;
    }

    public double getMaxy() {
        return maxy;
    }

    public double getMinx() {
        return minx;
    }

    public double getMiny() {
        return miny;
    }

    public double getXstepsize() {
        return xStepsize;
    }

    public double getYstepsize() {
        return yStepsize;
    }

    public void addListener(GeoListener geoListener) {

    }

    public void removeListener(GeoListener geoListener) {

    }

}
