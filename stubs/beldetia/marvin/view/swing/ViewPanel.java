/*
 * Stand-in for the host platform's molecule viewer: a plain renderer, not the host's. A scrollable
 * grid of cells, each drawing a molecule's bonds, atom symbols and extra labels, the polylines of
 * its document, and under it its label and properties. 3D molecules are drawn turned a little so
 * that their depth shows.
 */
package beldetia.marvin.view.swing;

import beldetia.struc.MDocument;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.MPolyline;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class ViewPanel extends JScrollPane {

    private static final double TILT = Math.toRadians(25);

    private final Molecule[] molecules;
    private final String[] labels;

    /**
     * @param labels          a label under each molecule, or null
     * @param columns         cells in a row
     * @param rows            rows visible at once
     * @param propertyColumns 0: no properties, 1: their names, 2: names and values
     * @param dim             2 draws x and y, 3 turns the molecule to show depth
     */
    public ViewPanel(Molecule[] molecules, String[] labels, int columns, int rows, int cellSize,
                     int propertyColumns, int dim) {
        this.molecules = molecules;
        this.labels = labels;
        int cols = Math.max(1, columns);
        JPanel grid = new JPanel(new GridLayout(0, cols));
        for (int i = 0; i < molecules.length; i++) {
            grid.add(new Cell(molecules[i], labels == null ? null : labels[i], propertyColumns, dim, cellSize));
        }
        setViewportView(grid);
        getViewport().setPreferredSize(new Dimension(cols * cellSize, Math.max(1, rows) * cellSize));
    }

    public int getCellCount() {
        return molecules.length;
    }

    public Molecule getMolecule(int i) {
        return molecules[i];
    }

    public String getLabel(int i) {
        return labels == null ? null : labels[i];
    }

    private static final class Cell extends JComponent {

        private final Molecule mol;
        private final List<String> text = new ArrayList<>();
        private final int dim;

        Cell(Molecule mol, String label, int propertyColumns, int dim, int size) {
            this.mol = mol;
            this.dim = dim;
            if (label != null) {
                text.add(label);
            }
            for (Map.Entry<String, String> e : mol.getProperties().entrySet()) {
                if (propertyColumns == 1) {
                    text.add(e.getKey());
                } else if (propertyColumns >= 2) {
                    text.add(e.getKey() + ": " + e.getValue());
                }
            }
            setPreferredSize(new Dimension(size, size));
            setBackground(Color.WHITE);
            setOpaque(true);
        }

        /** The point on the screen plane, before scaling. */
        private double[] project(double[] p) {
            if (dim != 3) {
                return new double[] {p[0], -p[1]};
            }
            double y = p[1] * Math.cos(TILT) - p[2] * Math.sin(TILT);
            double z = p[1] * Math.sin(TILT) + p[2] * Math.cos(TILT);
            return new double[] {p[0] * Math.cos(TILT) + z * Math.sin(TILT), -y};
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics;
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
            int textHeight = g.getFontMetrics().getHeight();
            int n = mol.getAtomCount();
            double[][] p = new double[n][];
            double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
            for (int i = 0; i < n; i++) {
                MolAtom a = mol.getAtom(i);
                p[i] = project(new double[] {a.getX(), a.getY(), a.getZ()});
                minX = Math.min(minX, p[i][0]);
                maxX = Math.max(maxX, p[i][0]);
                minY = Math.min(minY, p[i][1]);
                maxY = Math.max(maxY, p[i][1]);
            }
            int margin = 20;
            int area = getHeight() - text.size() * textHeight;
            double scale = Math.min((getWidth() - 2 * margin) / Math.max(maxX - minX, 1),
                                    (area - 2 * margin) / Math.max(maxY - minY, 1));
            double ox = getWidth() / 2.0 - scale * (minX + maxX) / 2;
            double oy = area / 2.0 - scale * (minY + maxY) / 2;
            g.setColor(Color.DARK_GRAY);
            for (int b = 0; b < mol.getBondCount(); b++) {
                MolBond bond = mol.getBond(b);
                double[] p1 = p[mol.indexOf(bond.getAtom1())];
                double[] p2 = p[mol.indexOf(bond.getAtom2())];
                g.drawLine((int) (ox + scale * p1[0]), (int) (oy + scale * p1[1]), (int) (ox + scale * p2[0]), (int) (oy + scale * p2[1]));
            }
            MDocument doc = mol.getDocument();
            if (doc != null) {
                for (Object o : doc.getObjects()) {
                    if (o instanceof MPolyline) {
                        drawPolyline(g, (MPolyline) o, ox, oy, scale);
                    }
                }
            }
            for (int i = 0; i < n; i++) {
                MolAtom a = mol.getAtom(i);
                int x = (int) (ox + scale * p[i][0]);
                int y = (int) (oy + scale * p[i][1]);
                if (a.getAtno() != 6 || mol.getBondCount() == 0) {
                    g.setColor(getBackground());
                    g.fillOval(x - 6, y - 6, 12, 12);
                    g.setColor(a.getAtno() == 8 ? Color.RED : a.getAtno() == 7 ? Color.BLUE : Color.BLACK);
                    g.drawString(a.getSymbol(), x - 4, y + 5);
                }
                if (a.getExtraLabel() != null) {
                    g.setColor(Color.MAGENTA.darker());
                    g.drawString(a.getExtraLabel(), x + 6, y - 6);
                }
            }
            g.setColor(Color.BLACK);
            for (int i = 0; i < text.size(); i++) {
                g.drawString(text.get(i), 4, area + (i + 1) * textHeight - 4);
            }
        }

        private void drawPolyline(Graphics2D g, MPolyline line, double ox, double oy, double scale) {
            MPoint[] points = line.getPoints();
            double[] a = project(points[0].getLocation());
            double[] b = project(points[1].getLocation());
            double x1 = ox + scale * a[0], y1 = oy + scale * a[1];
            double x2 = ox + scale * b[0], y2 = oy + scale * b[1];
            g.setColor(line.getColor());
            g.setStroke(new BasicStroke((float) Math.max(1, line.getThickness() * scale)));
            g.drawLine((int) x1, (int) y1, (int) x2, (int) y2);
            double len = Math.hypot(x2 - x1, y2 - y1);
            if (line.isArrow() && len > 0) {
                double head = line.getArrowLength(MPolyline.HEAD) * scale;
                double half = line.getArrowWidth(MPolyline.HEAD) * scale / 2;
                double ux = (x2 - x1) / len, uy = (y2 - y1) / len;
                g.fillPolygon(new int[] {(int) x2, (int) (x2 - head * ux - half * uy), (int) (x2 - head * ux + half * uy)},
                              new int[] {(int) y2, (int) (y2 - head * uy + half * ux), (int) (y2 - head * uy - half * ux)}, 3);
            }
            g.setStroke(new BasicStroke(1));
        }
    }
}
