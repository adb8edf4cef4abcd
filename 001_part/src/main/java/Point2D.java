/**
 * A point in image coordinates. A point at -1 or less is undefined, as a reference point that
 * has not been set yet.
 */
class Point2D {

	private double x;
	private double y;

	/**
	 * Constructor of an undefined point.
	 */
	public Point2D() {
		x = -1.0D;
		y = -1.0D;
	}

	public Point2D(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public Point2D(Point2D p) {
		x = p.x;
		y = p.y;
	}

	public void set(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	/**
	 * @return Whether both coordinates are defined.
	 */
	public boolean isInitialized() {
		// Any coordinate at -1 or below counts as unset, not only exactly -1.
		return (x > -1.0D) && (y > -1.0D);
	}

	/**
	 * Widens the bounding box {minX, minY, maxX, maxY} so that it holds this point.
	 * An undefined point leaves it unchanged.
	 *
	 * @param bb The bounding box; coordinates are modified.
	 */
	public void cmpBoundingBox(double[] bb) {
		if (!isInitialized()) {
			return;
		}
		if (x < bb[0]) bb[0] = x;
		if (y < bb[1]) bb[1] = y;
		if (x > bb[2]) bb[2] = x;
		if (y > bb[3]) bb[3] = y;
	}

	/**
	 * @return The Euclidean distance to p.
	 */
	public double dist(Point2D p) {
		// For example, (1, 2) to (4, 6) is 5.
		return Math.sqrt((x - p.x) * (x - p.x) + (y - p.y) * (y - p.y));
	}
}
