package VisualNumerics.math;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.LUDecomposition;

/**
 * Stand-in for the commercial VisualNumerics numerics library, which no
 * registry here serves. Only the member the project calls is given; it hands
 * on to commons-math3's LU decomposition.
 */
public class DoubleMatrix {

  /**
   * Returns x with a*x = b; throws SingularMatrixException on a singular system.
   */
  public static double[] solve(double[][] a, double[] b) {
    return new LUDecomposition(new Array2DRowRealMatrix(a))
      .getSolver().solve(new ArrayRealVector(b)).toArray();
  }
}
