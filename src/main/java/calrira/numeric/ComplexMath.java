package calrira.numeric;

import calrira.errors.NotAnIntegerException;

/**
 * This class deals with complex math.
 */
public class ComplexMath {
    public static Numeric add(Numeric a, Numeric b, MathContext mc) throws NumericException {
        boolean ac = a.isComplex();
        boolean bc = b.isComplex();
        if (ac && bc) {
            CalriraComplex ca = (CalriraComplex)a;
            CalriraComplex cb = (CalriraComplex)b;
            return CalriraComplex.construct(RealMath.add(ca.getReal(), cb.getReal(), mc),
                                           RealMath.add(ca.getImag(), cb.getImag(), mc));
        } else if (ac && b.isReal()) {
            CalriraComplex ca = (CalriraComplex)a;
            CalriraReal realb = (CalriraReal) b;
            return CalriraComplex.construct(RealMath.add(ca.getReal(), realb, mc), ca.getImag());
        } else if (bc && a.isReal()) {
            CalriraComplex cb = (CalriraComplex)b;
            CalriraReal reala = (CalriraReal) a;
            return CalriraComplex.construct(RealMath.add(cb.getReal(), reala, mc), cb.getImag());
        }
        
        throw new NotImplementedException("ComplexMath.add: No valid combination of arguments passed in: [" + a.toString() + "," + b.toString() + "]",false);
    }
    
    /**
     * Same three-way dispatch as add, but order matters because subtraction does not commute. If
     * neither argument is complex, no branch matches and NotImplementedException is thrown.
     */
    public static Numeric subtract(Numeric a, Numeric b, MathContext mc) throws NumericException {
        boolean ac = a.isComplex();
        boolean bc = b.isComplex();
        if (ac && bc) {
            CalriraComplex ca = (CalriraComplex)a;
            CalriraComplex cb = (CalriraComplex)b;
            return CalriraComplex.construct(RealMath.subtract(ca.getReal(), cb.getReal(), mc),
                                           RealMath.subtract(ca.getImag(), cb.getImag(), mc));
        } else if (ac && b.isReal()) {
            CalriraComplex ca = (CalriraComplex)a;
            // When a complex number minus a real is computed, only the real part changes, e.g.
            // (2+3i) - 5 = -3 + 3i.
            return CalriraComplex.construct(RealMath.subtract(ca.getReal(), (CalriraReal)b, mc), ca.getImag());
        } else if (a.isReal() && bc) {
            CalriraComplex cb = (CalriraComplex)b;
            // For a real minus a complex, x - (c+di) = (x-c) - di, so b's imaginary part is
            // negated, e.g. 5 - (2+3i) = 3 - 3i.
            return CalriraComplex.construct(RealMath.subtract((CalriraReal)a, cb.getReal(), mc), cb.getImag().negate());
        }
        
        throw new NotImplementedException("ComplexMath.subtract: No appropriate combination of arguments passed in: [" + a.toString() + "," + b.toString() + "]",false);    
    
    }
    
    /**
     * Unlike add, subtract and divide, this falls back to NumericMath.multiply when neither side
     * is complex instead of throwing. That fallback lets square and the integer power loop call it
     * with any Numeric.
     */
    public static Numeric multiply(Numeric a, Numeric b, MathContext mc) throws NumericException {
        boolean ac = a.isComplex();
        boolean bc = b.isComplex();
        if (ac && bc) {
            CalriraComplex ca = (CalriraComplex)a;
            CalriraComplex cb = (CalriraComplex)b;
            CalriraReal real_a = ca.getReal();
            CalriraReal imag_a = ca.getImag();
        
            CalriraReal real_b = cb.getReal();
            CalriraReal imag_b = cb.getImag();
        
            // (a+bi)(c+di) = (ac - bd) + (ad + bc)i, e.g. (1+2i)(3+4i) = (3-8) + (4+6)i = -5 +
            // 10i.
            return CalriraComplex.construct(RealMath.subtract(RealMath.multiply(real_a, real_b, mc),
                                              RealMath.multiply(imag_a, imag_b, mc),
                                              mc),
                                   RealMath.add(RealMath.multiply(real_a, imag_b, mc),
                                                      RealMath.multiply(imag_a, real_b, mc),
                                                      mc));
        } else if (ac && b.isReal()) {
            CalriraComplex ca = (CalriraComplex)a;
            CalriraReal realb = (CalriraReal) b;
            // A real factor scales both parts, e.g. 2·(1+3i) = 2 + 6i.
            return CalriraComplex.construct(RealMath.multiply(realb, ca.getReal(), mc),
                                                    RealMath.multiply(realb, ca.getImag(), mc));
        } else if (a.isReal() && bc) {
            CalriraComplex cb = (CalriraComplex)b;
            CalriraReal reala = (CalriraReal) a;
         
            return CalriraComplex.construct(RealMath.multiply(reala, cb.getReal(), mc), 
                                          RealMath.multiply(reala, cb.getImag(), mc));
        } else {
            return NumericMath.multiply(a, b, mc);
        }
    }
    
    /**
     * Multiplies numerator and divisor by the divisor's conjugate, so the only real divisions are
     * by c² + d². When neither argument is complex the method throws rather than dividing reals.
     */
    public static Numeric divide(Numeric a, Numeric b, MathContext mc) throws NumericException {
        boolean ac = a.isComplex();
        boolean bc = b.isComplex();

        if (ac && bc) {
            CalriraComplex ca = (CalriraComplex)a;
            CalriraComplex cb = (CalriraComplex)b;
            CalriraReal real_a = ca.getReal();
            CalriraReal imag_a = ca.getImag();
            CalriraReal real_b = cb.getReal();
            CalriraReal imag_b = cb.getImag();
        
            // denom is the squared modulus of b, c² + d², a non-negative real.
            CalriraReal denom = RealMath.add(RealMath.multiply(real_b, real_b, mc),
                                RealMath.multiply(imag_b, imag_b, mc), mc);
            CalriraReal real_top = RealMath.add(RealMath.multiply(real_a, real_b, mc),
                                RealMath.multiply(imag_a, imag_b, mc), mc);
            // Example (1+2i)/(3+4i): denom 25, real_top 3 + 8 = 11, imag_top 6 - 4 = 2, giving
            // 0.44 + 0.08i.
            CalriraReal imag_top = RealMath.subtract(RealMath.multiply(imag_a, real_b, mc),
                                RealMath.multiply(real_a, imag_b, mc), mc);
            return CalriraComplex.construct(RealMath.divide(real_top, denom, mc),
                                           RealMath.divide(imag_top, denom, mc));
        } else if (ac && b.isReal()) {
            CalriraComplex ca = (CalriraComplex)a;
            CalriraReal realb = (CalriraReal) b;
            // A real divisor divides each part separately, e.g. (6+4i)/2 = 3 + 2i.
            return CalriraComplex.construct(RealMath.divide(ca.getReal(), realb, mc),
                                          RealMath.divide(ca.getImag(), realb, mc));
        } else if (bc && a.isReal()) {
            CalriraComplex cb = (CalriraComplex)b;
            CalriraReal reala = (CalriraReal) a;
            
            CalriraReal real_b = cb.getReal();
            CalriraReal imag_b = cb.getImag();
            
            CalriraReal denom = RealMath.add(RealMath.multiply(real_b, real_b, mc),
                                RealMath.multiply(imag_b, imag_b, mc), mc);
            // x/(c+di) = x(c - di)/(c² + d²), so the imaginary numerator is -x·d, e.g. 5/(3+4i) =
            // (15 - 20i)/25 = 0.6 - 0.8i.
            return CalriraComplex.construct(RealMath.divide(RealMath.multiply(reala, real_b, mc), denom, mc),
                                           RealMath.divide(RealMath.multiply(reala, imag_b, mc).negate(), denom, mc));
        }
        
        throw new NotImplementedException("ComplexMath.divide: No appropriate arguments passed in: [" + a.toString() + "," + b.toString() + "]",false);
    }
    
    
    
    /**
     * Routes to one of four typed overloads based on whether each side is real or complex. Java
     * picks the overload from the static type of each cast, so the casts decide which body runs.
     * Arguments that are neither real nor complex cause a throw.
     */
    public static Numeric power(Numeric a, Numeric b, MathContext mc) throws NumericException {
        boolean ac = a.isComplex();
        boolean bc = b.isComplex();
        boolean ar = a.isReal();
        boolean br = b.isReal();
        
        if (ac && bc) {
            return power((CalriraComplex)a, (CalriraComplex) b, mc);
        } else if (ac && br) {
            return power((CalriraComplex)a, (CalriraReal) b, mc);
        } else if (ar && br) {
            return power((CalriraReal)a, (CalriraReal) b, mc);
        } else if (ar && bc) {
            return power((CalriraReal)a, (CalriraComplex) b, mc);
        }
        
        throw new NotImplementedException("ComplexMath.power not implemented for these args: " + a.toString() + "^" + b.toString(),false);
    }
    
    
    //   =======================  power: real, real  ==========================
    public static Numeric power(CalriraReal a, CalriraReal b, MathContext mc) throws NumericException {
        
        // Special case for x^(1/2) when x is negative to return a complex number
        //  TODO:  What to do for x^(other, like (1/3))
        if (b.isRational() && (a.realSignum() < 0)) {
            // Only an exponent with numerator 1 and denominator 2 is treated as the square root of
            // a negative base. That root is built in double precision as 0 + sqrt(-a)i, e.g.
            // (-4)^(1/2) = 0 + 2i. A non-integer numerator or denominator throws
            // NotAnIntegerException, which is caught so evaluation continues below.
            try {
                CalriraRational br = (CalriraRational) b;
                if ((NumericMath.getIntegerValue(br.getNumerator()) == 1) &&
                    (NumericMath.getIntegerValue(br.getDenominator()) == 2)){
           
                return CalriraComplex.construct(CalriraInt.ZERO, new CalriraFloat(Math.sqrt(-(a.doubleValue()))));
                }
            }
            catch (NotAnIntegerException e) { // no-op, not an integer
            }
        }
       
        
        // Special case -1 as the power to return 1/x
        try {
            // An exponent of exactly -1 is answered as 1/a through RealMath.divide, avoiding the
            // double-based exp/ln path below.
            if (NumericMath.getIntegerValue(b) == -1)
            return RealMath.divide(CalriraInt.ONE, a, mc);
        }
        catch (NotAnIntegerException e) { // no-op, it's not an integer
        }
        
        // General case e^(b ln a). For positive a, ln is a real float and the product is real. For
        // zero or negative a, ln returns log|a| + πi, so the principal value comes out complex.
        // Example (-8)^(1/3): ln = ln 8 + πi, times 1/3 gives ln 2 + (π/3)i, and exp gives 1 +
        // 1.732i.
        Numeric tmp = NumericMath.multiply(ln(a, mc), b, mc);
        
        if (tmp.isReal()) {
            // The real-product path works in doubles, so even exact inputs come back as a
            // CalriraFloat.
            return new CalriraFloat(Math.exp(((CalriraReal)tmp).doubleValue()));
        } else if (tmp.isComplex()) {
            return exp((CalriraComplex)tmp);
        }
        
        throw new NotImplementedException("ComplexMath.power(complex, real) got weird answer for [" + a.toString() + ", " + b.toString() + "]",false);
    }
    
    //   =======================  power: complex, real  ==========================
    public static Numeric power(CalriraComplex a, CalriraReal b, MathContext mc) throws NumericException {

        //  TODO:  Check for cases like raising something to the 1/3 power that would
        // return three complex roots (in polar, and three imaginary roots :-)
        
        // Special case for real integer
        try {
            // An integer-valued exponent goes to the int overload, which uses repeated exact
            // multiplication. getIntegerValue throws for non-integers, and the catch sends those
            // exponents to doPower.
            return power(a, NumericMath.getIntegerValue(b), mc);
        } catch (NotAnIntegerException e) {
            // do the general case of a raised to b by converting to re^iO
            return doPower(a, b, mc);
        }
             
    }
    
    //   ================  doPower: complex, real ====================================
    //
    //  General case: e^(b ln a)
    private static Numeric doPower(CalriraComplex a, CalriraReal b, MathContext mc) throws NumericException {
        // Here ln takes the complex overload, and the product goes through this class's multiply
        // dispatch with a real b. Both branches below finish in double precision.
        Numeric tmp = multiply(ln(a, mc), b, mc);
        
        if (tmp.isReal()) {
            return new CalriraFloat(Math.exp(((CalriraReal)tmp).doubleValue()));
        } else if (tmp.isComplex()) {
            return exp((CalriraComplex)tmp);
        }
        
        throw new NotImplementedException("ComplexMath.power(complex, real) got weird answer for [" + a.toString() + ", " + b.toString() + "]",false);
    }
    
    //   =======================  power: complex, complex  ==========================
    public static Numeric power(CalriraComplex a, CalriraComplex b, MathContext mc)  throws NumericException {

        // Principal value of a^b via e^(b ln a). For i^i, ln i = (π/2)i, and multiplying by i
        // gives -π/2 with zero imaginary part. Either branch then yields e^(-π/2) ≈ 0.2079.
        Numeric tmp = multiply(ln(a, mc), b, mc);
        
        if (tmp.isReal()) {
            return new CalriraFloat(Math.exp(((CalriraReal)tmp).doubleValue()));
        } else if (tmp.isComplex()) {
            return exp((CalriraComplex)tmp);
        }
        
        throw new NotImplementedException("ComplexMath.power(complex, complex) got weird answer for [" + a.toString() + ", " + b.toString() + "]",false);
    }
    
    //   =======================  power: real, complex  ==========================
    public static Numeric power(CalriraReal a, CalriraComplex b, MathContext mc)  throws NumericException {
        
        // Here ln is the real overload, which is complex for non-positive a. Example 2^i: ln 2 · i
        // ≈ 0.693i, and exp gives cos(0.693) + i·sin(0.693) ≈ 0.769 + 0.639i.
        Numeric tmp = multiply(ln(a, mc), b, mc); 

        if (tmp.isReal()) {
            return new CalriraFloat(Math.exp(((CalriraReal)tmp).doubleValue()));
        } else if (tmp.isComplex()) {
            return exp((CalriraComplex)tmp);
        }
        
        throw new NotImplementedException("ComplexMath.power(real, complex) got weird answer for [" + a.toString() + ", " + b.toString() + "]",false);
    }
    
    //   ==========================  power: complex, int  ==========================
    public static Numeric power(CalriraComplex a, int b, MathContext mc) throws NumericException {

        // Exponents -1, 0 and 1 are answered directly. An exponent of 0 returns exact 1 even when
        // a is zero.
        if (b == -1) {
            return divide(CalriraInt.ONE, a, mc);
        } else if (b == 0) {
            return CalriraInt.ONE;
        } else if (b == 1) {
            return a;
        }

        try {
            // Shortcut for a purely imaginary base yi: (yi)^n = y^n · i^n, and i^n repeats with
            // period 4. A real part that is not an integer makes getIntegerValue throw, which
            // skips the shortcut.
            if (NumericMath.getIntegerValue(a.getReal()) == 0) {
                // pure imaginary type: powers of i cycle through i, -1, -i, 1
                CalriraReal p = (CalriraReal) RealMath.power(a.getImag(), CalriraInt.construct(b), mc);
                // b & 3 equals b mod 4 in two's complement, including for negative b: -2 & 3 = 2,
                // and i^-2 = -1.
                int cycle = b & 3;
                if (cycle == 2 || cycle == 3) {
                    p = p.negate();
                }
                // Odd powers of i are ±i and even powers are ±1. For (3i)^2, p = 9 and cycle 2
                // negates it to a real -9. For (3i)^3, p = 27 and cycle 3 gives -27, returned as 0
                // - 27i.
                return (b & 1) == 1 ? CalriraComplex.construct(CalriraInt.ZERO, p) : p;
            }
        } catch (NotAnIntegerException e) { // no-op, real part is not an integer
        }
        
        // do the full square and multiply exponentiation by hand.
        boolean negate = (b < 0);
        // Square-and-multiply runs on the magnitude of b; a negative exponent is inverted once at
        // the end.
        b = Math.abs(b);
        CalriraReal c = a.getReal();
        CalriraReal d = a.getImag();
        Numeric res = null;
        // psquare holds a^(2^k) for the bit currently being tested. res stays null until the first
        // set bit, so there is no multiplication by 1.
        Numeric psquare = a;
        
        // Trace for b = 5 (binary 101): the low bit sets res = a; b becomes 2 and psquare = a².
        // That bit is 0 and is skipped; b becomes 1 and psquare = a⁴. The set bit gives res = a·a⁴
        // = a⁵, then b is 0 and the loop ends.
        while (b != 0) {
            if ((b & 1) != 0) {
                if (res == null)
                    res = psquare;
                else
                    res = NumericMath.multiply(res, psquare, mc);
            }
            b >>>= 1;
            // Squaring is skipped after the last bit, so no unused power is computed.
            if (b != 0)
                psquare = square(psquare, mc);
        }
        
        // The reciprocal is taken only after the full positive power is built, e.g. a^-3 becomes
        // 1/(a³).
        if (negate)
            return NumericMath.reciprocal(res);
        else
            return res;
    }
    
    // ============================= square ===============================
    //  Optimized generic version of the square of a number
    public static Numeric square(Numeric a, MathContext mc) throws NumericException {
        //  Well, we could do better for other numerics, doing one less multiply for complex
        if (a instanceof CalriraComplex) {
            // (a + bi)^2 = a^2 - b^2 + 2ab i
            CalriraComplex c = (CalriraComplex)a;
            CalriraReal realPart = c.getReal();
            CalriraReal imagPart = c.getImag();
            CalriraReal realSquare = RealMath.subtract(RealMath.multiply(realPart, realPart, mc), RealMath.multiply(imagPart, imagPart, mc));
            // The imaginary part 2ab is formed as (2·a)·b, each step through RealMath at precision
            // mc.
            CalriraReal twoABPart = RealMath.multiply(RealMath.multiply(CalriraInt.TWO, realPart, mc), imagPart, mc);
            return CalriraComplex.construct(realSquare, twoABPart);
        } else {
            // Non-complex values go through multiply, which falls back to NumericMath.multiply.
            return multiply(a, a, mc);
        }
    }
    
    //   ============================ exp  =====================================
    //   Used for composite pow operations
    public static Numeric exp(CalriraComplex a) {
        //  The general case e^(a + bi) is e^a cos(b) + e^a sin(b)i
        
        double eToReal = Math.exp(a.getReal().doubleValue());
        // Everything here is computed in doubles and mc plays no part. For example, exp(πi) gives
        // -1 plus a tiny imaginary rounding term, and a very large real part makes Math.exp return
        // infinity.
        double u = a.getImag().doubleValue();
        
        return CalriraComplex.construct(eToReal * Math.cos(u), eToReal * Math.sin(u));
    }
    
    //   ====================== ln  ===========================================
    public static Numeric ln(CalriraComplex a, MathContext mc) throws NumericException {
        // The natural logarithm of a complex number z is the inverse of e taken
        // to the z.  The formula is:  ln a+bi = ln sqrt(a^2 + b^2) +i atan2(b,a)
        double abs = doubleModulus(a, mc);
        // Math.atan2 returns an angle in [-π, π], which places the result on the principal branch,
        // e.g. ln(i) = ln 1 + (π/2)i ≈ 0 + 1.5708i.
        double theta = arg(a);
        if (theta > Math.PI) {
            theta -= (Math.PI * 2.0);
        }
        return CalriraComplex.construct(Math.log(abs), theta);
    }
    
    //   ============================ ln (real)  ============================
    public static Numeric ln(CalriraReal a, MathContext mc) {
        // Positive inputs stay real. Zero and negative inputs take the other branch: -1 gives 0 +
        // πi, and for 0, Math.log(0) is negative infinity.
        if (a.realSignum() > 0) {
            return new CalriraFloat(Math.log(a.doubleValue()));
        } else {
            double x = Math.abs(a.doubleValue());
            //   Value is log |x| + pi i
            return CalriraComplex.construct(Math.log(x), Math.PI);
        }
    }

    //   ====================================  sine  ============================================
    public static Numeric sin(CalriraComplex a, MathContext mc) throws NumericException {
        // sin(a + bi) = sin(a)cosh(b) + i cos(a)sinh(b)
        CalriraReal realPart = a.getReal();
        CalriraReal imagPart = a.getImag();
        
        // Both parts are built from RealMath trigonometric and hyperbolic functions at precision
        // mc, unlike exp and ln, which use doubles.
        return CalriraComplex.construct(RealMath.multiply(RealMath.sin(realPart, mc), 
                                                      RealMath.cosh(imagPart, mc), mc),
                                      RealMath.multiply(RealMath.cos(realPart, mc), 
                                                      RealMath.sinh(imagPart, mc), mc));
    }
    
    //   ====================================  sinc  ============================================
    public static Numeric sinc(CalriraComplex a, MathContext mc) throws NumericException {
        // sinc(x) = sin(x)/x, with sinc(0) = 1
        Numeric result;
        // Both parts are compared with exact zero under mc, so sin(0)/0 is never attempted.
        if ((RealMath.compare(a.getReal(), CalriraInt.ZERO, mc) == 0) && 
                (RealMath.compare(a.getImag(), CalriraInt.ZERO, mc) == 0)) {
            result = CalriraInt.ONE;
        } else {
            try {
                // An ArithmeticException from the division is mapped to 1, the limit of sin(z)/z
                // at 0.
                result = divide(sin(a, mc), a, mc);
            } catch (ArithmeticException e) {
                result = CalriraInt.ONE;
            }
        }
        
        return result;
    }
    
    //   ====================================  cos ============================================
    public static Numeric cos(CalriraComplex a, MathContext mc) throws NumericException {
        // cos(a + bi) = cos(a)cosh(b) - i sin(a)sinh(b)
        CalriraReal realPart = a.getReal();
        CalriraReal imagPart = a.getImag();
        
        return CalriraComplex.construct(RealMath.multiply(RealMath.cos(realPart, mc), 
                                                      RealMath.cosh(imagPart, mc), mc),
                                      RealMath.multiply(RealMath.sin(realPart, mc), 
                                                      RealMath.sinh(imagPart, mc), mc).negate());
    }

    //   ====================================  tan ============================================
    public static Numeric tan(CalriraComplex a, MathContext mc) throws NumericException {
        // tan(a + bi) = sin(a + bi) / cos(a + bi)
        return divide(sin(a, mc), cos(a, mc), mc);
    }
    
    // Inverse functions - arctangent, etc.
    
     //    ========================= arctan  ============================
    // arctan x == (i/2)(ln(1-ix) - ln(1+ix))
    public static Numeric arctan(CalriraComplex a, MathContext mc) throws NumericException {
   
        Numeric ix = multiply(CalriraComplex.I, a, mc);
       
        // The remaining arithmetic goes through NumericMath, which dispatches each ln, sum and
        // difference by argument kind. Intermediates may therefore be real or complex before the
        // final multiplication by I_2.
        return NumericMath.multiply(
            CalriraComplex.I_2,
            NumericMath.subtract(
                NumericMath.ln(NumericMath.subtract(CalriraInt.ONE, ix, mc), mc),
                NumericMath.ln(NumericMath.add(ix, CalriraInt.ONE, mc), mc),
                mc),
            mc);
    }
    
     //    ========================= arcsin (Numeric)  ============================
    public static Numeric arcsin(Numeric x, MathContext mc) throws NumericException {

        // arcsin(x) == (-i) ln(ix + sqrt(1-x^2))
        
        Numeric ix = NumericMath.multiply(CalriraComplex.I, x, mc);
        
        // For real x with |x| > 1 this is negative, e.g. x = 2 gives 1 - 4 = -3, so the square
        // root below has to produce a complex value.
        Numeric oneMinusXSquared = NumericMath.subtract(
            CalriraInt.ONE, NumericMath.multiply(x, x, mc), mc);   
        
        // Multiplying by NEGATIVE_I maps u + vi to v - ui: the log's imaginary part becomes the
        // real angle, e.g. a log of 0 + (π/2)i yields π/2.
        return NumericMath.multiply(CalriraComplex.NEGATIVE_I,
            NumericMath.ln(NumericMath.add(
                    ix,
                    NumericMath.power(oneMinusXSquared, CalriraRational.ONE_HALF, mc),
                    mc), 
                mc), 
            mc);
    }
    
         //    ========================= arccos (Numeric)  ============================
    //  Calculated by Pi/2 minus arcsin
    public static Numeric arccos(Numeric x, MathContext mc) throws NumericException {
        // Uses arccos x = π/2 - arcsin x, so it inherits arcsin's branch choice.
        return NumericMath.subtract(NumericMath.HALF_PI, arcsin(x, mc), mc);
    }
    
     //    ========================= arcsec (Numeric)  ============================
    public static Numeric arcsec(Numeric x, MathContext mc) throws NumericException {
        // arcsec x = arccos(1/x). The reciprocal is formed first, then NumericMath.arccos
        // dispatches again, so a real 1/x can use a real arccos.
        return NumericMath.arccos(NumericMath.divide(CalriraInt.ONE, x, mc), mc);
    }
    
     //    ========================= arccsc (Numeric)  ============================
    public static Numeric arccsc(Numeric x, MathContext mc) throws NumericException {
        // arccsc x = arcsin(1/x), with the reciprocal dispatched through NumericMath as in arcsec.
        return NumericMath.arcsin(NumericMath.divide(CalriraInt.ONE, x, mc), mc);
    }
    
    //    ========================= arccot (Numeric)  ============================
    public static Numeric arccot(Numeric x, MathContext mc) throws NumericException {
        // arccot x = arctan(1/x), following the same reciprocal-then-dispatch pattern.
        return NumericMath.arctan(NumericMath.divide(CalriraInt.ONE, x, mc), mc);
    }
    
    
     // ================  arg  =======================
     private static double arg(CalriraComplex c) {
        double x = c.getReal().doubleValue();
        double y = c.getImag().doubleValue();

        // atan2 picks the quadrant from the signs of both parts, e.g. -1 + 0i gives π while 1 + 0i
        // gives 0, which the ratio y/x alone could not tell apart.
        return Math.atan2((y), (x));
     }
    
     //   ================  modulus  ===========================
     public static CalriraReal modulus(CalriraComplex c, MathContext mc) throws NumericException  {
         CalriraReal a = c.getReal();
         CalriraReal b = c.getImag();
         
         // sqrt(a² + b²) with the squares and the root all taken through RealMath, so the result
         // stays a CalriraReal at precision mc; e.g. 3 + 4i gives 5.
         return (CalriraReal)RealMath.power(
             RealMath.add(
                 (CalriraReal)RealMath.power(a, CalriraInt.TWO, mc),
                (CalriraReal)RealMath.power(b, CalriraInt.TWO, mc), mc),
             RealMath.half, mc);
     }
     
     //   ================  doubleModulus  ===========================
     public static double doubleModulus(CalriraComplex c, MathContext mc) throws NumericException  {
         CalriraReal a = c.getReal();
         CalriraReal b = c.getImag();
         
         // Same sum of squares as modulus, but the root is taken with Math.sqrt in doubles; ln
         // uses this because its logarithm is double-based anyway.
         return Math.sqrt(RealMath.add(
                 (CalriraReal)RealMath.power(a, CalriraInt.TWO, mc),
                (CalriraReal)RealMath.power(b, CalriraInt.TWO, mc), mc).doubleValue());
     }
     
    public static Numeric abs(CalriraComplex a, MathContext mc) throws NumericException {
        // The absolute value of a complex number is its modulus.
        return modulus(a, mc);
    }
    
    
    public static Numeric signum(CalriraComplex a) throws NumericException {
      // z/|z| gives the unit-modulus direction, e.g. (3+4i)/5 = 0.6 + 0.8i. The modulus uses the
      // shared NumericMath.mc because this method takes no context parameter.
      return NumericMath.divide(a, abs(a, NumericMath.mc));
    }
}
