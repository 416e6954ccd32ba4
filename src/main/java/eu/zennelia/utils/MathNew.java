package eu.zennelia.utils;

/**
 * Math addon class.
 */
@SuppressWarnings("unused")
public class MathNew {

    /**
     * It returns rounded value.
     *
     * @param num value to round
     * @param countAfterTheDot number of digits kept after the decimal point
     * @return the rounded value
     */
    public static double round(double num, int countAfterTheDot) {
        // With 2 digits, c is 100, so 3.14159 becomes 314 / 100 = 3.14.
        double c = (int) Math.pow(10, countAfterTheDot);
        return Math.round(num * c) / c;
    }

}
