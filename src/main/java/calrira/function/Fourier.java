/*
 * Computes one- and two-dimensional discrete Fourier transforms of complex data, either directly
 * in O(n²) time or with a radix-2 FFT that first pads the data to a power-of-two length.
 * ListExpression inputs are turned into a ComplexArray or ComplexArray2D, transformed, and
 * converted back using the dimension list of the first element's unit. The two-dimensional
 * versions transform every row, transpose, transform every row of the transpose, and transpose
 * back. Each inverse calls its forward counterpart with both normalization and exponentSign
 * negated.
 */
package calrira.function;

import calrira.expr.Environment;
import calrira.expr.InvalidArgumentException;
import calrira.expr.InvalidChildException;
import calrira.expr.ListExpression;
import calrira.numeric.NumericException;
import calrira.units.Unit;

public class Fourier
{

	// Discrete Fourier Transform.  This is the slow, naive implementation.
	public static ComplexArray DFT(ComplexArray inputVector, int normalization, int exponentSign)
	{
		int n = inputVector.getLength();
		
		ComplexArray transformedVector = new ComplexArray(n);

		// normalization should be -1, 0, 1
		// exponentSign should be -1, 1
		
		double omega = exponentSign * 2.0 * Math.PI / ((double) n);
		// Normalization -1 scales by 1/n, 0 scales by 1/sqrt(n), and any other value, such as 1,
		// leaves the sum unscaled; for n = 4 these give 0.25, 0.5 and 1.
		double normalizationCoeff = 1.0;
		
		if ( normalization == -1 )
		{
			normalizationCoeff = 1.0 / (double) n;
		}
		if ( normalization == 0 )
		{
			normalizationCoeff = 1.0 / Math.sqrt((double) n);
		}
		
		for ( int j = 0; j < n; j++ )
		{
			// Output j is the sum over k of x[k] times e^(i*theta), with theta =
			// exponentSign*2*pi*j*k/n, written out as the complex product of (cos theta + i sin
			// theta) and (rXk + i iXk).
			double alpha = omega * j;
			double rSum = 0.0;
			double iSum = 0.0;
			for ( int k = 0; k < n; k++ )
			{
				double theta = k * alpha;
				double cosTerm = Math.cos(theta);
				double sinTerm = Math.sin(theta);
				double rXk = inputVector.getReal(k);
				double iXk = inputVector.getImag(k);
				rSum += cosTerm*rXk - sinTerm*iXk;
				iSum += sinTerm*rXk + cosTerm*iXk;
			}
			transformedVector.set(j, normalizationCoeff * rSum, normalizationCoeff * iSum);
		}

		return transformedVector;
	}
	
	// Identical to DFT, with negative signs flipped
	public static ComplexArray inverseDFT(ComplexArray inputVector, int normalization, int exponentSign)
	{
		// Negating normalization maps -1 to 1 and keeps 0. A forward pass with -1 (scale 1/n)
		// followed by its inverse (scale 1) therefore scales by 1/n in total and gives back the
		// original values, as do two passes at 0 (1/sqrt(n) each).
		return DFT(inputVector, -normalization, -exponentSign);
	}

	// 1D DFT for ListExpression objects
	public static ListExpression DFT(ListExpression inputListExpression,
			int normalization, int exponentSign, Environment env)
	throws InvalidChildException, InvalidArgumentException, NumericException
	{
		ComplexArray inputVector = new ComplexArray(inputListExpression);
		ComplexArray outputVector = DFT(inputVector, normalization, exponentSign);
		// Only the first element's unit is read here, to choose the dimension list passed to
		// toListExpression.
		Unit inputListExpressionUnit = BuiltinFunctionSource.getUnitValue(inputListExpression.getChild(0));
		return(outputVector.toListExpression(inputListExpressionUnit.getDimensionList(), env));
	}

	// 1D inverse DFT for ListExpression objects
	public static ListExpression inverseDFT(ListExpression inputListExpression,
			int normalization, int exponentSign, Environment env)
	throws InvalidChildException, InvalidArgumentException, NumericException
	{
		return(DFT(inputListExpression, -normalization, -exponentSign, env));
	}

	// 2D DFT for ListListExpression objects initialized with ListExpression objects
	public static ListExpression DFT2D(ListExpression inputListListExpression,
			int normalization, int exponentSign, Environment env)
	throws InvalidChildException, InvalidArgumentException, NumericException
	{
		ComplexArray2D inputMatrix = new ComplexArray2D(inputListListExpression);
		ComplexArray2D outputMatrix = DFT(inputMatrix, normalization, exponentSign, env);
		Unit inputListListExpressionUnit = BuiltinFunctionSource.getUnitValue(inputListListExpression.getChild(0).getChild(0));
		return(outputMatrix.toListExpression(inputListListExpressionUnit.getDimensionList(), env));
	}

	// 2D inverse DFT for ListListExpression objects initialized with ListExpression objects
	public static ListExpression inverseDFT2D(ListExpression inputListListExpression,
			int normalization, int exponentSign, Environment env)
	throws InvalidChildException, InvalidArgumentException, NumericException
	{
		return(DFT2D(inputListListExpression, -normalization, -exponentSign, env));
	}
	
	// 2D DFT for ComplexArray2D objects
	public static ComplexArray2D DFT(ComplexArray2D inputMatrix, int normalization, int exponentSign, Environment env)
	{
		// Take the 1D DFT of each row and then take the 1D DFT of each column
		int nRows = inputMatrix.getRowCount();
		int nCols = inputMatrix.getColumnCount();
		ComplexArray[] midRows = new ComplexArray[nRows];
		for ( int j = 0; j < nRows; j++ )
		{
			midRows[j] = DFT(inputMatrix.getRow(j), normalization, exponentSign);
		}
		// Each 1D pass applies its own normalization. With -1, a 3 by 4 input is scaled by 1/4 on
		// the rows and 1/3 on the columns, 1/12 in all.
		ComplexArray2D midMatrix = (new ComplexArray2D(midRows)).transpose();
		ComplexArray[] outputColumns = new ComplexArray[nCols];
		for ( int k = 0; k < nCols; k++ )
		{
			outputColumns[k] = DFT(midMatrix.getRow(k), normalization, exponentSign);
		}
		return((new ComplexArray2D(outputColumns)).transpose());
	}

	// 2D inverse DFT for ComplexArray2D objects
	public static ComplexArray2D inverseDFT(ComplexArray2D inputMatrix,
			int normalization, int exponentSign, Environment env)
	{
		return(DFT(inputMatrix, -normalization, -exponentSign, env));
	}


	// Fast Fourier Transform (iterative radix-2, after bit-reversal reordering)
	public static ComplexArray FFT(ComplexArray inputVector, int normalization, int exponentSign, Environment env)
	{
		// normalization should be -1, 0, 1
		// exponentSign should be -1, 1

		ComplexArray outputVector = padAndScramble(inputVector);
		// n is the padded power-of-two length, so the 1/n or 1/sqrt(n) scaling below uses it
		// rather than the caller's length; an input of 5 values gives n = 8 and 8 output values.
		int n = outputVector.getLength();
		int j;
		double omega = exponentSign * 2 * Math.PI / ((double) n);
		double theta;
		int halfN = n / 2;
		// Entry k of the twiddle tables holds cos and sin of k*omega. Only n/2 entries are needed
		// because every stage indexes them with m*step, which stays below n/2.
		double[] realCoeffs = new double[halfN];
		double[] imagCoeffs = new double[halfN];
		for ( int k = 0; k < halfN; k++ )
		{
			theta = k * omega;
			realCoeffs[k] = Math.cos(theta);
			imagCoeffs[k] = Math.sin(theta);
		}

		double wreal, wimag;
		double tempreal, tempimag;
		int loopLength = 1;
		// Each stage merges transforms of length loopLength into transforms of twice that length.
		// For n = 8 the stages run with loopLength 1, 2, 4 and step 4, 2, 1, so the twiddle used
		// for offset m is table entry m*n/(2*loopLength).
		while ( loopLength < n )
		{
			int step = n / (2 * loopLength);
			for ( int m = 0; m < loopLength; m++ )
			{
				int coeffIndex = m * step;
				wreal = realCoeffs[coeffIndex];
				wimag = imagCoeffs[coeffIndex];
				for ( int i = m; i < n; i += 2 * loopLength )
				{
					// The butterfly computes t = w*x[j], then sets x[j] = x[i] - t and x[i] = x[i]
					// + t. x[j] must be written first, because it reads x[i] before add changes
					// it.
					j = i + loopLength;
					tempreal = wreal * outputVector.getReal(j) - wimag * outputVector.getImag(j);
					tempimag = wreal * outputVector.getImag(j) + wimag * outputVector.getReal(j);
					outputVector.set(j, outputVector.getReal(i) - tempreal, outputVector.getImag(i) - tempimag);
					outputVector.add(i, tempreal, tempimag);
				}
			}
			loopLength *= 2;
		}
		
		// Normalization 1 skips scaling entirely, matching the unscaled case in DFT.
		if ( normalization != 1 )
		{
			double normalizationCoeff = 1.0;
			if ( normalization == -1 )
			{
				normalizationCoeff = 1.0 / (double) n;
			}
			else if ( normalization == 0 )
			{
				normalizationCoeff = 1.0 / Math.sqrt((double) n);
			}
			outputVector.multiplyAll(normalizationCoeff);
		}

		return outputVector;
	}
		
	// Inverse Fast Fourier Transform
	public static ComplexArray inverseFFT(ComplexArray inputVector, int normalization, int exponentSign, Environment env)
	{
		return FFT(inputVector, -normalization, -exponentSign, env);
	}

	// 1D FFT for ListExpression objects
	public static ListExpression FFT(ListExpression inputListExpression,
			int normalization, int exponentSign, Environment env)
	throws InvalidChildException, InvalidArgumentException, NumericException
	{
		ComplexArray inputVector = new ComplexArray(inputListExpression);
		ComplexArray outputVector = FFT(inputVector, normalization, exponentSign, env);
		Unit inputListExpressionUnit = BuiltinFunctionSource.getUnitValue(inputListExpression.getChild(0));
		return(outputVector.toListExpression(inputListExpressionUnit.getDimensionList(), env));
	}

	// 1D inverse FFT for ListExpression objects
	public static ListExpression inverseFFT(ListExpression inputListExpression,
			int normalization, int exponentSign, Environment env)
	throws InvalidChildException, InvalidArgumentException, NumericException
	{
		return(FFT(inputListExpression, -normalization, -exponentSign, env));
	}

	// 2D FFT for ListListExpression objects initialized with ListExpression objects
	public static ListExpression FFT2D(ListExpression inputListListExpression,
			int normalization, int exponentSign, Environment env)
	throws InvalidChildException, InvalidArgumentException, NumericException
	{
		ComplexArray2D inputMatrix = new ComplexArray2D(inputListListExpression);
		ComplexArray2D outputMatrix = FFT(inputMatrix, normalization, exponentSign, env);
		Unit inputListListExpressionUnit = BuiltinFunctionSource.getUnitValue(inputListListExpression.getChild(0).getChild(0));
		return(outputMatrix.toListExpression(inputListListExpressionUnit.getDimensionList(), env));
	}

	// 2D inverse FFT for ListListExpression objects initialized with ListExpression objects
	public static ListExpression inverseFFT2D(ListExpression inputListListExpression,
			int normalization, int exponentSign, Environment env)
	throws InvalidChildException, InvalidArgumentException, NumericException
	{
		return(FFT2D(inputListListExpression, -normalization, -exponentSign, env));
	}

	// 2D FFT for ComplexArray2D objects
	public static ComplexArray2D FFT(ComplexArray2D inputMatrix, int normalization, int exponentSign, Environment env)
	{
		// Take the 1D FFT of each row and then take the 1D FFT of each column
		ComplexArray[] midRows = new ComplexArray[inputMatrix.getRowCount()];

		for ( int k = 0; k < midRows.length; k++ )
		{
			ComplexArray midRow = inputMatrix.getRow(k);
			midRows[k] = FFT(midRow, normalization, exponentSign, env);
		}

		ComplexArray2D midMatrix = (new ComplexArray2D(midRows)).transpose();
		// Each row is padded separately, so the transpose has as many rows as the padded row
		// length, and outputColumns is sized from that count rather than from the input's column
		// count.
		ComplexArray[] outputColumns = new ComplexArray[midMatrix.getRowCount()];
		
		for ( int j = 0; j < outputColumns.length; j++ )
		{
			ComplexArray midColumn = midMatrix.getRow(j);
			outputColumns[j] = FFT(midColumn, normalization, exponentSign, env);
		}

		ComplexArray2D outputMatrix = new ComplexArray2D(outputColumns);
		return(outputMatrix.transpose());
	}

	// 2D inverse FFT for ComplexArray2D objects
	public static ComplexArray2D inverseFFT(ComplexArray2D inputMatrix,
			int normalization, int exponentSign, Environment env)
	{
		return(FFT(inputMatrix, -normalization, -exponentSign, env));
	}


	// Pads the input to a power of two and puts it in bit-reversed order.
	private static ComplexArray padAndScramble(ComplexArray inputVector)
	{
		int n = inputVector.getLength();
		
		// Special ruse to find first power of two not less than n
		int j = 0;
		// Doubles i until it is at least n: 5 gives 8, 8 stays 8, and 0 or 1 give 1.
		int i = 1;   
		while ( i < n )
		{
			i *= 2;
		}
		n = i;

		ComplexArray outputVector = new ComplexArray(inputVector, n);
	    
		// j holds the bit-reversal of i. The inner loop clears the leading ones of j from the top
		// bit down and then sets the next bit, which adds one in reversed bit order. Swapping only
		// when i < j exchanges each pair once; for n = 8 that swaps 1 with 4 and 3 with 6. Index
		// n-1 reverses to itself, so the loop stops at n-2.
		for ( i = 0; i <= n - 2; i++ )
		{
			if ( i < j )
			{
				outputVector.swap(i, j);
			}
			int k = n / 2;
			while ( k <= j )
			{
				j -= k;
				k /= 2;
			}
			j += k;
		}

		return outputVector;
	}
}
