/**
 * Plain mutable holder of three integer coordinates x, y and z.
 */
public final class Point3 {
    public int x;
    public int y;
    public int z;
}
