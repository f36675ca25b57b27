package renmetro;

/**
 * A box as a point and a size. For an actor the point is the middle of its feet: the box runs
 * width / 2 either side of x and height up from y.
 */
final class Bounds {
	protected int x;
	protected int y;
	protected int width;
	protected int height;
}
