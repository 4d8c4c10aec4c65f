/*
 * Stand-in for the host platform's minimiser: quasi-Newton (BFGS) steps with a backtracking line
 * search, until the root mean square of the gradient is under the limit. It works in place on the
 * array that the function's getVariables returns.
 */
package beldetia.marvin.modelling.linalg;

public class GradientOptimization {

    public interface FunctionToMinimize {

        double getFunctionValue();

        double[] getFunctionGradient();

        boolean setVariables(double[] variables);

        double[] getVariables();

        boolean isCancelled();
    }

    public static class GradientOptimizationException extends Exception {

        public GradientOptimizationException(String message) {
            super(message);
        }
    }

    private static final int MAX_ITERATIONS = 5000;
    private static final double MAX_STEP = 0.3;

    private final FunctionToMinimize function;
    private double gradientRMSLimit = 1e-4;
    private boolean converged;

    public GradientOptimization(FunctionToMinimize function) {
        this.function = function;
    }

    public void setGradientRMSLimit(double limit) {
        gradientRMSLimit = limit;
    }

    public boolean isOptimizationConverged() {
        return converged;
    }

    public void run() throws GradientOptimizationException {
        converged = false;
        double[] x = function.getVariables();
        int n = x.length;
        function.setVariables(x);
        double f = value();
        double[] g = gradient();
        double[][] h = identity(n);
        for (int iter = 0; iter < MAX_ITERATIONS && !function.isCancelled(); iter++) {
            if (Math.sqrt(dot(g, g) / n) < gradientRMSLimit) {
                converged = true;
                return;
            }
            double[] d = new double[n];
            for (int i = 0; i < n; i++) {
                for (int j = 0; j < n; j++) {
                    d[i] -= h[i][j] * g[j];
                }
            }
            if (dot(d, g) >= 0) {
                h = identity(n);
                for (int i = 0; i < n; i++) {
                    d[i] = -g[i];
                }
            }
            double largest = 0;
            for (double di : d) {
                largest = Math.max(largest, Math.abs(di));
            }
            double alpha = Math.min(1, MAX_STEP / largest);
            double[] x0 = x.clone();
            double fNew = f;
            boolean decreased = false;
            for (int k = 0; k < 50 && !decreased; k++, alpha /= 2) {
                for (int i = 0; i < n; i++) {
                    x[i] = x0[i] + alpha * d[i];
                }
                function.setVariables(x);
                fNew = value();
                decreased = fNew <= f + 1e-4 * alpha * dot(g, d);
            }
            if (!decreased) {
                System.arraycopy(x0, 0, x, 0, n);
                function.setVariables(x);
                if (isIdentity(h)) {
                    return;
                }
                h = identity(n);
                continue;
            }
            double[] gNew = gradient();
            double[] s = new double[n];
            double[] y = new double[n];
            for (int i = 0; i < n; i++) {
                s[i] = x[i] - x0[i];
                y[i] = gNew[i] - g[i];
            }
            update(h, s, y);
            f = fNew;
            g = gNew;
        }
    }

    private double value() throws GradientOptimizationException {
        double f = function.getFunctionValue();
        if (!Double.isFinite(f)) {
            throw new GradientOptimizationException("Function value is not finite: " + f);
        }
        return f;
    }

    private double[] gradient() throws GradientOptimizationException {
        double[] g = function.getFunctionGradient().clone();
        for (double gi : g) {
            if (!Double.isFinite(gi)) {
                throw new GradientOptimizationException("Gradient is not finite.");
            }
        }
        return g;
    }

    /** The BFGS update of the inverse Hessian h by the step s and the gradient change y. */
    private static void update(double[][] h, double[] s, double[] y) {
        double sy = dot(s, y);
        if (sy <= 1e-12) {
            return;
        }
        int n = s.length;
        double[] hy = new double[n];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                hy[i] += h[i][j] * y[j];
            }
        }
        double yhy = dot(y, hy);
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                h[i][j] += ((sy + yhy) * s[i] * s[j] / sy - hy[i] * s[j] - s[i] * hy[j]) / sy;
            }
        }
    }

    private static double dot(double[] a, double[] b) {
        double s = 0;
        for (int i = 0; i < a.length; i++) {
            s += a[i] * b[i];
        }
        return s;
    }

    private static double[][] identity(int n) {
        double[][] h = new double[n][n];
        for (int i = 0; i < n; i++) {
            h[i][i] = 1;
        }
        return h;
    }

    private static boolean isIdentity(double[][] h) {
        for (int i = 0; i < h.length; i++) {
            for (int j = 0; j < h.length; j++) {
                if (h[i][j] != (i == j ? 1 : 0)) {
                    return false;
                }
            }
        }
        return true;
    }
}
