/*
 * Computes whole-word bitwise operations on CalriraInteger values. Each logical operator first
 * works on plain ints from getInt(); when getInt() throws NotAnIntegerException for an operand, it
 * redoes the work on getBigInt() values. Either way the result goes through
 * CalriraInteger.construct. The single-bit helpers build a mask by shifting ONE left and combine
 * it with the logical operators.
 */
package calrira.numeric;

import calrira.errors.NotAnIntegerException;

/**
 * A class that contains whole-word bitwise operators for integral values.
 */
public class BitwiseOperators {

  // ---- bitOr
  public static CalriraInteger bitOr(CalriraInteger a, CalriraInteger b) {
    CalriraInteger result;

    try {
      // Bitwise operations on two ints cannot overflow, so the only failure is converting an
      // operand with getInt().
      result = CalriraInteger.construct(a.getInt() | b.getInt());
    } catch (NotAnIntegerException e) {
      result = CalriraInteger.construct(a.getBigInt().or(b.getBigInt()));
    }

    return result;
  }


  // ---- bitAnd
  public static CalriraInteger bitAnd(CalriraInteger a, CalriraInteger b) {
    CalriraInteger result;

    try {
      result = CalriraInteger.construct(a.getInt() & b.getInt());
    } catch (NotAnIntegerException e) {
      result = CalriraInteger.construct(a.getBigInt().and(b.getBigInt()));
    }

    return result;
  }


  // ---- bitXor
  public static CalriraInteger bitXor(CalriraInteger a, CalriraInteger b) {
    CalriraInteger result;

    try {
      result = CalriraInteger.construct(a.getInt() ^ b.getInt());
    } catch (NotAnIntegerException e) {
      result = CalriraInteger.construct(a.getBigInt().xor(b.getBigInt()));
    }

    return result;
  }

  // ---- bitNot
  public static CalriraInteger bitNot(CalriraInteger a) {
    CalriraInteger result;

    try {
      // Both paths use two's-complement semantics, so they agree; for example, ~5 and
      // BigInteger.not(5) both give -6.
      result = CalriraInteger.construct(~a.getInt());
    } catch (NotAnIntegerException e) {
      result = CalriraInteger.construct(a.getBigInt().not());
    }

    return result;
  }

  public static CalriraInteger bitNand(CalriraInteger a, CalriraInteger b) {
    CalriraInteger result;

    try {
      result = CalriraInteger.construct(~(a.getInt() & b.getInt()));
    } catch (NotAnIntegerException e) {
      result = CalriraInteger.construct(a.getBigInt().and(b.getBigInt()).not());
    }

    return result;
  }


  public static CalriraInteger bitNor(CalriraInteger a, CalriraInteger b) {
    CalriraInteger result;

    try {
      result = CalriraInteger.construct(~(a.getInt() | b.getInt()));
    } catch (NotAnIntegerException e) {
      result = CalriraInteger.construct(a.getBigInt().or(b.getBigInt()).not());
    }

    return result;
  }


  // ---- setBit
  public static CalriraInteger setBit(CalriraInteger x, int bitnum) {
    return bitOr(x, shiftLeft(CalriraInt.ONE, bitnum));
  }


  // ---- clearBit
  public static CalriraInteger clearBit(CalriraInteger x, int bitnum) {
    // The mask has every bit set except bitnum. For example, with bitnum 3 and x = 13 (binary
    // 1101), the result is 5 (binary 0101).
    return bitAnd(x, bitNot(shiftLeft(CalriraInt.ONE, bitnum)));
  }


  // ---- flipBit
  public static CalriraInteger flipBit(CalriraInteger x, int bitnum) {
    return bitXor(x, shiftLeft(CalriraInt.ONE, bitnum));
  }

  // ---- shiftLeft
  public static CalriraInteger shiftLeft(CalriraInteger x, int bitnum) {
    // Shifts always use BigInteger, so large counts cannot overflow; for example, ONE shifted by
    // 40 gives 2^40. A negative bitnum shifts the other way.
    return CalriraInteger.construct(x.getBigInt().shiftLeft(bitnum));
  }


  // ---- shiftRight
  public static CalriraInteger shiftRight(CalriraInteger x, int bitnum) {
    // BigInteger.shiftRight rounds toward negative infinity, so -5 shifted by 1 gives -3.
    return CalriraInteger.construct(x.getBigInt().shiftRight(bitnum));
  }

}
