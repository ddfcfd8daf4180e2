/*
 * Evaluates a cubic Bézier easing curve whose ends are fixed at (0,0) and (1,1). Given x, it finds
 * the curve parameter t numerically and returns y(t) scaled into start..end. The control points
 * become polynomial coefficients, and x(t) gets the constant -x so the wanted t is a root. bisect
 * searches for that root over t = k / PRECISION, and evaluate computes y at the t it finds.
 * sampleCurve repeats this for evenly spaced x to build a lookup table.
 */
package com.dalmetia.ricedonate.fetchrice.ricecard2;

/**
 * 立方贝塞尔曲线
 */
public class CubicBezier {

    /**
     * 根据X求Y 初始值(0f, 0f) 结束值(1f, 1f)
     * @param x1 一阶控制点
     * @param y1
     * @param x2 二阶控制点
     * @param y2
     * @param start 开始值
     * @param end 结束值
     * @param x 要求y值的x参数
     * @return 与x对应的曲线上的y值
     */
    public static float cubicBezierY(float x1, float y1, float x2, float y2,
                                     float start, float end, float x) {
        CubicCoefficients xCoeff = new CubicCoefficients();
        // With both ends fixed, x(t) = c·t³ + b·t² + a·t, where a = 3·x1, b = 3·(x2 − x1) − a and
        // c = 1 − a − b. Example: x1 = 1/3 and x2 = 2/3 give a = 1, b = 0 and c = 0, so x(t) = t.
        xCoeff.linearCoeff = 3 * (x1 - startX);
        xCoeff.quadraticCoeff = 3 * (x2 - x1) - xCoeff.linearCoeff;
        xCoeff.cubicCoeff = endX - startX - xCoeff.linearCoeff - xCoeff.quadraticCoeff;
        xCoeff.constantCoeff = -x;

        CubicCoefficients yCoeff = new CubicCoefficients();
        yCoeff.linearCoeff = 3 * (y1 - startY);
        yCoeff.quadraticCoeff = 3 * (y2 - y1) - yCoeff.linearCoeff;
        yCoeff.cubicCoeff = endY - startY - yCoeff.linearCoeff - yCoeff.quadraticCoeff;

        float tValue = solveParameter(xCoeff);
        // Example: with y1 = 1/3 and y2 = 2/3 as well, x = 0.5 gives t near 0.5 and y near 0.5, so
        // start 0 and end 100 return about 50.
        return evaluate(yCoeff, tValue) * (end - start) + start;
    }

    private static float evaluate(final CubicCoefficients iCoefficients, final float t) {
        float result = t * t * t * iCoefficients.cubicCoeff;
        result += t * t * iCoefficients.quadraticCoeff;
        result += t * iCoefficients.linearCoeff;
        result += iCoefficients.constantCoeff;
        return result;
    }

    // solve cubic formula
    private static float solveParameter(final CubicCoefficients iCoeffs) {
        return bisect(iCoeffs, 1, PRECISION);
    }

    /**
     * Halves the integer step range each call, so about 17 levels cover 100000 steps. Moving left
     * when the shifted x is positive assumes x(t) rises with t, as it does when x1 and x2 lie
     * within 0..1. The result is the lower end of the last step, never below 1 / PRECISION.
     */
    private static float bisect(final CubicCoefficients iCoeffs, final int lowLimit, 
                                final int highLimit) {
        float t;
        if (highLimit - lowLimit <= 1) {
            t = (float) lowLimit / PRECISION;
        } else {
            final int midPoint = (highLimit + lowLimit) / 2;
            final float curveX = evaluate(iCoeffs, (float) midPoint / PRECISION);
            if (curveX > 0) {
                t = bisect(iCoeffs, lowLimit, midPoint);
            } else {
                t = bisect(iCoeffs, midPoint, highLimit);
            }
        }
        return t;
    }

    private static class CubicCoefficients {
        public CubicCoefficients() {
            cubicCoeff = quadraticCoeff = linearCoeff = constantCoeff = 0;
        }

        public float cubicCoeff;
        public float quadraticCoeff;
        public float linearCoeff;
        public float constantCoeff;
    }

    private static float startX = 0f;
    private static float startY = 0f;
    private static float endX = 1f;
    private static float endY = 1f;
    private static int SAMPLE_COUNT = 10; // 样本数量
    private static int PRECISION = 100000; // 精度

    /**
     * Fills the table at x = 0, 0.1, ..., 0.9 and sets the last entry to end directly, so it holds
     * SAMPLE_COUNT + 1 values from about start to exactly end.
     */
    public static float[] sampleCurve(float x1, float y1, float x2, float y2, 
                                      float start, float end) {
        float[] values = new float[SAMPLE_COUNT + 1];
        CubicCoefficients xCoefficients = new CubicCoefficients();
        xCoefficients.linearCoeff = 3 * (x1 - startX);
        xCoefficients.quadraticCoeff = 3 * (x2 - x1) - xCoefficients.linearCoeff;
        xCoefficients.cubicCoeff = endX - startX - xCoefficients.linearCoeff - xCoefficients.quadraticCoeff;
        CubicCoefficients yCoefficients = new CubicCoefficients();
        yCoefficients.linearCoeff = 3 * (y1 - startY);
        yCoefficients.quadraticCoeff = 3 * (y2 - y1) - yCoefficients.linearCoeff;
        yCoefficients.cubicCoeff = endY - startY - yCoefficients.linearCoeff - yCoefficients.quadraticCoeff;
        for (int i = 0; i < SAMPLE_COUNT; ++i) {
            xCoefficients.constantCoeff = -(float) i / SAMPLE_COUNT;
            values[i] = evaluate(yCoefficients, solveParameter(xCoefficients)) * (end - start) + start;
        }
        values[SAMPLE_COUNT] = end;
        return values;
    }
    
    /**
     * c holds x1, y1, x2, y2 in that order and needs at least four entries.
     */
    public static float cubicBezierY(float[] c, float start, float end, float x) {
        return cubicBezierY(c[0], c[1], c[2], c[3], start, end, x);
    }
    
    public static float[] sampleCurve(float[] c, float start, float end) {
        return sampleCurve(c[0], c[1], c[2], c[3], start, end);
    }
}
