package calrira.graphics;

import calrira.errors.ConformanceException;
import calrira.numeric.NumericException;
import calrira.numeric.OverlapException;

/**
 * One segment of a GeneralPathExpression: a type name ("moveTo", "line", "ellipse", "close",
 * ...) and the points it uses.
 */
public interface PathSegment {

    public String getSegmentType();

    public int getPointCount();

    public CalriraPoint getPoint(int index);

    /** The point where the path continues after this segment, or null if there is none. */
    public CalriraPoint getLastPoint();

    /** Data besides the points that some segment types need, or null. */
    public Object getExtraData();

    /**
     * True if the segment computes its own bounding box with getBoundingBox; otherwise the path
     * bounds it by its points.
     */
    public boolean calculatesBoundingBox();

    public BoundingBox getBoundingBox() throws ConformanceException, NumericException, OverlapException;
}
