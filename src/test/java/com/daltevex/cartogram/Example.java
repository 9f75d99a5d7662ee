/*
 * Builds a cartogram of three boxes that tile a 3 by 2 rectangle. For each row it prints its share
 * of the values next to its share of the output area, so the two columns can be compared.
 */
package com.daltevex.cartogram;

import static com.daltevex.cartogram.TableGeoModel.box;

import com.vividsolutions.jts.densify.Densifier;

import pl.edu.icm.jlargearrays.ConcurrencyUtils;

/** Example: a cartogram of three adjacent regions, printing each row's value and area shares. */
public class Example {
    public static void main(String[] args) {
        // A cartogram moves only the points a shape has, so the edges get points every 0.01.
        final TableGeoModel source = new TableGeoModel(Densifier.densify(box(0, 0, 3, 1), 0.01),
                Densifier.densify(box(0, 1, 1, 2), 0.01), Densifier.densify(box(1, 1, 3, 2), 0.01));
        // Source areas are 3, 1 and 2, so row 1, with a value share of 0.75, must grow the most.
        final double[] values = {1, 9, 2};

        final InputLayerModel input = new InputLayerModel(source);
        final Engine engine = new Engine(input, values);
        final OutputLayerModel output = new OutputLayerModel(source, input, engine);

        double valueSum = 0;
        double areaSum = 0;
        for (int row = 0; row < output.getRowCount(); row++) {
            valueSum += values[row];
            // Every row has a shape, so no null check is needed here.
            areaSum += output.getGeometry(row).getArea();
        }
        for (int row = 0; row < output.getRowCount(); row++) {
            System.out.printf("row %d: value share %.3f, area share %.3f%n", row,
                    values[row] / valueSum, output.getGeometry(row).getArea() / areaSum);
        }
        // JTransforms keeps worker threads until they are shut down.
        ConcurrencyUtils.shutdownThreadPoolAndAwaitTermination();
    }
}
