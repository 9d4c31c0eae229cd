package unnamed;

import java.util.Random;

/**
 * Integer maths in whole degrees. sin and cos are 10-bit fixed point, so 1024 is 1.0.
 */
public final class MathUtil {
    private static final int[] SINES = new int[360];
    private static final Random random = new Random();

    static {
        for (int i = 0; i < 360; ++i) {
            SINES[i] = (int) (Math.sin(Math.toRadians(i)) * 1024);
        }
    }

    public static int abs(int value) {
        return value < 0 ? -value : value;
    }

    public static int distance(int x1, int y1, int x2, int y2) {
        return (int) Math.sqrt((double) (x2 - x1) * (x2 - x1) + (double) (y2 - y1) * (y2 - y1));
    }

    /**
     * CLDC has no atan, so the whole degree whose direction best matches (dx, dy) is searched.
     * dy grows upward here: callers negate screen y.
     */
    public static int angle(int dx, int dy) {
        int best = 0;
        long bestDot = Long.MIN_VALUE;
        for (int a = 0; a < 360; ++a) {
            long dot = (long) dx * SINES[(a + 90) % 360] + (long) dy * SINES[a];
            if (dot > bestDot) {
                bestDot = dot;
                best = a;
            }
        }
        return best;
    }

    public static int normalizeAngle(int angle) {
        angle %= 360;
        return angle < 0 ? angle + 360 : angle;
    }

    public static int sin(int angle) {
        return SINES[normalizeAngle(angle)];
    }

    public static int cos(int angle) {
        return SINES[normalizeAngle(angle + 90)];
    }

    public static int random(int n) {
        return random.nextInt(n);
    }

    public static int randomRange(int min, int max) {
        return min + random(max - min + 1);
    }
}
