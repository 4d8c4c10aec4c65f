package beldetia.calculations;

import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.MDocument;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.graphics.MPolyline;

import java.awt.Color;
import java.util.Vector;

/**
 * Approximates a molecule with a combination of Gaussian functions
 */
class FunctionAreaGauss extends FunctionArea {
    /**
     * Represents an atom in Gaussian model
     */

    class Atom extends Node {
        /**
         * Input coordinates, never changed here. They are projected into center on each update.
         */
        double[] position;
        double baseAmplitude;
        double baseWeight;

        /**
         * Creates an Atom
         *
         * @param position  xyz coordinates
         * @param radius    of Gaussian approximation, corresponding to VdW radius
         */

        public Atom(double[] position, double radius) {
            super();
            this.position = position;
            // Because weight = amplitude / r^2, volume() = amplitude*PI/weight = PI*r^2 whatever
            // the amplitude. For r = 1.7 that is about 9.08.
            this.amplitude = 2.05477;
            this.weight = this.amplitude / radius / radius;
            // Kept so that reset() can undo the scaling applied by addSmoothAtom.
            this.baseAmplitude = this.amplitude;
            this.baseWeight = this.weight;
            this.radius = radius;
        }

        /**
         * To reset an Atom's amplitude and weight to the original values
         */

        public void reset() {
            this.amplitude = this.baseAmplitude;
            this.weight = this.baseWeight;
        }

        /**
         * To update the position of an Atom by projecting it to the
         * current plane
         */

        public void updateCenter() {
            // This reads the outer variables, so setVariables must copy the new normal before
            // calling it.
            MolGeom.parallelToPlaneUnnormalized(position, center,
                                   FunctionAreaGauss.this.variables[0],
                                   FunctionAreaGauss.this.variables[1],
                                   FunctionAreaGauss.this.variables[2]);
        }

        /**
         * To calculate the volume of the Gaussian representation of an atom
         *
         * @return   volume
         */

        @Override
        public double volume() {
            return super.volume();
        }
    }

    /**
     * Represents a term in a Gaussian function,
     * this can be used for both atoms and products
     * of two Gaussian terms
     */
    private class Node {
        double[] center    = new double[3];
        double   weight;
        double   amplitude;
        double   radius;

        /**
         * To retrieve the volume of the primitive Gaussian function
         *
         * @return   volume = Int(amplitude * exp(-r^2*weight))dr^2
         */

        public double volume() {
            // This is the integral of amplitude*exp(-weight*r^2) over the plane. Product nodes can
            // have negative amplitude and then give negative volume.
            return amplitude * Math.PI / weight;
        }

        /**
         *
         * @return  weight of the primitive
         */

        public double getWeight() {
            return weight;
        }

        /**
         *
         * @return  amplitude of the primitive
         */


        public double getAmplitude() {
            return amplitude;
        }

        /**
         * To calculate square of the distance between two
         * primitive gaussians
         *
         * @param    a1                  representation of an atom
         *
         * @return   distance^2
         */

        public double squaredDistance(Node a1) {
            double dx = center[0] - a1.center[0];
            double dy = center[1] - a1.center[1];
            double dz = center[2] - a1.center[2];
            return dx * dx + dy * dy + dz * dz;
        }

        /**
         *
         * @return  gaussian radius
         */

        public double getRadius() {
            return radius;
        }
    }

    /**
     * Represents a series of gaussian terms as a result of combination functions
     * (e.g. products)
     */

    private class Product extends Node {
        /**
         * Creates a combination gaussian term for a product of two primitives
         *
         * @param    a1                  a primitive (e.g. atom)
         * @param    a2                  another primitive
         * @param    squaredDistance     the squared distance of their centers
         */

        Product(Node a1, Node a2, double squaredDistance) {
            super();
            // Gaussian product rule: the weights add, the center is the weight-averaged center,
            // and the amplitude is damped by exp(-w1*w2*d^2/(w1+w2)). The -1 makes a product with
            // an atom subtract the shared area, while a product with an earlier product comes out
            // positive, as inclusion-exclusion needs.
            this.weight = a1.getWeight() + a2.getWeight();
            this.amplitude = -1.0 * a1.getAmplitude() * a2.getAmplitude() *
                             Math.exp(-a1.getWeight() * a2.getWeight() *
                                      squaredDistance / this.weight);
            this.center[0] = (a1.getWeight() * a1.center[0] +
                              a2.getWeight() * a2.center[0]) / this.weight;
            this.center[1] = (a1.getWeight() * a1.center[1] +
                              a2.getWeight() * a2.center[1]) / this.weight;
            this.center[2] = (a1.getWeight() * a1.center[2] +
                              a2.getWeight() * a2.center[2]) / this.weight;
            // For a single atom this formula gives back r, since amplitude/weight = r^2.
            this.radius = Math.sqrt(Math.abs(this.amplitude / this.weight));
        }
    }

    /**
     * Represents atoms in gaussian approximation
     */
    private Atom[] atoms;

    /**
     * Gaussian terms (atoms and products) of the current model
     */
    private Vector<Node> nodes;

    /**
     * Factor applied to the sum of radii of two terms when testing
     * their overlap
     */
    private double radiusFactor = 2.9;

    /**
     * Extra gap for contacting atoms
     */
    private double gapTolerance = 0.1;

    /**
     * Maximal approximation model deviation
     */
    private double overlapThreshold = 0.89;

    /**
     * Further deviation allowed above overlapThreshold
     */
    private double overlapTolerance = 0.02;

    /**
     * Counts gradient evaluations only.
     */
    int evaluationCount = 0;

    /**
     * Counts the directions set through setVariables.
     */
    int directionCount = 0;

    /**
     * Set by the caller when the extremes are refined by optimization.
     */
    boolean accurateMode = false;

    /**
     * Represents molecule under investigation
     */
    Molecule molecule;

    /**
     * If true, a smooth weight function is used for the cutoff,
     * otherwise a hard cutoff.
     */
    boolean useSmoothing = true;
    int unusedCount = 0;

    /**
     * Creates a functional area calculation based on a molecule in Gaussian model
     *
     * @param    molecule            molecule to approximate
     * @param    radiusFactor        compensation for atom clipping
     * @param    gapTolerance        building up extent of small model inaccuracies
     * @param    overlapThreshold    maximal deviation of the model
     * @param    overlapTolerance    extra deviation above the threshold
     */

    public FunctionAreaGauss(Molecule molecule, double radiusFactor,
                             double gapTolerance, double overlapThreshold,
                             double overlapTolerance) {
        this.molecule = molecule;
        // Nodes stay empty until the first setVariables, so getFunctionValue returns 0 before
        // that.
        this.atoms = new Atom[molecule.getAtomCount()];
        this.nodes = new Vector<>();

        for (int i = 0; i < molecule.getAtomCount(); i++) {
            MolAtom a = molecule.getAtom(i);
            double radius = PeriodicSystem.getVanDerWaalsRadius(a.getAtno());
            this.atoms[i] = new Atom(new double[] {
                a.getX(), a.getY(), a.getZ() }, radius);
        }

        this.radiusFactor = radiusFactor;
        this.gapTolerance = gapTolerance;
        this.overlapThreshold = overlapThreshold;
        this.overlapTolerance = overlapTolerance;
    }

    /**
     * To set independent variables of the function
     *
     * @param    var                 an array that is requested to copy
     *
     * @return   true, if success
     */

    @Override
    public boolean setVariables(double[] var) {
        MolGeom.arrayCopy(var, variables);
        directionCount++;

        // The model is rebuilt from scratch on every call, and reset() restores amplitudes and
        // weights scaled in the previous build. Atoms are inserted in index order, and each is
        // tested against every node inserted before it, products included.
        this.nodes.clear();

        for (int i = 0; i < atoms.length; i++) {
            atoms[i].reset();
            atoms[i].updateCenter();

            if (useSmoothing) {
                this.addSmoothAtom(atoms[i]);
            } else {
                this.addCutAtom(atoms[i]);
            }
        }

        return true;
    }

    /**
     * Creates a new document for the molecule holding an arrow from the
     * plane normal vector to the origin
     */

    @Override
    public Molecule toMolecule() {
        MPoint origo = new MPoint(0.0, 0.0, 0.0);
        MPoint plane = new MPoint(variables[0], variables[1], variables[2]);
        MPolyline arrow = new MPolyline(plane, origo);
        arrow.setArrow(true);
        arrow.setArrowLength(MPolyline.HEAD, 0.8);
        arrow.setArrowWidth(MPolyline.HEAD, 0.5);
        MDocument doc = new MDocument(molecule);
        doc.addObject(arrow);

        return molecule;
    }

    /**
     * Checks the model accuracy if individual atoms are inserted.
     * Refuses to inhabit a node of large overlap and reduces the
     * amplitude of the last added atom if the overlap exceeds the
     * specified level.
     *
     * @param    a0                  new atom
     */

    private void addSmoothAtom(Atom a0) {
        int i = 0;
        int n0 = nodes.size();
        double sum = 0.0;

        // Only the n0 nodes present before this atom are visited. Products appended inside the
        // loop are not tested against a0.
        while (i < n0) {
            Node a1 = nodes.get(i++);
            double squaredDistance = a0.squaredDistance(a1);
            double distance = Math.sqrt(squaredDistance);

            // The weight is 1 while the centers are closer than the scaled radius sum, then falls
            // to 0 over gapTolerance. With radii 1.7 and 1.7 and factor 2.9 the cutoff is 9.86, so
            // with gapTolerance 0.1 a distance of 9.91 gives scale 0.5.
            double scale = overlapWeight(distance -
                                         (a0.radius + a1.radius) * radiusFactor,
                                         gapTolerance);

            if (scale > 0.0) {
                Product p = new Product(a0, a1, squaredDistance);
                p.amplitude *= scale;
                sum += p.volume();
                nodes.add(p);
            }
        }

        // The first atom is always added unscaled.
        if (n0 > 0) {
            double a = a0.volume();
            // sum/a is the overlap relative to the new atom's own area. Up to overlapThreshold the
            // scale is 1, and from overlapThreshold + overlapTolerance on it is 0.
            double scale = overlapWeight(Math.abs(sum / a) - overlapThreshold,
                                  overlapTolerance);

            if (scale == 0.0) {
                // Drops the products added for a0 and leaves a0 out.
                nodes.setSize(n0);

                return;
            } else if (scale != 1.0) {
                // Scales only the products just added for a0, then a0 itself. Weights are
                // unchanged, so their areas shrink by the same factor.
                i = n0;

                while (i < nodes.size()) {
                    nodes.elementAt(i++).amplitude *= scale;
                }

                a0.amplitude *= scale;
            }
        }

        nodes.add(a0);
    }

    /**
     * Inserts a new atom together with its overlap products, or disregards
     * the atom if the overlap exceeds overlapThreshold + overlapTolerance.
     *
     * @param    a0                  new atom
     */

    private void addCutAtom(Atom a0) {
        int i = 0;
        int n0 = nodes.size();
        double sum = 0.0;

        while (i < n0) {
            Node a1 = nodes.get(i++);
            double squaredDistance = a0.squaredDistance(a1);
            // This holds the cutoff distance until it is squared below, so that comparing squares
            // avoids a square root. A radius sum of 3.4, factor 2.9 and gap 0.1 give 9.96, about
            // 99.2 squared.
            double cutSquaredDistance = (a0.radius + a1.radius) * radiusFactor +
                                        gapTolerance;
            cutSquaredDistance *= cutSquaredDistance;

            if (squaredDistance < cutSquaredDistance) {
                Product p = new Product(a0, a1, squaredDistance);
                sum += p.volume();
                nodes.add(p);
            }
        }

        // With no earlier nodes the sum is 0, so the atom is always added.
        double a = a0.volume();
        double overlap = Math.abs(sum / a);

        if (overlap > overlapThreshold + overlapTolerance) {
            // The atom and all its products are removed together.
            nodes.setSize(n0);

            return;
        } else {
            nodes.add(a0);
        }
    }

    /**
     * To calculate an approximate area function by summing up amplitude *
     * 3.1415 / weight  for each Gaussian term.
     * For a symmetric molecule geometry that is scanned by the rotating plane,
     * the function value changes periodically.
     *
     * @return   approximate cross-section area in Gaussian model
     */

    @Override
    public double getFunctionValue() {
        double f = 0.0;

        // Atom areas minus pairwise overlaps plus higher-order terms, each multiplied by sign.
        for (Node a0 : nodes) {
            f += a0.volume() * sign;
        }

        return f;
    }

    /**
     * To retrieve the gradient of approximate area function (fast numerical
     * approximation)
     *
     * @return   gradient on plane
     */

    public double[] getFunctionGradient() {
        evaluationCount++;
        // This rebuilds the node list six times; the last rebuild restores the current variables.
        numericalGradient(gradient);

        return gradient;
    }

    /**
     * To estimate the maximal radius of the molecule
     *
     * @return   half of the largest atom pair extent, radii included
     */

    double maxContactDistance() {
        // Measured between projected centers from the last setVariables. Stays -1 with fewer than
        // two atoms. A distance of 3 with radii 1.5 and 1.7 gives (3 + 3.2) / 2 = 3.1.
        double dmax = -1.0;

        for (int i1 = 0; i1 < atoms.length - 1; i1++) {
            for (int i2 = i1 + 1; i2 < atoms.length; i2++) {
                double d = (Math.sqrt(atoms[i1].squaredDistance(atoms[i2])) +
                            atoms[i1].radius + atoms[i2].radius) / 2.0;

                if (dmax == -1.0 || d > dmax) {
                    dmax = d;
                }
            }
        }

        return dmax;
    }

    /**
     * To estimate the extent of the molecule along the plane normal vector
     *
     * @return   the largest atom pair extent along the normal, radii included
     */

    double maxProjectedExtent() {
        // Normalizes the shared variables in place; the node list is not rebuilt here.
        MolGeom.normalize(variables);

        double[] p = new double[3];
        double dmax = -1.0;

        for (int i1 = 0; i1 < atoms.length - 1; i1++) {
            for (int i2 = i1 + 1; i2 < atoms.length; i2++) {
                MolGeom.minusVec(atoms[i1].position, atoms[i2].position, p);

                // Uses unprojected positions, and unlike maxContactDistance the extent is not
                // halved.
                double d = Math.abs(MolGeom.dot3D(p, variables)) + atoms[i1].radius +
                           atoms[i2].radius;

                if (d > dmax) {
                    dmax = d;
                }
            }
        }

        return dmax;
    }

    /**
     * Draws a circle of polylines around the center of the most distant
     * atom pair, in the plane perpendicular to the current normal vector
     *
     * @param    doc                 drawing place
     * @param    color               color of the circle
     */

    void drawProjection(MDocument doc, Color color) {
        int n = 40;

        double dmax = -1.0;

        double[] pmin = new double[3];
        double[] p0 = new double[3];
        double[] center = new double[3];
        double[] normal = new double[3];

        int i1min = 0;
        int i2min = 0;

        // Same pair selection as maxContactDistance, but it also keeps the indices.
        for (int i1 = 0; i1 < atoms.length - 1; i1++) {
            for (int i2 = i1 + 1; i2 < atoms.length; i2++) {
                double d = (Math.sqrt(atoms[i1].squaredDistance(atoms[i2])) +
                            atoms[i1].radius + atoms[i2].radius) / 2.0;

                if (d > dmax) {
                    dmax = d;
                    i1min = i1;
                    i2min = i2;
                }
            }
        }

        double d1 = atoms[i1min].radius;
        double d2 = atoms[i2min].radius;
        // pmin becomes the surface point beyond atom i1min, and p0 the one beyond atom i2min on
        // the opposite side, both on the line through the two centers. center is their midpoint.
        MolGeom.minusVec(atoms[i1min].center, atoms[i2min].center, pmin);

        double dd = MolGeom.getLength(pmin);
        MolGeom.arrayCopy(pmin, p0);
        MolGeom.mul(pmin, (dd + d1) / dd);
        MolGeom.mul(p0, -d2 / dd);
        MolGeom.plusVec(p0, atoms[i2min].center, p0);

        MolGeom.plusVec(pmin, atoms[i2min].center, pmin);
        MolGeom.plusVec(pmin, p0, center);

        MolGeom.mul(center, 0.5);

        MolGeom.arrayCopy(variables, normal);
        MolGeom.normalize(normal);

        MolGeom.arrayCopy(pmin, p0);

        double[][] rot = new double[1][];
        rot[0] = MolGeom.arrayCopy(pmin);

        // The segment count grows with the extent, 40 per unit of dmax. For dmax 5 that is 200
        // steps of 2*PI/200.
        double steps = n * dmax;

        // Each pass rotates the previous point further about the normal through center and links
        // it to the point before.
        for (int i = 1; i < steps; i++) {
            rot = MolGeom.rot(rot, 2 * Math.PI / steps, center[0], center[1], center[2],
                      normal[0], normal[1], normal[2]);
            MPoint pa = new MPoint(p0[0], p0[1], p0[2]);
            MPoint pb = new MPoint(rot[0][0], rot[0][1], rot[0][2]);
            doc.addObject(new MPolyline(pa, pb, color, color));

            MolGeom.arrayCopy(rot[0], p0);
        }

        // Closes the circle back at the start point.
        MPoint pa = new MPoint(p0[0], p0[1], p0[2]);
        MPoint pb = new MPoint(pmin[0], pmin[1], pmin[2]);
        doc.addObject(new MPolyline(pa, pb, color, color));

        MolGeom.arrayCopy(rot[0], p0);
    }
}
