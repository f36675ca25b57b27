package renmetro;

/**
 * Rectangle kept as four edges rather than as a position plus a size.
 */
final class Bounds {
	protected int left;
	protected int top;
	protected int right;
	protected int bottom;
}
