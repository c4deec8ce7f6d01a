/*
 * Wraps a shared CalriraImage as a drawable script object, and collects the image's script methods
 * into a single static function source. An expression either covers the whole image, with a
 * bounding box built lazily from the pixel size in getBoundingBox, or places the image in an
 * explicit box with an optional source portion. draw reads that box and passes it, together with
 * the image and the portion, to the GraphicsView. Script method calls resolve through
 * getFunctionSource to myMethods, which is built once with the buffered flag set. The pixel
 * methods read and write packed ARGB ints on the shared image, so writes through one expression
 * show through every expression that holds the same image.
 */
package calrira.graphics;

import calrira.errors.ConformanceException;
import calrira.errors.NotAnIntegerException;
import calrira.errors.NotRealException;
import calrira.expr.BasicListExpression;
import calrira.expr.BasicStringExpression;
import calrira.expr.ContextFrame;
import calrira.expr.DimensionlessUnitExpression;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.CalriraBoolean;
import calrira.expr.InvalidArgumentException;
import calrira.expr.NotSupportedException;
import calrira.expr.StringExpression;
import calrira.expr.Truth;
import calrira.expr.UndefExpression;
import calrira.expr.VoidExpression;
import calrira.function.BasicFunctionSource;
import calrira.function.BuiltinFunctionSource;
import calrira.function.FiveArgMethod;
import calrira.function.FourArgMethod;
import calrira.function.FunctionSource;
import calrira.function.SingleArgMethod;
import calrira.function.SixArgMethod;
import calrira.function.ThreeArgMethod;
import calrira.function.TwoArgMethod;
import calrira.function.ZeroArgMethod;
import calrira.io.CalriraIOException;
import calrira.numeric.CalriraInteger;
import calrira.numeric.CalriraReal;
import calrira.numeric.NumericException;
import calrira.numeric.OverlapException;
import calrira.numeric.RealMath;
import calrira.object.EmptyObjectContextFrame;
import calrira.object.CalriraObject;
import calrira.symbolic.MatchingContext;
import calrira.units.DimensionlessUnit;
import calrira.units.Unit;
import calrira.units.UnitMath;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A Calrira object that wraps a CalriraImage so scripts can draw it and call image methods on it.
 * Several expressions can hold the same CalriraImage, so a pixel written through one is seen through
 * all of them.
 */
public class CalriraImageExpression extends SingleGraphicsExpression implements CalriraObject {
	
	/**
	 * The image these pixels come from. The sub-view constructors take the other expression's img
	 * field by reference, so setPixel, makeARGB or makeMono called through either expression
	 * changes what both of them draw.
	 */
	private CalriraImage img;

	/**
	 * Object context handed out by getContextFrame, bound to this expression. Every constructor
	 * builds one, so the field is never null after construction.
	 */
	private EmptyObjectContextFrame context;

	/**
	 * Where the image is placed in drawing coordinates. Null means the placement has not been
	 * worked out yet, and getBoundingBox will fill it in from the image's pixel size.
	 */
	private BoundingBox bBox;
	
	// Defines the portion of the image we use as the basis of the
	// image that will be drawn.
	private IntRectangle portion = null;

	/**
	 * Whole-image expression with no explicit placement. The box stays null until getBoundingBox
	 * first runs, so the image's size is not read here.
	 */
	public CalriraImageExpression(CalriraImage img) {
		this.img = img;
		bBox = null;
		context = new EmptyObjectContextFrame(this);
	}
	
	/**
	 * Places another expression's image in a new box. The right edge is left+width and the bottom
	 * is top+height; for example, left 10 and width 20 give a right edge of 30. Units that do not
	 * conform make UnitMath.add throw ConformanceException.
	 */
	public CalriraImageExpression(CalriraImageExpression img, Unit left, Unit top, Unit width, Unit height)
		throws ConformanceException, NumericException, OverlapException {
		this.img = img.img;
		bBox = new BoundingBox(left, top, UnitMath.add(left, width), UnitMath.add(top, height));
		context = new EmptyObjectContextFrame(this);
	}
	
	
	/**
	 * Same placement as the constructor above, but it also keeps a source portion. That portion is
	 * later passed to GraphicsView.drawImage unchanged.
	 */
	public CalriraImageExpression(CalriraImageExpression img, Unit left, Unit top, Unit width, Unit height, IntRectangle portion)
		throws ConformanceException, NumericException, OverlapException {
		this.img = img.img;
		bBox = new BoundingBox(left, top, UnitMath.add(left, width), UnitMath.add(top, height));
		this.portion = portion;
		context = new EmptyObjectContextFrame(this);
	}
	
	/**
	 * Wraps the result of img.copy() through the whole-image constructor. The new expression
	 * therefore has neither this expression's bBox nor its portion; its box is rebuilt from the
	 * copy's pixel size.
	 */
	public CalriraImageExpression copy() throws NotSupportedException {
		return new CalriraImageExpression(img.copy());
	}

	public CalriraImage getCalriraImage() {
		return img;
	}
	
	/**
	 * Equality is identity only, so two expressions over the same image, or with the same box, are
	 * not structurally equal.
	 */
	public boolean structureEquals(Expression expr, MatchingContext context, Environment env, boolean isExact) {
		return expr == this;
	}

	public String getExpressionType() {
		return "CalriraImageExpression";
	}

	/** This draws the image.
	 */
	public void draw(GraphicsView g) {
		// The box here is either the explicit box from a constructor or the lazy default, for
		// example 0,0 to 640,480 for a 640 by 480 image.
		BoundingBox box = getBoundingBox();
		
		g.drawImage(img,
			box.getLeft(),
			box.getTop(),
			box.getWidth(),
			box.getHeight(),
			portion);
	}
	
	/** Returns a rectangle which represents the smallest rectangle
	 *  which exactly encloses this shape 
	 */
	public synchronized BoundingBox getBoundingBox() {
		// The bounding box is created here, on first use, rather than in
		// the constructor.  The method is synchronized so that, if it is
		// called from multiple threads, we don't wind up creating two.
		
		if (bBox == null) {
			// The default box spans 0,0 to the pixel width and height as dimensionless units. For
			// example, a 300 by 200 image gives left 0, top 0, right 300 and bottom 200.
			try {
				bBox = new BoundingBox(
					DimensionlessUnit.ZERO,
					DimensionlessUnit.ZERO,
					DimensionlessUnit.construct(img.getWidth()),
					DimensionlessUnit.construct(img.getHeight()));
			} catch (ConformanceException e) {
				// On failure the error is only printed and null is returned. bBox stays null, so
				// the next call tries to build the box again.
				System.err.println("CalriraImageExpression.getBoundingBox:\n  " + e);
				return null;
			} catch (calrira.numeric.NumericException e) {
				System.err.println("CalriraImageExpression.getBoundingBox:\n  " + e);
				return null;
			} catch (calrira.numeric.OverlapException e) {
				System.err.println("CalriraImageExpression.getBoundingBox:\n  " + e);
				return null;
			}
		}
		
		return bBox;
	}	

	/** Return the function source for functions defined only for this object.
	 */
	public FunctionSource getFunctionSource(Environment env) {
        // Every instance returns the same static source, so the method table is built only once
        // for the whole class.
        return myMethods;
    }
		
	public ContextFrame getContextFrame(Environment env)
		throws EvaluationException {
			// The same frame is returned on every call; it was made in the constructor.
			return context;
		}
	
	/** Returns true if this object is an instance of the specified
	 *  class.
	 */
	public boolean isA(String classStr) {
		// Scripts can test for this object as either "image" or "CalriraImageExpression".
		if (classStr.equals("image"))
			return true;
		
		if (classStr.equals("CalriraImageExpression"))
			return true;
		
		return false;
	}

	public Drawable getDrawable() {
		return this;
	}
	
	/**
	 * Registers every script-callable image method. The buffered flag decides whether the
	 * pixel-level get and set methods are added, and the flag is also recorded in the source's
	 * name.
	 */
	private static class CalriraImageExpressionFunctionSource extends BasicFunctionSource {
		CalriraImageExpressionFunctionSource(boolean buffered) {
			super("CalriraImageExpression" + (buffered ? "(Buffered)" : "(Unbuffered)"));


			//------------------  show  ------------------
			addFunctionDefinition("show",
				new ZeroArgMethod<CalriraImageExpression>(false /* isContextSensitive */) {
					protected Expression doMethod(Environment env, CalriraImageExpression obj)
						throws EvaluationException, java.lang.SecurityException {
				
						// The window is sized to the image's pixel dimensions with an inset of
						// one, and sizeOfContents asks that it fit the drawing. The title comes
						// from the image's source.
						GraphicsWindowArguments wargs = new GraphicsWindowArguments();
						wargs.insets = DimensionlessUnit.ONE;
						wargs.width = new Integer(obj.img.getWidth());
						wargs.height = new Integer(obj.img.getHeight());
						wargs.sizeOfContents = true;
		
						return env.getGraphicsViewFactory().createDefaultPaintController(obj.getDrawable(), env,
							obj.img.getSource() + " - Calrira", wargs);
					}
				});


			//------------------  show[string]  ------------------
			addFunctionDefinition("show", new SingleArgMethod<CalriraImageExpression>(false /* isContextSensitive */) {
				protected Expression doMethod(Environment env, CalriraImageExpression obj, final Expression a)
					throws EvaluationException, java.lang.SecurityException {
						
					GraphicsWindowArguments wargs = new GraphicsWindowArguments();
					wargs.insets = DimensionlessUnit.ONE;
					wargs.width = new Integer(obj.img.getWidth());
					wargs.height = new Integer(obj.img.getHeight());
					wargs.sizeOfContents = true;
					// The title is the argument formatted as the environment would display it, so
					// a non-string argument still yields a title.
					wargs.title = env.format(a);
					
					return env.getGraphicsViewFactory().createDefaultPaintController(obj.getDrawable(), env,
						wargs.title, wargs);
				}
			});

			
			//------------------  getWidth  ------------------
			addFunctionDefinition("getWidth",
				new ZeroArgMethod<CalriraImageExpression>(false /* isContextSensitive */) {
					protected Expression doMethod(Environment env, CalriraImageExpression obj)
						throws EvaluationException, java.lang.SecurityException {

						// The width in pixels, as a dimensionless number.
						return DimensionlessUnitExpression.construct(obj.img.getWidth());
					}
				});

				
			//------------------  getHeight  ------------------
			addFunctionDefinition("getHeight",
				new ZeroArgMethod<CalriraImageExpression>(false /* isContextSensitive */) {
					protected Expression doMethod(Environment env, CalriraImageExpression obj)
						throws EvaluationException, java.lang.SecurityException {
				
						return DimensionlessUnitExpression.construct(obj.img.getHeight());
					}
				});

				
			//------------------  getSize  ------------------
			addFunctionDefinition("getSize",
				new ZeroArgMethod<CalriraImageExpression>(false /* isContextSensitive */) {
					protected Expression doMethod(Environment env, CalriraImageExpression obj)
						throws EvaluationException, java.lang.SecurityException {
				
						// A two-element list in the order width, height; for example, a 640 by 480
						// image gives {640, 480}.
						BasicListExpression e = new BasicListExpression(2);
						e.appendChild(DimensionlessUnitExpression.construct(obj.img.getWidth()));
						e.appendChild(DimensionlessUnitExpression.construct(obj.img.getHeight()));
									
						return e;
					}
				});


			// The methods inside buffered blocks read or write single pixels. They exist only when
			// the source was built with buffered set to true.
			if (buffered) {
			//------------------  getPixelInt[x, y]  ------------------
				addFunctionDefinition("getPixelInt", new TwoArgMethod<CalriraImageExpression>(false /* isContextSensitive */) {
					protected Expression doMethod(Environment env, CalriraImageExpression obj, final Expression a, final Expression b)
							throws EvaluationException, java.lang.SecurityException {
				
						try {
							int x = BuiltinFunctionSource.getIntegerValue(a);
							int y = BuiltinFunctionSource.getIntegerValue(b);
							
							// The packed ARGB int at x,y is turned into a list of integer channel
							// values by GraphicsUtils.
							return GraphicsUtils.ARGBToIntListExpression(obj.img.getPixelPacked(x,y));
	
						} catch (NotAnIntegerException nie) {
							// The error always cites the first argument, even when only the second
							// argument was not an integer.
							throw new InvalidArgumentException("CalriraImageExpression:  Arguments to getPixelInt[x,y] must be integers.",
									a);
						}
					}
				});
			}

			if (buffered) {
			//------------------  getPixelGrayInt[x, y]  ------------------
				addFunctionDefinition("getPixelGrayInt", new TwoArgMethod<CalriraImageExpression>(false /* isContextSensitive */) {
					protected Expression doMethod(Environment env, CalriraImageExpression obj, final Expression a, final Expression b)
							throws EvaluationException, java.lang.SecurityException {
				
						try {
							int x = BuiltinFunctionSource.getIntegerValue(a);
							int y = BuiltinFunctionSource.getIntegerValue(b);
							
							// The pixel's packed value is reduced to a single grayscale number by
							// GraphicsUtils and returned as a dimensionless value.
							return DimensionlessUnitExpression.construct( GraphicsUtils.packedToGrayscaleShort(obj.img.getPixelPacked(x,y)));
	
						} catch (NotAnIntegerException nie) {
							throw new InvalidArgumentException("CalriraImageExpression:  Arguments to getPixelGrayInt[x,y] must be integers.",
									a);
						}
					}
				});
			}

			//------------------  autocrop  ------------------
			addFunctionDefinition("autocrop",
				new ZeroArgMethod<CalriraImageExpression>(false /* isContextSensitive */) {
					protected Expression doMethod(Environment env, CalriraImageExpression obj)
						throws EvaluationException {
				
							// Wraps the cropped result in a new whole-image expression, so the new
							// expression has its own default box.
							return new CalriraImageExpression(AutoCropper.autocrop(obj.getCalriraImage(), 3, env));
					}
				});


			if (buffered) {
			//------------------  getPixel[x, y]  ------------------
				addFunctionDefinition("getPixel", new TwoArgMethod<CalriraImageExpression>(false /* isContextSensitive */) {
					protected Expression doMethod(Environment env, CalriraImageExpression obj, final Expression a, final Expression b)
							throws EvaluationException, java.lang.SecurityException {
				
						try {
							// Both coordinates must be integers; a real value such as 1.5 raises
							// NotAnIntegerException and is reported as an argument error.
							int x = BuiltinFunctionSource.getIntegerValue(a);
							int y = BuiltinFunctionSource.getIntegerValue(b);
							
							// Convert to rational parts.
							return GraphicsUtils.ARGBToRationalListExpression(obj.img.getPixelPacked(x,y));
	
						} catch (NotAnIntegerException nie) {
							throw new InvalidArgumentException("CalriraImageExpression:  Arguments to getPixel[x,y] must be integers.",
									a);
						}
					}
				});
			}

			if (buffered) {
			//------------------  getPixelAsColor[x, y]  ------------------
				addFunctionDefinition("getPixelAsColor", new TwoArgMethod<CalriraImageExpression>(false /* isContextSensitive */) {
					protected Expression doMethod(Environment env, CalriraImageExpression obj, final Expression a, final Expression b)
							throws EvaluationException, java.lang.SecurityException {
				
						try {
							int x = BuiltinFunctionSource.getIntegerValue(a);
							int y = BuiltinFunctionSource.getIntegerValue(b);
							
							// The packed value is wrapped in a color object, giving the caller a
							// color rather than a list of numbers.
							int packed = obj.img.getPixelPacked(x,y);
							
							return ColorChangeExpression.construct(new BasicCalriraColor(packed));
	
						} catch (NotAnIntegerException nie) {
							throw new InvalidArgumentException("CalriraImageExpression:  Arguments to getPixelAsColor[x,y] must be integers.",
									a);
						}
					}
				});
			}
			
			
			if (buffered) {
			//------------------  averagePixels  ------------------
				addFunctionDefinition("averagePixels", new FourArgMethod<CalriraImageExpression>(false /* isContextSensitive */) {
					protected Expression doMethod(Environment env, CalriraImageExpression obj, final Expression a, final Expression b,
												  final Expression c, final Expression d)
							throws EvaluationException, java.lang.SecurityException {
				
						try {
							CalriraReal left = BuiltinFunctionSource.getCalriraRealValue(a);
							CalriraReal top = BuiltinFunctionSource.getCalriraRealValue(b);
							CalriraReal right = BuiltinFunctionSource.getCalriraRealValue(c);
							CalriraReal bottom = BuiltinFunctionSource.getCalriraRealValue(d);
							
							CalriraReal maxX;
							CalriraReal minX;
							
							CalriraReal maxY;
							CalriraReal minY;
							
							// Orders each pair so that min is at most max. This lets the caller
							// give the corners in either order; for example, left 5 and right 2
							// become minX 2 and maxX 5.
							if (RealMath.compare(left, right) > 0) {
								maxX = left;
								minX = right;
							} else {
								maxX = right;
								minX = left;
							}
							
							if (RealMath.compare(top, bottom) > 0) {
								maxY = top;
								minY = bottom;
							} else {
								maxY = bottom;
								minY = top;
							}
							
							// Ceiling of minimum coordinates
							CalriraInteger iniLeft = RealMath.ceil(minX);
							// These integer bounds are used only to measure how much of the edge
							// pixels lies inside the rectangle.
							CalriraInteger iniTop = RealMath.ceil(minY);
							
							// Floor of maximum coordinates
							CalriraInteger iniRight = RealMath.floor(maxX);
							CalriraInteger iniBottom = RealMath.floor(maxY);
							
							// Which pixels we use
							int left_pixel = RealMath.floor(minX).getInt();
							int right_pixel = RealMath.ceil(maxX).getInt() - 1;
							int top_pixel = RealMath.floor(minY).getInt();
							int bottom_pixel = RealMath.ceil(maxY).getInt() - 1;
							
							// What we subtract from pixel edges
							double left_sub = RealMath.subtract(iniLeft, minX).doubleValue();
							if (left_sub == 0.0)
								left_sub = 1.0;
								
							// This is the covered fraction of the rightmost pixel: for maxX 3.5 it
							// is 3.5 - 3 = 0.5. A whole-number edge again means full coverage.
							double right_sub = RealMath.subtract(maxX, iniRight).doubleValue();
							if (right_sub == 0.0)
								right_sub = 1.0;
								
							double top_sub = RealMath.subtract(iniTop, minY).doubleValue();
							if (top_sub == 0.0)
								top_sub = 1.0;
								
							double bottom_sub = RealMath.subtract(maxY, iniBottom).doubleValue();
							if (bottom_sub == 0.0)
								bottom_sub = 1.0;
								
							// divisor accumulates the total weight, which is the covered area, so
							// dividing the channel sums by it gives a weighted mean.
							double divisor = 0.0;
							double a1=0.0, r1=0.0, g1=0.0, b1=0.0;
							
							for (int x=left_pixel; x<=right_pixel; x++) {
								double multX = 1.0;
								
								if (x == left_pixel)
									multX = left_sub;
								
								// Subtracting the uncovered part lets a single pixel that is both
								// leftmost and rightmost get the width of the span. For minX 1.25
								// and maxX 1.75, left_sub and right_sub are both 0.75, so multX is
								// 0.75 - 0.25 = 0.5.
								if (x == right_pixel)
									multX = multX - (1.0 - right_sub);
								
								for (int y=top_pixel; y<=bottom_pixel; y++) {
									double multY = 1.0;
									
									if (y == top_pixel)
										multY = top_sub;
									
									// The same adjustment is made vertically, so a rectangle
									// inside one pixel row gets its true height as the weight.
									if (y == bottom_pixel)
										multY = multY - (1.0 - bottom_sub);
										
									// The weight is the covered area of this pixel; for example,
									// 0.75 by 0.5 gives 0.375.
									double mult = multX * multY;
									
									int pix = obj.img.getPixelPacked(x,y);	
									
									divisor += mult;
									// The packed int holds alpha in bits 24 to 31, red in 16 to
									// 23, green in 8 to 15 and blue in 0 to 7. The unsigned shift
									// keeps the alpha byte from sign-extending.
									r1 += mult * ( (pix >>> 16) & 0xff);
									g1 += mult * ( (pix >>>8) & 0xff);
									b1 += mult * ( (pix) & 0xff);
									a1 += mult * ( (pix >>> 24) & 0xff);
								}
							}
							
							// OK, now make a color from the sums and divide
							BasicListExpression r = new BasicListExpression(4);
							r.appendChild(DimensionlessUnitExpression.construct( Math.min( (r1/divisor) / 255.0, 1.0)));
							r.appendChild(DimensionlessUnitExpression.construct( Math.min( (g1/divisor) / 255.0, 1.0)));
							r.appendChild(DimensionlessUnitExpression.construct( Math.min( (b1/divisor) / 255.0, 1.0)));
							r.appendChild(DimensionlessUnitExpression.construct( Math.min( (a1/divisor) / 255.0, 1.0)));
							
							return r;
	
						} catch (NumericException ne) {
							// The error cites the method object rather than a particular argument.
							throw new InvalidArgumentException("CalriraImageExpression:  Arguments to averagePixels[left, top, right, bottom] must be dimensionless numbers.",
									this);
						}
					}
				});
			}
			
			
			
			
			//------------------  setPixelInt[x, y, r, g, b, a]  ------------------
			if (buffered) {
				// The six-argument and five-argument definitions share the name setPixelInt and
				// differ only in argument count; this one takes alpha as its sixth argument.
				addFunctionDefinition("setPixelInt", new SixArgMethod<CalriraImageExpression>(false /* isContextSensitive */) {
								protected Expression doMethod(Environment env, CalriraImageExpression obj, final Expression a, final Expression b,
															  final Expression c, final Expression d, final Expression e, final Expression f)
									throws EvaluationException, java.lang.SecurityException {
				
						try {
							int x = BuiltinFunctionSource.getIntegerValue(a);
							int y = BuiltinFunctionSource.getIntegerValue(b);
							
							int r = BuiltinFunctionSource.getIntegerValue(c);
							int g = BuiltinFunctionSource.getIntegerValue(d);
							int b2 = BuiltinFunctionSource.getIntegerValue(e);
							int ia = BuiltinFunctionSource.getIntegerValue(f);
							
							// GraphicsUtils.packColor combines the four integer channels into one
							// packed ARGB int. Its handling of values outside 0 to 255 is up to
							// GraphicsUtils.
							int pix = GraphicsUtils.packColor(r, g, b2, ia);
							
							// The write goes to the shared image, so every expression holding the
							// same CalriraImage shows the new pixel.
							obj.img.setPixelPacked(x,y, pix);
							
							return calrira.expr.VoidExpression.VOID;

						} catch (NotAnIntegerException nie) {
							throw new InvalidArgumentException("CalriraImageExpression:  Arguments to setPixelInt[x,y,r,g,b,a] must be integers.",
									a);
						}
					}
				});
			}

			//------------------  setPixelInt[x, y, r, g, b]  ------------------
			if (buffered) {
				addFunctionDefinition("setPixelInt", new FiveArgMethod<CalriraImageExpression>(false /* isContextSensitive */) {
					protected Expression doMethod(Environment env, CalriraImageExpression obj, final Expression a, final Expression b,
												  final Expression c, final Expression d, final Expression e)
							throws EvaluationException, java.lang.SecurityException {
				
						try {
							int x = BuiltinFunctionSource.getIntegerValue(a);
							int y = BuiltinFunctionSource.getIntegerValue(b);
							
							int r = BuiltinFunctionSource.getIntegerValue(c);
							int g = BuiltinFunctionSource.getIntegerValue(d);
							int b2 = BuiltinFunctionSource.getIntegerValue(e);
							
							// The three-channel packColor overload builds the pixel without an
							// explicit alpha.
							int pix = GraphicsUtils.packColor(r, g, b2);
							
							obj.img.setPixelPacked(x,y, pix);
							
							return calrira.expr.VoidExpression.VOID;

						} catch (NotAnIntegerException nie) {
							throw new InvalidArgumentException("CalriraImageExpression:  Arguments to setPixelInt[x,y,r,g,b] must be integers.",
									a);
						}
					}
				});
			}

			
			
			//------------------  setPixel[x, y, r, g, b, a]  ------------------
			if (buffered) {
				// The real-valued counterpart of setPixelInt. Channels are given on the same
				// 0-to-1 scale that averagePixels returns and are packed by the double overload of
				// packColor.
				addFunctionDefinition("setPixel", new SixArgMethod<CalriraImageExpression>(false /* isContextSensitive */) {
								protected Expression doMethod(Environment env, CalriraImageExpression obj, final Expression a, final Expression b,
															  final Expression c, final Expression d, final Expression e, final Expression f)
									throws EvaluationException, java.lang.SecurityException {
				
						try {
							int x = BuiltinFunctionSource.getIntegerValue(a);
							int y = BuiltinFunctionSource.getIntegerValue(b);
							
							double dr = BuiltinFunctionSource.getDoubleValue(c);
							double dg = BuiltinFunctionSource.getDoubleValue(d);
							double db = BuiltinFunctionSource.getDoubleValue(e);
							double da = BuiltinFunctionSource.getDoubleValue(f);
							
							int pix = GraphicsUtils.packColor(dr, dg, db, da);
							
							obj.img.setPixelPacked(x,y, pix);
							
							return calrira.expr.VoidExpression.VOID;

						} catch (NotAnIntegerException nie) {
							// Integer coordinates are checked first, so a bad coordinate is
							// reported before any channel value is read.
							throw new InvalidArgumentException("CalriraImageExpression:  The first two arguments to setPixel[x,y,r,g,b,a] must be integers.",
									a);
						} catch (NotRealException nre) {
							throw new InvalidArgumentException("CalriraImageExpression:  Arguments to setPixel[x,y,r,g,b,a] must be real numbers",
									a);
						}
					}
				});
			}

			//------------------  setPixel[x, y, r, g, b]  ------------------
			if (buffered) {
				addFunctionDefinition("setPixel", new FiveArgMethod<CalriraImageExpression>(false /* isContextSensitive */) {
					protected Expression doMethod(Environment env, CalriraImageExpression obj, final Expression a, final Expression b,
												  final Expression c, final Expression d, final Expression e)
							throws EvaluationException, java.lang.SecurityException {
				
						try {
							int x = BuiltinFunctionSource.getIntegerValue(a);
							int y = BuiltinFunctionSource.getIntegerValue(b);
							
							double dr = BuiltinFunctionSource.getDoubleValue(c);
							double dg = BuiltinFunctionSource.getDoubleValue(d);
							double db = BuiltinFunctionSource.getDoubleValue(e);
							
							// Alpha is passed as 1.0, the top of the 0-to-1 scale, so the
							// five-argument form always writes the maximum alpha value.
							int pix = GraphicsUtils.packColor(dr, dg, db, 1.0);
							
							obj.img.setPixelPacked(x,y, pix);
							
							return calrira.expr.VoidExpression.VOID;

						} catch (NotAnIntegerException nie) {
							throw new InvalidArgumentException("CalriraImageExpression:  The first two arguments to setPixel[x,y,r,g,b] must be integers.",
									a);
						} catch (NotRealException nre) {
							throw new InvalidArgumentException("CalriraImageExpression:  Arguments to setPixel[x,y,r,g,b] must be real numbers",
									a);
						}
					}
				});
			}

			//------------------  setPixel[x, y, color]  ------------------
			if (buffered) {
				addFunctionDefinition("setPixel", new ThreeArgMethod<CalriraImageExpression>(false /* isContextSensitive */) {
					protected Expression doMethod(Environment env, CalriraImageExpression obj, final Expression a, final Expression b,
												  final Expression c)
							throws EvaluationException, java.lang.SecurityException {
				
						try {
							int x = BuiltinFunctionSource.getIntegerValue(a);
							int y = BuiltinFunctionSource.getIntegerValue(b);
							
							// The type is checked before the cast. The InvalidArgumentException
							// thrown here is not a NotAnIntegerException, so it is not caught by
							// the handler below and reaches the caller unchanged.
							if (! (c instanceof ColorChangeExpression) )
								throw new InvalidArgumentException("CalriraImageExpression:  Third argument to setPixel[x,y,color] must be a color object.", a);
								
							ColorChangeExpression color = (ColorChangeExpression) c;
							CalriraColor fColor = color.getColor();
							
							// The color's own packed value is stored as is, with no conversion of
							// its channels.
							int pix = fColor.getPacked();
							
							obj.img.setPixelPacked(x,y, pix);
							
							return calrira.expr.VoidExpression.VOID;

						} catch (NotAnIntegerException nie) {
							throw new InvalidArgumentException("CalriraImageExpression:  The first two arguments to setPixel[x,y,color] must be integers.",
									a);
						}
					}
				});
			}

			
			
			
			//------------------  makeARGB  ------------------
			addFunctionDefinition("makeARGB",
				new ZeroArgMethod<CalriraImageExpression>(false /* isContextSensitive */) {
					protected Expression doMethod(Environment env, CalriraImageExpression obj)
							throws EvaluationException {
				
							// The conversion happens in place on the shared image, so every
							// expression holding it sees the change; nothing new is returned.
							obj.img.makeARGB();
							
							return calrira.expr.VoidExpression.VOID;
					}
				});
			
			
			//------------------  makeMono  ------------------
			addFunctionDefinition("makeMono",
				new ZeroArgMethod<CalriraImageExpression>(false /* isContextSensitive */) {
					protected Expression doMethod(Environment env, CalriraImageExpression obj)
							throws EvaluationException {
				
							// This is also an in-place change on the shared image; it returns
							// VOID, not a new image.
							obj.img.makeMono();
							
							return calrira.expr.VoidExpression.VOID;
					}
				});
		
		
			//------------------  write  ------------------
			addFunctionDefinition("write", new SingleArgMethod<CalriraImageExpression>(false /* isContextSensitive */) {
				protected Expression doMethod(Environment env, CalriraImageExpression obj, final Expression a)
					throws EvaluationException, java.lang.SecurityException {

					String filenameS;

					// Only string expressions are accepted as a filename; any other argument, even
					// one that formats as a path, is rejected.
					if (a instanceof StringExpression) {
						filenameS = ((StringExpression)a).getString();
					} else {
						throw new InvalidArgumentException("Argument to image.write should be a filename.", a);
					}

					File file = new File(filenameS);

					// The output format is chosen from the file before anything is opened, so the
					// same format is passed to img.write.
					String imageFormat = calrira.graphics.GraphicsUtils.guessFormat(file, env);

					/* check out permissions. */
					env.getSecurityHelper().checkWrite(file);

					FileOutputStream os = null;

					try {
						// The permission check above runs before the stream opens, so a denied
						// write never creates or truncates the file.
						os = new FileOutputStream(file);

						obj.img.write(os, imageFormat, env);
					} catch (IOException e) {
						throw new CalriraIOException("image.write:  IO Exception:\n  " + e.getMessage(), a);
					} finally {
						// The stream is closed whether or not the write succeeded. A failure while
						// closing is raised as its own CalriraIOException.
						if (os != null) {
							try {
								os.close();
							} catch (IOException ioex) {
								throw new CalriraIOException("image.write:  IO Exception on close:\n  " + ioex.getMessage(), a);
							}
						}
					}

					return VoidExpression.VOID;
				}
			});
		
		
			//------------------  print  ------------------
			addFunctionDefinition("print",
				new ZeroArgMethod<CalriraImageExpression>(false /* isContextSensitive */) {
					protected Expression doMethod(Environment env, CalriraImageExpression obj)
						throws EvaluationException, java.lang.SecurityException {
				
						// The print permission is checked first, so no paint controller is created
						// when printing is denied.
						env.getSecurityHelper().checkPrint();
		
						PrintingArguments pArgs = new PrintingArguments();

						env.getGraphicsViewFactory().createPaintController("ScalingTranslatingPrinter", obj.getDrawable(), env, "Print Job", pArgs);

						return VoidExpression.VOID;
					}
				});
		
		
			//------------------  print[unit]  ------------------
			addFunctionDefinition("print", new SingleArgMethod<CalriraImageExpression>(false /* isContextSensitive */) {
				protected Expression doMethod(Environment env, CalriraImageExpression obj, final Expression a)
						throws EvaluationException, java.lang.SecurityException {

					env.getSecurityHelper().checkPrint();
			
					// The unit argument is passed to PrintingArguments, where it sets the print
					// scale.
					Unit inchUnit = BuiltinFunctionSource.getUnitValue(a);
					PrintingArguments pArgs = new PrintingArguments(inchUnit);

					env.getGraphicsViewFactory().createPaintController("ScalingTranslatingPrinter", obj.getDrawable(), env, "Print Job", pArgs);

					return VoidExpression.VOID;
				}
			});
		
		
		
			//------------------  printTiled[countX, countY]  ------------------
			addFunctionDefinition("printTiled", new TwoArgMethod<CalriraImageExpression>(false /* isContextSensitive */) {
					protected Expression doMethod(Environment env, CalriraImageExpression obj, final Expression a, final Expression b)
							throws EvaluationException, java.lang.SecurityException {

						env.getSecurityHelper().checkPrint();

						TilingArguments args;
						try {
							int x = BuiltinFunctionSource.getIntegerValue(a);
							int y = BuiltinFunctionSource.getIntegerValue(b);
							// Both tile counts must be integers before a print job is created.
							args = new TilingArguments(x, y);

						} catch (NotAnIntegerException nie) {
							// Tile counts that are not integers end the call with an argument
							// error.
							throw new InvalidArgumentException("CalriraImageExpression:  Arguments to printTiled[countX, countY] must be integers.",
									a);
						}
				

						env.getGraphicsViewFactory().createPaintController("TilingPrinter", obj.getDrawable(), env, "Print Job", args);

						return VoidExpression.VOID;
					}
				});
		
		
		
			//------------------  printTiled[countX, countY, unit]  ------------------
			addFunctionDefinition("printTiled",
				new ThreeArgMethod<CalriraImageExpression>(false /* isContextSensitive */) {
					protected Expression doMethod(Environment env, CalriraImageExpression obj, final Expression a, final Expression b,
												  final Expression c)
							throws EvaluationException, java.lang.SecurityException {
						env.getSecurityHelper().checkPrint();

						TilingArguments args;
						try {
							// The unit is read before the counts, so an argument that is not a
							// unit fails before the counts are checked.
							Unit inchUnit = BuiltinFunctionSource.getUnitValue(c);
							int x = BuiltinFunctionSource.getIntegerValue(a);
							int y = BuiltinFunctionSource.getIntegerValue(b);
							args = new TilingArguments(x, y, inchUnit);

						} catch (NotAnIntegerException nie) {
							throw new InvalidArgumentException("CalriraImageExpression:  The first two arguments to printTiled[countX, countY, unit] must be integers.",
									a);
						}


						env.getGraphicsViewFactory().createPaintController("TilingPrinter", obj.getDrawable(), env, "Print Job", args);

						return VoidExpression.VOID;
					}
				});



			//------------------  toBase64[format]  ------------------
			addFunctionDefinition("toBase64", new SingleArgMethod<CalriraImageExpression>(false /* isContextSensitive */) {
					protected Expression doMethod(Environment env, CalriraImageExpression obj, final Expression a)
							throws EvaluationException, java.lang.SecurityException {

						String formatStr;
						// The format string, for example "png", is passed to
						// GraphicsUtils.toBase64 together with the image, and the encoded text
						// comes back as a script string.
						if (a instanceof StringExpression) {
							formatStr = ((StringExpression)a).getString();
						} else {
							// The error cites the method object rather than the argument that was
							// given.
							throw new InvalidArgumentException("Argument 1 to image.toBase64 should be a format string.",
															   this);
						}

						String str = calrira.graphics.GraphicsUtils.toBase64(obj.img, formatStr, env);
						return new BasicStringExpression(str);
					}
				});

			//------------------  toComplexArray[]  ------------------
			addFunctionDefinition("toComplexArray", new ZeroArgMethod<CalriraImageExpression>(false /* isContextSensitive */) {
					protected Expression doMethod(Environment env, CalriraImageExpression obj)
							throws EvaluationException, java.lang.SecurityException {

						// GraphicsUtils.createComplexArray2DFromImage builds a complex
						// two-dimensional array from the image's pixels.
						return calrira.graphics.GraphicsUtils.createComplexArray2DFromImage(obj.getCalriraImage());
					}
				});

			//------------------  toComplexArrayFromLog[]  ------------------
			SingleArgMethod log_meth = new SingleArgMethod<CalriraImageExpression>(false /* isContextSensitive */) {
							protected Expression doMethod(Environment env, CalriraImageExpression obj, final Expression a)
									throws EvaluationException, java.lang.SecurityException {
								try {
									// The argument is evaluated as a truth value. An
									// EvaluationException from that evaluation is turned into an
									// argument error that names the formatted argument.
									boolean bLog = Truth.isTrue(env, a);
									return calrira.graphics.GraphicsUtils.createComplexArray2DFromLogImage(obj.getCalriraImage(), bLog);
								} catch (EvaluationException evale) {
									throw new InvalidArgumentException("toComplexArrayFromLog: " + env.format(a) +
										" is not of type boolean.", this);
								}
							}
						};

			// Argument 0 gets FALSE as its default value before the method is registered, so the
			// logarithm flag is off unless the caller passes true.
			log_meth.setDefaultValue(0, CalriraBoolean.FALSE);
			addFunctionDefinition("toComplexArrayFromLog", log_meth);

			// Resize
			//------------------  resize[width, undef]  ------------------
			addFunctionDefinition("resize",
				new TwoArgMethod<CalriraImageExpression>(false /* isContextSensitive */) {
					protected Expression doMethod(Environment env, CalriraImageExpression obj, Expression a,
					                              Expression b)
					  throws EvaluationException {
						// A side given as undef, or as anything that is not an integer, ends up as
						// 0, which means that side is derived from the image's aspect ratio below.
						int width = 0;
						int height = 0;
						try {
							width = (a == UndefExpression.UNDEF) ? 0 : BuiltinFunctionSource.getIntegerValue(a);
						} catch (NotAnIntegerException na) {
							width = 0;
						}

						try {
							height = (b == UndefExpression.UNDEF) ? 0 : BuiltinFunctionSource.getIntegerValue(b);
						} catch (NotAnIntegerException na) {
							height = 0;
						}

						// At least one side must be positive, and neither may be negative.
						if ((width <= 0 && height <= 0) || width < 0 || height < 0)
							throw new InvalidArgumentException("Invalid arguments to image.resize[" + env.format(a) + ", " + env.format(b) +
									"].  Arguments must both be positive integers, or one may be undef to allow preserving aspect ratio.",
									this);

						CalriraImage img = obj.getCalriraImage();

						// Width follows the aspect ratio: for a 400 by 200 image and height 100,
						// width is round(2.0 * 100) = 200. A result below 1 is raised to 1.
						if (width == 0) {
							width = Math.round(((float) img.getWidth() / (float) img.getHeight())
									* height);
							if (width < 1)
								width = 1;
						}

						// Height follows the aspect ratio: for a 400 by 200 image and width 50,
						// height is round(0.5 * 50) = 25. A result below 1 is raised to 1.
						if (height == 0) {
							height = Math.round(((float) img.getHeight() / (float) img.getWidth())
									* width);

							if (height < 1)
								height = 1;
						}

						// The resized image is wrapped in a new whole-image expression, so the new
						// expression gets the default box rather than this expression's box.
						return new CalriraImageExpression(
								obj.getCalriraImage().resize(width, height));
					}
				});
		}
	}
	
	/**
	 * Built once with buffered set to true, so the pixel-level methods are included in the source
	 * that every instance uses.
	 */
	private static final CalriraImageExpressionFunctionSource myMethods = new CalriraImageExpressionFunctionSource(true);
}
