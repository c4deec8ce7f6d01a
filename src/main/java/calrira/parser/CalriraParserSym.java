package calrira.parser;

/**
 * Symbol codes for the generated parser, identifying token types recognized during
 * lexical analysis of Calrira source code.
 */
public class CalriraParserSym
{
  /** The end of input. */
  public static final int EOF = 0;

  /** Error token. */
  public static final int error = 1;

  /** Token: ; */
  public static final int SEPARATOR = 2;

  /** Multiplication token. */
  public static final int MULTIPLY = 3;

  /** Token: / */
  public static final int FORWARDSLASH = 4;

  /** Division token. */
  public static final int DIVIDE = 5;

  /** Addition token. */
  public static final int ADD = 6;

  /** Subtraction token. */
  public static final int SUBTRACT = 7;

  /** Token: ( */
  public static final int LPAREN = 8;

  /** Token: ) */
  public static final int RPAREN = 9;

  /** Token: ^ */
  public static final int POWER = 10;

  public static final int EVAL = 11;

  public static final int UNSAFEEVAL = 12;

  public static final int NOEVAL = 13;

  public static final int LOWPRECDIV = 14;

  /** Percent sign (%) */
  public static final int PERCENT = 15;

  /** Token: conforms */
  public static final int CONFORMS = 16;

  /** Token: | */
  public static final int PIPE = 17;

  public static final int LOGICALAND = 18;

  /** Token: || */
  public static final int DOUBLEPIPE = 19;

  public static final int LOGICALOR = 20;

  public static final int LOGICALNOR = 21;

  /** Token: xor */
  public static final int LOGICALXOR = 22;

  public static final int LOGICALNAND = 23;

  public static final int NOT = 24;

  public static final int LOGICALIMPLIES = 25;

  public static final int INDEX = 26;

  public static final int UNDEF = 27;

  /** Token: mod */
  public static final int MOD = 28;

  /** Token: div */
  public static final int DIV = 29;

  public static final int MATCH = 30;

  /** Token: return */
  public static final int RETURN = 31;

  /** Token: next */
  public static final int NEXT = 32;

  /** Token: break */
  public static final int BREAK = 33;

  public static final int CONSTRAINT_MARKER = 34;

  /** Token: true or false */
  public static final int BOOLEANLIT = 35;

  public static final int COMPARISON = 36;

  public static final int THREEWAYCOMPARISON = 37;

  /** Token: [ */
  public static final int LBRACKET = 38;

  /** Token: ] */
  public static final int RBRACKET = 39;

  /** Token: while */
  public static final int WHILE = 40;

  /** Token: do */
  public static final int DO = 41;

  /** Token: if */
  public static final int IF = 42;

  /** Token: then */
  public static final int THEN = 43;

  /** Token: else */
  public static final int ELSE = 44;

  /** Token: for */
  public static final int FOR = 45;

  /** Token: multifor */
  public static final int MULTIFOR = 46;

  /** Token: new */
  public static final int NEW = 47;

  /** Token: until */
  public static final int UNTIL = 48;

  /** Token: ? */
  public static final int QUESTIONMARK = 49;

  /** Token: : */
  public static final int COLON = 50;

  /** Token: .. */
  public static final int RANGE = 51;

  /** Token: step */
  public static final int STEP = 52;

  public static final int CONDITION_MARKER = 53;

  public static final int DEFINITION = 54;

  /** Token: ! */
  public static final int EXCLAMATION = 55;

  public static final int PREFIXDEFINITION = 56;

  public static final int DOUBLEDEFINITION = 57;

  public static final int BASEDIMENSIONDEF = 58;

  public static final int UNITDISPLAYDEFINITION = 59;

  public static final int CONVERTTO = 60;

  public static final int DIMENSIONLISTDEF = 61;

  /** Token: = */
  public static final int SINGLEEQUALS = 62;

  public static final int TRANSFORM = 63;

  public static final int BLOCKBEGIN = 64;

  public static final int BLOCKEND = 65;

  /** Token: , */
  public static final int LISTSEPARATOR = 66;

  /** Token: . */
  public static final int PERIOD = 67;

  /** Value: i */
  public static final int IMAGINARY_UNIT = 68;

  public static final int SHEBANG = 69;

  public static final int SOLVE = 70;

  /** A date literal */
  public static final int DATELITERAL = 71;

  /** A date format string */
  public static final int DATEFORMATLITERAL = 72;

  /** A date output format string */
  public static final int DATEOUTPUTFORMATLITERAL = 73;

  /** An identifier variable name. */
  public static final int IDENTIFIER = 74;

  /** A pattern token */
  public static final int PATTERN = 75;

  public static final int INTERPOLATINGSTRING = 76;

  public static final int REGEXPLITERAL = 77;

  public static final int SUBSTLITERAL = 78;

  /** Regexp flags */
  public static final int REGEXPMODIFIERS = 79;

  public static final int VARIABLE_DECLARATION = 80;

  /** Integer value */
  public static final int INTEGER = 81;

  /** Numeric superscript */
  public static final int NUMERICALSUPERSCRIPT = 82;

  public static final int EXACTEXPONENT = 83;

  public static final int DECIMAL = 84;

  public static final int EXACTDECIMAL = 85;

  /** "square" keyword */
  public static final int SQUARE = 86;

  /** "cubic" keyword */
  public static final int CUBIC = 87;

  /** "linear" keyword */
  public static final int LINEAR = 88;

  /** "cubed" keyword */
  public static final int CUBED = 89;

  /** "squared" keyword */
  public static final int SQUARED = 90;

  /** "interface" keyword */
  public static final int INTERFACE = 91;

  /** "class" keyword */
  public static final int CLASS = 92;

  /** "implements" keyword */
  public static final int IMPLEMENTS = 93;

  /** "transformations" keyword */
  public static final int TRANSFORMATIONS = 94;

  /** "try" keyword */
  public static final int TRY = 95;

  /** "finally" keyword */
  public static final int FINALLY = 96;
}
