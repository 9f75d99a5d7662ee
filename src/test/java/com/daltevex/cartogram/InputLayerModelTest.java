/*
 * Checks how the input layer copies a source's shapes into grid units: grid size, padded box and
 * step sizes, which rows become null, and that apply moves both shapes and bounds. Each test gets
 * a fresh source with a 300 by 100 box, a null row, a point and a one-polygon multipolygon.
 */
package com.daltevex.cartogram;

import static com.daltevex.cartogram.TableGeoModel.FACTORY;
import static com.daltevex.cartogram.TableGeoModel.box;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.CoordinateFilter;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Polygon;

import org.junit.Test;

public class InputLayerModelTest {
    final Geometry multi = FACTORY.createMultiPolygon(new Polygon[] {(Polygon) box(0, 0, 30, 10)});
    final TableGeoModel source = new TableGeoModel(box(0, 0, 300, 100), null,
            FACTORY.createPoint(new Coordinate(1, 1)), multi);
    final InputLayerModel input = new InputLayerModel(source);

    @Test
    public void copiesShapesInGridUnits() {
        assertEquals(1024, input.getLX());
        assertEquals(256, input.getLY());
        // The box becomes -150..450 by -25..125, and 600 / 1024 = 150 / 256 = 0.5859375, so cells
        // are square.
        assertEquals(-150, input.getMinx(), 1e-9);
        assertEquals(450, input.getMaxx(), 1e-9);
        assertEquals(-25, input.getMiny(), 1e-9);
        assertEquals(125, input.getMaxy(), 1e-9);
        assertEquals(0.5859375, input.getXstepsize(), 1e-12);
        assertEquals(0.5859375, input.getYstepsize(), 1e-12);

        final Envelope grid = input.getGeometry(0).getEnvelopeInternal();
        // Source x 0 maps to (0 + 150) / 0.5859375 = 256 and x 300 maps to 768; y 0 maps to 25 /
        // 0.5859375.
        assertEquals(new Envelope(256, 768, 25 / 0.5859375, 125 / 0.5859375), grid);
        assertEquals(new Envelope(0, 300, 0, 100), source.getGeometry(0).getEnvelopeInternal());
        assertEquals(new Envelope(256, 256 + 30 / 0.5859375, 25 / 0.5859375, 35 / 0.5859375),
                input.getGeometry(3).getEnvelopeInternal());
        // Both the null row and the point row come out null.
        assertNull(input.getGeometry(1));
        assertNull(input.getGeometry(2));
        assertEquals(4, input.getRowCount());
        assertEquals(grid.getMinX(), input.getBounds().getMinX(), 1e-9);
        assertEquals(grid.getMaxY(), input.getBounds().getMaxY(), 1e-9);

        assertSame(source.table, input.getTableModel());
        assertSame(source.selection, input.getSelection());
    }

    @Test
    public void coarserXSideIsWidened() {
        final InputLayerModel tall = new InputLayerModel(new TableGeoModel(box(0, 0, 100, 300)));
        assertEquals(256, tall.getLX());
        // A 100 by 300 box gives the same numbers with x and y swapped.
        assertEquals(1024, tall.getLY());
        assertEquals(-25, tall.getMinx(), 1e-9);
        assertEquals(-150, tall.getMiny(), 1e-9);
    }

    @Test
    public void applyMovesShapesAndBounds() {
        final double minX = input.getBounds().getMinX();
        input.apply(new CoordinateFilter() {
            public void filter(Coordinate coordinate) {
                coordinate.x += 100;
            }
        });
        // Apply's shift is in grid units: 256 + 100 = 356.
        assertEquals(356, input.getGeometry(0).getEnvelopeInternal().getMinX(), 1e-9);
        assertEquals(minX + 100, input.getBounds().getMinX(), 1e-9);
        // Null rows stay null after apply.
        assertNull(input.getGeometry(1));
    }
}
