/*
 * Integer helpers: min, max and abs, 13-bit fixed point with conversion, division and square root,
 * array fills, a range shuffle and an in-place quicksort that can carry a second array along.
 */
import java.util.Random;

public final class MathUtil
{
	/**
	 * Unit steps for facings 0 to 3 with y growing downward: 0 is up, 1 right, 2 down, 3 left;
	 * GameRenderer uses them to rotate rectangles.
	 */
	public static final int[] dirX = {0, 1, 0, -1};
	public static final int[] dirY = {-1, 0, 1, 0};

	private MathUtil() {}

	public static final int min(int i, int  j)
	{
		if (i < j)
		{
			return i;
		}
		
		return j;
	}

	public static final int max(int i, int j)
	{
		if (i > j)
		{
			return i;
		}
		
		return j;
	}

	public static final int abs(int i)
	{
		return (i < 0) ? -i : i;
	}

	public static final int sum(int[] a)
	{
		int n = 0;

		for (int i = a.length; --i >= 0;)
		{
			n += a[i];
		}

		return n;
	}

	/**
	 * For positive j the result lies in 0 to j - 1: positiveMod(-1, 4) is 3, where % gives -1.
	 */
	public static int positiveMod(int i, int j)
	{
		int k;

		k = i % j;

		if (k < 0)
		{
			k += j;
		}

		return k;
	}

	public static final int fixedFloor(int n)
	{
		if (n < 0)
		{
			// Values carry 13 fractional bits, 8192 being 1.0; negatives round toward zero.
			return -(-n >> 13);
		}

		return n >> 13;
	}

	public static final int toFixed(int n)
	{
		if (n < 0)
		{
			return -(-n << 13);
		}

		return n << 13;
	}

	/**
	 * Divides two 13-bit values into a 13-bit quotient. A zero a returns 0, and a zero b saturates
	 * to the largest value of a's sign.
	 */
	private static int fixedDivide(int a, int b)
	{
		boolean negA, negB;
		int scale;

		if (a == 0)
		{
			return 0;
		}

		if (b == 0)
		{
			if (a < 0)
			{
				return 0x80000001;
			}
			else
			{
				return 0x7fffffff;
			}
		}

		negA = negB = false;

		if (a < 0)
		{
			negA = true;
			a = -a;
		}

		if (b < 0)
		{
			negB = true;
			b = -b;
		}

		int shiftA, shiftB;
		int i;

		shiftA = shiftB = 0;

		// a is normalised up to bit 30 and b has its trailing zeros removed, which keeps precision
		// in the integer divide. scale then restores the 13-bit scale.
		for (i = 30; (a & (1 << i)) == 0; shiftA++, i--)
		{
		}

		for (i = 0; (b & (1 << i)) == 0; shiftB++, i++)
		{
		}

		// The divide yields a / b times 2 to the shiftA + shiftB, so shifting by the difference
		// from 13 leaves a / b times 8192.
		scale = (13 - (shiftA + shiftB));

		a <<= shiftA;
		b >>= shiftB;

		a /= b;

		if (scale > 0)
		{
			a <<= scale;
		}
		else
		{
			a >>= -scale;
		}

		if (negA ^ negB)
		{
			a = -a;
		}

		return a;
	}

	public static final int fixedSqrt(int n)
	{
		int a, step;
		// Newton's method from (n + 1.0) / 2 with eight rounds of a = (a + n / a) / 2; for n = 4.0
		// the start is 2.5, then 2.05, heading to 2.0.
		a = ((n + 8192) >> 1);

		for (step = 0; step < 8; step++)
		{
			a += fixedDivide(n, a);
			a >>= 1;
		}

		return a;
	}

	public static final void fillBytes(byte[] b, byte value)
	{
		int i = 0;
		int l = b.length;

		while (i < l)
		{
			b[i++] = value;
		}
	}

	public static final void fillInts(int[] b, int value)
	{
		int i = 0;
		int l = b.length;

		while (i < l)
		{
			b[i++] = value;
		}
	}

	public static void shuffle(int[] items, Random random)
	{
		shuffleRange(items, random, 0, items.length);
	}

	public static void shuffleRange(int[] items, Random random, int p, int q)
	{
		int i, j;
		int tmp;

		// Fisher–Yates over [p, q): each position from p swaps with a random one at or after it,
		// stopping before the last, which has no choice.
		j = q;

		p--;

		for (i = p + 1; i < j - 1; i++)
		{
			p = i + ((random.nextInt() & 0x7fffffff) % (j - i));

			tmp = items[i];
			items[i] = items[p];
			items[p] = tmp;
		}
	}

	/**
	 * Sorts a from start to end inclusive, pivoting on a[start]; every swap is mirrored in b when
	 * it is not null, so pairs stay together.
	 */
	public static final void quickSortPaired(int[] a, int[] b, int start, int end)
	{
		if (start >= end)
		{
			return;
		}

		int i;
		int j;
		int pivot;
		int tmp;

		i = start + 1;
		j = end;
		pivot = a[start];

		while (i <= end && a[i] <= pivot)
		{
			i++;
		}

		while (j > start && a[j] > pivot)
		{
			j--;
		}

		while (i < j)
		{
			tmp = a[i];
			a[i] = a[j];
			a[j] = tmp;

			if (b != null)
			{
				tmp = b[i];
				b[i] = b[j];
				b[j] = tmp;
			}

			while (i <= end && a[i] <= pivot)
			{
				i++;
			}

			while (j > start && a[j] > pivot)
			{
				j--;
			}
		}

		// j ends on the last element not above the pivot, which is where the pivot belongs.
		i = j;

		a[start] = a[i];
		a[i] = pivot;

		if (b != null)
		{
			tmp = b[start];
			b[start] = b[i];
			b[i] = tmp;
		}

		quickSortPaired(a, b, start, i - 1);
		quickSortPaired(a, b, i + 1, end);
	}

	public static final void quickSort(int[] a, int start, int end)
	{
		quickSortPaired(a, null, start, end);
	}
}
