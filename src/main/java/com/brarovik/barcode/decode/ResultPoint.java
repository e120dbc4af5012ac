package com.brarovik.barcode.decode;

/**
 * 本类用于存储条形码识别的有效码点，这里提出了一个新的类来封装总总不同的码点（比如四角、直角等）
 */
public class ResultPoint
{

	private final float x;
	private final float y;

	public ResultPoint(float x, float y)
	{
		this.x = x;
		this.y = y;
	}

	/**
	 * Z component of the cross product of vectors B to C and B to A; its sign gives the turn
	 * direction from A to C around B.
	 */
	private static float crossProductZ(ResultPoint pointA, ResultPoint pointB,
	                                   ResultPoint pointC)
	{
		float bX = pointB.x;
		float bY = pointB.y;
		return ((pointC.x - bX) * (pointA.y - bY))
		        - ((pointC.y - bY) * (pointA.x - bX));
	}

	/**
	 * [功能描述]：得到两个码点间的距离
	 */
	public static float distance(ResultPoint pattern1, ResultPoint pattern2)
	{
		float xDiff = pattern1.x - pattern2.x;
		float yDiff = pattern1.y - pattern2.y;
		return (float) Math.sqrt((xDiff * xDiff + yDiff * yDiff));
	}

	/**
	 * [功能描述]：排列三个码点
	 */
	public static void orderBestPatterns(ResultPoint[] patterns)
	{
		// Find distances between pattern centers
		float zeroOneDistance = distance(patterns[0], patterns[1]);
		float oneTwoDistance = distance(patterns[1], patterns[2]);
		float zeroTwoDistance = distance(patterns[0], patterns[2]);

		ResultPoint pointA, pointB, pointC;
		// Assume one closest to other two is B; A and C will just be guesses at
		// first
		if(oneTwoDistance >= zeroOneDistance && oneTwoDistance >= zeroTwoDistance)
		{
			pointB = patterns[0];
			pointA = patterns[1];
			pointC = patterns[2];
		}
		else if(zeroTwoDistance >= oneTwoDistance && zeroTwoDistance >= zeroOneDistance)
		{
			pointB = patterns[1];
			pointA = patterns[0];
			pointC = patterns[2];
		}
		else
		{
			pointB = patterns[2];
			pointA = patterns[0];
			pointC = patterns[1];
		}

		// Use cross product to figure out whether A and C are correct or flipped.
		// This asks whether BC x BA has a positive z component, which is the arrangement
		// we want for A, B, C. If it's negative, then we've got it flipped around and
		// should swap A and C.
		if(crossProductZ(pointA, pointB, pointC) < 0.0f)
		{
			ResultPoint temp = pointA;
			pointA = pointC;
			pointC = temp;
		}

		patterns[0] = pointA;
		patterns[1] = pointB;
		patterns[2] = pointC;
	}

	@Override
	public boolean equals(Object other)
	{
		if(other instanceof ResultPoint)
		{
			ResultPoint point = (ResultPoint) other;
			// Exact float comparison, so 0.0f and -0.0f compare equal here while hashCode gives
			// them different values.
			return this.x == point.x && this.y == point.y;
		}
		return false;
	}

	public final float getX()
	{
		return x;
	}

	public final float getY()
	{
		return y;
	}

	@Override
	public int hashCode()
	{
		// Float.floatToIntBits puts all NaN values in one bucket.
		return 31 * Float.floatToIntBits(x) + Float.floatToIntBits(y);
	}

	@Override
	public String toString()
	{
		StringBuilder result = new StringBuilder(25);
		result.append('(').append(x).append(',').append(y).append(')');
		return result.toString();
	}

}
