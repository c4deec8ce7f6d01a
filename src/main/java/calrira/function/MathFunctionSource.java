package calrira.function;

import calrira.errors.ConformanceException;
import calrira.errors.NotAnIntegerException;
import calrira.expr.BasicUnitExpression;
import calrira.expr.CalriraBoolean;
import calrira.expr.DimensionlessUnitExpression;
import calrira.expr.Environment;
import calrira.expr.EvaluationConformanceException;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.InvalidArgumentException;
import calrira.expr.ListExpression;
import calrira.expr.UndefExpression;
import calrira.numeric.BitwiseOperators;
import calrira.numeric.CalriraInt;
import calrira.numeric.CalriraInteger;
import calrira.numeric.Numeric;
import calrira.numeric.NumericException;
import calrira.numeric.NumericMath;
import calrira.units.Unit;
import calrira.units.UnitMath;

//======================================================================

/** A function source which provides the mathematical functions: trigonometry
    (angles in radians), logarithms, rounding, complex and interval parts,
    number theory, bitwise operations and Fourier transforms. */
public class MathFunctionSource extends BasicFunctionSource {

   /** The name of the unit that trigonometric functions take and give. */
   private static final String RADIAN = "radian";

   /** A numeric function of a dimensionless number. */
   private interface NumericOp {
      Numeric apply(Numeric n) throws NumericException;
   }

   /** A function of a unit, giving a unit (or null for undef). */
   private interface UnitOp {
      Unit apply(Unit u) throws NumericException, ConformanceException;
   }

   /** A function of two units. */
   private interface UnitOp2 {
      Unit apply(Unit a, Unit b) throws NumericException, ConformanceException;
   }

   /** A function of an integer. */
   private interface IntOp {
      Expression apply(CalriraInteger n) throws EvaluationException, NumericException;
   }

   /** A function of two integers. */
   private interface IntOp2 {
      Expression apply(CalriraInteger a, CalriraInteger b) throws EvaluationException, NumericException;
   }

   /** A Fourier transform of a list with the given normalization and exponent sign. */
   private interface Transform {
      Expression apply(Expression list, int normalization, int exponentSign, Environment env)
         throws EvaluationException, NumericException;
   }

   /**
    * Registers every math function at construction, so a new instance is complete before it is
    * first consulted.
    */
   public MathFunctionSource() {
      super("MathFunctionSource");
      initializeFunctions();
   }

   //-----------------------------------------------------------------
   private void initializeFunctions() {
      // Trigonometric functions take an angle and divide it by radian, so "30 degrees" works.
      addNumeric("sin", RADIAN, null, NumericMath::sin);
      addNumeric("cos", RADIAN, null, NumericMath::cos);
      addNumeric("tan", RADIAN, null, NumericMath::tan);
      addNumeric("sec", RADIAN, null, NumericMath::sec);
      addNumeric("csc", RADIAN, null, NumericMath::csc);
      addNumeric("cot", RADIAN, null, NumericMath::cot);
      addNumeric("sinc", RADIAN, null, NumericMath::sinc);

      // Inverse trigonometric functions give their angle in radians.
      addNumeric("arcsin", null, RADIAN, NumericMath::arcsin);
      addNumeric("arccos", null, RADIAN, NumericMath::arccos);
      addNumeric("arctan", null, RADIAN, NumericMath::arctan);
      addNumeric("arcsec", null, RADIAN, NumericMath::arcsec);
      addNumeric("arccsc", null, RADIAN, NumericMath::arccsc);
      addNumeric("arccot", null, RADIAN, NumericMath::arccot);
      addFunctionDefinition("arctan", new ArcTanFunction());

      addNumeric("sinh", null, null, NumericMath::sinh);
      addNumeric("cosh", null, null, NumericMath::cosh);
      addNumeric("tanh", null, null, NumericMath::tanh);
      addNumeric("sech", null, null, NumericMath::sech);
      addNumeric("csch", null, null, NumericMath::csch);
      addNumeric("coth", null, null, NumericMath::coth);
      addNumeric("arcsinh", null, null, NumericMath::arcsinh);
      addNumeric("arccosh", null, null, NumericMath::arccosh);
      addNumeric("arctanh", null, null, NumericMath::arctanh);
      addNumeric("arcsech", null, null, NumericMath::arcsech);
      addNumeric("arccsch", null, null, NumericMath::arccsch);
      addNumeric("arccoth", null, null, NumericMath::arccoth);

      addNumeric("exp", null, null, NumericMath::exp);
      addNumeric("ln", null, null, NumericMath::ln);
      // log[x] is to base 10; log[x, base] to any base.
      addNumeric("log", null, null, n -> NumericMath.log(n, CalriraInt.TEN));
      addFunctionDefinition("log", new DoubleArgNumericFunction(true) {
            protected Expression doFunction(Environment env, Numeric x, Numeric base)
               throws EvaluationException {
                  try {
                     return DimensionlessUnitExpression.construct(NumericMath.log(x, base));
                  } catch (NumericException ne) {
                     throw new InvalidArgumentException("log[x, base]: " + ne.getMessage(), this);
                  }
            }
         });

      // These keep the dimensions of their argument.
      addUnit("sqrt", UnitMath::sqrt);
      addUnit("abs", UnitMath::abs);
      addUnit("magnitude", UnitMath::magnitude);
      addUnit("mignitude", UnitMath::mignitude);
      addUnit("signum", UnitMath::signum);
      addUnit("floor", UnitMath::floor);
      addUnit("ceil", UnitMath::ceil);
      addUnit("round", UnitMath::round);
      addUnit("truncate", UnitMath::truncate);
      // floor[x, y] etc. round to a multiple of y.
      addUnit2("floor", UnitMath::floor);
      addUnit2("ceil", UnitMath::ceil);
      addUnit2("round", UnitMath::round);

      addUnit("Re", UnitMath::realPart);
      addUnit("Im", UnitMath::imaginaryPart);
      addUnit("conjugate", UnitMath::conjugate);
      // The angle of a complex number, in radians.
      addFunctionDefinition("arg", new SingleArgFunction(true) {
            protected Expression doFunction(Environment env, Expression arg)
               throws EvaluationException, NumericException {
                  Unit radian = env.getUnitManager().getUnit(RADIAN);
                  Unit angle = UnitMath.arg(BuiltinFunctionSource.getUnitValue(arg));
                  return BasicUnitExpression.construct((radian == null) ? angle : UnitMath.multiply(angle, radian));
            }
         });

      // Interval bounds; a plain number is its own bound.
      addUnit("infimum", UnitMath::infimum);
      addUnit("supremum", UnitMath::supremum);
      addUnit("main", UnitMath::main);
      addUnit("mean", u -> UnitMath.mean(UnitMath.infimum(u), UnitMath.supremum(u)));

      // Number theory
      addInt("factor", n -> Factor.factor(n));
      addInt("isPrime", n -> CalriraBoolean.create(Factor.isPrime(n)));
      addInt("nextPrime", n -> DimensionlessUnitExpression.construct(Factor.nextPrime(n)));
      addInt("previousPrime", n -> Factor.previousPrime(n));
      addInt("eulerTotient", n -> DimensionlessUnitExpression.construct(EulerTotient.eulerTotient(n)));
      addInt("factorial", n -> DimensionlessUnitExpression.construct(Factorial.factorial(n.getInt())));
      addInt("partitionCount", n -> DimensionlessUnitExpression.construct(Partitions.getPartitionCount(n.getInt())));
      addInt("partitions", n -> new Partitions.PartitionEnumeration(n.getInt(), false, false));
      addInt("partitionsCompact", n -> new Partitions.PartitionEnumeration(n.getInt(), true, false));
      addInt2("jacobiSymbol", (a, n) -> DimensionlessUnitExpression.construct(JacobiSymbol.jacobiSymbol(a, n)));
      addInt2("binomial", (n, k) -> DimensionlessUnitExpression.construct(Binomial.binomial(n, k)));
      addInt2("gcd", (a, b) -> DimensionlessUnitExpression.construct(CalriraInteger.gcd(a, b)));
      addInt2("lcm", (a, b) -> DimensionlessUnitExpression.construct(CalriraInteger.lcm(a, b)));

      // primes[] enumerates all primes; primes[begin] and primes[begin, end] a range (inclusive).
      addFunctionDefinition("primes", new ZeroArgFunction(true) {
            protected Expression doFunction(Environment env) {
               return Primes.ALL_PRIMES;
            }
         });
      addInt("primes", n -> new Primes(n, null));
      addInt2("primes", (begin, end) -> new Primes(begin, end));

      // product[list] multiplies the elements; product[list, empty] gives empty for no elements.
      addFunctionDefinition("product", new SingleArgFunction(true) {
            protected Expression doFunction(Environment env, Expression arg)
               throws EvaluationException {
                  return Productator.multiply(arg, DimensionlessUnitExpression.ONE, env);
            }
         });
      addFunctionDefinition("product", new DoubleArgFunction(true) {
            protected Expression doFunction(Environment env, Expression arg, Expression initial)
               throws EvaluationException {
                  return Productator.multiply(arg, initial, env);
            }
         });

      // Bitwise operators on integers
      addInt2("bitAnd", (a, b) -> DimensionlessUnitExpression.construct(BitwiseOperators.bitAnd(a, b)));
      addInt2("bitOr", (a, b) -> DimensionlessUnitExpression.construct(BitwiseOperators.bitOr(a, b)));
      addInt2("bitXor", (a, b) -> DimensionlessUnitExpression.construct(BitwiseOperators.bitXor(a, b)));
      addInt2("bitNand", (a, b) -> DimensionlessUnitExpression.construct(BitwiseOperators.bitNand(a, b)));
      addInt2("bitNor", (a, b) -> DimensionlessUnitExpression.construct(BitwiseOperators.bitNor(a, b)));
      addInt("bitNot", a -> DimensionlessUnitExpression.construct(BitwiseOperators.bitNot(a)));
      addInt2("setBit", (a, b) -> DimensionlessUnitExpression.construct(BitwiseOperators.setBit(a, b.getInt())));
      addInt2("clearBit", (a, b) -> DimensionlessUnitExpression.construct(BitwiseOperators.clearBit(a, b.getInt())));
      addInt2("flipBit", (a, b) -> DimensionlessUnitExpression.construct(BitwiseOperators.flipBit(a, b.getInt())));
      addInt2("shiftLeft", (a, b) -> DimensionlessUnitExpression.construct(BitwiseOperators.shiftLeft(a, b.getInt())));
      addInt2("shiftRight", (a, b) -> DimensionlessUnitExpression.construct(BitwiseOperators.shiftRight(a, b.getInt())));

      addInt("binaryToGray", n -> DimensionlessUnitExpression.construct(GrayCodes.binaryToGray(n)));
      addInt("grayToBinary", n -> DimensionlessUnitExpression.construct(GrayCodes.grayToBinary(n)));

      // Fourier transforms of lists (a list of lists is transformed in 2D). Optional arguments:
      // normalization (1 = none on the forward transform, -1 = divide by n, 0 = by sqrt(n)) and
      // the sign of the exponent (-1 by default on the forward transform).
      addTransform("DFT", (list, n, s, env) ->
            (list instanceof ComplexArray2D) ? Fourier.DFT((ComplexArray2D) list, n, s, env)
            : (list instanceof ComplexArray) ? Fourier.DFT((ComplexArray) list, n, s)
            : is2D(list) ? Fourier.DFT2D((ListExpression) list, n, s, env)
            : Fourier.DFT((ListExpression) list, n, s, env));
      addTransform("InverseDFT", (list, n, s, env) ->
            (list instanceof ComplexArray2D) ? Fourier.inverseDFT((ComplexArray2D) list, n, s, env)
            : (list instanceof ComplexArray) ? Fourier.inverseDFT((ComplexArray) list, n, s)
            : is2D(list) ? Fourier.inverseDFT2D((ListExpression) list, n, s, env)
            : Fourier.inverseDFT((ListExpression) list, n, s, env));
      addTransform("FFT", (list, n, s, env) ->
            (list instanceof ComplexArray2D) ? Fourier.FFT((ComplexArray2D) list, n, s, env)
            : (list instanceof ComplexArray) ? Fourier.FFT((ComplexArray) list, n, s, env)
            : is2D(list) ? Fourier.FFT2D((ListExpression) list, n, s, env)
            : Fourier.FFT((ListExpression) list, n, s, env));
      addTransform("InverseFFT", (list, n, s, env) ->
            (list instanceof ComplexArray2D) ? Fourier.inverseFFT((ComplexArray2D) list, n, s, env)
            : (list instanceof ComplexArray) ? Fourier.inverseFFT((ComplexArray) list, n, s, env)
            : is2D(list) ? Fourier.inverseFFT2D((ListExpression) list, n, s, env)
            : Fourier.inverseFFT((ListExpression) list, n, s, env));
   }

   //-----------------------------------------------------------------
   /** Registers a function of one dimensionless number (after dividing by inUnit, if named),
       whose result is multiplied by outUnit, if named. */
   private void addNumeric(String name, String inUnit, String outUnit, final NumericOp op) {
      addFunctionDefinition(name, new SingleArgNumericFunction(inUnit, outUnit, true) {
            protected Numeric doFunction(Environment env, Numeric n)
               throws NumericException {
                  return op.apply(n);
            }
         });
   }

   /** Registers a function of one unit. */
   private void addUnit(final String name, final UnitOp op) {
      addFunctionDefinition(name, new SingleArgFunction(true) {
            protected Expression doFunction(Environment env, Expression arg)
               throws EvaluationException, NumericException {
                  try {
                     Unit result = op.apply(BuiltinFunctionSource.getUnitValue(arg));
                     return (result == null) ? UndefExpression.UNDEF : BasicUnitExpression.construct(result);
                  } catch (ConformanceException ce) {
                     throw new EvaluationConformanceException(name + "[]: arguments not conformal", ce, arg, env);
                  }
            }
         });
   }

   /** Registers a function of two units. */
   private void addUnit2(final String name, final UnitOp2 op) {
      addFunctionDefinition(name, new DoubleArgFunction(true) {
            protected Expression doFunction(Environment env, Expression arg1, Expression arg2)
               throws EvaluationException, NumericException {
                  try {
                     return BasicUnitExpression.construct(op.apply(BuiltinFunctionSource.getUnitValue(arg1),
                                                                   BuiltinFunctionSource.getUnitValue(arg2)));
                  } catch (ConformanceException ce) {
                     throw new EvaluationConformanceException(name + "[]: arguments not conformal", ce, arg1, env);
                  }
            }
         });
   }

   /** Registers a function of one integer. */
   private void addInt(final String name, final IntOp op) {
      addFunctionDefinition(name, new SingleArgFunction(true) {
            protected Expression doFunction(Environment env, Expression arg)
               throws EvaluationException, NumericException {
                  try {
                     return op.apply(BuiltinFunctionSource.getCalriraIntegerValue(arg));
                  } catch (NotAnIntegerException nai) {
                     throw new InvalidArgumentException(name + "[]: argument must be an integer.", arg);
                  }
            }
         });
   }

   /** Registers a function of two integers. */
   private void addInt2(final String name, final IntOp2 op) {
      addFunctionDefinition(name, new DoubleArgFunction(true) {
            protected Expression doFunction(Environment env, Expression arg1, Expression arg2)
               throws EvaluationException, NumericException {
                  try {
                     return op.apply(BuiltinFunctionSource.getCalriraIntegerValue(arg1),
                                     BuiltinFunctionSource.getCalriraIntegerValue(arg2));
                  } catch (NotAnIntegerException nai) {
                     throw new InvalidArgumentException(name + "[]: arguments must be integers.", this);
                  }
            }
         });
   }

   /** Registers a transform with one, two or three arguments: list[, normalization[, exponentSign]]. */
   private void addTransform(final String name, final Transform t) {
      addFunctionDefinition(name, new SingleArgFunction(true) {
            protected Expression doFunction(Environment env, Expression list)
               throws EvaluationException, NumericException {
                  return t.apply(checkList(name, list), 1, -1, env);
            }
         });
      addFunctionDefinition(name, new DoubleArgFunction(true) {
            protected Expression doFunction(Environment env, Expression list, Expression norm)
               throws EvaluationException, NumericException {
                  return t.apply(checkList(name, list), BuiltinFunctionSource.getIntegerValue(norm), -1, env);
            }
         });
      addFunctionDefinition(name, new TripleArgFunction(true) {
            protected Expression doFunction(Environment env, Expression list, Expression norm,
                                            Expression sign)
               throws EvaluationException, NumericException {
                  return t.apply(checkList(name, list), BuiltinFunctionSource.getIntegerValue(norm),
                                 BuiltinFunctionSource.getIntegerValue(sign), env);
            }
         });
   }

   private static Expression checkList(String name, Expression list) throws InvalidArgumentException {
      if (!(list instanceof ListExpression) || list.getChildCount() == 0)
         throw new InvalidArgumentException(name + "[]: argument must be a non-empty list.", list);
      return list;
   }

   /** True for a list whose first element is itself a list. */
   private static boolean is2D(Expression list) throws EvaluationException {
      return list.getChild(0) instanceof ListExpression;
   }
}
