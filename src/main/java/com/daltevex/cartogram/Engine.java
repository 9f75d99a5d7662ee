/*
 * Spreads a density over a grid of lx by ly cells until it is even, and tracks where the grid's
 * corner points drift. The constructor builds the density per cell from each row's value and area,
 * transforms it once and runs flow. Each flow step asks velocity for the field at a later time and
 * samples it with interpolate. transf then reuses interpolate on the final corners.
 */
package com.daltevex.cartogram;

import com.vividsolutions.jts.algorithm.locate.IndexedPointInAreaLocator;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.CoordinateFilter;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Location;

import org.jtransforms.dct.DoubleDCT_2D;

import java.util.Arrays;

/**
 * Diffusion cartogram (Gastner and Newman, PNAS 2004) on the input layer's grid: the density
 * spreads inside the grid's closed box until it is uniform, and the grid's corner points are
 * carried along by its flow.
 */
public class Engine {
    /** Largest distance, in cells, allowed between a step's predicted and corrected points. */
    private static final double TOLERANCE = 0.01;

    /** The flow ends once the slowest density mode has fallen to this part of its start. */
    private static final double RESIDUE = 1e-4;

    private final InputLayerModel input;
    private final int lx;
    private final int ly;
    private final DoubleDCT_2D dct;

    /** Cosine coefficients of the density at t = 0, cell (x, y) at x * ly + y. */
    private final double[] coefficients;

    /** Displaced corner points in grid units, corner (x, y) at x * (ly + 1) + y. */
    private double[] px;
    private double[] py;

    /**
     * When this returns, the corners are final and transf can be used; values is read by row
     * index, and only for rows whose input shape is not null.
     */
    public Engine(InputLayerModel input, double[] values) {
        this.input = input;
        lx = input.getLX();
        ly = input.getLY();
        dct = new DoubleDCT_2D(lx, ly);
        coefficients = density(values);
        // Scaled forward transform; velocity inverts with scaling too, so the round trip gives
        // back the density.
        dct.forward(coefficients, true);

        px = new double[(lx + 1) * (ly + 1)];
        py = new double[px.length];
        for (int x = 0; x <= lx; x++) {
            for (int y = 0; y <= ly; y++) {
                px[x * (ly + 1) + y] = x;
                py[x * (ly + 1) + y] = y;
            }
        }
        flow();
    }

    /**
     * Each cell whose centre lies in row i's shape gets values[i] over that shape's area; cells in
     * no shape get the mean density. Rows without a shape are left out.
     */
    private double[] density(double[] values) {
        final double[] rho = new double[lx * ly];
        // NaN marks cells no shape has claimed yet; where shapes overlap, the later row wins.
        Arrays.fill(rho, Double.NaN);
        double valueSum = 0;
        double areaSum = 0;
        for (int row = 0; row < input.getRowCount(); row++) {
            final Geometry shape = input.getGeometry(row);
            if (shape == null) {
                continue;
            }
            final double area = shape.getArea();
            valueSum += values[row];
            areaSum += area;
            final double density = values[row] / area;
            final IndexedPointInAreaLocator locator = new IndexedPointInAreaLocator(shape);
            final Envelope envelope = shape.getEnvelopeInternal();
            // Only cells under the clamped envelope are tested: an envelope from 256 to 768 visits
            // cells 256 to 767, whose centres are 256.5 to 767.5.
            for (int x = Math.max(0, (int) envelope.getMinX()); x < Math.min(lx, envelope.getMaxX()); x++) {
                for (int y = Math.max(0, (int) envelope.getMinY()); y < Math.min(ly, envelope.getMaxY()); y++) {
                    if (locator.locate(new Coordinate(x + 0.5, y + 0.5)) != Location.EXTERIOR) {
                        rho[x * ly + y] = density;
                    }
                }
            }
        }
        for (int cell = 0; cell < rho.length; cell++) {
            if (Double.isNaN(rho[cell])) {
                // Cells in no shape get the overall value per area: values 1 and 3 over areas 100
                // and 100 give 0.02.
                rho[cell] = valueSum / areaSum;
            }
        }
        return rho;
    }

    /** Factor by which the diffusion damps each cosine mode of a side of n cells at time t. */
    private static double[] decay(int n, double t) {
        final double[] factors = new double[n];
        for (int k = 0; k < n; k++) {
            // Mode 0 keeps factor 1, so the mean density never changes; mode 1 of the longer side
            // falls to RESIDUE at the end time that flow computes.
            factors[k] = Math.exp(-Math.PI * Math.PI * k * k * t / ((double) n * n));
        }
        return factors;
    }

    /** Velocity -grad(rho)/rho at each corner point at time t, as {vx, vy}. */
    private double[][] velocity(double t) {
        final double[] rho = coefficients.clone();
        final double[] decayX = decay(lx, t);
        final double[] decayY = decay(ly, t);
        for (int x = 0; x < lx; x++) {
            for (int y = 0; y < ly; y++) {
                rho[x * ly + y] *= decayX[x] * decayY[y];
            }
        }
        dct.inverse(rho, true);

        final double[] vx = new double[px.length];
        final double[] vy = new double[px.length];
        for (int x = 0; x <= lx; x++) {
            for (int y = 0; y <= ly; y++) {
                // The four cells about the corner; past the box's edges the cells are mirrored,
                // so the flow across the edges is zero.
                final int x0 = Math.max(x - 1, 0) * ly;
                final int x1 = Math.min(x, lx - 1) * ly;
                final int y0 = Math.max(y - 1, 0);
                final int y1 = Math.min(y, ly - 1);
                final double sum = rho[x0 + y0] + rho[x1 + y0] + rho[x0 + y1] + rho[x1 + y1];
                // Half the difference of the pair sums is the gradient and sum / 4 is the mean
                // density, so -grad/rho = -((R - L) / 2) / (sum / 4) = -2 (R - L) / sum; at x = 0
                // and x = lx both pairs are the same cells, so vx is zero there.
                vx[x * (ly + 1) + y] = -2 * (rho[x1 + y0] + rho[x1 + y1] - rho[x0 + y0] - rho[x0 + y1]) / sum;
                vy[x * (ly + 1) + y] = -2 * (rho[x0 + y1] + rho[x1 + y1] - rho[x0 + y0] - rho[x1 + y0]) / sum;
            }
        }
        return new double[][] {vx, vy};
    }

    /** Bilinear interpolation of a corner point field at (x, y) in grid units. */
    private double interpolate(double[] field, double x, double y) {
        // Clamping lets x = lx use cell lx - 1 with fx = 1, which reaches the last corner; points
        // outside the grid are extrapolated from the edge cell.
        final int i = Math.min(Math.max((int) Math.floor(x), 0), lx - 1);
        final int j = Math.min(Math.max((int) Math.floor(y), 0), ly - 1);
        final double fx = x - i;
        final double fy = y - j;
        final int k = i * (ly + 1) + j;
        return (1 - fx) * ((1 - fy) * field[k] + fy * field[k + 1])
                + fx * ((1 - fy) * field[k + ly + 1] + fy * field[k + ly + 2]);
    }

    /**
     * Carries the corner points by predictor-corrector steps, halving the step when the two
     * estimates differ by more than TOLERANCE and doubling it when they agree well.
     */
    private void flow() {
        final int n = Math.max(lx, ly);
        // The time at which mode 1 of side n reaches RESIDUE; for n = 512 it is 9.21 * 262144 /
        // 9.87, about 244600.
        final double end = Math.log(1 / RESIDUE) * n * n / (Math.PI * Math.PI);
        final int count = px.length;
        // The points start on the corners, so this field needs no interpolation for the first
        // step.
        final double[][] start = velocity(0);
        final double[] ax = start[0];
        final double[] ay = start[1];
        final double[] qx = new double[count];
        final double[] qy = new double[count];
        double[] rx = new double[count];
        double[] ry = new double[count];
        double t = 0;
        double h = TOLERANCE;
        while (t < end) {
            for (int k = 0; k < count; k++) {
                qx[k] = px[k] + h * ax[k];
                qy[k] = py[k] + h * ay[k];
            }
            final double[][] w = velocity(t + h);
            double error = 0;
            for (int k = 0; k < count; k++) {
                // Trapezoid corrector from the start velocity and the t + h velocity read at the
                // predicted point; error is the widest gap between predictor and corrector.
                rx[k] = px[k] + 0.5 * h * (ax[k] + interpolate(w[0], qx[k], qy[k]));
                ry[k] = py[k] + 0.5 * h * (ay[k] + interpolate(w[1], qx[k], qy[k]));
                error = Math.max(error, Math.hypot(rx[k] - qx[k], ry[k] - qy[k]));
            }
            if (error > TOLERANCE) {
                // t and the points stay as they are, so the step is retried from the same state.
                h /= 2;
                continue;
            }
            // Swaps instead of copying; the old points' array becomes the next corrector's buffer.
            final double[] oldX = px;
            final double[] oldY = py;
            px = rx;
            py = ry;
            rx = oldX;
            ry = oldY;
            for (int k = 0; k < count; k++) {
                // The accepted step's t + h field gives the next start velocity, so each try needs
                // only one velocity call.
                ax[k] = interpolate(w[0], px[k], py[k]);
                ay[k] = interpolate(w[1], px[k], py[k]);
            }
            t += h;
            if (error < TOLERANCE / 4) {
                h *= 2;
            }
        }
    }

    /**
     * Moves a coordinate in the source's units onto the cartogram: into grid units, between the
     * displaced corners of its cell, and back.
     */
    public CoordinateFilter transf() {
        // Changes the coordinate in place; with minx -150 and step 0.5859375, source x 0 becomes
        // grid x 256 before the corners are interpolated.
        return new CoordinateFilter() {
            public void filter(Coordinate coordinate) {
                final double x = (coordinate.x - input.getMinx()) / input.getXstepsize();
                final double y = (coordinate.y - input.getMiny()) / input.getYstepsize();
                coordinate.x = input.getMinx() + interpolate(px, x, y) * input.getXstepsize();
                coordinate.y = input.getMiny() + interpolate(py, x, y) * input.getYstepsize();
            }
        };
    }
}
