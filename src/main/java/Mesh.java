/**
 * Plain holder of an int array with count, offset and length fields.
 */
public final class Mesh {
    public int[] values;
    public int count;
    public int offset;
    public int length;
}
