/*
 * Stand-in for the fixed-point maths library that the MIDlet imports (no registry serves it).
 * A value is a long with FRACTION_BITS fraction bits; only the members the MIDlet calls are here.
 */
package net.jscience.math;

public final class MathFP {
    static final int FRACTION_BITS = 24;
    static final long ONE = 1L << FRACTION_BITS;
    static final long FRACTION_MASK = ONE - 1;

    public static final long PI = fromDouble(Math.PI);

    private MathFP() {}

    static long fromDouble(double d) {
        return Math.round(d * ONE);
    }

    static double toDouble(long x) {
        return (double) x / ONE;
    }

    public static long toFP(int i) {
        return (long) i << FRACTION_BITS;
    }

    /** Signed decimal text such as "-12.345". */
    public static long toFP(String s) {
        s = s.trim();
        boolean negative = s.startsWith("-");
        if (negative || s.startsWith("+")) {
            s = s.substring(1);
        }
        int dot = s.indexOf('.');
        String whole = dot < 0 ? s : s.substring(0, dot);
        String fraction = dot < 0 ? "" : s.substring(dot + 1);
        if (fraction.length() > 9) {
            fraction = fraction.substring(0, 9);
        }
        long x = whole.length() == 0 ? 0 : Long.parseLong(whole) << FRACTION_BITS;
        if (fraction.length() > 0) {
            long scale = 1;
            for (int i = 0; i < fraction.length(); i++) {
                scale *= 10;
            }
            x += (Long.parseLong(fraction) << FRACTION_BITS) / scale;
        }
        return negative ? -x : x;
    }

    public static long toLong(long x) {
        return x >> FRACTION_BITS;
    }

    /** The product, split into 24-bit halves so that no partial product overflows a long. */
    public static long mul(long a, long b) {
        boolean negative = (a < 0) != (b < 0);
        a = Math.abs(a);
        b = Math.abs(b);
        long ah = a >>> FRACTION_BITS, al = a & FRACTION_MASK;
        long bh = b >>> FRACTION_BITS, bl = b & FRACTION_MASK;
        long r = ((ah * bh) << FRACTION_BITS) + ah * bl + al * bh + ((al * bl) >>> FRACTION_BITS);
        return negative ? -r : r;
    }

    /** The quotient, its fraction bits found one at a time from the remainder, rounded to the nearest. */
    public static long div(long a, long b) {
        boolean negative = (a < 0) != (b < 0);
        a = Math.abs(a);
        b = Math.abs(b);
        long q = a / b, r = a % b;
        for (int i = 0; i < FRACTION_BITS; i++) {
            r <<= 1;
            q <<= 1;
            if (r >= b) {
                r -= b;
                q++;
            }
        }
        if (r >= b - r) {
            q++;
        }
        return negative ? -q : q;
    }

    public static long abs(long x) {
        return Math.abs(x);
    }

    public static long sin(long x) {
        return fromDouble(Math.sin(toDouble(x)));
    }

    public static long cos(long x) {
        return fromDouble(Math.cos(toDouble(x)));
    }

    public static long atan(long x) {
        return fromDouble(Math.atan(toDouble(x)));
    }

    public static long exp(long x) {
        return fromDouble(Math.exp(toDouble(x)));
    }

    public static long log(long x) {
        return fromDouble(Math.log(toDouble(x)));
    }

    /** Decimal text that always holds a '.'; the part before it is the integer part, truncated toward zero. */
    public static String toString(long x) {
        long a = Math.abs(x);
        String fraction = Long.toString(1000000 + (((a & FRACTION_MASK) * 1000000) >> FRACTION_BITS));
        return (x < 0 ? "-" : "") + (a >> FRACTION_BITS) + "." + fraction.substring(1);
    }
}
