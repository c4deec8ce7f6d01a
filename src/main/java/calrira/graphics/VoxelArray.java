package calrira.graphics;

import calrira.expr.Environment;
import calrira.expr.InvalidArgumentException;
import calrira.expr.NotSupportedException;

import java.util.Vector;

/** This class implements a three-dimensional array of binary values
 * with arbitrary starting indices and bounds.  It is used as the basis
 * of the procedural constructive solid modeling functions in the
 * Calrira graphics system. */

public class VoxelArray implements Field3DFloat {

   // These coordinates represent the origin of the voxel array relative to the coordinate
	// system of points in the field.
	private int offX;
	private int offY;
	private int offZ;

	private int sizeX;
	private int sizeY;
	private int sizeZ;
   private long area;    // The length of a single slice of the volume
	/**
	 * Bits are stored with x varying fastest, then y, then z, so one x-row is a contiguous run of
	 * bits and one z-slice is a contiguous run of area bits.
	 */
	private BiggerBitSet voxels;

	/**
	 * Constructs a VoxelArray that is all zeros with the origin at 0, 0, 0, and using
	 * the given dimensions.
	 * @param sizeX_
	 * @param sizeY_
	 * @param sizeZ_
	 */
	public VoxelArray(int sizeX_, int sizeY_, int sizeZ_) {
		this(0, sizeX_, 0, sizeY_, 0, sizeZ_, false);
	}

   /**
    * Constructs a VoxelArray with the origin at 0, 0, 0, and using the given
    * dimensions, set according to the fill parameter
    * @param sizeX_
    * @param sizeY_
    * @param sizeZ_
    * @param fill whether the array should be filled with ones
    */
   public VoxelArray(int sizeX_, int sizeY_, int sizeZ_, boolean fill) {
      this(sizeX_, sizeY_, sizeZ_);
      if (fill) {
         long size = area * sizeZ_;
         voxels.setRange(0, size);
      }
   }

	/**
	 * Constructs a new, zeroed VoxelArray with the given starting indices and sizes.
	 * @param offX_
	 * @param sizeX_
	 * @param offY_
	 * @param sizeY_
	 * @param offZ_
	 * @param sizeZ_
	 */
	public VoxelArray(int offX_, int sizeX_, int offY_, int sizeY_, int offZ_, int sizeZ_, boolean fill) {
		offX = offX_;
		offY = offY_;
		offZ = offZ_;

		sizeX = sizeX_;
		sizeY = sizeY_;
		sizeZ = sizeZ_;

      // The multiplication is done in long so that large arrays do not overflow int. For example,
      // 50000*50000 exceeds Integer.MAX_VALUE.
      area = (long)sizeX * sizeY;

      long size = area * sizeZ;
      voxels = new BiggerBitSet(size);
      if (fill) {
         voxels.setRange(0, size);
      }
	}

	/**
	 * Constructs a VoxelArray from a source VoxelArray.  The contents are copied.
	 * @param source The source VoxelArray to clone.
	 */
	public VoxelArray(VoxelArray source) {
		sizeX = source.sizeX;
		sizeY = source.sizeY;
		sizeZ = source.sizeZ;
      area = source.area;
		offX = source.offX;
		offY = source.offY;
		offZ = source.offZ;
      voxels = (BiggerBitSet) source.voxels.clone();
	}

	/**
	 * Constructs a new VoxelArray with the given bounds to contain the given bounding box.
	 * @param x1 The first X coordinate of the box.
	 * @param x2 The second X coordinate of the box.
	 * @param y1 The first Y coordinate of the box.
	 * @param y2 The second Y coordinate of the box.
	 * @param z1 The first Z coordinate of the box.
	 * @param z2 The second Z coordinate of the box.
	 * @return Returns the new VoxelArray.
	 */
	public static VoxelArray construct(double x1, double x2, double y1, double y2, double z1, double z2, boolean fill) {
		double minX, maxX;
		double minY, maxY;
		double minZ, maxZ;

		// Fix so that min's are less than max's
		if (z1<z2) {
			minZ = z1;
			maxZ = z2;
		} else {
			minZ = z2;
			maxZ = z1;
		}
		if (y1<y2) {
			minY = y1;
			maxY = y2;
		} else {
			minY = y2;
			maxY = y1;
		}
		if (x1<x2) {
			minX = x1;
			maxX = x2;
		} else {
			minX = x2;
			maxX = x1;
		}

		// Round up and growth to outside of box.
		int iminX = (int) Math.floor(minX);
		int imaxX = (int) Math.ceil (maxX);
		int iminY = (int) Math.floor(minY);
		int imaxY = (int) Math.ceil (maxY);
		int iminZ = (int) Math.floor(minZ);
		int imaxZ = (int) Math.ceil (maxZ);

		return new VoxelArray(iminX, imaxX-iminX+1, iminY, imaxY-iminY+1, iminZ, imaxZ-iminZ+1, fill);
	}

	/**
	 * Constructs a new VoxelArray with the proper indices and size to contain
	 * the given BoundingBox3DFloat.
	 * @param bbdf The bounding box containing the bounds of the VoxelArray necessary
	 * to contain it.
	 * @return Returns the new VoxelArray.
	 */
	public static VoxelArray construct(BoundingBox3DFloat bbdf, boolean fill) {
		return construct(bbdf.getMinX(), bbdf.getMaxX(),
		   				  bbdf.getMinY(), bbdf.getMaxY(),
						  bbdf.getMinZ(), bbdf.getMaxZ(), fill);
	}

	public long toIndex(long x, long y, long z) throws IndexOutOfBoundsException {
		checkPoint(x, y, z);
      // For example, with offsets 0, sizeX 4 and sizeY 3 (area 12), the point (1,2,1) maps to 1 +
      // 2*4 + 1*12 = 21.
      return x - offX + (y - offY) * sizeX + (z - offZ) * area;
	}

   /**
    * Internal method to convert x, y, z indices to a flat index into the bitset.
    * Does not check indices before converting them.
    * @param x
    * @param y
    * @param z
    * @return the flat index into the bitset
    */
   private long toIndexNoCheck(long x, long y, long z) {
      return x - offX + (y - offY) * sizeX + (z - offZ) * area;
	}

   /**
    * Converts a long, the index into the bitset, to x, y, and z coordinates
    * within the array using the bounds of the array and writes them into
    * a buffer passed in, coords.
    * @param index the index into the bitset
    * @param coords a pre-allocated buffer to write the x, y, and z coordinates into
    */
   public void indexToXYZ(long index, long[] coords) {
      // Do some quick checks to ensure we're in bounds
      if (index >= (long)sizeX * sizeY * sizeZ) {
         throw new IndexOutOfBoundsException("VoxelArray.indexToXYZ:  Index (" +
            index + ") out of bounds.");
      }

      // This is the inverse of toIndex. With sizeX 4 and area 12, index 21 gives z = 21/12 = 1
      // with remainder 9, then y = 9/4 = 2 and x = 9 - 8 = 1, before the offsets are added. The
      // index is expected to lie in 0..volume()-1.
      long z = index / area;
      coords[2] = z + offZ;
      index -= z * area; // Index now within Z slice
      long y = index / sizeX;
      coords[1] = y + offY;
      long x = index - y * sizeX;
      coords[0] = x + offX;
   }

	/**
	 * Sets values within the given range of indices to the given value.  Lower
	 * values do not need to be less than upper values.
	 * @param x1
	 * @param x2
	 * @param y1
	 * @param y2
	 * @param z1
	 * @param z2
	 * @param value
	 */
	public void setRange(int x1, int x2, int y1, int y2, int z1, int z2, boolean value) throws IndexOutOfBoundsException {
		int tmpY, tmpZ;

		// Our ranges.  These will go lx -> ux, ly -> uy, etc.
		int lx, ly, lz;
		int ux, uy, uz;

		// Check for values being in range
		checkPoint(x1, y1, z1);
		// Both corners are checked before they are ordered. If two opposite corners are in range,
		// every voxel of the box between them is too.
		checkPoint(x2, y2, z2);

      // Flip values around if necessary
		if (x1 > x2) {
			lx = x2;
			ux = x1;
		} else {
			lx = x1;
			ux = x2;
		}
		if (y1 > y2) {
			ly = y2;
			uy = y1;
		} else {
			ly = y1;
			uy = y2;
		}
		if (z1 > z2) {
			lz = z2;
			uz = z1;
		} else {
			lz = z1;
			uz = z2;
		}

      // TODO:  This code could be even faster by pushing the values into long words and just assigning them rather than flipping each bit.
		// Flip the range
		for (tmpZ = lz; tmpZ<=uz; tmpZ++) {
			for (tmpY = ly; tmpY<=uy; tmpY++) {
            // Because x varies fastest, each (y, z) row of the box is one contiguous bit range.
            // One range call per row replaces sizeX single-bit sets.
            long lowIndex = toIndexNoCheck(lx, tmpY, tmpZ);
            long highIndex = toIndexNoCheck(ux, tmpY, tmpZ);
            // This end index is *one past* the last bit to be flipped
            voxels.setRange(lowIndex, highIndex+1, value);
			}
		}
	}

	public void fillCube(float x1, float x2, float y1, float y2, float z1, float z2, boolean value) throws IndexOutOfBoundsException {
		// We currently round everything to be in the centers of the voxels.

		 int sx1, sx2, sy1, sy2, sz1, sz2; // Rounded versions

		 // Math.round rounds half up, so 2.5 becomes 3 and -2.5 becomes -2.
		 sx1 = Math.round(x1);
		 sx2 = Math.round(x2);
		 sy1 = Math.round(y1);
		 sy2 = Math.round(y2);
		 sz1 = Math.round(z1);
		 sz2 = Math.round(z2);

		 setRange(sx1, sx2, sy1, sy2, sz1, sz2, value);
	}

	public void set(int x, int y, int z, boolean i) throws IndexOutOfBoundsException {
		voxels.set(toIndex(x, y, z), i);
	}

	/**
	 * Sets the given value at the point.  We assume that we are already
	 * within bounds.  This could very rapidly throw index out of bounds
	 * exceptions.  Use only when you know what you're doing.
	 * @param x
	 * @param y
	 * @param z
	 * @param i
	 */
	private void setNoCheck(int x, int y, int z, boolean i) {
		voxels.set(toIndexNoCheck(x, y, z), i);
	}

	private boolean isInRange(long x, long y, long z) {
		// Coordinates are made relative to the offsets before the compare, so the test works for
		// negative origins.
		return (x-offX>=0 && x-offX<sizeX &&
		   	   y-offY>=0 && y-offY<sizeY &&
			   z-offZ>=0 && z-offZ<sizeZ);
	}

	private void checkPoint(long x, long y, long z) throws IndexOutOfBoundsException {
		if (!isInRange(x, y, z)) {
			throw new IndexOutOfBoundsException("VoxelArray.toIndex:  Indices (" + x +
			   "," + y + "," + z + ") out of bounds.");
		}
	}

	public boolean get(int x, int y, int z) throws IndexOutOfBoundsException {
		return voxels.get(toIndex(x, y, z));
	}

	/**
	 * Gets the value at the given point.  We assume that we are already within
	 * bounds.  This could very rapidly throw index-out-of-bounds exceptions.
	 * Use only when you know what you're doing.
	 * @param x
	 * @param y
	 * @param z
	 * @return
	 * @throws IndexOutOfBoundsException
	 */
	private boolean getNoCheck(int x, int y, int z) throws IndexOutOfBoundsException {
		return voxels.get(toIndexNoCheck(x, y, z));
	}

	/**
	 * Returns the size, in voxels, of the VoxelArray along the X axis.
	 * @return the size of the VoxelArray along the X axis.
	 */
	public int getSizeX() {
		return sizeX;
	}

	/**
	 * Returns the size, in voxels, of the VoxelArray along the Y axis.
	 * @return the size of the VoxelArray along the Y axis.
	 */
	public int getSizeY() {
		return sizeY;
	}

	/**
	 * Returns the size, in voxels, of the VoxelArray along the Z axis.
	 * @return the size of the VoxelArray along the Z axis.
	 */
	public int getSizeZ() {
		return sizeZ;
	}

	/**
	 * Returns the minimum X value that maps to zero within the VoxelArray.
	 * @return the minimum X value that maps to zero.
	 */
	public int getMinX() {
		return offX;
	}

	/**
	 * Returns the minimum Y value that maps to zero within the VoxelArray.
	 * @return the minimum Y value that maps to zero.
	 */
	public int getMinY() {
		return offY;
	}

	/**
	 * Returns the minimum Z value that maps to zero within the VoxelArray.
	 * @return the minimum Z value that maps to zero.
	 */
	public int getMinZ() {
		return offZ;
	}

	/**
	 * Returns the maximum X value that would be within the VoxelArray.
	 * @return the maximum X value.
	 */
	public int getMaxX() {
		return offX + sizeX - 1;
	}

	/**
	 * Returns the maximum Y value that would be within the VoxelArray.
	 * @return the maximum Y value.
	 */
	public int getMaxY() {
		return offY + sizeY - 1;
	}

	/**
	 * Returns the maximum Z value that would be within the VoxelArray.
	 * @return the maximum Z value.
	 */
	public int getMaxZ() {
		return offZ + sizeZ - 1;
	}

	/**
	 * Returns a new Point3DFloat with the approximate center of the VoxelArray.
	 * @return the point representing the center of the VoxelArray.
	 */
	public Point3DFloat getCenter() {
		return new Point3DFloat( (getMinX() + getMaxX()) / (float)2.0,
								 			(getMinY() + getMaxY()) / (float)2.0,
								       (getMinZ() + getMaxZ()) / (float)2.0
										);
	}

	/**
	 * Translates the VoxelArray by the given amounts.
	 * @param dx
	 * @param dy
	 * @param dz
	 */
	public void translate(int dx, int dy, int dz) {
		offX += dx;
		offY += dy;
		offZ += dz;
	}



	/**
	 * Method to return the value at the given point.  The coordinates are
	 * truncated toward zero to find the voxel.
	 * @param x
	 * @param y
	 * @param z
	 * @return Returns the value of the field at x, y, z:  0 or 1.
	 */
	@Override
	public float sampleFloat(float x, float y, float z) {
		// A cast truncates toward zero, not down. For example, -0.7 samples voxel 0 and 1.9
		// samples voxel 1.
		int ix, iy, iz;

		// Truncate toward zero
		ix = (int) x;
		iy = (int) y;
		iz = (int) z;

		// TODO:  Fix this to avoid the range check.
		if (isInRange(ix, iy, iz)) {
			return getNoCheck(ix, iy, iz)?1:0 ;
		} else {
			// Points outside the array read as empty, so the field is 0 everywhere beyond the
			// stored box.
			return 0;
		}
	}

	/**
	 * @param pdf The point at which to sample the field.
	 * @return Returns the sampled value of the field at the given location.
	 */
	public float sampleFloat(Point3DFloat pdf) {
		return sampleFloat(pdf.x, pdf.y, pdf.z);
	}

	/**
	 * Triangulates the hull of the voxel array using the Marching Cubes algorithm.
	 * @return
	 */
	public Vector<Triangle3DFloat> triangulateHull() {
		// The sampled range reaches one voxel beyond each face, where sampleFloat returns 0, so
		// solids touching the array border still get a closed surface. 0.5 lies halfway between
		// the empty value 0 and the filled value 1.
		return MarchingCubes.triangulateHull(getMinX()-1, getMaxX()+1, getSizeX()+1, getMinY()-1, getMaxY()+1, getSizeY()+1, getMinZ()-1, getMaxZ()+1, getSizeZ()+1, this, 0.5f);
	}

	public String toObjFormat(String name) {
		return WavefrontObj.toObjFormat(triangulateHull(), name);
	}

	public String toObjFormat(String name, float quality) {
		return WavefrontObj.toObjFormat(triangulateHull(), name, quality);
	}

	public String toSTLFormat(String name) {
		return STLFormatter.toSTLFormat(triangulateHull(), name);
	}

	public String toSTLFormat(String name, float quality) {
		return STLFormatter.toSTLFormat(triangulateHull(), name, quality);
	}

	public CalriraImageExpression projectX(Environment env) throws NotSupportedException {
		CalriraImage img = GraphicsUtils.constructWritableCalriraImage(sizeY, sizeZ, false, "Voxel Array X", env);

		int x, y, z;

		int black = BasicCalriraColor.BLACK.getPacked();
		int white = BasicCalriraColor.WHITE.getPacked();

		for (z=0; z<sizeZ; z++) {
			for (y=0; y<sizeY; y++) {
				// loop across x
				for (x=sizeX-1; x>=0; x--) {
					// The scan starts at the highest x. If it finishes without a hit, x is -1 and
					// the pixel is left white.
					if (getNoCheck(offX+x, offY+y, offZ+z))
						break;
				}

				if (x==-1) {
					// Image rows run downward, so z is flipped to put the highest z at the top.
					img.setPixelPacked(y, sizeZ-z-1, white);
				} else {
					// Nearer a larger x the pixel gets darker. For sizeX 10, x=0 gives 0.5, about
					// 0.62 after pow 0.7, and x=9 gives 0.05, about 0.12.
					double i = (0.5d - ((double)x)/sizeX * 0.5d);
					i = Math.pow(i, 0.7d);
					int color = GraphicsUtils.packColor(i, i, i);
					img.setPixelPacked(y, sizeZ-z-1, color);
				}
			}
		}

		return new CalriraImageExpression(img);
	}

	public CalriraImageExpression projectY(Environment env) throws NotSupportedException {
		CalriraImage img = GraphicsUtils.constructWritableCalriraImage(sizeX, sizeZ, false, "Voxel Array Y", env);

		int x, y, z;

		int black = BasicCalriraColor.BLACK.getPacked();
		int white = BasicCalriraColor.WHITE.getPacked();

		for (z=0; z<sizeZ; z++) {
			for (x=0; x<sizeX; x++) {
				// loop across y
				for (y=0; y<sizeY; y++) {
					if (getNoCheck(offX+x, offY+y, offZ+z))
						break;
				}

				// The scan runs from y=0 upward. If no voxel is set, it finishes at y == sizeY.
				if (y==sizeY) {
					img.setPixelPacked(x, sizeZ-z-1, white);
				} else {
					// sizeY-y-1 counts from the far end, so a hit at small y shades the same way
					// as a hit at large x in projectX.
					double i = (0.5d - ((double)(sizeY-y-1))/sizeY * 0.5d);
					i = Math.pow(i, 0.7d);
					int color = GraphicsUtils.packColor(i, i, i);
					img.setPixelPacked(x, sizeZ-z-1, color);
				}
			}
		}

		return new CalriraImageExpression(img);
	}

	public CalriraImageExpression projectZ(Environment env) throws NotSupportedException {
		CalriraImage img = GraphicsUtils.constructWritableCalriraImage(sizeX, sizeY, false, "Voxel Array Z", env);

		int x, y, z;

		int black = BasicCalriraColor.BLACK.getPacked();
		int white = BasicCalriraColor.WHITE.getPacked();

		for (y=0; y<sizeY; y++) {
			for (x=0; x<sizeX; x++) {
				// loop across z
				for (z=sizeZ-1; z>=0; z--) {
					if (getNoCheck(offX+x, offY+y, offZ+z))
						break;
				}

				// The scan runs from the highest z downward. If no voxel is set, it finishes at z
				// == -1.
				if (z==-1) {
					img.setPixelPacked(x, sizeY-y-1, white);
				} else {
					double i = (0.5d - ((double)z)/sizeZ * 0.5d);
					i = Math.pow(i, 0.7d);
					int color = GraphicsUtils.packColor(i, i, i);
					img.setPixelPacked(x, sizeY-y-1, color);
				}
			}
		}

		return new CalriraImageExpression(img);
	}

   /**
    * Removes all points from this object that are also in the other object in
    * an Integer wise combine or "destructive and".
    * @param other
    */
   public void remove(VoxelArray other) {
      if (!intersectsWith(other)) {
         // Do nothing because there is no overlap
         return;
      }

      // The word-wise bitset operation is valid only when both arrays have the same offsets and
      // sizes, because only then does the same bit index mean the same voxel.
      if (hasSameBoundary(other)) {
         // Do a destructive and with the other object.
         this.voxels.andNot(other.voxels);
         return;
      }

      // Now do the slow way.
      // Determine the different parts that intersect.
      int minX = Math.max(getMinX(), other.getMinX());
      int maxX = Math.min(getMaxX(), other.getMaxX());

      int minY = Math.max(getMinY(), other.getMinY());
      int maxY = Math.min(getMaxY(), other.getMaxY());

      // Z is narrowed to the slices of other that contain set bits. The x and y bounds are the
      // plain box intersection, so every visited coordinate lies inside both arrays and getNoCheck
      // cannot go out of range.
      int minZ = Math.max(getMinZ(), other.getMinSetZ());
      int maxZ = Math.min(getMaxZ(), other.getMaxSetZ());

      for (int z = minZ; z<=maxZ; z++) {
         for (int y = minY; y<=maxY; y++) {
            for (int x = minX; x<=maxX; x++) {
               if (other.getNoCheck(x, y, z)) {
                  this.setNoCheck(x, y, z, false);
               }
            }
         }
      }
   }

	/**
	 * Adds the brush to this VoxelArray at each point along the drawn line.
    * The brush is anchored at ox, oy, oz.
	 * @param brush
	 * @param x1
	 * @param y1
	 * @param z1
	 * @param x2
	 * @param y2
	 * @param z2
    * @param ox The x coordinate of the paint brush anchor point
    * @param oy The y coordinate of the paint brush anchor point
    * @param oz The z coordinate of the paint brush anchor point
	 */
	public void addAlongLine(VoxelArray brush, int x1, int y1, int z1, int x2, int y2, int z2, int ox, int oy, int oz) {
      paintAlongLine(brush, x1, y1, z1, x2, y2, z2, ox, oy, oz, true);
	}

   /**
	 * Removes the brush from this VoxelArray at each point along the drawn line.
    * The brush is anchored at ox, oy, oz.
	 * @param brush
	 * @param x1
	 * @param y1
	 * @param z1
	 * @param x2
	 * @param y2
	 * @param z2
    * @param ox The x coordinate of the paint brush anchor point
    * @param oy The y coordinate of the paint brush anchor point
    * @param oz The z coordinate of the paint brush anchor point
	 */
	public void removeAlongLine(VoxelArray brush, int x1, int y1, int z1, int x2, int y2, int z2, int ox, int oy, int oz) {
      paintAlongLine(brush, x1, y1, z1, x2, y2, z2, ox, oy, oz, false);
	}

   public void paintAlongLine(VoxelArray brush, int x1, int y1, int z1, int x2, int y2, int z2, int ox, int oy, int oz, boolean add) {
      // The brush's own offsets are moved for each line point and restored in the finally block,
      // even if add or remove throws. While this runs, the brush must not be read or changed
      // elsewhere.
      int tempX = brush.offX;
      int tempY = brush.offY;
      int tempZ = brush.offZ;

      try {
         // This is the distance from the brush's minimum corner to the anchor. Setting the brush
         // offset to point minus this distance puts the anchor on the point. For example, with
         // anchor 5, brush min 3 and point 10, the brush min becomes 8.
         int dx = ox - tempX;
         int dy = oy - tempY;
         int dz = oz - tempZ;

         Point3DIntList linePoints = LinePoints.line3DInt(x1, y1, z1, x2, y2, z2);
         int numLinePoints = linePoints.getPointCount();
         for (int i=0; i<numLinePoints; i++) {
            Point3DInt currPoint = linePoints.getPoint(i);
            brush.offX = currPoint.x - dx;
            brush.offY = currPoint.y - dy;
            brush.offZ = currPoint.z - dz;

            if (add) {
               this.add(brush);
            } else {
               this.remove(brush);
            }
         }
      } finally {
         brush.offX = tempX;
         brush.offY = tempY;
         brush.offZ = tempZ;
      }
   }

	/**
	 * Adds all points from other to this object in an Integer wise combine
	 * or "destructive or".
	 * @param other
	 */
	public void add(VoxelArray other) {
      if (!intersectsWith(other)) {
         // Do nothing because there is no overlap
         return;
      }

      // This uses the same fast path as remove: with identical boundaries, the bit indexes line up
      // one-to-one.
      if (hasSameBoundary(other)) {
         // Do a destructive or with the other object.
         this.voxels.or(other.voxels);
         return;
      }

      // Now do the slow way.
      // Determine the different parts that intersect.
      int minX = Math.max(getMinX(), other.getMinX());
      int maxX = Math.min(getMaxX(), other.getMaxX());

      int minY = Math.max(getMinY(), other.getMinY());
      int maxY = Math.min(getMaxY(), other.getMaxY());

      // Z is narrowed to other's set slices. The x and y range is the overlap of both boxes, so
      // the unchecked accessors stay inside both bitsets.
      int minZ = Math.max(getMinZ(), other.getMinSetZ());
      int maxZ = Math.min(getMaxZ(), other.getMaxSetZ());

      for (int z = minZ; z<=maxZ; z++) {
         for (int y = minY; y<=maxY; y++) {
            for (int x = minX; x<=maxX; x++) {
               if (other.getNoCheck(x, y, z)) {
                  this.setNoCheck(x, y, z, true);
               }
            }
         }
      }
	}

	/**
	 * Returns true if the bounding box of the other VoxelArray intersects with our own,
	 * meaning that they at least have a possibility of actually having intersecting
	 * points.
	 * @param other
	 * @return
	 */
	public boolean intersectsWith(VoxelArray other) {
		// The bounds are inclusive, so boxes that share only one face plane count as intersecting.
		return (getMaxX() >= other.getMinX()) &&
		       (other.getMaxX() >= getMinX()) &&
		       (getMaxY() >= other.getMinY()) &&
		       (other.getMaxY() >= getMinY()) &&
		       (getMaxZ() >= other.getMinZ()) &&
		       (other.getMaxZ() >= getMinZ());
	}

	/**
	 * Returns true if the given bounding box intersects with our own,
	 * meaning that there is at least a possibility of actually having intersecting
	 * points.
	 * @param minX
	 * @param minY
	 * @param minZ
	 * @param maxX
	 * @param maxY
	 * @param maxZ
	 * @return
	 */
	public boolean intersectsWith(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
		return (getMaxX() >= minX) &&
		       (maxX >= getMinX()) &&
		       (getMaxY() >= minY) &&
		       (maxY >= getMinY()) &&
		       (getMaxZ() >= minZ) &&
		       (maxZ >= getMinZ());
	}

	/**
	 * Returns a new VoxelArray that is the "union" (logical OR) of the two
	 * source VoxelArrays.
	 * @param v1
	 * @param v2
	 * @return
	 */
	public static VoxelArray union(VoxelArray v1, VoxelArray v2) {
		int minX = Math.min(v1.getMinX(), v2.getMinX());
		int minY = Math.min(v1.getMinY(), v2.getMinY());
		int minZ = Math.min(v1.getMinZ(), v2.getMinZ());
		int maxX = Math.max(v1.getMaxX(), v2.getMaxX());
		int maxY = Math.max(v1.getMaxY(), v2.getMaxY());
		int maxZ = Math.max(v1.getMaxZ(), v2.getMaxZ());

		// The result box covers both inputs, so both add calls copy every set voxel.
		VoxelArray result = new VoxelArray(minX, maxX-minX+1, minY, maxY-minY+1, minZ, maxZ-minZ+1, false);
		result.add(v1);
		result.add(v2);
		return result;
	}

	/**
	 * Returns a new VoxelArray that is the (logical OR) of this object and another one.
	 * @param v2 The second object
	 * @return
	 */
	public VoxelArray union(VoxelArray v2) {
		return union(this, v2);
	}

   public void invert() {
      // Every stored bit is flipped, including voxels never set, so empty space becomes solid
      // within the array's box.
      voxels.flip(0L, (long) sizeX * sizeY * sizeZ);
   }

   /**
    * Returns the total number of voxels in this VoxelArray
    * @return the number of voxels in this VoxelArray, including those
    * which are set to false.
    */
   public long volume() {
      return (long) sizeX * sizeY * sizeZ;
   }

	/**
	 * Determines whether another VoxelArray has the same boundaries as this
	 * VoxelArray.  Used in operations like "and" to determine if we can treat
	 * the operations as Integers.
	 * @param other
	 * @return Whether another VoxelArray has the same boundaries as this
	 * VoxelArray.
	 */
	public boolean hasSameBoundary(VoxelArray other) {
		// Offsets and sizes must all match; equal sizes at different offsets would put the same
		// bit index at different places in space.
		return (offX==other.offX &&
		   	   offY==other.offY &&
			   offZ==other.offZ &&
			   sizeX==other.sizeX &&
			   sizeY==other.sizeY &&
			   sizeZ==other.sizeZ);
	}

	/**
	 * Creates a new VoxelArray with the given radius.  The VoxelArray
    * will have its origin at origin 0, 0, 0. Note that the coordinates
    * at the origin of any VoxelArray represent the *center* of that voxel
    * and not the entire volume.
	 * @param radius Radius of the sphere to make.
	 * @return Returns a new VoxelArray with the given radius.
	 */
	public static VoxelArray makeSphere(float radius) {
      // I'm not totally sure whether this algorithm
      // deals with the edge cases exactly right,
      // but it is good enough.

      // Round the radius out to the next integer
      int iRad = (int) Math.floor(radius);
      // The box runs from -floor(r) to ceil(r), so a fractional radius adds one extra layer on the
      // positive side. Radius 2.5 gives -2..3.
      int jRad = (int) Math.ceil(radius);

      // Square the radius
      float fRadSquared = radius * radius;

      // Rounding errors here are irritating.  We make the sphere too small for small radii if we truncate
      // It's hard to fix this in all cases, so we just use a test that seems to work for most.

      // construct a voxel array to return.
      VoxelArray arr = construct(-iRad, jRad, -iRad, jRad, -iRad, jRad, false);

      // Loop through all the lattice points in the sphere
      // TODO:  For very high res coordinates, "float" coordinates are insufficient,
      // and we need to switch to using doubles here.
      for (int z=-iRad; z<=jRad; z++) {
         // The cast applies to z before the multiplication, so the product is computed in float.
         float dzSquared = (float) z*z;
         for (int y=-iRad; y<=jRad; y++) {
            float dySquared = (float) y*y;
            for (int x=-iRad; x<=jRad; x++) {
               float dxSquared = (float) x*x;
               // The test compares squared distances, so no square root is needed. For r = 2.5
               // (r*r = 6.25), (2,1,1) gives 6 and is set.
               if (dxSquared + dySquared + dzSquared <= fRadSquared) {
                  arr.set(x, y, z, true);
               }

            }
         }
      }

		return arr;
	}

   public static VoxelArray makeCylinder (float c1x, float c1y, float c1z,
      float c2x, float c2y, float c2z, float radius) {

      LineSegment3DFloat lseg = new LineSegment3DFloat(c1x, c1y, c1z, c2x, c2y, c2z);

      // This code just computes the correct bounding box of a cylinder with given
      // bounding circles.
      Point3DFloat p1;
      Point3DFloat p2;
      if (lseg.p1.x > lseg.p2.x)
      {
         p1 = lseg.p1;
         p2 = lseg.p2;
      } else {
         p1 = lseg.p2;
         p2 = lseg.p1;
      }
      // Only squares of these differences are used, so the order of p1 and p2 affects no result
      // except which end point gives the min and which gives the max.
      float dx = p2.x - p1.x;
      float dy = p2.y - p1.y;
      float dz = p2.z - p1.z;

      float sumSquaresx = dx*dx + dy*dy + dz*dz;
      float sumSquaresyz = dy*dy + dz*dz;
      // This is the sine of the angle between the axis and X, which gives how far a circle of the
      // given radius around the axis reaches in X. For an axis along Z this is sqrt(L*L/(L*L)) =
      // 1, so X spans plus or minus radius. The matching Z factor below is 0, so Z spans exactly
      // the end points.
      double maxProjx = Math.sqrt(sumSquaresyz / sumSquaresx);

      int minx = (int) Math.floor(p2.x - radius * maxProjx);
      int maxx = (int) Math.ceil (p1.x + radius * maxProjx);

      if (lseg.p1.y > lseg.p2.y)
      {
         p1 = lseg.p1;
         p2 = lseg.p2;
      } else {
         p1 = lseg.p2;
         p2 = lseg.p1;
      }

      dx = p1.x - p2.x;
      dy = p1.y - p2.y;
      dz = p1.z - p2.z;

      float sumSquaresxz = dx*dx + dz*dz;
      double maxProjy = Math.sqrt(sumSquaresxz / sumSquaresx);

      int miny = (int) Math.floor(p2.y - radius * maxProjy);
      int maxy = (int) Math.ceil (p1.y + radius * maxProjy);

      if (lseg.p1.z > lseg.p2.z)
      {
         p1 = lseg.p1;
         p2 = lseg.p2;
      } else {
         p1 = lseg.p2;
         p2 = lseg.p1;
      }

      dx = p1.x - p2.x;
      dy = p1.y - p2.y;
      dz = p1.z - p2.z;

      float sumSquaresxy = dx*dx + dy*dy;
      double maxProjz = Math.sqrt(sumSquaresxy / sumSquaresx);

      int minz = (int) Math.floor(p2.z - radius * maxProjz);
      int maxz = (int) Math.ceil (p1.z + radius * maxProjz);


      // construct a voxel array of correct size to return.
      VoxelArray arr = new VoxelArray(minx, maxx-minx+1,
                                      miny, maxy-miny+1,
                                      minz, maxz-minz+1, false);

		// Now that it is allocated, draw the cylinder to it.
		arr.drawCylinder(c1x, c1y, c1z, c2x, c2y, c2z, radius);

		return arr;
	}

	/**
	 * Draws a cylinder into an existing VoxelArray, coercing it to fit if necessary.
	 * @param c1x
	 * @param c1y
	 * @param c1z
	 * @param c2x
	 * @param c2y
	 * @param c2z
	 * @param radius
	 */
	public void drawCylinder(float c1x, float c1y, float c1z, float c2x, float c2y, float c2z, float radius) {
      // This box is the end points grown by the full radius on every axis. It is looser than the
      // box computed in makeCylinder and is only used to clip the loops.
      int minx = (int) Math.floor(Math.min(c1x, c2x) - radius);
      int miny = (int) Math.floor(Math.min(c1y, c2y) - radius);
      int minz = (int) Math.floor(Math.min(c1z, c2z) - radius);

      int maxx = (int) Math.ceil (Math.max(c1x, c2x) + radius);
      int maxy = (int) Math.ceil (Math.max(c1y, c2y) + radius);
      int maxz = (int) Math.ceil (Math.max(c1z, c2z) + radius);

      // Check whether the bounding boxes don't overlap.
      if (!this.intersectsWith(minx, miny, minz, maxx, maxy, maxz)) {
         return;
      }

      // Clip to fit inside the existing VoxelArray
      minx = Math.max(this.getMinX(), minx);
      miny = Math.max(this.getMinY(), miny);
      minz = Math.max(this.getMinZ(), minz);
      maxx = Math.min(this.getMaxX(), maxx);
      maxy = Math.min(this.getMaxY(), maxy);
      maxz = Math.min(this.getMaxZ(), maxz);

      LineSegment3DFloat lseg = new LineSegment3DFloat(c1x, c1y, c1z, c2x, c2y, c2z);

      for (int z = minz; z <= maxz; z++) {

         for (int y = miny; y <= maxy; y++) {

            for (int x = minx; x <= maxx; x++) {
               if (lseg.inCylinder(x, y, z, radius))
                  this.set(x, y, z, true);
            }

         }

      }
   }

   public static VoxelArray makeTaperedCylinder (float c1x, float c1y, float c1z,
      float c2x, float c2y, float c2z, float radius1, float radius2) {

      LineSegment3DFloat lseg = new LineSegment3DFloat(c1x, c1y, c1z, c2x, c2y, c2z);

      // This code just computes the correct bounding box of a cylinder with given
      // bounding circles.
      int minx = (int) Math.floor (Math.min(c1x - radius1, c2x - radius2));
      int miny = (int) Math.floor (Math.min(c1y - radius1, c2y - radius2));
      int minz = (int) Math.floor (Math.min(c1z - radius1, c2z - radius2));
      int maxx = (int) Math.ceil (Math.max(c1x + radius1, c2x + radius2));
      int maxy = (int) Math.ceil (Math.max(c1y + radius1, c2y + radius2));
      int maxz = (int) Math.ceil (Math.max(c1z + radius1, c2z + radius2));

      // construct a voxel array of correct size to return.
      VoxelArray arr = new VoxelArray(minx, maxx-minx+1,
                                      miny, maxy-miny+1,
                                      minz, maxz-minz+1, false);

		// Now that it is allocated, draw the cylinder to it.
		arr.drawTaperedCylinder(c1x, c1y, c1z, c2x, c2y, c2z, radius1, radius2);

		return arr;
	}

   public void drawTaperedCylinder(float c1x, float c1y, float c1z, float c2x, float c2y, float c2z, float radius1, float radius2) {
      // The box grows each end by its own radius, so a cone narrowing toward one end is still
      // fully covered.
      int minx = (int) Math.floor(Math.min(c1x - radius1, c2x - radius2));
      int miny = (int) Math.floor(Math.min(c1y - radius1, c2y - radius2));
      int minz = (int) Math.floor(Math.min(c1z - radius1, c2z - radius2));

      int maxx = (int) Math.ceil (Math.max(c1x + radius1, c2x + radius2));
      int maxy = (int) Math.ceil (Math.max(c1y + radius1, c2y + radius2));
      int maxz = (int) Math.ceil (Math.max(c1z + radius1, c2z + radius2));

      // Check whether the bounding boxes don't overlap.
      if (!this.intersectsWith(minx, miny, minz, maxx, maxy, maxz)) {
         return;
      }

      // Clip to fit inside the existing VoxelArray
      minx = Math.max(this.getMinX(), minx);
      miny = Math.max(this.getMinY(), miny);
      minz = Math.max(this.getMinZ(), minz);
      maxx = Math.min(this.getMaxX(), maxx);
      maxy = Math.min(this.getMaxY(), maxy);
      maxz = Math.min(this.getMaxZ(), maxz);

      LineSegment3DFloat lseg = new LineSegment3DFloat(c1x, c1y, c1z, c2x, c2y, c2z);

      for (int z = minz; z <= maxz; z++) {

         for (int y = miny; y <= maxy; y++) {

            for (int x = minx; x <= maxx; x++) {
               if (lseg.inTaperedCylinder(x, y, z, radius1, radius2))
                  this.set(x, y, z, true);
            }

         }

      }
   }

	public static VoxelArray makeCappedCylinder (float c1x, float c1y, float c1z, float c2x, float c2y, float c2z, float radius) {

      LineSegment3DFloat lseg = new LineSegment3DFloat(c1x, c1y, c1z, c2x, c2y, c2z);

      // This code just computes the correct bounding box of a cylinder with given
      // bounding circles.
      int minx = (int) Math.floor(Math.min(c1x, c2x) - radius);
      int miny = (int) Math.floor(Math.min(c1y, c2y) - radius);
      int minz = (int) Math.floor(Math.min(c1z, c2z) - radius);

      int maxx = (int) Math.ceil (Math.max(c1x, c2x) + radius);
      int maxy = (int) Math.ceil (Math.max(c1y, c2y) + radius);
      int maxz = (int) Math.ceil (Math.max(c1z, c2z) + radius);

      // construct a voxel array of correct size to return.
      VoxelArray arr = new VoxelArray(minx, maxx-minx+1,
                                      miny, maxy-miny+1,
                                      minz, maxz-minz+1, false);

		// Now that it is allocated, draw the cylinder to it.
		arr.drawCappedCylinder(c1x, c1y, c1z, c2x, c2y, c2z, radius);

		return arr;
	}

   public void drawCappedCylinder(float c1x, float c1y, float c1z, float c2x, float c2y, float c2z, float radius) {
      int minx = (int) Math.floor(Math.min(c1x, c2x) - radius);
      int miny = (int) Math.floor(Math.min(c1y, c2y) - radius);
      int minz = (int) Math.floor(Math.min(c1z, c2z) - radius);

      int maxx = (int) Math.ceil (Math.max(c1x, c2x) + radius);
      int maxy = (int) Math.ceil (Math.max(c1y, c2y) + radius);
      int maxz = (int) Math.ceil (Math.max(c1z, c2z) + radius);

      // Check whether the bounding boxes don't overlap.
      if (!this.intersectsWith(minx, miny, minz, maxx, maxy, maxz)) {
         return;
      }

      // Clip to fit inside the existing VoxelArray
      minx = Math.max(this.getMinX(), minx);
      miny = Math.max(this.getMinY(), miny);
      minz = Math.max(this.getMinZ(), minz);
      maxx = Math.min(this.getMaxX(), maxx);
      maxy = Math.min(this.getMaxY(), maxy);
      maxz = Math.min(this.getMaxZ(), maxz);

      LineSegment3DFloat lseg = new LineSegment3DFloat(c1x, c1y, c1z, c2x, c2y, c2z);

      for (int z = minz; z <= maxz; z++) {

         for (int y = miny; y <= maxy; y++) {

            for (int x = minx; x <= maxx; x++) {
               // The test uses the distance to the segment itself, so the ends of the segment get
               // rounded caps of the same radius.
               if (lseg.distance(x, y, z) <= radius)
                  this.set(x, y, z, true);
            }

         }

      }
	}

   public static VoxelArray makeTaperedCappedCylinder (float c1x, float c1y, float c1z,
                                                       float c2x, float c2y, float c2z, float radius1, float radius2) {

      LineSegment3DFloat lseg = new LineSegment3DFloat(c1x, c1y, c1z, c2x, c2y, c2z);

      // This code just computes the correct bounding box of a cylinder with given
      // bounding circles.
      int minx = (int) Math.floor (Math.min(c1x - radius1, c2x - radius2));
      int miny = (int) Math.floor (Math.min(c1y - radius1, c2y - radius2));
      int minz = (int) Math.floor (Math.min(c1z - radius1, c2z - radius2));
      int maxx = (int) Math.ceil (Math.max(c1x + radius1, c2x + radius2));
      int maxy = (int) Math.ceil (Math.max(c1y + radius1, c2y + radius2));
      int maxz = (int) Math.ceil (Math.max(c1z + radius1, c2z + radius2));

      // construct a voxel array of correct size to return.
      VoxelArray arr = new VoxelArray(minx, maxx-minx+1,
                                      miny, maxy-miny+1,
                                      minz, maxz-minz+1, false);

		// Now that it is allocated, draw the cylinder to it.
		arr.drawTaperedCappedCylinder(c1x, c1y, c1z, c2x, c2y, c2z, radius1, radius2);

		return arr;
	}

   public void drawTaperedCappedCylinder(float c1x, float c1y, float c1z, float c2x, float c2y, float c2z, float radius1, float radius2) {
      int minx = (int) Math.floor(Math.min(c1x - radius1, c2x - radius2));
      int miny = (int) Math.floor(Math.min(c1y - radius1, c2y - radius2));
      int minz = (int) Math.floor(Math.min(c1z - radius1, c2z - radius2));

      int maxx = (int) Math.ceil (Math.max(c1x + radius1, c2x + radius2));
      int maxy = (int) Math.ceil (Math.max(c1y + radius1, c2y + radius2));
      int maxz = (int) Math.ceil (Math.max(c1z + radius1, c2z + radius2));

      // Check whether the bounding boxes don't overlap.
      if (!this.intersectsWith(minx, miny, minz, maxx, maxy, maxz)) {
         return;
      }

      // Clip to fit inside the existing VoxelArray
      minx = Math.max(this.getMinX(), minx);
      miny = Math.max(this.getMinY(), miny);
      minz = Math.max(this.getMinZ(), minz);
      maxx = Math.min(this.getMaxX(), maxx);
      maxy = Math.min(this.getMaxY(), maxy);
      maxz = Math.min(this.getMaxZ(), maxz);

      LineSegment3DFloat lseg = new LineSegment3DFloat(c1x, c1y, c1z, c2x, c2y, c2z);

      for (int z = minz; z <= maxz; z++) {

         for (int y = miny; y <= maxy; y++) {

            for (int x = minx; x <= maxx; x++) {
               if (lseg.inTaperedCappedCylinder(x, y, z, radius1, radius2))
                  this.set(x, y, z, true);
            }

         }

      }
   }

 	/**
	 * Sets all values outside the given plane to False.  This allows you to chop
	 * off VoxelArrays or have rounded faces on solids that otherwise have sharp
	 * faces.  "Outside" is defined by the Plane3DFloat's normal
	 * @param pdf
	 */
	public void removeOutside(Plane3DFloat pdf) {
      // TODO:  This isn't a very fast implementation, using the loops out here.
		// Much faster is just to do two or three-point fills.

		int x, y, z; // Current point
		int minX, minY, minZ;
		int maxX, maxY, maxZ;
		minX = getMinX();
		maxX = getMaxX();
		minY = getMinY();
		maxY = getMaxY();
		minZ = getMinZ();
		maxZ = getMaxZ();

		for (z=minZ; z<=maxZ; z++) {
			for (y = minY; y<=maxY; y++) {
				for (x = minX; x<=maxX; x++) {
					// The loop stays within this array's own bounds, so the unchecked set cannot
					// go out of range.
					if (!pdf.isInside(x, y, z)) {
						this.setNoCheck(x, y, z, false);
					}
				}
			}
		}

	}

   /**
    * Makes a solid extruded image with the given height along Z.
    * @param img The image to extrude
    * @param height The number of voxels along Z
    * @return The resulting extruded voxel array
    */
   public static VoxelArray extrudeZ(CalriraImage img, int height) throws NotSupportedException {
      // A negative value for height is good enough:
      int maxZ = height / 2;
      // The range holds height slices centered near 0. Height 5 gives -2..2 and height 4 gives
      // -1..2. A negative height still works because the other overload orders the bounds; for
      // example, -4 gives -2..3.
      int minZ = maxZ - height + 1;
      return extrudeZ(img, minZ, maxZ);
   }

   /**
    * Makes a solid extruded image within the bounds defined by z1 and z2.
    * The origin of the resulting array corresponds to the origin of the original
    * image to preserve spatial locations of any elements in the image.
    * @param img The image to extrude
    * @param z1 One Z bound
    * @param z2 The other Z bound
    * @return The resulting extruded voxel array
    */
   public static VoxelArray extrudeZ(CalriraImage img, int z1, int z2) throws NotSupportedException {
      int sizeX = img.getWidth();
      // We flip the image into our voxel array.
      int sizeY = img.getHeight();
      int minZ;
      int maxZ;

      if (z1 > z2) {
         maxZ = z1;
         minZ = z2;
      } else {
         maxZ = z2;
         minZ = z1;
      }

      int sizeZ = maxZ - minZ + 1;

      // The array is built with its origin at 0,0,0 and translated afterwards. A width of 100 ends
      // up spanning x -50..49, and z spans minZ..maxZ.
      VoxelArray arr = new VoxelArray(sizeX, sizeY, sizeZ, false);

      // finds  "cutoff" level. any pixels darker than this get filled,
      // anything brighter doesn't.
      int cutoff = 128;

      // Loop through the array, checking pixels along Z.
      int rgb;
      for (int y = 0; y<sizeY; y++) {
         for (int x = 0; x<sizeX; x++) {
            rgb = img.getPixelPacked(x, y);
            int val = GraphicsUtils.packedToGrayscaleShort(rgb);
            // Pixels darker than the cutoff are filled through the whole Z range. Image rows run
            // downward, so row y becomes voxel row sizeY-y-1, which puts the top of the image at
            // the highest Y.
            if (val < cutoff) {
               // Set values along Z to true.
               arr.setRange(x, x, sizeY-y-1, sizeY-y-1, 0, sizeZ-1, true);
            }
         }
      }

      // Now translate the voxel array so that z=0 is at the correct position.  The new
      // origin will correspond to the origin in the image.
      arr.translate( - sizeX / 2, -sizeY / 2, minZ);

      return arr;
   }

	public static VoxelArray extrudeOnPlane(CalriraImage img, float x1, float y1, float z1, float x2, float y2, float z2, float depth, double angle) throws NotSupportedException, InvalidArgumentException {
		// flatten image onto one plane, and then turn that into a voxel array.
      CoordinateTransformer3DFloat transformer = CoordinateTransformer3DFloat.makeVerticalToPlane(x1, y1, z1, x2, y2, z2, angle);

      // Depth is rounded to a whole number of voxel slices.
      int rounded = Math.round(depth);
		VoxelArray arr = VoxelArray.extrudeZ(img, rounded);


		// The extrusion is built along Z and then moved onto the plane by the transform.
		arr = arr.transform(transformer);

		return arr;
	}

	public static VoxelArray strokeZ(Point2DFloatList plf, VoxelArray brush, float ox, float oy, float oz, boolean closed) {
		BoundingBox2DFloat bbdf = plf.getBoundingBox();

	   // Expand by the appropriate amounts relative to depth in Z
		bbdf = bbdf.expand(ox - brush.getMinX(), oy - brush.getMinY(), brush.getMaxX() - ox, brush.getMaxY() - oy);

		// oz cancels out, so zmin and zmax are simply the brush's own Z bounds.
		float zmin, zmax;

		// our origin will be at ox, oy, oz, with the correct amounts above and below.
		zmin = oz - (oz - brush.getMinZ());
		zmax = oz + (brush.getMaxZ() - oz);

		VoxelArray ret = VoxelArray.construct(bbdf.getMinX(), bbdf.getMaxX(),
												 bbdf.getMinY(), bbdf.getMaxY(),
												 zmin, zmax, false);

		int imaxX = Math.round(bbdf.getMaxX());
		int imaxY = Math.round(bbdf.getMaxY());
		int iminZ = Math.round(zmin);
		int imaxZ = Math.round(zmax);

		int np = plf.getPointCount();

		Point2DFloat prev;
   	Point2DFloat curr = plf.getPoint(0);

		int numpoints = np-1;
		if (closed)
			numpoints += 1;

		// The anchor and the line end points are rounded to the grid because the brush is placed
		// by integer offsets.
		int oxi = Math.round(ox);
		int oyi = Math.round(oy);
		int ozi = Math.round(oz);

		// Stroke along line from point to point...
		for (int i=1; i<=numpoints; i++) {
			// When closed is true, the last step uses i = np, and np % np = 0 gives a closing
			// segment back to the first point. With a single point and closed false, no segment is
			// drawn.
			prev = curr;
			// The modulus works because we are traversing over numpoints+1 points...
			curr = plf.getPoint(i%np);
			ret.addAlongLine(brush, Math.round(prev.x), Math.round(prev.y), ozi,
							Math.round(curr.x), Math.round(curr.y), ozi,
							oxi, oyi, ozi);
		}

		return ret;
	}

	// Draws a cylinder along the point list, sweeping it around.
	public static VoxelArray strokeZ(Point2DFloatList plf, float zmin, float zmax, float radius, boolean closed) {
		float origzmin = zmin;
		float origzmax = zmax;

		if (origzmin > origzmax) {
			zmin = origzmax;
			zmax = origzmin;
		}

		// The brush is a cylinder along Z through x=0, y=0. Its anchor is its mid-height, so
		// stroking at that Z leaves it where it was built.
		VoxelArray tmp = makeCylinder(0, 0, zmin, 0, 0, zmax, radius);
		return strokeZ(plf, tmp, 0, 0, (zmin+zmax)/2.0f, closed);
	}

	public static VoxelArray strokeZTapered(Point2DFloatList plf, float zmin, float zmax, float radius1, float radius2, boolean closed) {
		float origzmin = zmin;
		float origzmax = zmax;

      float z1;
      float z2;
      float r1;
      float r2;

		// The radii are swapped together with the Z bounds, so radius1 stays at the end that z1
		// named.
		if (origzmin > origzmax) {
			z1 = origzmax;
			z2 = origzmin;

         r1 = radius2;
         r2 = radius1;
		} else {
			z1 = origzmin;
			z2 = origzmax;

         r1 = radius1;
         r2 = radius2;
		}

		VoxelArray tmp = makeTaperedCylinder(0, 0, z1, 0, 0, z2, r1, r2);
		return strokeZ(plf, tmp, 0, 0, (z1+z2)/2.0f, closed);
	}

   /**
    * Returns a VoxelArray that represents a two-dimensional shape extruded along
    * the Z axis.
    * @return
    */
   public static VoxelArray extrudeZ(Point2DFloatList plf, float z1, float z2) {
      float minZ;
      float maxZ;

      if (z1 < z2) {
         minZ = z1;
         maxZ = z2;
      } else {
         minZ = z2;
         maxZ = z1;
      }

      BoundingBox2DFloat bbdf = plf.getBoundingBox();
      VoxelArray ret = VoxelArray.construct(bbdf.getMinX(), bbdf.getMaxX(),
												 bbdf.getMinY(), bbdf.getMaxY(),
												 z1, z2, false);

		// Rounding a bound never moves it past the floor or ceil used by construct, so these
		// ranges stay inside ret and setRange's checks pass.
		int iminZ = Math.round(minZ);
		int imaxZ = Math.round(maxZ);

      int ix, iy;
      int minX = Math.round(bbdf.getMinX());
      int maxX = Math.round(bbdf.getMaxX());
      int minY = Math.round(bbdf.getMinY());
      int maxY = Math.round(bbdf.getMaxY());

      // TODO:  Lame, super slow bruteforce search.
      for (iy = minY; iy<=maxY; iy++) {
         for (ix = minX; ix <=maxX; ix++) {
            if (plf.isInside(ix, iy)) {
               // Set values along the Z part...
               ret.setRange(ix, ix, iy, iy, iminZ, imaxZ, true);
            }
         }
      }

      return ret;
	}

	public static VoxelArray extrudeZTapered(Point2DFloatList plf, float zmin, float zmax, float alpha1, float alpha2) {
      // Call the worker method with point of origin on the shape's centroid.
      Point2DFloat centroid = plf.getCentroid();

      return extrudeZTapered(plf, zmin, zmax, centroid.x, centroid.y, alpha1, alpha2);
   }

	public static VoxelArray extrudeZTapered(Point2DFloatList plf, float zmin, float zmax, float ox, float oy, float alpha1, float alpha2) {
      // The bounding box is scaled by the larger factor, so every interpolated slice fits inside
      // it.
      float maxVal = Math.max(alpha1, alpha2);

      BoundingBox2DFloat bbdf = plf.getBoundingBox();

	   // Scale by the largest scale factor so every slice fits
      bbdf = bbdf.scaleAround(ox, oy, maxVal);

      VoxelArray ret = VoxelArray.construct(bbdf.getMinX(), bbdf.getMaxX(),
												 bbdf.getMinY(), bbdf.getMaxY(),
												 zmin, zmax, false);

		int iminZ = Math.round(zmin);
		int imaxZ = Math.round(zmax);

      // This is linear interpolation of the scale across Z. With zmin 0, zmax 10, alpha1 1 and
      // alpha2 0.5, the slope is -0.05, so slice 4 is scaled by 0.8.
      float slope = (alpha2 - alpha1) / (zmax - zmin);

      Point2DFloatList currFace;

     // This is a lame brute-force search and is very slow.  It would
     // be better to search using boundaries of the face, but that would be
     // harder to write.
     for (int iz = iminZ; iz<=imaxZ; iz++) {
        float currAlpha = slope * (iz - zmin) + alpha1;

        currFace = plf.scaleAround(ox, oy, currAlpha);

        int minX = Math.round(bbdf.getMinX());
        int maxX = Math.round(bbdf.getMaxX());
        int minY = Math.round(bbdf.getMinY());
        int maxY = Math.round(bbdf.getMaxY());

        int ix, iy;

        for (iy = minY; iy<=maxY; iy++) {
           for (ix = minX; ix <=maxX; ix++) {
              if (currFace.isInside(ix, iy)) {
                 // Set values along the Z part...
                 ret.setRange(ix, ix, iy, iy, iz, iz, true);
              }
           }
        }
      }

      return ret;
	}


	public static VoxelArray extrudeZTapered(Point2DFloatList plf, float zmin, float zmax, float ox, float oy, float alpha1, float alpha2, double angle1, double angle2) {

      // When the angle and the scale are both constant, one transformed face serves every slice
      // and no per-slice array is needed.
      boolean fixedAngle = angle1 == angle2;
      boolean fixedAlpha = alpha1 == alpha2;

      int minIZ = Math.round(zmin);
      int maxIZ = Math.round(zmax);

      int numZSlices = (maxIZ - minIZ) + 1;

      // We have to have an initial transform even if we are morphing.
      Point2DFloatList currFace = plf;

      if (fixedAngle) {
         // rotate original to correct position.
         currFace = plf.rotateAround(ox, oy, angle1);
      }

      if (fixedAlpha) {
         currFace = currFace.scaleAround(ox, oy, alpha1);
      }

      // Necessary bookkeeping for setting inside Z shapes.

      // If the angle AND alpha of the front face is the same as the back face, then we can use this
      // 2D shape to paint across into 3D.
      Point2DFloatList[] faces = null;

      // A face is stored per slice only when something varies along Z. A null faces array later
      // signals that currFace is used for all slices.
      if (!(fixedAngle && fixedAlpha))
         faces = new Point2DFloatList[numZSlices];

      BoundingBox2DFloat overallBbdf = new BoundingBox2DFloat();

      float slope3D = zmax - zmin;
      float alphaSlope = (alpha2 - alpha1) / slope3D;
      double angleSlope = (angle2 - angle1) / slope3D;

      double currAngle;
      int iz;
      float currAlpha;

      // Populate bounding box.  Each slice is derived from the base face.
      for (iz = minIZ; iz<=maxIZ; iz++) {
         Point2DFloatList sliceFace;
         if (fixedAlpha)
            sliceFace = currFace;
         else {
            // Alpha changes linearly with z, giving alpha1 at zmin and alpha2 at zmax.
            currAlpha = alphaSlope * (iz - zmin) + alpha1;
            sliceFace = currFace.scaleAround(ox, oy, currAlpha);
         }

         if (!fixedAngle) {
            currAngle = angleSlope * (iz - zmin) + angle1;
            sliceFace = sliceFace.rotateAround(ox, oy, currAngle);
         }

         // The overall box is the union of every slice's box, so the array built below holds every
         // slice.
         overallBbdf = BoundingBox2DFloat.union(overallBbdf, sliceFace.getBoundingBox());
         if (faces != null)
            faces[iz - minIZ] = sliceFace;
      }

      VoxelArray ret = VoxelArray.construct(overallBbdf.getMinX(), overallBbdf.getMaxX(),
												 overallBbdf.getMinY(), overallBbdf.getMaxY(),
												 zmin, zmax, false);

     // This is a lame brute-force search and is very slow.  It would
     // be better to search using boundaries of the face, but that would be
     // harder to write.
     for (iz = minIZ; iz<=maxIZ; iz++) {
        Point2DFloatList sliceFace;
        // A null faces array means both angle and alpha are constant, so the single face computed
        // before the loop is reused.
        if (faces == null) {
           // That means that alpha and angle were both constant for the entire shape.
           sliceFace = currFace;
        } else {
           sliceFace = faces[iz - minIZ];
        }

        int minX = Math.round(overallBbdf.getMinX());
        int maxX = Math.round(overallBbdf.getMaxX());
        int minY = Math.round(overallBbdf.getMinY());
        int maxY = Math.round(overallBbdf.getMaxY());

        int ix, iy;

        for (iy = minY; iy<=maxY; iy++) {
           for (ix = minX; ix <=maxX; ix++) {
              if (sliceFace.isInside(ix, iy)) {
                 // Set values along the Z part...
                 ret.setRange(ix, ix, iy, iy, iz, iz, true);
              }
           }
        }
      }

      return ret;
	}

   public static VoxelArray extrudeTapered(Point2DFloatList plf, float x1, float y1, float z1, float x2, float y2, float z2, float ox, float oy, float alpha1, float alpha2, double angle) throws InvalidArgumentException {
      float dx = x2 - x1;
      float dy = y2 - y1;
      float dz = z2 - z1;

      // The shape is extruded along Z over the length of the line, then moved onto the line. For
      // example, (0,0,0) to (3,4,0) gives a length of 5.
      double len = Math.sqrt(dx*dx+dy*dy+dz*dz);

      CoordinateTransformer3DFloat transformer = CoordinateTransformer3DFloat.makeVerticalToLine(x1, y1, z1, x2, y2, z2, angle);

      VoxelArray zarr = extrudeZTapered(plf, 0, (float)len, ox, oy, alpha1, alpha2);
      return zarr.transform(transformer);
	}

   public static VoxelArray extrudeTaperedRotated(Point2DFloatList plf, float x1, float y1, float z1, float x2, float y2, float z2, float ox, float oy, float alpha1, float alpha2, double angle1, double angle2)
      throws InvalidArgumentException {
      float dx = x2 - x1;
      float dy = y2 - y1;
      float dz = z2 - z1;

      double len = Math.sqrt(dx*dx+dy*dy+dz*dz);

      // We get a rotation for unrotating the line to the vertical.
      CoordinateTransformer3DFloat transformer = CoordinateTransformer3DFloat.makeVerticalToLine(x1, y1, z1, x2, y2, z2, 0);

      // The line transform above uses angle 0, because the twist about the line comes from angle1
      // and angle2 inside the Z extrusion.
      VoxelArray zarr = extrudeZTapered(plf, 0, (float)len, ox, oy, alpha1, alpha2, angle1, angle2);
      return zarr.transform(transformer);
	}

   public static VoxelArray makeRoundedCube(float lx1, float lx2, float ly1, float ly2, float lz1, float lz2, float radius) {
      float lminX, lmaxX;
		float lminY, lmaxY;
		float lminZ, lmaxZ;

      if (lx1<lx2) {
			lminX = lx1;
			lmaxX = lx2;
		} else {
			lminX = lx2;
			lmaxX = lx1;
		}
		if (ly1<ly2) {
			lminY = ly1;
			lmaxY = ly2;
		} else {
			lminY = ly2;
			lmaxY = ly1;
		}
		if (lz1<lz2) {
			lminZ = lz1;
			lmaxZ = lz2;
		} else {
			lminZ = lz2;
			lmaxZ = lz1;
		}

      // Round up and growth to outside of box.
		int iminX = (int) Math.floor(lminX);
		int imaxX = (int) Math.ceil (lmaxX);
		int iminY = (int) Math.floor(lminY);
		int imaxY = (int) Math.ceil (lmaxY);
		int iminZ = (int) Math.floor(lminZ);
		int imaxZ = (int) Math.ceil (lmaxZ);

      // The box starts completely filled, and every call below only clears voxels. Each corner
      // sphere clears only the region between the outer integer bound and the rounded sphere
      // center on each axis.
      VoxelArray ret = VoxelArray.construct(lminX, lmaxX, lminY, lmaxY, lminZ, lmaxZ, true);

      // Now make the corners
      ret.removeOutsideSphere(lminX + radius, lminY + radius, lminZ + radius, radius,
         iminX, Math.round(lminX + radius), iminY, Math.round(lminY + radius), iminZ, Math.round(lminZ + radius));


      ret.removeOutsideSphere(lmaxX - radius, lminY + radius, lminZ + radius, radius,
         Math.round(lmaxX-radius), imaxX, iminY, Math.round(lminY + radius), iminZ, Math.round(lminZ + radius));

      ret.removeOutsideSphere(lminX + radius, lminY + radius, lmaxZ - radius, radius,
         iminX, Math.round(lminX + radius), iminY, Math.round(lminY + radius), Math.round(lmaxZ - radius), imaxZ);


      ret.removeOutsideSphere(lmaxX - radius, lminY + radius, lmaxZ - radius, radius,
         Math.round(lmaxX-radius), imaxX, iminY, Math.round(lminY + radius), Math.round(lmaxZ - radius), imaxZ);

      ret.removeOutsideSphere(lminX + radius, lmaxY - radius, lminZ + radius, radius,
         iminX, Math.round(lminX + radius), Math.round(lmaxY-radius), imaxY, iminZ, Math.round(lminZ + radius));


      ret.removeOutsideSphere(lmaxX - radius, lmaxY - radius, lminZ + radius, radius,
         Math.round(lmaxX-radius), imaxX, Math.round(lmaxY-radius), imaxY, iminZ, Math.round(lminZ + radius));

      ret.removeOutsideSphere(lminX + radius, lmaxY - radius, lmaxZ - radius, radius,
         iminX, Math.round(lminX + radius), Math.round(lmaxY-radius), imaxY, Math.round(lmaxZ - radius), imaxZ);


      ret.removeOutsideSphere(lmaxX - radius, lmaxY - radius, lmaxZ - radius, radius,
         Math.round(lmaxX-radius), imaxX, Math.round(lmaxY-radius), imaxY, Math.round(lmaxZ - radius), imaxZ);

      // Remove around the ribs along the length
      ret.removeOutsideLine(lminX + radius, lminY + radius, lminZ + radius, lmaxX - radius, lminY + radius, lminZ + radius, radius,
         Math.round(lminX + radius)+1, Math.round(lmaxX - radius)-1, iminY, Math.round(lminY + radius), iminZ, Math.round(lminZ + radius));

      // In all the edge calls, the range along the edge's own axis is shortened by one at each
      // end. This leaves the rows at the rounded corner centers to the corner sphere calls above.
      ret.removeOutsideLine(lminX + radius, lmaxY - radius, lminZ + radius, lmaxX - radius, lmaxY - radius, lminZ + radius, radius,
         Math.round(lminX + radius)+1, Math.round(lmaxX - radius)-1, Math.round(lmaxY - radius), imaxY, iminZ, Math.round(lminZ + radius));

      ret.removeOutsideLine(lminX + radius, lminY + radius, lmaxZ - radius, lmaxX - radius, lminY + radius, lmaxZ - radius, radius,
         Math.round(lminX + radius)+1, Math.round(lmaxX - radius)-1, iminY, Math.round(lminY + radius), Math.round(lmaxZ - radius), imaxZ);

      ret.removeOutsideLine(lminX + radius, lmaxY - radius, lmaxZ - radius, lmaxX - radius, lmaxY - radius, lmaxZ - radius, radius,
         Math.round(lminX + radius)+1, Math.round(lmaxX - radius)-1, Math.round(lmaxY - radius), imaxY, Math.round(lmaxZ - radius), imaxZ);

      ret.removeOutsideLine(lminX + radius, lminY + radius, lminZ + radius, lminX + radius, lmaxY - radius, lminZ + radius, radius,
         iminX, Math.round(lminX + radius), Math.round(lminY + radius)+1, Math.round(lmaxY - radius)-1, iminZ, Math.round(lminZ + radius));

      ret.removeOutsideLine(lminX + radius, lminY + radius, lmaxZ - radius, lminX + radius, lmaxY - radius, lmaxZ - radius, radius,
         iminX, Math.round(lminX + radius), Math.round(lminY + radius)+1, Math.round(lmaxY - radius)-1, Math.round(lmaxZ - radius), imaxZ);

      ret.removeOutsideLine(lmaxX - radius, lminY + radius, lminZ + radius, lmaxX - radius, lmaxY - radius, lminZ + radius, radius,
         Math.round(lmaxX - radius), imaxX, Math.round(lminY + radius)+1, Math.round(lmaxY - radius)-1, iminZ, Math.round(lminZ + radius));

      ret.removeOutsideLine(lmaxX - radius, lminY + radius, lmaxZ - radius, lmaxX - radius, lmaxY - radius, lmaxZ - radius, radius,
         Math.round(lmaxX - radius), imaxX, Math.round(lminY + radius)+1, Math.round(lmaxY - radius)-1, Math.round(lmaxZ - radius), imaxZ);

      ret.removeOutsideLine(lminX + radius, lminY + radius, lminZ + radius, lminX + radius, lminY + radius, lmaxZ - radius, radius,
         iminX, Math.round(lminX + radius), iminY, Math.round(lminY + radius), Math.round(lminZ + radius)+1, Math.round(lmaxZ - radius)-1);

      ret.removeOutsideLine(lminX + radius, lmaxY - radius, lminZ + radius, lminX + radius, lmaxY - radius, lmaxZ - radius, radius,
         iminX, Math.round(lminX + radius), Math.round(lmaxY - radius), imaxY, Math.round(lminZ + radius)+1, Math.round(lmaxZ - radius)-1);

      ret.removeOutsideLine(lmaxX - radius, lmaxY - radius, lminZ + radius, lmaxX - radius, lmaxY - radius, lmaxZ - radius, radius,
         Math.round(lmaxX - radius), imaxX, Math.round(lmaxY - radius), imaxY, Math.round(lminZ + radius)+1, Math.round(lmaxZ - radius)-1);

      ret.removeOutsideLine(lmaxX - radius, lminY + radius, lminZ + radius, lmaxX - radius, lminY + radius, lmaxZ - radius, radius,
         Math.round(lmaxX - radius), imaxX, iminY, Math.round(lminY + radius), Math.round(lminZ + radius)+1, Math.round(lmaxZ - radius)-1);

      return ret;
   }

   public void removeOutsideSphere (float cx, float cy, float cz, float radius, int minx, int maxx, int miny, int maxy, int minz, int maxz) {
      // set() is checked, so every coordinate in the given box must lie inside the array.
      // Otherwise IndexOutOfBoundsException is thrown partway through, after some voxels have
      // already been cleared.
      float radius2 = radius * radius;

      for (int z = minz; z <= maxz; z++) {
         float dz2 = (cz - z)*(cz - z);
         for (int y = miny; y <= maxy; y++) {
            float dy2 = (cy - y)*(cy - y);
            for (int x = minx; x <= maxx; x++) {
               float dx2 = (cx - x)*(cx - x);
               if (dx2 + dy2 + dz2 > radius2) {
                  this.set(x, y, z, false);
               }
            }
         }
      }
   }

   public void removeOutsideLine(float c1x, float c1y, float c1z, float c2x, float c2y, float c2z, float radius,
      int minx, int maxx, int miny, int maxy, int minz, int maxz) {

      // This has the same rule as removeOutsideSphere: the given box must lie inside the array,
      // because set() checks each point.
      LineSegment3DFloat lseg = new LineSegment3DFloat(c1x, c1y, c1z, c2x, c2y, c2z);

      Point3DFloat p = new Point3DFloat(0, 0, 0);

      for (int z = minz; z <= maxz; z++) {
         p.z = z;
         for (int y = miny; y <= maxy; y++) {
            p.y = y;
            for (int x = minx; x <= maxx; x++) {
               p.x = x;
               if (lseg.distanceToLine(p) > radius)
                  this.set(x, y, z, false);
            }
         }
      }
   }

   public static VoxelArray paintAlongPath(Point3DIntList points, VoxelArray acm, int ox, int oy, int oz) {
      // We loop through all the points in the point list.  We paint the acm entry centered at each of these points.
      BoundingBox3DFloat bbdf = points.getBoundingBox();
      // The point box is grown by how far the brush reaches from its anchor on each side, so every
      // placed copy of the brush fits.
      bbdf = bbdf.expand(ox - acm.getMinX(), oy - acm.getMinY(), oz - acm.getMinZ(), acm.getMaxX() - ox, acm.getMaxY() - oy, acm.getMaxZ() - oz);

      // Make a voxel array to render the shape
      VoxelArray ret = VoxelArray.construct(bbdf, false);

      int numpoints = points.getPointCount();

		// The brush offsets are moved for each point and restored in finally, as in
		// paintAlongLine. Meanwhile the brush must not be used elsewhere.
		int tempX = acm.offX;
		int tempY = acm.offY;
		int tempZ = acm.offZ;

		try {

         int dx = ox - tempX;
         int dy = oy - tempY;
         int dz = oz - tempZ;

         // For each point in the point list, draw the "acm" at the point, then add that section to our resulting voxel array.
         for (int i=0; i<numpoints; i++) {
            Point3DInt currPoint = points.getPoint(i);
            acm.offX = currPoint.x - dx;
            acm.offY = currPoint.y - dy;
            acm.offZ = currPoint.z - dz;

            ret.add(acm);
         }

		} finally {
			acm.offX = tempX;
			acm.offY = tempY;
			acm.offZ = tempZ;
		}

      return ret;
	}


	/**
	 * Transforms an object's points using the given CoordinateTransformer.  Returns a
	 * new object with the transformed points.
	 * @param trans
	 * @return
	 */
	public VoxelArray transform(CoordinateTransformer3DFloat trans) throws InvalidArgumentException {
		// Go around the boundaries of this object and transform each point.

		Point3DFloat pdf = new Point3DFloat(0, 0, 0);
		// All eight corner voxels are transformed. Their bounding box holds the image of the whole
		// array for any transform that maps straight boxes to straight-edged shapes.
		BoundingBox3DFloat bbdf = new BoundingBox3DFloat();

		trans.transform(getMinX(), getMinY(), getMinZ(), pdf);
		bbdf.addPoint(pdf);

		trans.transform(getMinX(), getMinY(), getMaxZ(), pdf);
		bbdf.addPoint(pdf);

		trans.transform(getMinX(), getMaxY(), getMinZ(), pdf);
		bbdf.addPoint(pdf);

		trans.transform(getMinX(), getMaxY(), getMaxZ(), pdf);
		bbdf.addPoint(pdf);

		trans.transform(getMaxX(), getMinY(), getMinZ(), pdf);
		bbdf.addPoint(pdf);

		trans.transform(getMaxX(), getMinY(), getMaxZ(), pdf);
		bbdf.addPoint(pdf);

		trans.transform(getMaxX(), getMaxY(), getMinZ(), pdf);
		bbdf.addPoint(pdf);

		trans.transform(getMaxX(), getMaxY(), getMaxZ(), pdf);
		bbdf.addPoint(pdf);

		// We need to take the inverse of the transformer to see what it
		// originated from in this object's coordinates, and use that value.

		trans = trans.inverse();

		// Now construct the resulting array.
		VoxelArray ret = VoxelArray.construct(bbdf, false);

		// Each destination voxel is mapped back through the inverse transform and sampled from
		// this array. Pulling values this way gives every destination voxel a value, so a rotated
		// or stretched copy has no gaps where no source voxel happened to land.
		int minX = ret.getMinX();
		int maxX = ret.getMaxX();
		int minY = ret.getMinY();
		int maxY = ret.getMaxY();
		int minZ = ret.getMinZ();
		int maxZ = ret.getMaxZ();

		for (int z = minZ; z<=maxZ; z++) {
			for (int y=minY; y<=maxY; y++) {
				for (int x=minX; x<=maxX; x++) {

					// Determine where this point comes from in the original object
					trans.transform(x, y, z, pdf);

					// Round to nearest grid point
					int ix = Math.round(pdf.x);
					int iy = Math.round(pdf.y);
					int iz = Math.round(pdf.z);

					// Rounded source points can fall outside this array near the edges of the new
					// box. The range check keeps getNoCheck inside the bitset.
					if (isInRange(ix, iy, iz)) {
						if (getNoCheck(ix, iy, iz)) {
							ret.set(x, y, z, true);
						}
					}
				}
			}
		}

		return ret;
	}

   /**
    * Rotates the object around the line formed by the two points, where the angle
    * about the line is given by *radians*
    * @param x1
    * @param y1
    * @param z1
    * @param x2
    * @param y2
    * @param z2
    * @param angle The angle to rotate
    * @return The transformed VoxelArray
    */
	public VoxelArray rotate(float x1, float y1, float z1, float x2, float y2, float z2, double angle) throws InvalidArgumentException {
      return transform(CoordinateTransformer3DFloat.makeRotate(x1, y1, z1, x2, y2, z2, angle));
	}

   /**
    * Rotates the object about the given point by the given angles about the
    * X, Y and Z axes, in *radians*
    * @param x1
    * @param y1
    * @param z1
    * @param angleX The angle to rotate about the X axis.
    * @param angleY The angle to rotate about the Y axis.
    * @param angleZ The angle to rotate about the Z axis.
    * @return The transformed VoxelArray
    */
   public VoxelArray rotateXYZ(float x1, float y1, float z1, double angleX, double angleY, double angleZ) throws InvalidArgumentException {
      return transform(CoordinateTransformer3DFloat.makeRotateXYZ(x1, y1, z1, angleX, angleY, angleZ));
	}

   public static VoxelArray makeSupertoroid(double x1, double x2, double alpha1, double alpha2, double alpha3, double alpha4) {
      // Precompute some reciprocal values
      final double r1 = 2 / alpha3;
      final double r2 = 2 / alpha4;
      final double r3 = alpha4 / 2;

      final double alpha5 = Math.sqrt(2) * x1 / Math.sqrt(x2*x2 + alpha1*alpha1);

      // Half-extents of the toroid for the array bounds
      double extentX = x1 + x2;
      double extentY = x1 + alpha1;

      // Make an array to hold it
      VoxelArray arr = VoxelArray.construct(-extentX, extentX, -extentY, extentY, -alpha2, alpha2, false);

      int minX = arr.getMinX();
      int maxX = arr.getMaxX();

      int minY = arr.getMinY();
      int maxY = arr.getMaxY();

      int minZ = arr.getMinZ();
      int maxZ = arr.getMaxZ();

      // Only the octant with nonnegative coordinates is tested, and each hit is mirrored into all
      // eight octants. The shape test is symmetric in the sign of x, y and z.
      for (int z = 0; z <= maxZ; z++) {
         for (int y=0; y<=maxY; y++)
            for (int x=0; x<=maxX; x++) {
                  // x/x2 is double division because x2 is a double. A negative base raised to a
                  // non-integer power gives NaN, and NaN <= 1 is false, so such points stay empty.
                  if (Math.pow(Math.pow(Math.pow(x/x2, r2) + Math.pow(y/alpha1, r2), r3) - alpha5, r1) + Math.pow(z/alpha2, r1) <= 1) {
                     // Fill for each octant!
                     arr.set(x, y, z, true);
                     arr.set(x, y, -z, true);
                     arr.set(x, -y, z, true);
                     arr.set(x, -y, -z, true);
                     arr.set(-x, y, z, true);
                     arr.set(-x, y, -z, true);
                     arr.set(-x, -y, z, true);
                     arr.set(-x, -y, -z, true);
                  }
            }
      }

      return arr;
   }

   /**
    * Returns the index of the next set bit at or above toIndex.
    *
    * @param toIndex the starting point of the search
    * @return The index of the next set bit, or -1 if none exist.
 */
   public long getNextSetBitIndex(long toIndex) {
      return this.voxels.nextSetBit(toIndex);
   }

   /**
    * Returns the index of the previous set bit at or below startingIndex.
    *
    * @param startingIndex the starting point of the search
    * @return The index of the previous set bit, or -1 if none exist.
 */
   public long getPreviousSetBitIndex(long startingIndex) {
      return this.voxels.previousSetBit(startingIndex);
   }

   /**
    * @return Minimum set Z in the array or maxZ if no points are set to true
 */
   public int getMinSetZ() {
      // When no bit is set, the max bound is returned, so a loop from this value to getMaxZ covers
      // at most one slice.
      long nextIndex = getNextSetBitIndex(0);
      if (nextIndex < 0)
         return getMaxZ();

      // The bit index divided by area is the z slice. For example, area 12 and first set bit 30
      // give slice 2, which is offZ + 2.
      return (int) (nextIndex / this.area + this.offZ);
   }

   /**
    * @return Maximum set Z in the array or minZ if no points are set to true
 */
   public int getMaxSetZ() {
      // The search starts at the last voxel of the last slice.
      long startingIndex = this.area * this.sizeZ - 1;
      long nextset = getPreviousSetBitIndex(startingIndex);
      if (nextset < 0)
         return getMinZ();

      return (int) (nextset / this.area + this.offZ);
   }

   /**
    * Returns the set point that is farthest from the given line.
    */
   public calrira.graphics.Point3DInt farthestSetPoint(calrira.graphics.LineSegment3DFloat lsegdf) {
      int maxx = this.getMaxX();
      int maxy = this.getMaxY();
      int maxz = this.getMaxZ();
      int minz = this.getMinSetZ();

      // Reused point so that we don't constantly have to allocate points.
      calrira.graphics.Point3DFloat pt = new calrira.graphics.Point3DFloat(maxx, maxy, maxz);
      calrira.graphics.Point3DInt farthestPoint = new calrira.graphics.Point3DInt(maxx, maxy, maxz);
      // If no set voxel lies farther than 0 from the line, the max-corner coordinates given above
      // are returned unchanged.
      float farthest = 0.0f;

      for (int z = minz; z <= maxz; z++) {
         pt.z = z;
         for (int y = this.getMinY(); y <= maxy; y++) {
            pt.y = y;
            for (int x = this.getMinX(); x <= maxx; x++) {
               if (this.getNoCheck(x, y, z)) {
                  pt.x = x;
                  float dist = lsegdf.distanceToLine(pt);
                  if (dist > farthest) {
                     farthest = dist;
                     farthestPoint.x = x;
                     farthestPoint.y = y;
                     farthestPoint.z = z;
                  }
               }
            }
         }
      }
      return farthestPoint;
   }


   public calrira.graphics.VoxelArray solidOfRotation(calrira.graphics.LineSegment3DFloat lsegdf, double alpha, double beta) throws InvalidArgumentException {
      float vz;
      float vx = lsegdf.p1.x;
      float vy = lsegdf.p1.y;
      vz = lsegdf.p1.z;
      return this.solidOfRotation(vx, vy, vz, lsegdf.p2.x - vx, lsegdf.p2.y - vy, lsegdf.p2.z - vz, alpha, beta);
   }



   public calrira.graphics.VoxelArray solidOfRotation (float ox, float oy, float oz, float ax, float ay, float az, double alpha, double beta) throws InvalidArgumentException {
      double startAngle, endAngle;

      // The angles are ordered so that the loop always runs upward from the smaller angle.
      if (alpha > beta) {
         startAngle = beta;
         endAngle = alpha;
      } else {
         startAngle = alpha;
         endAngle = beta;
      }

      calrira.graphics.VoxelArray slice, accum = null;

      calrira.graphics.LineSegment3DFloat lseg;

      lseg = calrira.graphics.LineSegment3DFloat.pointAndNormal(ox, oy, oz, ax, ay, az);

      calrira.graphics.Point3DInt pt = this.farthestSetPoint(lseg);
      // The step is chosen so the farthest set voxel moves about one voxel along its arc per step,
      // since arc length is roughly distance times angle. For a distance of 10 the step is
      // atan(0.1), about 0.0997 radians. A distance of 0 gives 1.0/0 = Infinity and atan gives
      // pi/2.
      double angleDelta = Math.atan(1.0 / lseg.distanceToLine(new calrira.graphics.Point3DFloat(pt)));
      double currAngle = startAngle;


      while(currAngle <= endAngle)
      {
         slice = this.rotate(ox, oy, oz, ax, ay, az, currAngle);


         if(accum == null)
            accum = slice;
         else
            accum = accum.union(slice);

         currAngle += angleDelta;

      }

      // Make sure we haven't missed any section directly on the end (due to rounding errors)
      currAngle = endAngle;
      // The end angle is always sampled once more, because the loop usually stops short of
      // endAngle. This also makes sure that equal start and end angles still produce one slice.
      slice = rotate(ox, oy, oz, ax, ay, az, currAngle);
      if (accum == null)
         accum = slice;
      else
         accum = accum.union(slice);

      return accum;
   }
}
