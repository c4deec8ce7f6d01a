/*
 * Builds a named function source whose table maps each mathematical function name to one or more
 * definitions, all added while the constructor runs initializeFunctions. Most entries are
 * anonymous subclasses that read a unit or an integer out of each argument through
 * BuiltinFunctionSource, call a static routine in UnitMath, NumericMath or a number-theory helper,
 * and wrap the result back as an expression. Several names, such as log, floor, primes and each
 * transform, are registered more than once, with definitions taking different numbers of
 * arguments. A non-integer argument becomes an InvalidArgumentException, and a
 * ConformanceException becomes an EvaluationConformanceException. The transforms pass through
 * checkList and then transform, which picks a Fourier routine from the list's runtime type.
 */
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

   /**
    * Registers every math function at construction, so a new instance is complete before it is
    * first consulted.
    */
   public MathFunctionSource() {
      super("MathFunctionSource");
      // Runs after super, so the base part is built before any addFunctionDefinition call; the
      // shown code adds no definitions outside this method.
      initializeFunctions();
   }

   //-----------------------------------------------------------------
   private void initializeFunctions() {
      // Trigonometric functions take an angle and divide it by radian, so "30 degrees" works.
      addFunctionDefinition("sin", new SingleArgNumericFunction(RADIAN, null, true) {
            // n arrives already divided by the radian unit, so it is a plain number: an argument
            // of 2 radian reaches NumericMath.sin as 2.
            protected Numeric doFunction(Environment env, Numeric n) throws NumericException {
               return NumericMath.sin(n);
            }
         });
      // Same shape as sin, with only the NumericMath call changed; a new trigonometric function is
      // added by copying one of these blocks.
      addFunctionDefinition("cos", new SingleArgNumericFunction(RADIAN, null, true) {
            protected Numeric doFunction(Environment env, Numeric n) throws NumericException {
               return NumericMath.cos(n);
            }
         });
      addFunctionDefinition("tan", new SingleArgNumericFunction(RADIAN, null, true) {
            protected Numeric doFunction(Environment env, Numeric n) throws NumericException {
               return NumericMath.tan(n);
            }
         });
      // sec, csc and cot also take a radian angle; a NumericException from their NumericMath call
      // propagates out of doFunction uncaught.
      addFunctionDefinition("sec", new SingleArgNumericFunction(RADIAN, null, true) {
            protected Numeric doFunction(Environment env, Numeric n) throws NumericException {
               return NumericMath.sec(n);
            }
         });
      addFunctionDefinition("csc", new SingleArgNumericFunction(RADIAN, null, true) {
            protected Numeric doFunction(Environment env, Numeric n) throws NumericException {
               return NumericMath.csc(n);
            }
         });
      addFunctionDefinition("cot", new SingleArgNumericFunction(RADIAN, null, true) {
            protected Numeric doFunction(Environment env, Numeric n) throws NumericException {
               return NumericMath.cot(n);
            }
         });
      // sinc takes its argument in radians like sin, since its first constructor argument is
      // RADIAN as well.
      addFunctionDefinition("sinc", new SingleArgNumericFunction(RADIAN, null, true) {
            protected Numeric doFunction(Environment env, Numeric n) throws NumericException {
               return NumericMath.sinc(n);
            }
         });

      // Inverse trigonometric functions give their angle in radians.
      addFunctionDefinition("arcsin", new SingleArgNumericFunction(null, RADIAN, true) {
            // For the inverse functions the roles swap: the input unit is null, so the argument
            // passes as it stands, and the result is tagged with radian, so arcsin gives an angle
            // rather than a bare number.
            protected Numeric doFunction(Environment env, Numeric n) throws NumericException {
               return NumericMath.arcsin(n);
            }
         });
      addFunctionDefinition("arccos", new SingleArgNumericFunction(null, RADIAN, true) {
            protected Numeric doFunction(Environment env, Numeric n) throws NumericException {
               return NumericMath.arccos(n);
            }
         });
      // This one-argument arctan and the ArcTanFunction registered below share the name; they
      // differ in argument count, one against two.
      addFunctionDefinition("arctan", new SingleArgNumericFunction(null, RADIAN, true) {
            protected Numeric doFunction(Environment env, Numeric n) throws NumericException {
               return NumericMath.arctan(n);
            }
         });
      addFunctionDefinition("arcsec", new SingleArgNumericFunction(null, RADIAN, true) {
            protected Numeric doFunction(Environment env, Numeric n) throws NumericException {
               return NumericMath.arcsec(n);
            }
         });
      addFunctionDefinition("arccsc", new SingleArgNumericFunction(null, RADIAN, true) {
            protected Numeric doFunction(Environment env, Numeric n) throws NumericException {
               return NumericMath.arccsc(n);
            }
         });
      addFunctionDefinition("arccot", new SingleArgNumericFunction(null, RADIAN, true) {
            protected Numeric doFunction(Environment env, Numeric n) throws NumericException {
               return NumericMath.arccot(n);
            }
         });
      // ArcTanFunction checks that y and x are conformal before taking the angle, so arctan[3 m, 4
      // m] works while arctan[3 m, 4 s] raises an EvaluationConformanceException; its result
      // carries radian too.
      addFunctionDefinition("arctan", new ArcTanFunction());

      // Both unit arguments are null for the hyperbolic functions, so no radian division or
      // multiplication is applied on the way in or out.
      addFunctionDefinition("sinh", new SingleArgNumericFunction(null, null, true) {
            protected Numeric doFunction(Environment env, Numeric n) throws NumericException {
               return NumericMath.sinh(n);
            }
         });
      addFunctionDefinition("cosh", new SingleArgNumericFunction(null, null, true) {
            protected Numeric doFunction(Environment env, Numeric n) throws NumericException {
               return NumericMath.cosh(n);
            }
         });
      addFunctionDefinition("tanh", new SingleArgNumericFunction(null, null, true) {
            protected Numeric doFunction(Environment env, Numeric n) throws NumericException {
               return NumericMath.tanh(n);
            }
         });
      addFunctionDefinition("sech", new SingleArgNumericFunction(null, null, true) {
            protected Numeric doFunction(Environment env, Numeric n) throws NumericException {
               return NumericMath.sech(n);
            }
         });
      addFunctionDefinition("csch", new SingleArgNumericFunction(null, null, true) {
            protected Numeric doFunction(Environment env, Numeric n) throws NumericException {
               return NumericMath.csch(n);
            }
         });
      addFunctionDefinition("coth", new SingleArgNumericFunction(null, null, true) {
            protected Numeric doFunction(Environment env, Numeric n) throws NumericException {
               return NumericMath.coth(n);
            }
         });
      // The inverse hyperbolic functions likewise take and return plain numbers, with no radian
      // attached, unlike arcsin and its kin.
      addFunctionDefinition("arcsinh", new SingleArgNumericFunction(null, null, true) {
            protected Numeric doFunction(Environment env, Numeric n) throws NumericException {
               return NumericMath.arcsinh(n);
            }
         });
      addFunctionDefinition("arccosh", new SingleArgNumericFunction(null, null, true) {
            protected Numeric doFunction(Environment env, Numeric n) throws NumericException {
               return NumericMath.arccosh(n);
            }
         });
      addFunctionDefinition("arctanh", new SingleArgNumericFunction(null, null, true) {
            protected Numeric doFunction(Environment env, Numeric n) throws NumericException {
               return NumericMath.arctanh(n);
            }
         });
      addFunctionDefinition("arcsech", new SingleArgNumericFunction(null, null, true) {
            protected Numeric doFunction(Environment env, Numeric n) throws NumericException {
               return NumericMath.arcsech(n);
            }
         });
      addFunctionDefinition("arccsch", new SingleArgNumericFunction(null, null, true) {
            protected Numeric doFunction(Environment env, Numeric n) throws NumericException {
               return NumericMath.arccsch(n);
            }
         });
      addFunctionDefinition("arccoth", new SingleArgNumericFunction(null, null, true) {
            protected Numeric doFunction(Environment env, Numeric n) throws NumericException {
               return NumericMath.arccoth(n);
            }
         });

      // exp and ln use the same no-unit setup as the hyperbolic functions.
      addFunctionDefinition("exp", new SingleArgNumericFunction(null, null, true) {
            protected Numeric doFunction(Environment env, Numeric n) throws NumericException {
               return NumericMath.exp(n);
            }
         });
      addFunctionDefinition("ln", new SingleArgNumericFunction(null, null, true) {
            protected Numeric doFunction(Environment env, Numeric n) throws NumericException {
               return NumericMath.ln(n);
            }
         });
      // log[x] is to base 10; log[x, base] to any base.
      addFunctionDefinition("log", new SingleArgNumericFunction(null, null, true) {
            // The base is fixed to CalriraInt.TEN, so log[1000] traces to NumericMath.log(1000,
            // 10) and gives 3; a NumericException here propagates unwrapped.
            protected Numeric doFunction(Environment env, Numeric n) throws NumericException {
               return NumericMath.log(n, CalriraInt.TEN);
            }
         });
      // The two-argument log receives both values as Numeric; log[8, 2] traces to
      // NumericMath.log(8, 2), giving 3.
      addFunctionDefinition("log", new DoubleArgNumericFunction(true) {
            protected Expression doFunction(Environment env, Numeric x, Numeric base)
               throws EvaluationException {
                  try {
                     // The numeric result is wrapped as a dimensionless expression rather than a
                     // unit with dimensions.
                     return DimensionlessUnitExpression.construct(NumericMath.log(x, base));
                  } catch (NumericException ne) {
                     // Unlike the one-argument log, a NumericException here becomes an
                     // InvalidArgumentException whose message is prefixed with the call form, and
                     // the definition itself is given as the source.
                     throw new InvalidArgumentException("log[x, base]: " + ne.getMessage(), this);
                  }
            }
         });

      // These keep the dimensions of their argument.
      addFunctionDefinition("sqrt", new SingleArgFunction(true) {
            // Works on the whole unit value, scale and dimensions together, so the dimensions of
            // the result come from UnitMath.sqrt rather than being stripped first.
            protected Expression doFunction(Environment env, Expression arg)
               throws EvaluationException, NumericException {
                  try {
                     return unitValue(UnitMath.sqrt(BuiltinFunctionSource.getUnitValue(arg)));
                  } catch (ConformanceException ce) {
                     // A ConformanceException from UnitMath.sqrt is reported against the argument
                     // expression, with the environment attached.
                     throw new EvaluationConformanceException("sqrt[]: arguments not conformal", ce, arg, env);
                  }
            }
         });
      addFunctionDefinition("abs", new SingleArgFunction(true) {
            protected Expression doFunction(Environment env, Expression arg)
               throws EvaluationException, NumericException {
                  // A null from UnitMath.abs becomes undef through unitValue rather than a null
                  // expression.
                  return unitValue(UnitMath.abs(BuiltinFunctionSource.getUnitValue(arg)));
            }
         });
      addFunctionDefinition("magnitude", new SingleArgFunction(true) {
            protected Expression doFunction(Environment env, Expression arg)
               throws EvaluationException, NumericException {
                  // magnitude and mignitude also pass through unitValue, so either gives undef
                  // when UnitMath returns null.
                  return unitValue(UnitMath.magnitude(BuiltinFunctionSource.getUnitValue(arg)));
            }
         });
      addFunctionDefinition("mignitude", new SingleArgFunction(true) {
            protected Expression doFunction(Environment env, Expression arg)
               throws EvaluationException, NumericException {
                  return unitValue(UnitMath.mignitude(BuiltinFunctionSource.getUnitValue(arg)));
            }
         });
      addFunctionDefinition("signum", new SingleArgFunction(true) {
            protected Expression doFunction(Environment env, Expression arg)
               throws EvaluationException, NumericException {
                  // signum likewise maps a null result to undef.
                  return unitValue(UnitMath.signum(BuiltinFunctionSource.getUnitValue(arg)));
            }
         });
      addFunctionDefinition("floor", new SingleArgFunction(true) {
            protected Expression doFunction(Environment env, Expression arg)
               throws EvaluationException, NumericException {
                  try {
                     // floor, ceil, round and truncate with one argument each catch
                     // ConformanceException and rename it with their own call form, so the message
                     // says which function failed.
                     return unitValue(UnitMath.floor(BuiltinFunctionSource.getUnitValue(arg)));
                  } catch (ConformanceException ce) {
                     throw new EvaluationConformanceException("floor[]: arguments not conformal", ce, arg, env);
                  }
            }
         });
      addFunctionDefinition("ceil", new SingleArgFunction(true) {
            protected Expression doFunction(Environment env, Expression arg)
               throws EvaluationException, NumericException {
                  try {
                     return unitValue(UnitMath.ceil(BuiltinFunctionSource.getUnitValue(arg)));
                  } catch (ConformanceException ce) {
                     throw new EvaluationConformanceException("ceil[]: arguments not conformal", ce, arg, env);
                  }
            }
         });
      addFunctionDefinition("round", new SingleArgFunction(true) {
            protected Expression doFunction(Environment env, Expression arg)
               throws EvaluationException, NumericException {
                  try {
                     return unitValue(UnitMath.round(BuiltinFunctionSource.getUnitValue(arg)));
                  } catch (ConformanceException ce) {
                     throw new EvaluationConformanceException("round[]: arguments not conformal", ce, arg, env);
                  }
            }
         });
      addFunctionDefinition("truncate", new SingleArgFunction(true) {
            protected Expression doFunction(Environment env, Expression arg)
               throws EvaluationException, NumericException {
                  try {
                     return unitValue(UnitMath.truncate(BuiltinFunctionSource.getUnitValue(arg)));
                  } catch (ConformanceException ce) {
                     throw new EvaluationConformanceException("truncate[]: arguments not conformal", ce, arg, env);
                  }
            }
         });
      // floor[x, y] etc. round to a multiple of y.
      addFunctionDefinition("floor", new DoubleArgFunction(true) {
            // The two-argument forms build their result with BasicUnitExpression.construct
            // directly rather than unitValue, so they have no null-to-undef step; arg1 is read
            // before arg2.
            protected Expression doFunction(Environment env, Expression arg1, Expression arg2)
               throws EvaluationException, NumericException {
                  try {
                     // The second argument is the multiple; any ConformanceException from the
                     // two-unit UnitMath.floor is reported against arg1, even when arg2 is the one
                     // that does not fit.
                     return BasicUnitExpression.construct(UnitMath.floor(BuiltinFunctionSource.getUnitValue(arg1),
                                                                         BuiltinFunctionSource.getUnitValue(arg2)));
                  } catch (ConformanceException ce) {
                     throw new EvaluationConformanceException("floor[]: arguments not conformal", ce, arg1, env);
                  }
            }
         });
      addFunctionDefinition("ceil", new DoubleArgFunction(true) {
            protected Expression doFunction(Environment env, Expression arg1, Expression arg2)
               throws EvaluationException, NumericException {
                  try {
                     return BasicUnitExpression.construct(UnitMath.ceil(BuiltinFunctionSource.getUnitValue(arg1),
                                                                        BuiltinFunctionSource.getUnitValue(arg2)));
                  } catch (ConformanceException ce) {
                     throw new EvaluationConformanceException("ceil[]: arguments not conformal", ce, arg1, env);
                  }
            }
         });
      addFunctionDefinition("round", new DoubleArgFunction(true) {
            protected Expression doFunction(Environment env, Expression arg1, Expression arg2)
               throws EvaluationException, NumericException {
                  try {
                     return BasicUnitExpression.construct(UnitMath.round(BuiltinFunctionSource.getUnitValue(arg1),
                                                                         BuiltinFunctionSource.getUnitValue(arg2)));
                  } catch (ConformanceException ce) {
                     throw new EvaluationConformanceException("round[]: arguments not conformal", ce, arg1, env);
                  }
            }
         });

      addFunctionDefinition("Re", new SingleArgFunction(true) {
            protected Expression doFunction(Environment env, Expression arg)
               throws EvaluationException, NumericException {
                  // Re, Im and conjugate keep the dimensions of their argument and map a null part
                  // to undef through unitValue.
                  return unitValue(UnitMath.realPart(BuiltinFunctionSource.getUnitValue(arg)));
            }
         });
      addFunctionDefinition("Im", new SingleArgFunction(true) {
            protected Expression doFunction(Environment env, Expression arg)
               throws EvaluationException, NumericException {
                  return unitValue(UnitMath.imaginaryPart(BuiltinFunctionSource.getUnitValue(arg)));
            }
         });
      addFunctionDefinition("conjugate", new SingleArgFunction(true) {
            protected Expression doFunction(Environment env, Expression arg)
               throws EvaluationException, NumericException {
                  return unitValue(UnitMath.conjugate(BuiltinFunctionSource.getUnitValue(arg)));
            }
         });
      // The angle of a complex number, in radians.
      addFunctionDefinition("arg", new SingleArgFunction(true) {
            protected Expression doFunction(Environment env, Expression arg)
               throws EvaluationException, NumericException {
                  // The radian lookup runs on every call; when getUnit returns null the angle
                  // stays dimensionless, the same rule ArcTanFunction.arctan follows.
                  Unit radian = env.getUnitManager().getUnit(RADIAN);
                  Unit angle = UnitMath.arg(BuiltinFunctionSource.getUnitValue(arg));
                  // Built with BasicUnitExpression.construct, not unitValue, so this form has no
                  // undef mapping.
                  return BasicUnitExpression.construct((radian == null) ? angle : UnitMath.multiply(angle, radian));
            }
         });

      // Interval bounds; a plain number is its own bound.
      addFunctionDefinition("infimum", new SingleArgFunction(true) {
            protected Expression doFunction(Environment env, Expression arg)
               throws EvaluationException, NumericException {
                  // infimum and supremum pass their result through unitValue, so a null bound
                  // gives undef.
                  return unitValue(UnitMath.infimum(BuiltinFunctionSource.getUnitValue(arg)));
            }
         });
      addFunctionDefinition("supremum", new SingleArgFunction(true) {
            protected Expression doFunction(Environment env, Expression arg)
               throws EvaluationException, NumericException {
                  return unitValue(UnitMath.supremum(BuiltinFunctionSource.getUnitValue(arg)));
            }
         });
      addFunctionDefinition("main", new SingleArgFunction(true) {
            protected Expression doFunction(Environment env, Expression arg)
               throws EvaluationException, NumericException {
                  // main follows the same pattern as infimum and supremum: one UnitMath call
                  // wrapped by unitValue.
                  return unitValue(UnitMath.main(BuiltinFunctionSource.getUnitValue(arg)));
            }
         });
      addFunctionDefinition("mean", new SingleArgFunction(true) {
            protected Expression doFunction(Environment env, Expression arg)
               throws EvaluationException, NumericException {
                  try {
                     // The unit is read once and split into its lower and upper bound, lower
                     // first, before UnitMath.mean receives both; a plain number gives the same
                     // value twice, per the comment on infimum.
                     Unit u = BuiltinFunctionSource.getUnitValue(arg);
                     return unitValue(UnitMath.mean(UnitMath.infimum(u), UnitMath.supremum(u)));
                  } catch (ConformanceException ce) {
                     // ConformanceException is caught because UnitMath.mean takes two units, even
                     // though here both come from the same value.
                     throw new EvaluationConformanceException("mean[]: arguments not conformal", ce, arg, env);
                  }
            }
         });

      // Number theory
      addFunctionDefinition("factor", new SingleArgFunction(true) {
            protected Expression doFunction(Environment env, Expression arg)
               throws EvaluationException, NumericException {
                  try {
                     // getCalriraIntegerValue throws NotAnIntegerException for a non-integer
                     // argument, and each single-argument number-theory entry turns it into an
                     // InvalidArgumentException naming that argument.
                     CalriraInteger n = BuiltinFunctionSource.getCalriraIntegerValue(arg);
                     // Factor.factor's result is returned as it is, with no dimensionless
                     // wrapping, unlike nextPrime and eulerTotient.
                     return Factor.factor(n);
                  } catch (NotAnIntegerException nai) {
                     throw new InvalidArgumentException("factor[]: argument must be an integer.", arg);
                  }
            }
         });
      addFunctionDefinition("isPrime", new SingleArgFunction(true) {
            protected Expression doFunction(Environment env, Expression arg)
               throws EvaluationException, NumericException {
                  try {
                     CalriraInteger n = BuiltinFunctionSource.getCalriraIntegerValue(arg);
                     // The Java boolean from Factor.isPrime is turned into an expression through
                     // CalriraBoolean.create.
                     return CalriraBoolean.create(Factor.isPrime(n));
                  } catch (NotAnIntegerException nai) {
                     throw new InvalidArgumentException("isPrime[]: argument must be an integer.", arg);
                  }
            }
         });
      addFunctionDefinition("nextPrime", new SingleArgFunction(true) {
            protected Expression doFunction(Environment env, Expression arg)
               throws EvaluationException, NumericException {
                  try {
                     CalriraInteger n = BuiltinFunctionSource.getCalriraIntegerValue(arg);
                     // nextPrime wraps its result as dimensionless, while previousPrime below
                     // returns Factor.previousPrime's result directly.
                     return DimensionlessUnitExpression.construct(Factor.nextPrime(n));
                  } catch (NotAnIntegerException nai) {
                     throw new InvalidArgumentException("nextPrime[]: argument must be an integer.", arg);
                  }
            }
         });
      addFunctionDefinition("previousPrime", new SingleArgFunction(true) {
            protected Expression doFunction(Environment env, Expression arg)
               throws EvaluationException, NumericException {
                  try {
                     CalriraInteger n = BuiltinFunctionSource.getCalriraIntegerValue(arg);
                     return Factor.previousPrime(n);
                  } catch (NotAnIntegerException nai) {
                     throw new InvalidArgumentException("previousPrime[]: argument must be an integer.", arg);
                  }
            }
         });
      addFunctionDefinition("eulerTotient", new SingleArgFunction(true) {
            protected Expression doFunction(Environment env, Expression arg)
               throws EvaluationException, NumericException {
                  try {
                     CalriraInteger n = BuiltinFunctionSource.getCalriraIntegerValue(arg);
                     // The totient count is wrapped as a dimensionless expression.
                     return DimensionlessUnitExpression.construct(EulerTotient.eulerTotient(n));
                  } catch (NotAnIntegerException nai) {
                     throw new InvalidArgumentException("eulerTotient[]: argument must be an integer.", arg);
                  }
            }
         });
      addFunctionDefinition("factorial", new SingleArgFunction(true) {
            protected Expression doFunction(Environment env, Expression arg)
               throws EvaluationException, NumericException {
                  try {
                     CalriraInteger n = BuiltinFunctionSource.getCalriraIntegerValue(arg);
                     // factorial and the partition functions narrow the integer with getInt before
                     // calling their helpers, which take a Java int.
                     return DimensionlessUnitExpression.construct(Factorial.factorial(n.getInt()));
                  } catch (NotAnIntegerException nai) {
                     throw new InvalidArgumentException("factorial[]: argument must be an integer.", arg);
                  }
            }
         });
      addFunctionDefinition("partitionCount", new SingleArgFunction(true) {
            protected Expression doFunction(Environment env, Expression arg)
               throws EvaluationException, NumericException {
                  try {
                     CalriraInteger n = BuiltinFunctionSource.getCalriraIntegerValue(arg);
                     return DimensionlessUnitExpression.construct(Partitions.getPartitionCount(n.getInt()));
                  } catch (NotAnIntegerException nai) {
                     throw new InvalidArgumentException("partitionCount[]: argument must be an integer.", arg);
                  }
            }
         });
      addFunctionDefinition("partitions", new SingleArgFunction(true) {
            protected Expression doFunction(Environment env, Expression arg)
               throws EvaluationException, NumericException {
                  try {
                     CalriraInteger n = BuiltinFunctionSource.getCalriraIntegerValue(arg);
                     // partitions and partitionsCompact build the same PartitionEnumeration and
                     // differ only in the first flag, which is true for the compact form; the
                     // second flag is false in both.
                     return new Partitions.PartitionEnumeration(n.getInt(), false, false);
                  } catch (NotAnIntegerException nai) {
                     throw new InvalidArgumentException("partitions[]: argument must be an integer.", arg);
                  }
            }
         });
      addFunctionDefinition("partitionsCompact", new SingleArgFunction(true) {
            protected Expression doFunction(Environment env, Expression arg)
               throws EvaluationException, NumericException {
                  try {
                     CalriraInteger n = BuiltinFunctionSource.getCalriraIntegerValue(arg);
                     return new Partitions.PartitionEnumeration(n.getInt(), true, false);
                  } catch (NotAnIntegerException nai) {
                     throw new InvalidArgumentException("partitionsCompact[]: argument must be an integer.", arg);
                  }
            }
         });
      addFunctionDefinition("jacobiSymbol", new DoubleArgFunction(true) {
            protected Expression doFunction(Environment env, Expression arg1, Expression arg2)
               throws EvaluationException, NumericException {
                  try {
                     CalriraInteger a = BuiltinFunctionSource.getCalriraIntegerValue(arg1);
                     CalriraInteger b = BuiltinFunctionSource.getCalriraIntegerValue(arg2);
                     // The two-argument integer functions convert arg1 and then arg2; if either is
                     // not an integer, the exception names the function definition, so no single
                     // argument is blamed.
                     return DimensionlessUnitExpression.construct(JacobiSymbol.jacobiSymbol(a, b));
                  } catch (NotAnIntegerException nai) {
                     throw new InvalidArgumentException("jacobiSymbol[]: arguments must be integers.", this);
                  }
            }
         });
      addFunctionDefinition("binomial", new DoubleArgFunction(true) {
            protected Expression doFunction(Environment env, Expression arg1, Expression arg2)
               throws EvaluationException, NumericException {
                  try {
                     CalriraInteger a = BuiltinFunctionSource.getCalriraIntegerValue(arg1);
                     CalriraInteger b = BuiltinFunctionSource.getCalriraIntegerValue(arg2);
                     return DimensionlessUnitExpression.construct(Binomial.binomial(a, b));
                  } catch (NotAnIntegerException nai) {
                     throw new InvalidArgumentException("binomial[]: arguments must be integers.", this);
                  }
            }
         });
      addFunctionDefinition("gcd", new DoubleArgFunction(true) {
            protected Expression doFunction(Environment env, Expression arg1, Expression arg2)
               throws EvaluationException, NumericException {
                  try {
                     CalriraInteger a = BuiltinFunctionSource.getCalriraIntegerValue(arg1);
                     CalriraInteger b = BuiltinFunctionSource.getCalriraIntegerValue(arg2);
                     // gcd and lcm call static methods on CalriraInteger itself rather than a
                     // separate helper class.
                     return DimensionlessUnitExpression.construct(CalriraInteger.gcd(a, b));
                  } catch (NotAnIntegerException nai) {
                     throw new InvalidArgumentException("gcd[]: arguments must be integers.", this);
                  }
            }
         });
      addFunctionDefinition("lcm", new DoubleArgFunction(true) {
            protected Expression doFunction(Environment env, Expression arg1, Expression arg2)
               throws EvaluationException, NumericException {
                  try {
                     CalriraInteger a = BuiltinFunctionSource.getCalriraIntegerValue(arg1);
                     CalriraInteger b = BuiltinFunctionSource.getCalriraIntegerValue(arg2);
                     return DimensionlessUnitExpression.construct(CalriraInteger.lcm(a, b));
                  } catch (NotAnIntegerException nai) {
                     throw new InvalidArgumentException("lcm[]: arguments must be integers.", this);
                  }
            }
         });

      // primes[] enumerates all primes; primes[begin] and primes[begin, end] a range (inclusive).
      addFunctionDefinition("primes", new ZeroArgFunction(true) {
            protected Expression doFunction(Environment env) {
               // Returns the one shared Primes.ALL_PRIMES object on every call instead of building
               // a new enumeration.
               return Primes.ALL_PRIMES;
            }
         });
      addFunctionDefinition("primes", new SingleArgFunction(true) {
            protected Expression doFunction(Environment env, Expression arg)
               throws EvaluationException, NumericException {
                  try {
                     CalriraInteger n = BuiltinFunctionSource.getCalriraIntegerValue(arg);
                     // primes[begin] passes null as the end, while primes[begin, end] below passes
                     // both bounds.
                     return new Primes(n, null);
                  } catch (NotAnIntegerException nai) {
                     throw new InvalidArgumentException("primes[]: argument must be an integer.", arg);
                  }
            }
         });
      addFunctionDefinition("primes", new DoubleArgFunction(true) {
            protected Expression doFunction(Environment env, Expression arg1, Expression arg2)
               throws EvaluationException, NumericException {
                  try {
                     CalriraInteger a = BuiltinFunctionSource.getCalriraIntegerValue(arg1);
                     CalriraInteger b = BuiltinFunctionSource.getCalriraIntegerValue(arg2);
                     return new Primes(a, b);
                  } catch (NotAnIntegerException nai) {
                     throw new InvalidArgumentException("primes[]: arguments must be integers.", this);
                  }
            }
         });

      // product[list] multiplies the elements; product[list, empty] gives empty for no elements.
      addFunctionDefinition("product", new SingleArgFunction(true) {
            protected Expression doFunction(Environment env, Expression arg)
               throws EvaluationException {
                  // The one-argument form is product[list, 1]: DimensionlessUnitExpression.ONE is
                  // handed over as the initial value.
                  return Productator.multiply(arg, DimensionlessUnitExpression.ONE, env);
            }
         });
      addFunctionDefinition("product", new DoubleArgFunction(true) {
            protected Expression doFunction(Environment env, Expression arg, Expression initial)
               throws EvaluationException {
                  // The caller's second argument is handed to Productator.multiply as the initial
                  // value in place of ONE.
                  return Productator.multiply(arg, initial, env);
            }
         });

      // Bitwise operators on integers
      addFunctionDefinition("bitAnd", new DoubleArgFunction(true) {
            protected Expression doFunction(Environment env, Expression arg1, Expression arg2)
               throws EvaluationException, NumericException {
                  try {
                     CalriraInteger a = BuiltinFunctionSource.getCalriraIntegerValue(arg1);
                     CalriraInteger b = BuiltinFunctionSource.getCalriraIntegerValue(arg2);
                     // Each two-argument bitwise function converts both integers and wraps the
                     // BitwiseOperators result as a dimensionless number.
                     return DimensionlessUnitExpression.construct(BitwiseOperators.bitAnd(a, b));
                  } catch (NotAnIntegerException nai) {
                     throw new InvalidArgumentException("bitAnd[]: arguments must be integers.", this);
                  }
            }
         });
      addFunctionDefinition("bitOr", new DoubleArgFunction(true) {
            protected Expression doFunction(Environment env, Expression arg1, Expression arg2)
               throws EvaluationException, NumericException {
                  try {
                     CalriraInteger a = BuiltinFunctionSource.getCalriraIntegerValue(arg1);
                     CalriraInteger b = BuiltinFunctionSource.getCalriraIntegerValue(arg2);
                     return DimensionlessUnitExpression.construct(BitwiseOperators.bitOr(a, b));
                  } catch (NotAnIntegerException nai) {
                     throw new InvalidArgumentException("bitOr[]: arguments must be integers.", this);
                  }
            }
         });
      addFunctionDefinition("bitXor", new DoubleArgFunction(true) {
            protected Expression doFunction(Environment env, Expression arg1, Expression arg2)
               throws EvaluationException, NumericException {
                  try {
                     CalriraInteger a = BuiltinFunctionSource.getCalriraIntegerValue(arg1);
                     CalriraInteger b = BuiltinFunctionSource.getCalriraIntegerValue(arg2);
                     return DimensionlessUnitExpression.construct(BitwiseOperators.bitXor(a, b));
                  } catch (NotAnIntegerException nai) {
                     throw new InvalidArgumentException("bitXor[]: arguments must be integers.", this);
                  }
            }
         });
      addFunctionDefinition("bitNand", new DoubleArgFunction(true) {
            protected Expression doFunction(Environment env, Expression arg1, Expression arg2)
               throws EvaluationException, NumericException {
                  try {
                     CalriraInteger a = BuiltinFunctionSource.getCalriraIntegerValue(arg1);
                     CalriraInteger b = BuiltinFunctionSource.getCalriraIntegerValue(arg2);
                     return DimensionlessUnitExpression.construct(BitwiseOperators.bitNand(a, b));
                  } catch (NotAnIntegerException nai) {
                     throw new InvalidArgumentException("bitNand[]: arguments must be integers.", this);
                  }
            }
         });
      addFunctionDefinition("bitNor", new DoubleArgFunction(true) {
            protected Expression doFunction(Environment env, Expression arg1, Expression arg2)
               throws EvaluationException, NumericException {
                  try {
                     CalriraInteger a = BuiltinFunctionSource.getCalriraIntegerValue(arg1);
                     CalriraInteger b = BuiltinFunctionSource.getCalriraIntegerValue(arg2);
                     return DimensionlessUnitExpression.construct(BitwiseOperators.bitNor(a, b));
                  } catch (NotAnIntegerException nai) {
                     throw new InvalidArgumentException("bitNor[]: arguments must be integers.", this);
                  }
            }
         });
      addFunctionDefinition("bitNot", new SingleArgFunction(true) {
            protected Expression doFunction(Environment env, Expression arg)
               throws EvaluationException, NumericException {
                  try {
                     CalriraInteger n = BuiltinFunctionSource.getCalriraIntegerValue(arg);
                     // bitNot is the only single-argument bitwise function, so its error names the
                     // argument rather than the definition.
                     return DimensionlessUnitExpression.construct(BitwiseOperators.bitNot(n));
                  } catch (NotAnIntegerException nai) {
                     throw new InvalidArgumentException("bitNot[]: argument must be an integer.", arg);
                  }
            }
         });
      addFunctionDefinition("setBit", new DoubleArgFunction(true) {
            protected Expression doFunction(Environment env, Expression arg1, Expression arg2)
               throws EvaluationException, NumericException {
                  try {
                     CalriraInteger a = BuiltinFunctionSource.getCalriraIntegerValue(arg1);
                     CalriraInteger b = BuiltinFunctionSource.getCalriraIntegerValue(arg2);
                     // The bit index in arg2 is narrowed to a Java int with getInt, while the
                     // value in arg1 stays a CalriraInteger.
                     return DimensionlessUnitExpression.construct(BitwiseOperators.setBit(a, b.getInt()));
                  } catch (NotAnIntegerException nai) {
                     throw new InvalidArgumentException("setBit[]: arguments must be integers.", this);
                  }
            }
         });
      addFunctionDefinition("clearBit", new DoubleArgFunction(true) {
            protected Expression doFunction(Environment env, Expression arg1, Expression arg2)
               throws EvaluationException, NumericException {
                  try {
                     CalriraInteger a = BuiltinFunctionSource.getCalriraIntegerValue(arg1);
                     CalriraInteger b = BuiltinFunctionSource.getCalriraIntegerValue(arg2);
                     return DimensionlessUnitExpression.construct(BitwiseOperators.clearBit(a, b.getInt()));
                  } catch (NotAnIntegerException nai) {
                     throw new InvalidArgumentException("clearBit[]: arguments must be integers.", this);
                  }
            }
         });
      addFunctionDefinition("flipBit", new DoubleArgFunction(true) {
            protected Expression doFunction(Environment env, Expression arg1, Expression arg2)
               throws EvaluationException, NumericException {
                  try {
                     CalriraInteger a = BuiltinFunctionSource.getCalriraIntegerValue(arg1);
                     CalriraInteger b = BuiltinFunctionSource.getCalriraIntegerValue(arg2);
                     return DimensionlessUnitExpression.construct(BitwiseOperators.flipBit(a, b.getInt()));
                  } catch (NotAnIntegerException nai) {
                     throw new InvalidArgumentException("flipBit[]: arguments must be integers.", this);
                  }
            }
         });
      addFunctionDefinition("shiftLeft", new DoubleArgFunction(true) {
            protected Expression doFunction(Environment env, Expression arg1, Expression arg2)
               throws EvaluationException, NumericException {
                  try {
                     CalriraInteger a = BuiltinFunctionSource.getCalriraIntegerValue(arg1);
                     CalriraInteger b = BuiltinFunctionSource.getCalriraIntegerValue(arg2);
                     // shiftLeft and shiftRight likewise pass the shift count in arg2 as an int.
                     return DimensionlessUnitExpression.construct(BitwiseOperators.shiftLeft(a, b.getInt()));
                  } catch (NotAnIntegerException nai) {
                     throw new InvalidArgumentException("shiftLeft[]: arguments must be integers.", this);
                  }
            }
         });
      addFunctionDefinition("shiftRight", new DoubleArgFunction(true) {
            protected Expression doFunction(Environment env, Expression arg1, Expression arg2)
               throws EvaluationException, NumericException {
                  try {
                     CalriraInteger a = BuiltinFunctionSource.getCalriraIntegerValue(arg1);
                     CalriraInteger b = BuiltinFunctionSource.getCalriraIntegerValue(arg2);
                     return DimensionlessUnitExpression.construct(BitwiseOperators.shiftRight(a, b.getInt()));
                  } catch (NotAnIntegerException nai) {
                     throw new InvalidArgumentException("shiftRight[]: arguments must be integers.", this);
                  }
            }
         });

      addFunctionDefinition("binaryToGray", new SingleArgFunction(true) {
            protected Expression doFunction(Environment env, Expression arg)
               throws EvaluationException, NumericException {
                  try {
                     CalriraInteger n = BuiltinFunctionSource.getCalriraIntegerValue(arg);
                     // binaryToGray and grayToBinary follow the single-integer pattern: convert,
                     // call GrayCodes, wrap as dimensionless.
                     return DimensionlessUnitExpression.construct(GrayCodes.binaryToGray(n));
                  } catch (NotAnIntegerException nai) {
                     throw new InvalidArgumentException("binaryToGray[]: argument must be an integer.", arg);
                  }
            }
         });
      addFunctionDefinition("grayToBinary", new SingleArgFunction(true) {
            protected Expression doFunction(Environment env, Expression arg)
               throws EvaluationException, NumericException {
                  try {
                     CalriraInteger n = BuiltinFunctionSource.getCalriraIntegerValue(arg);
                     return DimensionlessUnitExpression.construct(GrayCodes.grayToBinary(n));
                  } catch (NotAnIntegerException nai) {
                     throw new InvalidArgumentException("grayToBinary[]: argument must be an integer.", arg);
                  }
            }
         });

      // Fourier transforms of lists (a list of lists is transformed in 2D). Optional arguments:
      // normalization (1 = none on the forward transform, -1 = divide by n, 0 = by sqrt(n)) and
      // the sign of the exponent (-1 by default on the forward transform).
      addTransform("DFT");
      // Each addTransform call registers three definitions under one name, for one, two and three
      // arguments.
      addTransform("InverseDFT");
      addTransform("FFT");
      addTransform("InverseFFT");
   }

   //-----------------------------------------------------------------
   /** A unit as an expression, or undef for null. */
   private static Expression unitValue(Unit u) {
      // The one shared place that turns a null unit into undef, so callers never pass null to
      // BasicUnitExpression.construct.
      return (u == null) ? UndefExpression.UNDEF : BasicUnitExpression.construct(u);
   }

   /** Registers a transform with one, two or three arguments: list[, normalization[, exponentSign]]. */
   private void addTransform(final String name) {
      // name is final so the anonymous classes can capture it; every definition here runs
      // checkList before transform, which is what lets is2D read element 0.
      addFunctionDefinition(name, new SingleArgFunction(true) {
            protected Expression doFunction(Environment env, Expression list)
               throws EvaluationException, NumericException {
                  // Defaults are normalization 1 and exponent sign -1, so DFT[list] gives the same
                  // result as DFT[list, 1, -1].
                  return transform(name, checkList(name, list), 1, -1, env);
            }
         });
      addFunctionDefinition(name, new DoubleArgFunction(true) {
            protected Expression doFunction(Environment env, Expression list, Expression norm)
               throws EvaluationException, NumericException {
                  // The normalization is converted with getIntegerValue, while the exponent sign
                  // keeps its default of -1.
                  return transform(name, checkList(name, list), BuiltinFunctionSource.getIntegerValue(norm), -1, env);
            }
         });
      addFunctionDefinition(name, new TripleArgFunction(true) {
            protected Expression doFunction(Environment env, Expression list, Expression norm,
                                            Expression sign)
               throws EvaluationException, NumericException {
                  // With all three arguments given, both integers are converted in order,
                  // normalization first.
                  return transform(name, checkList(name, list), BuiltinFunctionSource.getIntegerValue(norm),
                                   BuiltinFunctionSource.getIntegerValue(sign), env);
            }
         });
   }

   /** The transform called name (DFT, InverseDFT, FFT or InverseFFT) of a list, with normalization n
       and exponent sign s. */
   private static Expression transform(String name, Expression list, int n, int s, Environment env)
      throws EvaluationException, NumericException {
      // Each branch tests ComplexArray2D first, then ComplexArray, then a list of lists, and falls
      // back to a one-dimensional list; the order decides which Fourier overload runs. checkList
      // has already required a ListExpression, so the array types only get here as ListExpression
      // instances.
      if (name.equals("DFT"))
         return (list instanceof ComplexArray2D) ? Fourier.DFT((ComplexArray2D) list, n, s, env)
            : (list instanceof ComplexArray) ? Fourier.DFT((ComplexArray) list, n, s)
            : is2D(list) ? Fourier.DFT2D((ListExpression) list, n, s, env)
            : Fourier.DFT((ListExpression) list, n, s, env);
      // The inverse DFT uses the same four-way test; its ComplexArray branch, like DFT's, is
      // called without env.
      if (name.equals("InverseDFT"))
         return (list instanceof ComplexArray2D) ? Fourier.inverseDFT((ComplexArray2D) list, n, s, env)
            : (list instanceof ComplexArray) ? Fourier.inverseDFT((ComplexArray) list, n, s)
            : is2D(list) ? Fourier.inverseDFT2D((ListExpression) list, n, s, env)
            : Fourier.inverseDFT((ListExpression) list, n, s, env);
      // FFT repeats the four-way test, but its ComplexArray branch does pass env.
      if (name.equals("FFT"))
         return (list instanceof ComplexArray2D) ? Fourier.FFT((ComplexArray2D) list, n, s, env)
            : (list instanceof ComplexArray) ? Fourier.FFT((ComplexArray) list, n, s, env)
            : is2D(list) ? Fourier.FFT2D((ListExpression) list, n, s, env)
            : Fourier.FFT((ListExpression) list, n, s, env);
      // Any name other than the first three falls through to the inverse FFT; only the four names
      // given to addTransform reach this method, so this means InverseFFT.
      return (list instanceof ComplexArray2D) ? Fourier.inverseFFT((ComplexArray2D) list, n, s, env)
         : (list instanceof ComplexArray) ? Fourier.inverseFFT((ComplexArray) list, n, s, env)
         : is2D(list) ? Fourier.inverseFFT2D((ListExpression) list, n, s, env)
         : Fourier.inverseFFT((ListExpression) list, n, s, env);
   }

   private static Expression checkList(String name, Expression list) throws InvalidArgumentException {
      // Rejects anything that is not a ListExpression, and the empty list too, so is2D can read
      // element 0; for example, an empty list given to DFT fails here with a message naming DFT.
      if (!(list instanceof ListExpression) || list.getChildCount() == 0)
         throw new InvalidArgumentException(name + "[]: argument must be a non-empty list.", list);
      return list;
   }

   /** True for a list whose first element is itself a list. */
   private static boolean is2D(Expression list) throws EvaluationException {
      // Only the first element is tested, so a list like [[1, 2], 3] is treated as
      // two-dimensional; an empty list would fail here, which checkList prevents.
      return list.getChild(0) instanceof ListExpression;
   }
}
