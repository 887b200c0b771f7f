/*
 * Integer helpers over one shared, time-seeded Random.
 */
package unnamed;

import java.util.Random;

public final class RandomUtil {
    public static Random random = new Random(System.currentTimeMillis());

    public static int sum(final int[] array) {
        int sum = 0;
        for (int i = 0; i < array.length; i++) {
            sum += array[i];
        }
        return sum;
    }

    /**
     * Returns the first index of the largest value, or 0 for an empty array.
     */
    public static int indexOfMax(final int[] array) {
        int index = 0;
        for (int i = 0; i < array.length; i++) {
            if (array[index] < array[i]) {
                index = i;
            }
        }
        return index;
    }

    public static int randomBetween(final int min, final int max) {
        // The remainder lies strictly between -n and n, where n = max - min + 1, so abs gives 0 to
        // n-1. For example, 2..5 yields 2 to 5.
        return min + Math.abs(random.nextInt() % (max - min + 1));
    }

    public static int[] shuffle(final int[] array) {
        int swapIndex = 0;
        int temp        = 0;

        for (int i = 0; i < array.length; i++) {
            // Swaps in place with a random index from i to the end, then returns the same array.
            swapIndex = RandomUtil.randomBetween(i, array.length - 1);
            temp = array[i];
            array[i] = array[swapIndex];
            array[swapIndex] = temp;
        }

        return array;
    }

}
