package calrira.graphics;

public class LineSegment3DFloat {

    public Point3DFloat p1;
    public Point3DFloat p2;

    public LineSegment3DFloat( Point3DFloat p1, Point3DFloat p2) {
	this.p1 = p1;
	this.p2 = p2;
    }

    public LineSegment3DFloat( float x1, float y1, float z1, float x2, float y2, float z2) {
	p1 = new Point3DFloat(x1, y1, z1);
	p2 = new Point3DFloat(x2, y2, z2);
    }

    /** Create a line segment going from [x,y,z] to [x+nx,y+ny,z+nz], with
        (nx,ny,nz) normalized first.
        This is meant to create a normal line, with (nx,ny,nz) as the normal. */
    public static LineSegment3DFloat pointAndNormal(float x, float y, float z, float nx, float ny, float nz) {
	// The end point is offset by the normalized vector, so the segment's length does not depend on
	// the size of (nx,ny,nz).
	Point3DFloat normal = new Point3DFloat(nx, ny, nz).normalize();
	return new LineSegment3DFloat(x, y, z, x+normal.x, y+normal.y, z+normal.z);
    }

    public float distance(Point3DFloat p) {
	return distance(p.x, p.y, p.z);
    }

    public float distance(float x, float y, float z) {
	float distance;
	float u;
	// This is the squared length; it is the divisor in the projection below, which yields the
	// parameter directly.
	float length = p1.distanceSquared(p2);

	//Check for degenerate segments
	if (length == 0.0F) {
	    //Degenerate segment, return point distance
	    distance = p1.distance(x, y, z);
	} else {
	    // u is the projection of the point onto the segment: 0 at p1 and 1 at p2. Example:
	    // p1=(0,0,0), p2=(2,0,0) and point (3,1,0) give u=1.5, which is clamped to 1, so the
	    // distance is sqrt(2).
	    u = ((x - p1.x) * (p2.x - p1.x) + (y - p1.y) * (p2.y - p1.y) + 
		 (z - p1.z) * (p2.z - p1.z)) / length;

	    /* If u < 0 then use p1, else 
	       if u > 1 then use p2 else
	       use u to interpolate
	    */

	    if (u < 0.0F) {
		u = 0.0F;
	    } else if (u >= 1.0F) {
		u = 1.0F;
	    }

	    distance = Point3DFloat.distance(x, y, z,
					     p1.x + (p2.x-p1.x)*u,
					     p1.y + (p2.y-p1.y)*u,
					     p1.z + (p2.z-p1.z)*u);
	}
	return distance;
    }

    /** Returns the distance from the point to the infinite-length line */
    public float distanceToLine(Point3DFloat point) {
	// The cross product's length is twice the area of the triangle formed by the point and both
	// ends; dividing by the base length gives its height.
	return Plane3DFloat.crossProductLength(point.x - p1.x, point.y - p1.y, point.z - p1.z, 
					       point.x - p2.x, point.y - p2.y, point.z - p2.z) /
	    Point3DFloat.subtractLength(p2,p1);
    }


    /** Compute whether the given point falls within a cylinder around this
	line segment. */
    public boolean inCylinder(float x, float y, float z, float tubeRadius) {
	float u;
	boolean inBounds;
	float lengthSquared = p1.distanceSquared(p2);

	if (lengthSquared == 0.0F) {
	    //Degenerate segment, see if it's in the bounds of p1
	    inBounds = (Point3DFloat.distance(x, y, z, p1.x, p1.y, p1.z) <= tubeRadius);
        } else {
	    // Unlike distance, u is not clamped here: a point past either end is outside, so the
	    // cylinder has flat ends.
	    u = ((x - p1.x) * (p2.x - p1.x) + (y - p1.y) * (p2.y - p1.y) + 
		 (z - p1.z) * (p2.z - p1.z))
		/ lengthSquared;

	    // If u is within the bounds of the line segment, it falls within
	    // the ends of the cylinder.

	    if (u < 0.0F || u > 1.0F) {
		//doesn't
		inBounds = false;
	    } else {
		//Check distance to the center of the capped tube
		// If it's within tubeRadius, it is in.
		inBounds = (Point3DFloat.distance(x, y, z,
						  p1.x + (p2.x-p1.x)*u,
						  p1.y + (p2.y-p1.y)*u,
						  p1.z + (p2.z-p1.z)*u) <= tubeRadius);
	    }
	}
	return inBounds;
    }


    public boolean inTaperedCylinder(float x, float y, float z, 
				     float radius1, float radius2) {
	float u;
	boolean inBounds;
	float lengthSquared = p1.distanceSquared(p2);

	// A zero-length segment uses the larger radius.
	if (lengthSquared == 0.0F) {
	    //Degenerate segment, see if it's in the bounds of p1
	    inBounds = (Point3DFloat.distance(x, y, z, p1.x, p1.y, p1.z) <= Math.max(radius1, radius2));
        } else {
	    u = ((x - p1.x)*(p2.x - p1.x) + (y - p1.y)*(p2.y - p1.y) + 
		 (z - p1.z)*(p2.z - p1.z))/lengthSquared;

	    if (u < 0.0F || u > 1.0F) {
		// Not within the actual line segment -- it can't be within
		// the capped cylinder.
		inBounds = false;
	    } else {
		// Within the line segment, but we need to find out if we are
		// within the radius around the point at u.

		inBounds = (Point3DFloat.distance(x, y, z,
						  p1.x + (p2.x-p1.x)*u,
						  p1.y + (p2.y-p1.y)*u,
						  p1.z + (p2.z-p1.z)*u) <= (radius1 + (radius2 - radius1)*u));
	    }
	}
	return inBounds;
    }


    public boolean inTaperedCappedCylinder(float x, float y, float z, 
					   float radius1, float radius2) {
	float u;
	boolean inBounds;
	float lengthSquared = p1.distanceSquared(p2);

	//Check for degenerate segments
	if (lengthSquared == 0.0F) {
	    //Degenerate segment, return point distance
	    inBounds = (p1.distance(x, y, z)) <= Math.max(radius1, radius2);
        } else {
	    u = ((x - p1.x)*(p2.x - p1.x) + (y - p1.y)*(p2.y - p1.y) + 
		 (z - p1.z)*(p2.z - p1.z))/lengthSquared;

	    // Past either end the test uses that end's radius around the end point, which gives
	    // spherical caps. radius2 is reused as the radius to test.
	    if (u < 0.0F) {
		//Before p1, so p1 is the closest
		radius2 = radius1;
		u= 0.0F;
	    } else if (u >= 1.0F) {
		//Past p2, so p2 is the closest
		radius1 = radius2;
		u= 1.0F;
	    } else {
		//Interpolate
		radius2 = radius1 + (radius2 - radius1) * u;
	    }

	    inBounds = (Point3DFloat.distance(x, y, z,
					      p1.x + (p2.x-p1.x)*u,
					      p1.y + (p2.y-p1.y)*u,
					      p1.z + (p2.z-p1.z)*u) <= radius2);
	}
	return inBounds;
    }

}
