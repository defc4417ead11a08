/*
 * Interpolates double arrays element by element for property animations, writing into one reused
 * array when the constructor is given one and otherwise allocating a fresh array on each call.
 */
package ralleren.standstarter.classes;

import android.animation.TypeEvaluator;

public class DoubleArrayEvaluator implements TypeEvaluator<double[]> {

    private double[] mArray;

    public DoubleArrayEvaluator() {}
    public DoubleArrayEvaluator(double[] reuseArray) {
        mArray = reuseArray;
    }

    @Override
    public double[] evaluate(float fraction, double[] startValue, double[] endValue) {

        double[] array = mArray;
        if (array == null) {
            array = new double[startValue.length];
        }

        for (int i = 0; i < array.length; i++) {
            double start = startValue[i];
            double end = endValue[i];
            // Example: start {0, 10}, end {10, 20} and fraction 0.5 give {5, 15}.
            array[i] = start + fraction * (end - start);
        }
        return array;
    }
}
