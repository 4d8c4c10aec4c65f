package beldetia.calculations;

import beldetia.common.util.IntVector;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.util.DoubleIntQuickSort;

import java.io.IOException;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Vector;

class MoleculeProjector implements Runnable {

	private Molecule molecule = null;

	private boolean orientationFlag = true; // orientation of the current molecule

	private double minArea = 0;

	private Molecule minMolecule = null; // with minimal projection

	private double maxArea = 0;

	private Molecule maxMolecule = null; // with maximal projection

	private double originalArea = 0; // projection area in original orientation

	private double minRadius = 0;

	private double maxRadius = 0;

	protected double radius = 0;

	private double originalRadius = 0;

	private boolean computed = false;

	private double[] radii = null;

	private double tolerance = 1e-6;

	private String log = "";

	public MoleculeProjector() {}

	public MoleculeProjector(Molecule m) {
		this.setMolecule(m);
	}

	/**
	 * CCW angle between 2 vectors from point of origin
	 */
	private double angleBetween(double ax, double ay, double bx, double by) {
		// Returns the counterclockwise angle from a to b, always within [0, 2*PI). For example,
		// a=(1,0) and b=(0,1) give dt=1 and sp=0, so the result is PI/2. A zero-length vector
		// gives NaN.
		double alen = Math.sqrt(ax * ax + ay * ay);
		double blen = Math.sqrt(bx * bx + by * by);
		double dt = -ay * bx + ax * by; // determinant
		double sp = ax * bx + ay * by; // scalar product
		double phi = Math.atan2(dt / (alen * blen), sp / (alen * blen));
		if (phi < 0) {
			phi += Math.PI * 2;
		}
		return phi;
	}

	/**
	 * Returns the projected area on the XY plane and, as a side effect, leaves the
	 * enclosing-circle radius in the radius field. An empty molecule returns 0 and leaves radius
	 * untouched. When no two atom circles intersect, it returns the circle area of the leftmost
	 * atom. Otherwise the value comes from ProjectionArea, and the contour and enclosing-circle
	 * work below only serve to set radius.
	 */
	protected double calculateProjectionArea() {
		double area = 0;
		int natom = molecule.getAtomCount();

		if (natom == 0) return 0;

		// initialize and sort all values of atomic coordinates in x, y
		// direction to quickly determine possible atomic pairs
		// rows: x minimum, y minimum, x maximum, y maximum
		int[][] sorted = new int[4][natom]; // sorted indexes
		int[][] sortedIdx = new int[4][natom]; // index of atom by coordinate
		// positions
		double[][] vals = new double[4][natom]; // value of atomic coordinates
		for (int i = 0; i < natom; i++) {
			for (int j = 0; j < sorted.length; j++) {
				sorted[j][i] = i;
			}
			MolAtom atom = molecule.getAtom(i);
			// get min and max values
			vals[0][i] = atom.getX() - getRadii()[i];
			vals[1][i] = atom.getY() - getRadii()[i];
			vals[2][i] = atom.getX() + getRadii()[i];
			vals[3][i] = atom.getY() + getRadii()[i];
		}
		for (int i = 0; i < vals.length; i++) {
			// Each row is sorted on its own, and sorted[j] carries the atom indexes along with the
			// values.
			new DoubleIntQuickSort(1, vals[i], sorted[i]).qsort();
		}

		// sortedIdx is the inverse permutation of sorted: sortedIdx[j][atom] is that atom's
		// position in row j.
		for (int i = 0; i < natom; i++) {
			for (int j = 0; j < 4; j++) {
				sortedIdx[j][sorted[j][i]] = i;
			}
		}
		BitSet bs = new BitSet(); // possible atom pairs
		Vector<int[]> v = new Vector<>(); // pairs
		// This is a sweep over circles in ascending order of min-x. Only atoms later in the order
		// are paired, so each unordered pair is listed at most once.
		for (int i = 0; i < sorted[0].length; i++) {
			bs.clear();
			int atm1 = sorted[0][i]; // index of first atom
			double atmXMax = molecule.getAtom(atm1).getX() + radii[atm1];
			double atmYMin = molecule.getAtom(atm1).getY() - radii[atm1];
			double atmYMax = molecule.getAtom(atm1).getY() + radii[atm1];

			for (int j = i + 1; j < sorted[0].length; j++) {
				int atm2 = sorted[0][j]; // index of second atom
				// if these values start later in the ordering, stop looking
				if (vals[0][j] > atmXMax) {
					break;
				}
				bs.set(atm2);
			}
			for (int j = bs.nextSetBit(0); j >= 0; j = bs.nextSetBit(j + 1)) {
				// remove atoms that do not pass the Y-starts and Y-ends test
				if (vals[1][sortedIdx[1][j]] > atmYMax
						|| vals[3][sortedIdx[3][j]] < atmYMin) {
					bs.clear(j);
					continue;
				}
				// Candidates that pass the bounding-box test are kept only if their circles really
				// intersect or touch.
				double[][] isct = atomCircleIntersections(atm1, j);
				if (isct == null) {
					bs.clear(j);
				}
			}
			// add all atoms to the final atompair list
			for (int j = bs.nextSetBit(0); j >= 0; j = bs.nextSetBit(j + 1)) {
				v.addElement(new int[] {
						atm1,
						j
				});
			}
		}
		// get pair indexes as an array of arrays
		if (v.size() == 0) { // no atom pairs
			// Without any intersecting pair, only the leftmost circle is used for both area and
			// radius.
			int i = sorted[0][0]; // first atom in the x ordering (index in the
			// original ordering)
			radius = radii[i];
			return radius * radius * Math.PI;
		}
		int[][] pairs = new int[v.size()][];
		v.toArray(pairs);

		// get the neighbor atoms of the primary atoms of pairs
		int[] neighbors_count = new int[natom];

		// Neighbor lists are built in two passes. The first counts entries so that each array can
		// be sized exactly, then the counts are reset and reused as fill cursors.
		for (int i = 0; i < pairs.length; i++) {
			++neighbors_count[pairs[i][0]];
			++neighbors_count[pairs[i][1]];
		}
		int[][] neighbors = new int[natom][];

		for (int i = 0; i < neighbors_count.length; i++) {
			neighbors[i] = new int[neighbors_count[i]];
		}
		Arrays.fill(neighbors_count, 0);
		for (int i = 0; i < pairs.length; i++) {
			int a1 = pairs[i][0];
			int a2 = pairs[i][1];
			neighbors[a1][neighbors_count[a1]] = a2;
			++neighbors_count[a1];
			neighbors[a2][neighbors_count[a2]] = a1;
			++neighbors_count[a2];
		}
		// find the contour of atoms, starting from the leftmost atom
		boolean endSame = false;
		Vector<double[][]> arcs = new Vector<>(); // vector of segments (pairs of x,y values:
		// intersection point and atom center)
		double[][] arc = new double[2][2];
		IntVector atoms = new IntVector(); // the current arcs belong to which
		// atoms
		arc[0][0] = vals[0][0];
		arc[0][1] = molecule.getAtom(sorted[0][0]).getY();
		arc[1][0] = molecule.getAtom(sorted[0][0]).getX();
		arc[1][1] = molecule.getAtom(sorted[0][0]).getY();
		arcs.addElement(arc);
		atoms.addElement(sorted[0][0]);
		BitSet processed = new BitSet(natom);
		if (pairs.length == 0) { // the boundary of the projected molecule is
			// the circle centered in the atom position
			int idx = sorted[0][0];
			area += radii[idx] * radii[idx] * Math.PI;
			processed.set(sorted[0][0]);
		} else {
			// find all arcs of the contour in counterclockwise direction
			double[] firstIsct = null; // first intersection to check whether
												// the
												// contour is complete
			do {
				double[][] nextArc = new double[2][];
				// the most recent intersection
				double[] prevP = arcs.elementAt(arcs.size() - 1)[0];
				// the most recent atom center
				double[] lastP = arcs.elementAt(arcs.size() - 1)[1];
				int aidx = atoms.elementAt(atoms.size() - 1); // most recent
				// atom

				double[] l10 = new double[] {
						prevP[0] - lastP[0],
						prevP[1] - lastP[1]
				}; // last vector (from last atom's center to last intersection)
				// check each neighbors contour
				int nextAtom = -1; // index of next atom to follow
				double smallestAngle = Math.PI * 2; // smallest angle found so far
				// The next arc is the intersection reached by the smallest counterclockwise turn
				// from the current point around the current circle. This keeps the walk on the
				// outer boundary.
				for (int i = 0; i < neighbors[aidx].length; i++) {
					// neighboring atom
					int aidx2 = neighbors[aidx][i];
					double x2 = molecule.getAtom(aidx2).getX(); // center
					// coordinates
					double y2 = molecule.getAtom(aidx2).getY();
					double[] p2 = new double[] {
							x2,
							y2
					};
					// intersection points of the current circle and the
					// neighbor circle
					double[][] icts = atomCircleIntersections(aidx, aidx2);
					for (int i2 = 0; i2 < icts.length; i2++) {
						double[] nl20 = new double[] {
								icts[i2][0] - lastP[0],
								icts[i2][1] - lastP[1]
						};
						// check if these nodes superimpose
						if ((l10[0] == nl20[0] && l10[1] == nl20[1])) {
							continue;
						}
						// counterclockwise angle from the last vector to the
						// vector pointing to this intersection
						double tna = angleBetween(l10[0],
								l10[1], nl20[0], nl20[1]);
						// an angle near 0 degrees is taken as a full turn
						if (tna < 0.00001) {
							tna = Math.PI * 2;
						}
						if (tna <= smallestAngle) {
							smallestAngle = tna;
							nextAtom = aidx2;
							nextArc[0] = icts[i2];
							nextArc[1] = new double[] {
									x2,
									y2
							};
						}
					}
				}
				// Every atom on the walk comes from an intersecting pair, so an empty result here
				// means the geometry is inconsistent.
				if (nextAtom == -1) { // did not find any neighbors with
					// intersections
					throw new UnsupportedOperationException(
							"Internal error in MoleculeProjection.calculateArea");
				}
				// we are finished if the first intersection has been again
				// reached
				if (firstIsct == null) {
					firstIsct = nextArc[0]; // this is the first visited
					// intersection
				} else {
					// The contour counts as closed when an intersection lies within 1e-4 of the
					// first one, since the squared distance is below 1e-8.
					endSame = (firstIsct[0] - nextArc[0][0])
							* (firstIsct[0] - nextArc[0][0])
							+ (firstIsct[1] - nextArc[0][1])
							* (firstIsct[1] - nextArc[0][1]) < 0.00000001;
				}
				if (endSame) { // the contour is closed, drop the starting arc
					arcs.removeElementAt(0);
					atoms.removeElementAt(0);
				} else {
					arcs.addElement(nextArc);
					atoms.addElement(nextAtom);
				}
			} while (!endSame);
			// end of contour finding
			double ppA = 0; // pie piece area around the arc between two
			// intersection segments
			double ypA = 0; // empty area below the arcs
			// vals[3] is sorted ascending, so its last element is the largest circle top.
			double yBase = vals[3][vals[3].length - 1]; // largest Y-coordinate
			// of the atomic circles
			double pieA = 0; // pie part of the circle under the arc (without
			// triangle)
			for (int i = 0; i < arcs.size(); i++) {
				processed.set(atoms.get(i));
				double[] s1 = arcs.elementAt(i)[0];
				double[] s2 = arcs.elementAt(i)[1];
				double[] s3 = arcs.elementAt((i + 1) % arcs.size())[0];
				double[] nl2 = new double[] {
						s1[0] - s2[0],
						s1[1] - s2[1]
				}; // last vector
				double[] nl3 = new double[] {
						s3[0] - s2[0],
						s3[1] - s2[1]
				}; // lastvector
				double r = getRadii()[atoms.elementAt(i)];
				double[] normal = new double[] {
						s1[1] - s3[1],
						s3[0] - s1[0]
				}; // normal vector of the line between the intersection points
				double distfrommid = Math.abs(Math.sqrt((s1[0] - s3[0])
						* (s1[0] - s3[0]) + (s1[1] - s3[1]) * (s1[1] - s3[1])))
						* Math.sqrt((s1[1] - s3[1]) * (s1[1] - s3[1]) + (s3[0] - s1[0])
								* (s3[0] - s1[0])) / 2;
				double atAngle = angleBetween(nl2[0], nl2[1], nl3[0], nl3[1]);
				// area of pie
				pieA = (r * r * Math.PI) * angleBetween(nl2[0], nl2[1], nl3[0], nl3[1])
						/ (Math.PI * 2);
				// the triangle part is subtracted unless the angle is reflex
				if (!(atAngle > Math.PI)) {
					distfrommid = -distfrommid;
				}
				// pieces
				ppA = pieA + distfrommid;
				area = area + ppA;

				// increase area below the found contour until the frame of the
				// projection
				double appX = (s1[0] - s3[0]); // sides of the parallelogram
				double appY = (s1[1] - s3[1]); // sides of the parallelogram
				// This is the trapezoid between the chord and the line y = yBase. Its sign follows
				// the walk direction, so opposite sides of the contour cancel.
				ypA = (yBase - Math.max(s1[1], s3[1])) * Math.abs(appX);
				ypA += Math.abs(appX * appY) / 2;
				// sign follows the direction of the normal vector
				if (normal[1] < 0) {
					ypA = -ypA;
				}
				area = area + ypA;
			}

		}
		// The enclosing circle starts from the atom pair with the largest span, radius_i +
		// radius_j + d, taken as a diameter. Only atoms on the contour are considered.
		double maxx = 0;
		int idx1 = -1;
		int idx2 = -1;
		double[] am = new double[] {
				0,
				0
		}; // center of the enclosing circle

		for (int i = processed.nextSetBit(0); i >= 0; i = processed
				.nextSetBit(i + 1)) {
			double[] c1 = new double[] {
					molecule.getAtom(i).getX(),
					molecule.getAtom(i).getY()
			};
			for (int j = processed.nextSetBit(i + 1); j >= 0; j = processed
					.nextSetBit(j + 1)) {
				double[] c2 = new double[] {
						molecule.getAtom(j).getX(),
						molecule.getAtom(j).getY()
				};
				double d = Math.sqrt(pointSquaredDistance(c1, c2));
				double span = radii[i] + radii[j] + d;
				if (span > maxx && c1[0] < c2[0]) {
					idx1 = i;
					idx2 = j;
					am[0] = (c1[0] - radii[idx1] + (c2[0] + radii[idx2])) / 2;
					if (c1[1] < c2[1]) {
						am[1] = (c1[1] - radii[idx1] + (c2[1] + radii[idx2])) / 2;
					} else {
						am[1] = (c1[1] + radii[idx1] + (c2[1] - radii[idx2])) / 2;
					}
					maxx = span;
				}
			}
			IntVector atomSet = new IntVector();
			atomSet.addElement(idx1);
			atomSet.addElement(idx2);
			radius = maxx / 2;
			int atomSetSize;
			do {
				atomSetSize = atomSet.size();
				// iterate through the remaining circles and adjust the center
				// and the radius
				int atom = -1;
				double[] c2;
				// The 1e-6 margin prevents circles lying exactly on the boundary from being taken
				// as outside.
				double threshold = radius + 0.000001; // a little bit more than
				// the radius not to get false enclosures
				for (int k = processed.nextSetBit(0); k >= 0; k = processed
						.nextSetBit(k + 1)) {
					c2 = new double[] {
							molecule.getAtom(k).getX(),
							molecule.getAtom(k).getY()
					};
					double d = Math.sqrt(pointSquaredDistance(c2, am))
							+ radii[k];
					if (d > threshold) {
						threshold = d;
						atom = k;
					}
				}
				// make the new sphere contain the newly found atomic sphere on
				// its surface
				if (atom >= 0) { // 'atom' is the index of this new atom
					boolean alreadyHasAtom = false;
					for (int k = 0; k < atomSet.size(); k++) {
						alreadyHasAtom = atomSet.elementAt(k) == atom;
						if (alreadyHasAtom) {
							break;
						}
					}
					if (!alreadyHasAtom) {
						atomSet.addElement(atom);
					}
					double[] newsphere = null;
					int[] atomSetInt = atomSet.toArray();
					if (atomSetInt.length > 2) {
						newsphere = smallestEnclosingCircle(atomSetInt);
					}
					if (newsphere != null) {
						am[0] = newsphere[0];
						am[1] = newsphere[1];
						radius = newsphere[2];
					}
				}
			} while (atomSet.size() > atomSetSize);
		}
		return new ProjectionArea(molecule).getArea();
	}

	private double atomSquaredDistance(int atm1, int atm2) {
		double x1 = molecule.getAtom(atm1).getX();
		double y1 = molecule.getAtom(atm1).getY();
		double x2 = molecule.getAtom(atm2).getX();
		double y2 = molecule.getAtom(atm2).getY();
		return (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2);
	}

	private double pointSquaredDistance(double[] a, double[] b) {
		// find distance of two arbitrary dimensional points
		double dd = 0;
		int minlen = Math.min(a.length, b.length);
		for (int i = 0; i < minlen; i++) {
			dd += (b[i] - a[i]) * (b[i] - a[i]);
		}
		return dd;
	}

	/**
	 * Searches the circumcircles of all atom triples of the set for the
	 * smallest one that encloses all atom circles of the set.
	 * 
	 * @return {x, y, radius} of the circle, or null if none encloses all atoms
	 */
	private double[] smallestEnclosingCircle(int[] atmset) {
		// Tries every triple, O(n^3) circumcircles each checked against all n atoms. It keeps the
		// smallest circle that encloses every circle of the set.
		double[] point = null;
		double[] tpoint = null;
		int[] atoms = new int[3];
		double radius = Double.POSITIVE_INFINITY;
		for (int i = 0; i < atmset.length; i++) {
			for (int j = i + 1; j < atmset.length; j++) {
				for (int j2 = j + 1; j2 < atmset.length; j2++) {
					try {
						// circle that encloses the three atom circles
						tpoint = atomCircumcircle(atmset[i], atmset[j],
								atmset[j2]);
					} catch (Exception e) {
						// If a circumcircle computation throws, the search stops and returns the
						// previous triple's circle, or null if that was the first triple.
						return tpoint;
					}
					double tradius = tpoint[2] + 0.000001; // the radius of the
					// new circumcircle with a small shift for rounding errors
					if (tpoint[2] < radius) {
						boolean aEnclosed = true;
						for (int k = 0; k < atmset.length; k++) {
							// test whether circumcircle contains atom k
							if (Math.sqrt(pointSquaredDistance(tpoint,
									new double[] {
											molecule.getAtom(atmset[k]).getX(),
											molecule.getAtom(atmset[k]).getY()
									}))
									+ radii[atmset[k]] > tradius) {
								aEnclosed = false;
								break;
							}
						}
						if (aEnclosed) {
							atoms[0] = atmset[i];
							atoms[1] = atmset[j];
							atoms[2] = atmset[j2];
							point = tpoint;
							radius = tpoint[2];
						}
					}
				}
			}
		}
		return point;
	}

	/*
	 * circle intersects circle
	 * 
	 * @return null if not intersecting, 1 array if touches, else 2 array
	 */
	private double[][] atomCircleIntersections(int idx1, int idx2) {
		// Returns null when the centers are closer than tolerance or the circles are apart. It
		// returns one point when the circles touch exactly, and otherwise two points mirrored
		// across the center line.
		double aradius = radii[idx1]; // radius of sphere
		double bradius = radii[idx2];
		double x1 = molecule.getAtom(idx1).getX(); // center coordinates
		// , origin
		double x2 = molecule.getAtom(idx2).getX();
		double y1 = molecule.getAtom(idx1).getY();
		double y2 = molecule.getAtom(idx2).getY();

		double[] dl = new double[] {
				x2 - x1,
				y2 - y1
		}; // vector between the centers
		double dll = dl[0] * dl[0] + dl[1] * dl[1]; // square of the above
		// length
		double actla = Math.sqrt(dll);
		if (actla < tolerance) { // overlapping
			return null;
		} else {
			// relative position of the chord's midpoint along the line
			double la = 0.5 + (aradius * aradius - bradius * bradius)
					/ (2 * dll);
			double rt = aradius * aradius - (la * la) * dll;
			if (rt < 0) { // two circles do not intersect
				return null;
			} else {
				rt = Math.sqrt(rt); // length between crossing points
																			// is 2 * rt
			}
			double[] dpp = new double[] {
					-dl[1] / actla,
					dl[0] / actla
			}; // perpendicular unit vector of line connecting nodes

			if (rt == 0) {
				// only one intersection
				return new double[][] {
						new double[] {
								x1 + dl[0] * la,
								y1 + dl[1] * la
						}
				};
			}

			double cx = x1 + dl[0] * la; // point of crossing vector;
			double cy = y1 + dl[1] * la;
			double[] p1 = new double[] {
					cx + rt * dpp[0],
					cy + rt * dpp[1]
			}; // one of the crossing points
			double[] p2 = new double[] {
					cx - rt * dpp[0],
					cy - rt * dpp[1]
			}; // the other crossing point
			return new double[][] {
					p1,
					p2
			}; // the two crossing points are
			// returned in a double
			// pair array
		}
	}

	/*
	 * circle circumcircle for three atoms
	 * 
	 * determine circle which contains these three with their surfaces
	 */
	private double[] atomCircumcircle(int atm1, int atm2, int atm3) {
		// sort the three indices to ascending radii
		double aradius = radii[atm1];
		double bradius = radii[atm2];
		double cradius = radii[atm3];
		// Bubbles the three atoms into ascending radius order. Later steps assume the first atom
		// has the smallest radius.
		while (!(aradius <= bradius && bradius <= cradius)) {
			if (aradius > bradius) {
				double tdouble = aradius;
				int tint = atm1;
				aradius = bradius;
				atm1 = atm2;
				bradius = tdouble;
				atm2 = tint;
			}
			if (bradius > cradius) {
				double tdouble = cradius;
				int tint = atm3;
				cradius = bradius;
				atm3 = atm2;
				bradius = tdouble;
				atm2 = tint;
			}
		}

		// differences of the radii from the smallest radius
		double dbr = bradius - aradius;
		double dcr = cradius - aradius;

		// atom coordinates
		double x1 = molecule.getAtom(atm1).getX();
		double y1 = molecule.getAtom(atm1).getY();
		double x2 = molecule.getAtom(atm2).getX();
		double y2 = molecule.getAtom(atm2).getY();
		double x3 = molecule.getAtom(atm3).getX();
		double y3 = molecule.getAtom(atm3).getY();

		// squared distances from the first atom and their roots
		double cc = atomSquaredDistance(atm1, atm2);
		double ccs = Math.sqrt(cc);
		double ee = atomSquaredDistance(atm1, atm3);
		double ees = Math.sqrt(ee);

		double[] unit_cb = new double[] {
				(x2 - x1) / ccs,
				(y2 - y1) / ccs
		};
		double[] unit_ce = new double[] {
				(x3 - x1) / ees,
				(y3 - y1) / ees
		};

		// points shifted from the third atom by the radius difference
		double p1_1 = x3 + unit_ce[0] * dcr;
		double p1_2 = y3 + unit_ce[1] * dcr;
		double p2_1 = x3 - unit_ce[0] * dcr;
		double p2_2 = y3 - unit_ce[1] * dcr;

		// p1 and p2 values are calculated by vector extension with scalar cc
		double[] p1 = pointAlongRay(x1, y1, cc, p1_1, p1_2);
		double[] p2 = pointAlongRay(x1, y1, cc, p2_1, p2_2);
		double halfa = Math.sqrt(pointSquaredDistance(p1, p2)) / 2;
		// find center of two vector origin points
		double[] p12 = new double[] {
				(p1[0] + p2[0]) / 2,
				(p1[1] + p2[1]) / 2
		};

		// the same for the second atom
		p1_1 = x2 + unit_cb[0] * dbr;
		p1_2 = y2 + unit_cb[1] * dbr;
		p2_1 = x2 - unit_cb[0] * dbr;
		p2_2 = y2 - unit_cb[1] * dbr;
		// p1 and p2 values are calculated by vector extension with scalar cc
		p1 = pointAlongRay(x1, y1, cc, p1_1, p1_2);
		p2 = pointAlongRay(x1, y1, cc, p2_1, p2_2);

		double halfb = Math.sqrt(pointSquaredDistance(p1, p2)) / 2;
		double[] p34 = new double[] {
				(p1[0] + p2[0]) / 2,
				(p1[1] + p2[1]) / 2
		};
		double midpoint_x_a = p12[0];
		double midpoint_y_a = p12[1];
		double halfchord_a = halfa;
		double midpoint_x_b = p34[0];
		double midpoint_y_b = p34[1];
		double halfchord_b = halfb;

		// side a should have the larger halfchord
		if (halfchord_a < halfchord_b) {
			double swap = dcr;
			dcr = dbr;
			dbr = swap;

			int iswap = atm1;
			atm1 = atm3;
			atm3 = iswap;
			iswap = atm1;
			atm1 = atm2;
			atm2 = atm3;
			atm3 = iswap;
			// interchange the midpoints and halfchords of a and b

			double swapd = midpoint_x_a;
			midpoint_x_a = midpoint_x_b;
			midpoint_x_b = swapd;
			swapd = midpoint_y_a;
			midpoint_y_a = midpoint_y_b;
			midpoint_y_b = swapd;
			swap = halfchord_a;
			halfchord_a = halfchord_b;
			halfchord_b = swap;
		}

		double stbh = halfchord_a - halfchord_b; // small triangle base height
		double stba = 0; // small triangle replacement alpha
		double stbb = 0; // small triangle replacement beta
		double[] stbheight = null;
		double[] stbbase = null;
		if (stbh > 0) {
			double b34 = Math.sqrt(pointSquaredDistance(p12, p34)); // distance
			// of the two midpoints
			stba = Math.sqrt(b34 * b34 - stbh * stbh);
			stbb = stba * stbh;
			stbb = stbb *
					b34 / (b34 * b34);
			stba = (stbb * stba) / stbh;
			stbheight = new double[] {
					(midpoint_x_a - midpoint_x_b) * stba / b34,
					(midpoint_y_a - midpoint_y_b) * stba / b34
			};

			stbbase = new double[] {
					-stbheight[1] * stbb / stba, // perpendicular orientation
					// of the height towards
					// the base
					stbheight[0] * stbb / stba
			};
			double[] tptr = new double[] {
					midpoint_x_b + stbheight[0],
					midpoint_y_b + stbheight[1]
			};
			// turn the perpendicular away from the first atom
			if ((tptr[0] - x1) * stbbase[0] + (tptr[1] - y1) * stbbase[1] > 0) {
				stbbase[0] = -stbbase[0];
				stbbase[1] = -stbbase[1];
			}
			tptr[0] += stbbase[0];
			tptr[1] += stbbase[1];

			stbheight[0] = (tptr[0] - midpoint_x_a) * halfchord_b / stbh;
			stbheight[1] = (tptr[1] - midpoint_y_a) * halfchord_b / stbh;
			midpoint_x_a = tptr[0] + stbheight[0]; // new point on the side of
			// a
			midpoint_y_a = tptr[1] + stbheight[1];
			midpoint_x_b += stbheight[0];
			midpoint_y_b += stbheight[1];
		}
		// The inverted points, together with the first center, define the circle, which is
		// computed in the original space.
		p1 = pointAlongRay(x1, y1, cc, midpoint_x_b, midpoint_y_b);
		p2 = pointAlongRay(x1, y1, cc, midpoint_x_a, midpoint_y_a);
		p34 = circumcircle(new double[] {
				x1,
				y1
		}, p1, p2);
		// extending the radius of the circumcircle with the radius of the atom
		// at
		// the origin
		p34[2] += aradius;
		return p34;
	}

	/**
	 * start + vector*scalar1/(vector*vector), a point on the ray from
	 * (x1, y1) through (x2, y2)
	 */
	private double[] pointAlongRay(double x1, double y1, double scalar1,
			double x2, double y2) {
		// Returns start + v * scalar1 / |v|^2, that is, the point at distance scalar1/|v| along
		// the ray. For example, start (0,0), target (4,0) and scalar1 4 give (1,0). When the
		// target equals the start, the division gives NaN.
		double[] result = {
				x2 - x1,
				y2 - y1
		};
		double scalar2 = result[0] * result[0] + result[1] * result[1];
		result[0] = x1 + result[0] * scalar1 / scalar2;
		result[1] = y1 + result[1] * scalar1 / scalar2;
		return result;
	}

	/**
	 * find circle that has all three points on its surface
	 * 
	 * @return {x, y, radius}
	 */
	private double[] circumcircle(double[] A, double[] B, double[] C) {
		// Calculate midpoints
		double m_AB_x = (A[0] + B[0]) / 2;
		double m_AB_y = (A[1] + B[1]) / 2;
		double m_AC_x = (A[0] + C[0]) / 2;
		double m_AC_y = (A[1] + C[1]) / 2;

		double k_AB_y = A[1] - B[1];
		double k_AB_x = B[0] - A[0];

		double k_AC_y = A[1] - C[1];
		double k_AC_x = C[0] - A[0];

		// Calculate solution to equations
		double x = (k_AB_y * k_AC_y * (m_AC_y - m_AB_y)
				+ m_AB_x * k_AC_y * k_AB_x - m_AC_x * k_AB_y * k_AC_x)
				/ (k_AC_y * k_AB_x - k_AB_y * k_AC_x);

		double y;
		if (k_AB_y * k_AB_y > k_AC_y * k_AC_y) { // use the better conditioned
			// equation
			y = m_AB_y + (x - m_AB_x) / k_AB_y * k_AB_x;
		} else {
			y = m_AC_y + (x - m_AC_x) / k_AC_y * k_AC_x;
		}

		double r = Math.sqrt(pointSquaredDistance(new double[] {
				x,
				y
		}, A));

		return new double[] {
				x,
				y,
				r
		};
	}

	@Override
	public void run() {
		// The returned area is overwritten by ProjectionArea on the next line. The call is still
		// needed because it sets radius.
		originalArea = calculateProjectionArea();
		ProjectionArea area = new ProjectionArea(molecule);
		originalArea = area.getArea();
		originalRadius = this.radius;
		// move center of the molecule to origo
		double xsum = 0;
		double ysum = 0;
		double zsum = 0;
		double rsum = 0;
		for (int i = 0; i < molecule.getAtomCount(); i++) {
			// The centroid is weighted by squared radius. If every radius is zero, the division
			// gives NaN.
			double squaredRadius = getRadii()[i] * getRadii()[i];
			xsum += molecule.getAtom(i).getX() * squaredRadius;
			ysum += molecule.getAtom(i).getY() * squaredRadius;
			zsum += molecule.getAtom(i).getZ() * squaredRadius;
			rsum += squaredRadius;
		}
		xsum = xsum / rsum;
		ysum = ysum / rsum;
		zsum = zsum / rsum;
		for (int i = 0; i < molecule.getAtomCount(); i++) {
			molecule.getAtom(i).setX(molecule.getAtom(i).getX()
					- xsum);
			molecule.getAtom(i).setY(molecule.getAtom(i).getY()
					- ysum);
			molecule.getAtom(i).setZ(molecule.getAtom(i).getZ()
					- zsum);

		}

		BitSet bs = new BitSet();
		bs.set(2);
		bs.set(1);
		// Only the lower triangle of the weighted second-moment matrix is accumulated.
		JLinAlg.Matrix m = new JLinAlg.Matrix(3, 3, bs);

		for (int i = 0; i < molecule.getAtomCount(); i++) {
			double squaredRadius = getRadii()[i] * getRadii()[i];
			double molx = molecule.getAtom(i).getX() * squaredRadius;
			double moly = molecule.getAtom(i).getY() * squaredRadius;
			double molz = molecule.getAtom(i).getZ() * squaredRadius;
			m.setElement(0, 0, m.getElement(0, 0) + molx * molx);
			m.setElement(1, 0, m.getElement(1, 0) + moly * molx);
			m.setElement(1, 1, m.getElement(1, 1) + moly * moly);
			m.setElement(2, 0, m.getElement(2, 0) + molz * molx);
			m.setElement(2, 1, m.getElement(2, 1) + molz * moly);
			m.setElement(2, 2, m.getElement(2, 2) + molz * molz);
		}
		m.diagonalize(0.0, 0.0);
		// align the molecules to get the most spherical shape of their
		// projections
		for (int i = 0; i < molecule.getAtomCount(); i++) {
			double[] ii = new double[3];
			ii[0] = molecule.getAtom(i).getX();
			ii[1] = molecule.getAtom(i).getY();
			ii[2] = molecule.getAtom(i).getZ();
			// Rotates each atom into the eigenvector frame of the moment matrix. This rewrites the
			// stored molecule, so getMolecule reflects the aligned coordinates after run.
			double[] r = JLinAlg.mVMultiply(m.aREV, ii);
			molecule.getAtom(i).setX(r[0]);
			molecule.getAtom(i).setY(r[1]);
			molecule.getAtom(i).setZ(r[2]);
		}
		boolean currentOrientation = getOrientation();
		// computed is set before the orientation switches so that nothing called from here
		// re-enters run.
		computed = true;
		// orientationFlag starts true, so this call only rotates the axes if the flag was changed
		// earlier.
		setOrientation(true);
		this.minArea = calculateProjectionArea();
		minMolecule = molecule.cloneMolecule();
		area.setM(minMolecule);
		this.minArea = area.getArea();
		this.minRadius = this.radius;
		setOrientation(false);
		this.maxArea = calculateProjectionArea();
		maxMolecule = molecule.cloneMolecule();
		this.maxRadius = this.radius;
		area.setM(maxMolecule);
		this.maxArea = area.getArea();
		// Restores the caller's orientation so that coordinates match getOrientation again.
		setOrientation(currentOrientation);
	}

	/**
	 * Get the actual molecule
	 */
	public Molecule getMolecule() {
		return this.molecule;
	}

	public void setMolecule(Molecule m) {
		// Only single-fragment molecules are accepted. The stored copy is a clone, so the caller's
		// molecule is never moved. Resetting radii forces recomputation for the new atoms.
		if (m.getFragCount(1) > 1) {
			throw new UnsupportedOperationException(
					"Molecule contains multiple fragments in MoleculeProjector.");
		}
		molecule = m.cloneMolecule();
		computed = false;
		radii = null;
	}

	public boolean getOrientation() {
		return this.orientationFlag;
	}

	public void setOrientation(boolean orientation) {
		// The two branches are inverse cyclic axis permutations: false maps (x,y,z) to (y,z,x),
		// and true maps it back. For example, (1,2,3) becomes (2,3,1) under false and returns to
		// (1,2,3) under true.
		if (orientation != this.orientationFlag) {
			this.orientationFlag = orientation;
			if (orientation) {
				for (int i = 0; i < molecule.getAtomCount(); i++) {
					double[] ii = new double[3];
					ii[0] = molecule.getAtom(i).getX();
					ii[1] = molecule.getAtom(i).getY();
					ii[2] = molecule.getAtom(i).getZ();
					molecule.getAtom(i).setX(ii[2]);
					molecule.getAtom(i).setY(ii[0]);
					molecule.getAtom(i).setZ(ii[1]);
				}
			} else {
				for (int i = 0; i < molecule.getAtomCount(); i++) {
					double[] ii = new double[3];
					ii[0] = molecule.getAtom(i).getX();
					ii[1] = molecule.getAtom(i).getY();
					ii[2] = molecule.getAtom(i).getZ();
					molecule.getAtom(i).setX(ii[1]);
					molecule.getAtom(i).setY(ii[2]);
					molecule.getAtom(i).setZ(ii[0]);
				}
			}
		}
	}

	/**
	 * The getters run the full computation lazily, so the first call rewrites the stored
	 * molecule's coordinates.
	 */
	public double getMinArea() {
		if (!isComputed()) {
			this.run();
		}
		return minArea;
	}

	public double getMaxArea() {
		if (!isComputed()) {
			this.run();
		}
		return maxArea;
	}

	public double getOriginalArea() {
		if (!isComputed()) {
			this.run();
		}
		return originalArea;
	}

	public double getMinRadius() {
		if (!isComputed()) {
			this.getMinArea();
		}
		return this.minRadius;
	}

	public double getMaxRadius() {
		if (!isComputed()) {
			this.getMaxArea();
		}
		return this.maxRadius;
	}

	public double getOriginalRadius() {
		if (!isComputed()) {
			this.run();
		}
		return this.originalRadius;
	}

	public boolean isComputed() {
		return this.computed;
	}

	/**
	 * Van der Waals radii are filled lazily by atomic number and cached until setMolecule or
	 * setRadii replaces them.
	 */
	public double[] getRadii() {
		if (molecule == null) {
			return null;
		}
		if (radii == null) {
			radii = new double[molecule.getAtomCount()];
			for (int i = 0; i < radii.length; i++) {
				this.radii[i] = PeriodicSystem.getVanDerWaalsRadius(molecule
						.getAtom(i).getAtno());
			}
		}
		return this.radii;
	}

	/**
	 * The array is stored by reference. Its length must match the atom count, and scaleRadii later
	 * scales this same array in place.
	 */
	public void setRadii(double[] radii) {
		this.computed = false;
		this.radii = radii;
	}

	public void scaleRadii(double factor) {
		this.radii = this.getRadii();
		this.computed = false;
		for (int i = 0; i < this.radii.length; i++) {
			this.radii[i] = this.radii[i] * factor;
		}
	}

	public double getTolerance() {
		return this.tolerance;
	}

	public void setTolerance(double tolerance) {
		this.tolerance = tolerance;
	}

	private void appendDouble(double x) {
		log += "\t" + debugPrintout.formatNumber(7, 4, x);
	}

	private void appendDoubles(double[] x) {
		for (int i = 0; i < x.length; i++) {
			log += "\t" + debugPrintout.formatNumber(7, 4, x[i]);
		}
	}

	private void appendInt(int x) {
		log += "\t" + x;
	}

	private void appendInts(int[] x) {
		for (int i = 0; i < x.length; i++) {
			log += "\t" + x[i];
		}
	}

	private void appendString(String x) {
		log += x;
	}

	private void flushLog() {
		System.err.println(log);
		log = "";
	}

	/**
	 * Converts radians to degrees, for example PI/2 gives 90.
	 */
	private double toDegrees(double radian) {
		return ((radian / Math.PI) * 180.);
	}

	public static void main(String[] args) {
		String usage = "Usage:\n\t... MoleculeProjector [-h] filename(s)\n\nParameters:\n\t-h: This help\n";
		String fileName = null;
		MoleculeProjector s = new MoleculeProjector();

		if (args.length == 0) {
			System.err.println(usage);
		}
		for (int p = 0; p < args.length; p++) {
			fileName = args[p];
			long new_clock;
			long old_clock;
			if (fileName.equals("-h")) {
				System.err.println(usage);
				System.exit(0);
			}
			MolImporter mi;
			Molecule mm;
			try {
				System.err.println("Reading file: " + fileName);
				// A file name of "-" reads from standard input.
				if (!fileName.equals("-")) {
					mi = new MolImporter(fileName);
				} else {
					mi = new MolImporter(System.in);
				}
				int k = 0;
				while ((mm = mi.read()) != null) {
					old_clock = System.currentTimeMillis();
					k++;
					System.err.println("Processing molecule #" + k + " of "
							+ fileName);
					ProjectionArea area = null;
					try {
						s.setMolecule(mm);
						area = new ProjectionArea(mm);
					} catch (Exception e) {
						e.printStackTrace();
						continue;
					}
					area.getArea();
					String areaText = null;
					String radiusText = null;
					// output projection as a molfile
					System.out.print(MolExporter.exportToFormat(
							s.getMolecule(), "sdf"));
					s.run();
					System.err
							.println("Original orientation, XY projection:");
					areaText = "Area: "
							+ debugPrintout.formatNumber(8, 2,
									s.getOriginalArea()) + " Angstrom^2";
					System.err.println(areaText);
					radiusText = "Radius: "
							+ debugPrintout.formatNumber(8, 2,
									s.getOriginalRadius()) + " Angstrom";
					System.err.println(radiusText);
					areaText = debugPrintout.formatNumber(8, 2,
							s.getMinArea());
					s.getMinMolecule().setProperty("projectionarea", areaText);
					radiusText = debugPrintout.formatNumber(8, 2,
							s.getMinRadius());
					s.getMinMolecule().setProperty("projectionradius",
							radiusText);
					System.err
							.println("Minimal projection:");
					areaText = "Area: "
							+ debugPrintout.formatNumber(8, 2, s.getMinArea())
							+ " Angstrom^2";
					System.err.println(areaText);
					radiusText = "Radius: "
							+ debugPrintout.formatNumber(8, 2,
									s.getMinRadius()) + " Angstrom";
					System.err.println(radiusText);
					// output projection as a molfile
					System.out.print(MolExporter.exportToFormat(
							s.getMinMolecule(), "sdf"));
					areaText = debugPrintout.formatNumber(8, 2,
							s.getMaxArea());
					s.getMaxMolecule().setProperty("projectionarea", areaText);
					radiusText = debugPrintout.formatNumber(8, 2,
							s.getMaxRadius());
					s.getMaxMolecule().setProperty("projectionradius",
							radiusText);
					System.err.println("Maximal projection:");
					areaText = "Area: "
							+ debugPrintout.formatNumber(8, 2, s.getMaxArea())
							+ " Angstrom^2";
					System.err.println(areaText);
					radiusText = "Radius: "
							+ debugPrintout.formatNumber(8, 2,
									s.getMaxRadius()) + " Angstrom";
					System.err.println(radiusText);
					// output projection as a molfile
					System.out.print(MolExporter.exportToFormat(
							s.getMaxMolecule(), "sdf"));
					new_clock = System.currentTimeMillis();
					System.err.println("Elapsed time (ms): "
							+ (new_clock - old_clock));
				}
			} catch (MolFormatException mfe) {
				mfe.printStackTrace();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}

		}
	}

	public Molecule getMinMolecule() {
		if(!isComputed()) this.getMinArea();
		return minMolecule;
	}

	public Molecule getMaxMolecule() {
		if(!isComputed()) this.getMaxArea();
		return maxMolecule;
	}
}
