/*
 * Keeps a fraction as two longs and converts it to the Number types by dividing them.
 */
package com.calravel.commons.lang;

/**
 * Immutable fraction num/den; operations return new values without reducing.
 */
public class Rational extends Number {
    private final long mNum;
    private final long mDen;

    /**
     * Widening to long lets multiply and divide go past the int range.
     */
    public Rational(int num, int den) {
        this((long) num, (long) den);
    }

    private Rational(long num, long den) {
        mNum = num;
        mDen = den;
    }

    public Rational multiply(int factor) {
        return new Rational(mNum * factor, mDen);
    }

    public Rational divide(int divisor) {
        return new Rational(mNum, mDen * divisor);
    }

    @Override
    public int intValue() {
        // Integer division truncates toward zero, so 7/2 gives 3 and -7/2 gives -3. A zero
        // denominator throws ArithmeticException here, whereas doubleValue gives infinity or NaN.
        return (int) (mNum / mDen);
    }

    @Override
    public long longValue() {
        return mNum / mDen;
    }

    @Override
    public float floatValue() {
        return (float) doubleValue();
    }

    @Override
    public double doubleValue() {
        return (double) mNum / mDen;
    }

    @Override
    public String toString() {
        return mNum + "/" + mDen;
    }
}
