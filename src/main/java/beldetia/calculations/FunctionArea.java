package beldetia.calculations;

import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.struc.Molecule;

/**
 * Basis class to represent functions to be optimized in an optimization
 * procedure implemented by the GradientOptimization class.
 */
abstract class FunctionArea implements GradientOptimization.FunctionToMinimize {
    /**
     * Invert sign. Used e.g. for maximizing functions
     */

    double sign = 1.0;

    /**
     * Parameters of the function to optimize, to store actual values of
     * variables
     */

    double[] variables = new double[3];

    /**
     * An array to store gradient
     */

    double[] gradient = new double[3];

    /**
     * A smooth cutoff weight that falls from 1 to 0 between zero and width
     *
     * @param    x                   argument
     * @param    width               cutoff width
     *
     * @return   1 for negative x, a piecewise cubic weight below width,
     *           0 from width on
     */

    static double overlapWeight(double x, double width) {
        // Negative x means the distance lies inside the cutoff, so the weight is full.
        if (x < 0.0) {
            return 1.0;
        }

        double y = 0.0;
        // This is the cubic term 16x^3/(3w^3), shared by all three pieces. The pieces join at
        // width/4 (value 11/12) and at 0.75*width (value 1/12), and reach 0 at width. For example,
        // width 1 and x 0.5 give 0.5.
        double cubicTerm = 16.0 / (3.0 * width * width * width) * x * x * x;

        if ((x >= 0.0) && (x < width / 4.0)) {
            y = 1.0 - cubicTerm;
        } else if ((x >= width / 4) && (x < 0.75 * width)) {
            y = cubicTerm - 8.0 / (width * width) * x * x +
                2.0 / width * x + 1.0 / 1.2;
        } else if ((x >= 0.75 * width) && (x < width)) {
            y =
                -cubicTerm + 16.0 / (width * width) * x * x -
                16.0 / width * x + 16.0 / 3.0;
        }

        // The pieces stay within 0..1, so a negative value comes only from rounding. It is clamped
        // to 0 and reported only below -1e-12. For x >= width no branch matches and y stays 0.
        if (y < 0.0) {
            if (y < -1e-12) {
                System.err.println("[INFO] scale < 0 scale=");
            }

            y = 0.0;
        }

        return y;
    }

    public abstract Molecule toMolecule();

    /**
     * A derivative of the weight function
     *
     * @param    x                   argument
     * @param    width               cutoff width
     *
     * @return   derivative of overlapWeight, never positive
     */

    static double overlapWeightDerivative(double x, double width) {
        double y = 0.0;
        // Each branch is the exact derivative of the matching piece in overlapWeight. The division
        // by x is reached only for x >= width/4.
        double cubicTermDerivative = 16.0 / (width * width * width) * x * x;

        if (x < 0.0) {
            y = 0.0;
        } else if ((x >= 0.0) && (x < width / 4.0)) {
            y = -cubicTermDerivative;
        } else if ((x >= width / 4) && (x < 0.75 * width)) {
            y = cubicTermDerivative - cubicTermDerivative * width / x + 2.0 / width;
        } else if ((x >= 0.75 * width) && (x < width)) {
            y = -cubicTermDerivative + 2.0 * cubicTermDerivative * width / x -
                16.0 / width;
        }

        // The weight never rises, so a tiny positive slope from rounding is clamped to 0.
        if (y > 0.0) {
            y = 0.0;
        }

        return y;
    }

    /**
     * To know if a breaking is requested
     *
     * @return   breaking request
     */

    public boolean isCancelled() {
        return false;
    }

    /**
     * To retrieve independent variables
     *
     * @return   variables
     */

    public double[] getVariables() {
        return variables;
    }

    /**
     * A hook to inherit print of intermediate results
     */

    public void print() {
    }

    /**
     * A hook to inherit print of intermediate results
     *
     * @param    s                   message label
     */

    public void print(String s) {
    }

    /**
     * To calculate the gradient of a function by central differences
     *
     * @param computedGradient  an array to store the gradient
     *
     * @return  the gradient
     */

    public double[] numericalGradient(double[] computedGradient) {
        // Central difference, with error of order delta squared. For f = x*x at x = 1 it gives
        // (1.00001^2 - 0.99999^2)/2e-5 = 2.
        double delta = 1.e-5;

        // computedGradient must be no longer than variables. Each coordinate is restored and
        // passed through setVariables again, so on return the function state matches the
        // unperturbed variables.
        for (int i = 0; i < computedGradient.length; i++) {
            double v = variables[i];

            variables[i] = v + delta;
            setVariables(variables);

            double forwardValue = getFunctionValue();

            variables[i] = v - delta;
            setVariables(variables);

            double backwardValue = getFunctionValue();
            computedGradient[i] = (forwardValue - backwardValue) / (2.0 * delta);
            variables[i] = v;
            setVariables(variables);
        }

        return computedGradient;
    }

    /**
     * To switch between positive and negative sign of the function, required
     * e.g. for maximizing functions
     *
     * @param    negsign             true to negative sign
     */

    void setSign(boolean negsign) {
        // With sign -1 the minimizer maximizes the function.
        if (negsign) {
            sign = -1.0;
        } else {
            sign = 1.0;
        }
    }

    /**
     * To get the sign of the function
     */

    public double getSign() {
        return sign;
    }
}
