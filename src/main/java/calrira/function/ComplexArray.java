package calrira.function;

import calrira.expr.ArrayUtils;
import calrira.expr.BasicListExpression;
import calrira.expr.BasicUnitExpression;
import calrira.expr.CannotAssignException;
import calrira.expr.DimensionlessUnitExpression;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.CalriraEnumeration;
import calrira.expr.InvalidArgumentException;
import calrira.expr.InvalidChildException;
import calrira.expr.ListEnumerator;
import calrira.expr.ListExpression;
import calrira.expr.UnitExpression;
import calrira.numeric.CalriraComplex;
import calrira.numeric.Numeric;
import calrira.numeric.NumericException;
import calrira.numeric.NumericMath;
import calrira.symbolic.MatchingContext;
import calrira.units.BasicUnit;
import calrira.units.DimensionList;
import calrira.units.Unit;

/**
 * This class represents an array of complex numbers stored as parallel
 * arrays of doubles, either in real/imaginary or in magnitude/phase form.
 */
public class ComplexArray implements ListExpression<Expression> {

    /**
     * re and im always have the same length. In magnitude/phase form re holds magnitudes and im
     * holds phases in radians.
     */
    private double[] re;
    private double[] im;
    // True if re and im hold real and imaginary parts, false if they hold
    // magnitude and phase.
    private boolean isRealImaginary;

    // Construct with given length.  Array is initialized with zeros.
    public ComplexArray( int length ) {
        this.re = new double[length];
        this.im = new double[length];
        isRealImaginary = true;
    }

    // Construct ComplexArray from array of Units.
    public ComplexArray( ListExpression le )
            throws InvalidChildException, InvalidArgumentException, NumericException {
        isRealImaginary = true;
        int length = le.getChildCount();
        this.re = new double[length];
        this.im = new double[length];
        // Only each unit's scale is stored; any dimensions are dropped.
        for( int i=0; i<length; i++ )
            set( i, BuiltinFunctionSource.getUnitValue( le.getChild( i ) ) );
    }


    public ComplexArray( ComplexArray ca ) {
        isRealImaginary = ca.isRealImaginary;
        int length = ca.getLength();
        this.re = new double[length];
        this.im = new double[length];
        // Copies the arrays, so the new instance shares no storage with ca.
        System.arraycopy( ca.re, 0, this.re, 0, length );
        System.arraycopy( ca.im, 0, this.im, 0, length );
    }


    // Copy constructor that copies minOf( (length of ca), newLength )
    // elements.  If newLength is greater than the length of ca, then
    // the new array is padded with zeros.
    public ComplexArray( ComplexArray ca, int newLength ) {
        isRealImaginary = ca.isRealImaginary;
        this.re = new double[newLength];
        this.im = new double[newLength];
        int length = ca.getLength();
        // Shorter targets truncate. Copying a length-4 array to newLength 6 copies 4 values and
        // leaves the last 2 at zero.
        if ( newLength > length ) {
            newLength = length;
        }
        System.arraycopy( ca.re, 0, this.re, 0, newLength );
        System.arraycopy( ca.im, 0, this.im, 0, newLength );
    }


    /**
     * The set, add and multiply methods do not check this flag; callers supply values in the
     * matching form.
     */
    public boolean isRealImaginary() { return isRealImaginary; }
    public int getLength() { return re.length; }

    // Set a value from doubles.
    public void set( int index, double r, double i ) {
        re[index] = r;
        im[index] = i;
    }

    // Set the real part.
    public void setReal( int index, double r ) {
        re[index] = r;
    }

    public void setImag( int index, double i ) {
        im[index] = i;
    }

    // Set a value from a Numeric.
    public void set( int index, Numeric val ) throws NumericException {
        // Both parts are reduced to double precision.
        re[index] = NumericMath.realPart( val ).doubleValue();
        im[index] = NumericMath.imaginaryPart( val ).doubleValue();
    }

    // Set a value from a Unit.
    public void set( int index, Unit unit ) throws NumericException {
        Numeric val = unit.getScale();
        re[index] = NumericMath.realPart( val ).doubleValue();
        im[index] = NumericMath.imaginaryPart( val ).doubleValue();
    }


    public double getReal( int index ) { return re[index]; }
    public double getImag( int index ) { return im[index]; }


    public void swap( int i, int j  ) {
        double tmpr = re[i];
        double tmpi = im[i];
        re[i] = re[j];
        im[i] = im[j];
        re[j] = tmpr;
        im[j] = tmpi;
    }


    // Add (r,i) to the given index.
    public void add( int index, double r, double i ) {
        re[index] += r;
        im[index] += i;
    }


    // Multiply all array elements by the given double.
    public void multiplyAll( double r ) {
        for( int i=0, l=re.length; i<l; i++ ) {
            re[i] *= r;
            im[i] *= r;
        }
    }


    // Subtract.  Operates over the length of the shorter array.
    public ComplexArray subtract( final ComplexArray ca ) {
        // The result is built by the length constructor, so it is always flagged real/imaginary,
        // with length min of the two.
        final int len = Math.min( re.length, ca.re.length );
        final ComplexArray r = new ComplexArray( len );

        for( int i = 0; i < len; i++ ) {
            r.set( i, re[i] - ca.re[i], im[i] - ca.im[i] );
        }

        return r;
    }


    // Complex multiplication of two arrays, over the length of the shorter array.
    public ComplexArray multiply( final ComplexArray ca ) {
        final int len = Math.min( re.length, ca.re.length );
        final ComplexArray r = new ComplexArray( len );

        for( int i = 0; i < len; i++ ) {
            // (a+bi)(c+di) = (ac-bd) + (ad+bc)i; (1+2i)(3+4i) gives -5+10i.
            r.set( i,
                   re[i]*ca.re[i] - im[i]*ca.im[i],
                   re[i]*ca.im[i] + im[i]*ca.re[i] );
        }

        return r;
    }


    // Complex conjugate.
    public ComplexArray conjugate() {
        final int l = re.length;
        final ComplexArray r = new ComplexArray( l );

        for( int i = 0; i < l; i++ ) {
            r.set( i, re[i], -im[i] );
        }

        return r;
    }


    // Returns the magnitude of the element; in magnitude/phase form this is
    // the stored magnitude.
    public double getMagnitude( int index ) {
        if( !isRealImaginary )
            return re[index];
        else if( im[index] == 0 )
            return Math.abs( re[index] );
        else {
            double r = re[index];
            double i = im[index];
            return Math.sqrt( r*r+i*i );
        }
    }


    public double getPhase( int index ) {
        if( !isRealImaginary )
            return im[index];
        else
            return Math.atan2( im[index], re[index] );
    }


    // Returns the element as a complex Numeric built from the stored pair.
    public Numeric getCalriraComplex( int index ) {
        return CalriraComplex.construct( re[index], im[index] );
    }


    // Returns a copy in magnitude/phase form.
    public ComplexArray toMagnitudePhase() {
        if( !isRealImaginary )
            return new ComplexArray( this );

        ComplexArray ca = new ComplexArray( getLength() );

        // Set after construction because the length constructor always flags real/imaginary.
        ca.isRealImaginary = false;

        final int length = getLength();
        for( int i = 0; i < length; i++ ) {
            double r = re[i];
            double j = im[i];

            // For 3+4i: magnitude 5 and phase about 0.927 radians.
            ca.re[i] = Math.sqrt( r*r + j*j );
            ca.im[i] = Math.atan2( j, r );
        }

        return ca;
    }


    // Returns a copy in real/imaginary form.
    public ComplexArray toRealImaginary() {
        if( isRealImaginary )
            return new ComplexArray( this );

        ComplexArray cc = new ComplexArray( getLength() );

        cc.isRealImaginary = true;

        final int length = getLength();
        for( int i = 0; i < length; i++ ) {
            final double a = re[i];
            final double p = im[i];
            // For magnitude 2 and phase pi/2 this gives about 0+2i; cos leaves a tiny non-zero
            // real part.
            cc.re[i] = a*Math.cos( p );
            cc.im[i] = a*Math.sin( p );
        }

        return cc;
    }


    public double getMaxReal() {
        // An empty array returns this start value; NaN elements never win a comparison and are
        // ignored. The same holds for the other three min/max methods.
        double max = -1E308;

        int length = getLength();
        for( int i = 0; i < length; i++ )
            if( re[i] > max )
                max = re[i];

        return max;
    }


    public double getMinReal() {
        double min = Double.MAX_VALUE;

        int length = getLength();
        for( int i = 0; i < length; i++ )
            if( re[i] < min )
                min = re[i];

        return min;
    }


    public double getMaxImaginary() {
        double max = -1E308;

        int length = getLength();
        for( int i = 0; i < length; i++ )
            if( im[i] > max )
                max = im[i];

        return max;
    }


    public double getMinImaginary() {
        double min = Double.MAX_VALUE;

        int length = getLength();
        for( int i = 0; i < length; i++ )
            if( im[i] < min )
                min = im[i];

        return min;
    }


    // Shift, scale and offset the real and imaginary parts separately.
    public ComplexArray normalize( double rMinScale, double rScale,
                                   double rOffset,
                                   double iMinScale, double iScale,
                                   double iOffset ) {
        final int length = getLength();
        final ComplexArray newGuy = new ComplexArray( length );

        for( int i = 0; i < length; i++ ) {
            // With re = 5, rMinScale = 2, rScale = 10 and rOffset = 1, the new real part is 31.
            newGuy.re[i] = ( re[i] - rMinScale )*rScale + rOffset;
            newGuy.im[i] = ( im[i] - iMinScale )*iScale + iOffset;
        }

        return newGuy;
    }


    // Return the element with the given index as a dimensionless Unit.
    public Expression getExpression( int index ) {
        return DimensionlessUnitExpression.construct( getCalriraComplex( index ) );
    }


    public ListExpression toListExpression( DimensionList u, Environment env )
        throws NumericException
    {
        BasicListExpression le;
        final int length = getLength();

        {
            le = new BasicListExpression( length );
        }

        // A null list or one with highest index -1 means no dimensions.
        final boolean dimensionless = ( u == null ) || ( u.getHighestIndex() == -1 );

        try {
            for( int i = 0; i < length; i++ ) {
                final Numeric val = getCalriraComplex( i );

                if( dimensionless )
                    le.setChild( i, DimensionlessUnitExpression.construct( val ), env );
                else
                    le.setChild( i, BasicUnitExpression.construct( BasicUnit.construct( val, u ) ), env );
            }
        } catch( final CannotAssignException e ) {
            // The failure is printed and null is returned instead of throwing.
            System.err.println( "Fourier.ComplexArray.toListExpression:  Unexpected CannotAssignException:\n  " + e );
            le = null;
        }

        return le;
    }


    // Set the given index using a Unit Expression.
    @Override
    public void setChild( int index, Expression val, Environment env )
        throws CannotAssignException
    {
        // Only unit values are accepted; their dimensions are dropped and only the scale is kept.
        if ( !( val instanceof UnitExpression ) ) {
            throw new CannotAssignException( "ComplexArray.setChild:  Variable passed in was not a unit.  This type of array can only store unit values.",  val );
        }

        final Unit unit = ( ( UnitExpression ) val ).getUnit();

        try {
            set( index, unit );
        } catch( final NumericException e ) {
            throw new CannotAssignException( "ComplexArray: cannot assign value.  Numeric exception was:\n  " + e, val );
        }
    }


    @Override
    public int hashCode() {
        // Hashing and equality go through the children, so this can equal another ListExpression
        // holding the same values.
        return ArrayUtils.hashCode( this );
    }


    @Override
    public boolean equals( Object b ) {
        if( b instanceof ListExpression )
            return ArrayUtils.equals( this, ( ListExpression )b );

        return false;
    }


    // Marker method showing that hashCode and equals are overridden.
    @Override
    public void iHaveOverriddenHashCodeAndEqualsDummyMethod() {}


    // -------------  Expression interface methods

    // Return this ComplexArray without further evaluation.
    @Override
    public Expression evaluate( Environment env ) {
        return this;
    }

    // -------------  ListExpression interface methods

    @Override
    public int getChildCount() {
        return getLength();
    }


    @Override
    public Expression getChild( int index ) throws InvalidChildException {
        // Builds a new expression from the current values on every call.
        return getExpression( index );
    }


    // Always treated as non-constant.
    @Override
    public boolean isConstant() {
        // Contents can change through setChild and the setters.
        return false;
    }


    // Only other lists can be structurally equal to this array.
    @Override
    public boolean structureEquals( Expression b, MatchingContext mc,
                                    Environment env,
                                    boolean invertResult ) {
        if ( !( b instanceof ListExpression ) ) {
            return false;
        }

        return ArrayUtils.childrenEqual( this, b, mc, env, invertResult );
    }


    // Get a string name describing the expression type.
    @Override
    public String getExpressionType() {
        return "array";
    }


    @Override
    public CalriraEnumeration<Expression> getEnumeration( Environment env ) throws EvaluationException {
        return new ListEnumerator<Expression>( this );
    }
}
