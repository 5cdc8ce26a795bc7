/**
 * Fixed-point trigonometry in whole degrees for the ray caster, scaled by 1024. Angles are map
 * bearings, clockwise from north with y growing downwards: a step along bearing a moves x by
 * cos[a] and y by -sin[a], so cos[a] holds 1024 * sin(a) and sin[a] holds 1024 * cos(a).
 */
public final class TrigTable
{
	public int[] sin = new int[360];
	public int[] cos = new int[360];
	
	public TrigTable()
	{
		for(int a = 0; a < 360; a++)
		{
			double r = Math.toRadians(a);
			sin[a] = (int)Math.floor(Math.cos(r) * 1024 + 0.5);
			cos[a] = (int)Math.floor(Math.sin(r) * 1024 + 0.5);
		}
	}
	
	// any whole number of degrees into 0..359
	public static int normalizeAngle(int a)
	{
		a %= 360;
		if(a < 0)
			a += 360;
		return a;
	}
	
	// bearing of the vector (dx, dy): the table entry whose step points most nearly along it
	public int angleTo(int dy, int dx)
	{
		int best = 0;
		long bestDot = Long.MIN_VALUE;
		for(int a = 0; a < 360; a++)
		{
			long dot = (long)dx * cos[a] - (long)dy * sin[a];
			if(dot > bestDot)
			{
				bestDot = dot;
				best = a;
			}
		}
		return best;
	}
	
	public static int hypot(int dx, int dy)
	{
		return (int)Math.sqrt((double)dx * dx + (double)dy * dy);
	}
	
	public int angleSum(int a, int b)
	{
		return normalizeAngle(a + b);
	}
}
