/*
 * Runs the whole cartogram once for the class. It checks that areas follow the values, that the
 * grid box's corners stay fixed, and that the output layer shares the source's table and
 * selection. All tests read the same static engine and layers built in runEngine.
 */
package com.daltevex.cartogram;

import static com.daltevex.cartogram.TableGeoModel.box;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.vividsolutions.jts.densify.Densifier;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.CoordinateFilter;

import org.junit.BeforeClass;
import org.junit.Test;

public class CartogramTest {
    static TableGeoModel source;
    static InputLayerModel input;
    static Engine engine;
    static OutputLayerModel output;

    @BeforeClass
    public static void runEngine() {
        source = new TableGeoModel(Densifier.densify(box(0, 0, 1, 1), 0.01),
                Densifier.densify(box(1, 0, 2, 1), 0.01), null,
                TableGeoModel.FACTORY.createPoint(new Coordinate(0.5, 0.5)));
        input = new InputLayerModel(source);
        // Rows 2 and 3 have no input shape, so 5 and 7 are never read; only 1 and 3 shape the
        // result.
        engine = new Engine(input, new double[] {1, 3, 5, 7});
        output = new OutputLayerModel(source, input, engine);
    }

    @Test
    public void areasFollowValues() {
        final double left = output.getGeometry(0).getArea();
        final double right = output.getGeometry(1).getArea();
        // Values 1 and 3 ask for a 1 : 3 area split, and the total area stays near the source's 2.
        assertEquals(3, right / left, 0.15);
        assertEquals(2, left + right, 0.04);
        assertNull(output.getGeometry(2));
        assertNull(output.getGeometry(3));
        assertEquals(1, source.getGeometry(0).getArea(), 1e-12);
        // A 2 by 1 extent gives a 512 by 256 grid.
        assertEquals(512, input.getLX());
        assertEquals(256, input.getLY());
    }

    @Test
    public void boxCornersStay() {
        final Coordinate low = new Coordinate(input.getMinx(), input.getMiny());
        final Coordinate high = new Coordinate(input.getMaxx(), input.getMaxy());
        // Box corners lie on two edges, and the velocity across each of those edges is zero.
        engine.transf().filter(low);
        engine.transf().filter(high);
        assertEquals(new Coordinate(input.getMinx(), input.getMiny()), low);
        assertEquals(new Coordinate(input.getMaxx(), input.getMaxy()), high);
    }

    @Test
    public void outputLayerJoinsInputAndSource() {
        assertSame(input, output.getInputMap());
        // The output layer hands back the source's own objects rather than copies.
        assertSame(source.table, output.getTableModel());
        assertSame(source.selection, output.getSelection());

        final double minX = output.getBounds().getMinX();
        output.apply(new CoordinateFilter() {
            public void filter(Coordinate coordinate) {
                coordinate.x += 100;
            }
        });
        assertEquals(minX + 100, output.getBounds().getMinX(), 1e-9);
    }
}
