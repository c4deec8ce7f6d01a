package calrira.numeric;

import calrira.errors.NotRealException;
import calrira.format.FormatOptions;

/**
 * A singleton value that represents "Not a Number"
 * 
 */ 
public class NotANumber implements Numeric {
    /**
     * The only instance. The private constructor prevents others.
     */
    public static final NotANumber NaN = new NotANumber();

    private NotANumber() { }


    public String toString() {
        return "NaN";
    }

    public String toString(final FormatOptions opts) { 
        return toString(); 
    }




    // Inherit from Numeric

    public double doubleValue() { return Double.NaN; }

    /**
     * @TODO:  Determine if we really want to throw an exception here.
     * Maybe we should just return an interval [-infinity, infinity]
     */
    public CalriraFloat getCalriraFloatValue(MathContext mc) throws NotRealException {
        // NaN has no float value, so this method always throws and never returns.
        throw new NotRealException("NaN cannot be converted to CalriraFloat.");
    }
    
    /**
     * @TODO:  Determine if we really want to throw an exception here.
     * Maybe we should just return an interval [-infinity, infinity]
     */
    public CalriraReal getCalriraRationalValue(MathContext mc) throws NotRealException {
        throw new NotRealException("NaN cannot be converted to CalriraRational.");
    }    


    public boolean isCalriraInteger() { return false; }     
    public boolean isBigInteger() { return false; }
    public boolean isInt() { return false; }
    public boolean isRational() { return false; }
    public boolean isFloat() { return false; }
    /**
     * NaN is not real, complex or an interval, so every type test is false.
     */
    public boolean isReal() { return false; }
    public boolean isComplex() { return false; }
    public boolean isInterval() { return false; }



    // Inherit from Object
    public int hashCode() {
        // A fixed value is consistent with equality by identity on the single instance.
        return -1612613422;
    }

    public boolean equals(Object obj) {
        // Identity is the only equality test, because the instance is a singleton.
        return (this == obj);
    }


    public void hashCodeDummy() { }

    public void equalsDummy() { }

}
