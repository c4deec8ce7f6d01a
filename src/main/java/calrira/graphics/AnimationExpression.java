/*
 * Holds an ordered list of graphics expressions as the frames of an animation, plus one per-frame
 * delay in milliseconds, and encodes them as an animated GIF. Children enter through appendChild,
 * which admits only graphics expressions and grows a running bounding box. setDelay turns a time
 * or frequency unit into the integer delay. The script-callable methods add, write and toBase64
 * live in one shared static function source; write and toBase64 both go through writeGIF, which
 * streams the frames to an AnimatedGIFEncoder in child order. Evaluation returns the object
 * itself, and drawing it directly only prints a notice.
 */
package calrira.graphics;

import calrira.errors.ConformanceException;
import calrira.errors.NotAnIntegerException;
import calrira.expr.BasicStringExpression;
import calrira.expr.ContextFrame;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.CalriraSecurityException;
import calrira.expr.GraphicsExpression;
import calrira.expr.InvalidArgumentException;
import calrira.expr.InvalidChildException;
import calrira.expr.NonTerminalExpression;
import calrira.expr.NotSupportedException;
import calrira.expr.StringExpression;
import calrira.expr.VoidExpression;
import calrira.function.BasicFunctionSource;
import calrira.function.BuiltinFunctionSource;
import calrira.function.FourArgMethod;
import calrira.function.FunctionSource;
import calrira.function.SingleArgMethod;
import calrira.function.ThreeArgMethod;
import calrira.function.TwoArgMethod;
import calrira.io.Base64;
import calrira.numeric.CalriraInt;
import calrira.numeric.Numeric;
import calrira.numeric.NumericException;
import calrira.numeric.OverlapException;
import calrira.object.EmptyObjectContextFrame;
import calrira.object.CalriraObject;
import calrira.symbolic.MatchingContext;
import calrira.units.Unit;
import calrira.units.UnitMath;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * An animation of a list of graphics objects over time.
 */
public class AnimationExpression extends NonTerminalExpression implements 
                                                                     Drawable,
                                                                     GraphicsExpression,
                                                                     CalriraObject
{
    /**
     * Name returned by getExpressionType; isA also accepts it alongside the shorter "Animation".
     */
    public static final String TYPE = "AnimationExpression";

    // The method signatures are shared among all instances.

    /**
     * holds all method signatures for this class
     */
    private final static AnimationFunctionSource methods = new
        AnimationFunctionSource();

    /**
     * The bounding box of this Animation Expression.  The total of all
     * child bounding boxes.
     */
    private BoundingBox bbox;

    /**
     * Factor that setDelay uses to turn a delay expressed in seconds into milliseconds.
     */
    private static final CalriraInt THOUSAND = CalriraInt.construct(1000);

    /**
     * The delay of this animation, in milliseconds.
     */
    private int delay;
    
    /**
     * Created on the first getContextFrame call and then reused for every later call.
     */
    private EmptyObjectContextFrame contextFrame = null;
    
    /**
     * Create a new animation.
     * delay can be null, in which case the delay is left unset.
     */
    public AnimationExpression(Unit delay, Environment env)
    {
        super(0);
        // A null delay leaves the field at Java's default of 0 ms, and writeGIF passes that value
        // to the encoder unchanged.
        setDelay(delay, env);
    }
    
    /**
     * Anything that is not a graphics expression is reported on standard error and dropped, so the
     * child count stays the same. The add method relies on that to detect failure, because this
     * method returns nothing.
     */
    public void appendChild(Expression expr)
    {
        if (!(expr instanceof GraphicsExpression))
        {
            System.err.println("Error:  Appending non-graphics expression to Animation.");
            return;
        }

        GraphicsExpression ge = (GraphicsExpression) expr;
        Drawable drawable;

        drawable = ge.getDrawable();

        try
        {
            // The union runs before super.appendChild, so if it throws, the child is not added and
            // bbox keeps its previous value.
            bbox = BoundingBox.union(bbox, drawable.getBoundingBox());
            super.appendChild(ge);
        }
        catch (ConformanceException cpe)
        {
            System.err.println("AnimationExpression:  ConformanceException when adding child:\n  " + cpe);
        }
        catch (NumericException ne)
        {
            System.err.println("AnimationExpression:  NumericException when adding child:\n  " + ne);
        }
        catch (OverlapException oe)
        {
            System.err.println("AnimationExpression:  OverlapException when adding child:\n  " + oe);
        }
    }

    /** Returns the bounding box of this expression. */
    public BoundingBox getBoundingBox()
    {
        // Null until appendChild has stored a union, because the field starts null.
        return bbox;
    }
    
    /**
     * The frame is built lazily so that animations which never have members looked up do not
     * allocate one.
     */
    public ContextFrame getContextFrame(Environment env)
    {
        if (contextFrame == null)
            contextFrame = new EmptyObjectContextFrame(this);
         
        return contextFrame;
    }

    /**
     * Children are not re-evaluated here; the frames are kept exactly as they were appended.
     */
    public Expression evaluate(Environment env) 
    {
        return this;
    }
    
    /**
     * Drawing an animation directly is not supported; only reports that.
     */
    public void draw(GraphicsView view)
    {
        System.err.println("AnimationExpression:  draw() not yet implemented.");
    }

    public Drawable getDrawable()
    {
        return this;
    }

    /** Returns true if the type is "Animation" or "AnimationExpression". */
    public boolean isA(String type)
    {
        // Either name counts as a match, so scripts can test for the short name or the full type
        // name.
        return (type.equals("Animation") ||
                TYPE.equals(type));
    }

    public String getExpressionType()
    {
        return TYPE;
    }

    /**
     * Determine if two Animation Expressions are structurally identical
     * (same subclass, same children).
     */
    public boolean structureEquals(Expression b, MatchingContext context, 
                            Environment env, boolean fuzzy)
    {
        // Same object short-circuits before the type check and the child-by-child comparison.
        if (b == this)
            return true;

        if (!(b instanceof AnimationExpression))
            return false;

        // Only children are compared, so two animations with the same frames but different delays
        // match.
        return childrenEqual(b, context, env, fuzzy);
    }

    /** Is this expression varying with time if we're getting values
     *  from the Evaluation stack? */
    public boolean isConstant()
    {
        return false;
    }

    public FunctionSource getFunctionSource(Environment env)
    {
        // Every instance returns the single static source built once for the class.
        return methods;
    }

    /**
     * Sets the delay from the specified unit, which may be a time or a
     * frequency.  A null unit leaves the delay unchanged.
     */
    public void setDelay(Unit delayPerImage, Environment env)
    {
        // Examples: 0.5 s becomes 500 ms directly, and 4 Hz fails the time test, is inverted to
        // 0.25 s and becomes 250 ms.
        if (delayPerImage != null)
        {
            Unit second = GraphicsUtils.getSecond(env);

            Unit delay;
            try
            {
                // A unit conformal with one second is taken as the time between frames.
                if (UnitMath.areConformal(delayPerImage, second))
                {
                    // We use delayPerImage
                    delay = delayPerImage;
                }
                else 
                {
                    // They might have specified a frequency
                    delay = UnitMath.reciprocal(delayPerImage);
                    // The reciprocal handles frequencies given as frames per unit time; if even
                    // that does not conform to seconds, nothing is assigned.
                    if (UnitMath.areConformal(delay, second))
                    {
                        // Everything is fine
                    }
                    else
                    {
                        // Returning here leaves the earlier delay in place; the problem is
                        // printed, not thrown.
                        env.outputln("AnimationExpression: delay was not a time nor a frequency.");
                        return;
                    }
                }

                // Dividing by one second gives a plain ratio, so for 0.5 s the result scales to
                // 0.5.
                Unit delayInSeconds = UnitMath.divide(delay, second);

                // Convert to milliseconds
                delay = UnitMath.multiply(THOUSAND, delayInSeconds);

                Numeric delayIn = delay.getScale();
                // The int cast truncates toward zero: 1/30 s gives 33.33 ms, stored as 33.
                this.delay = (int) delayIn.doubleValue();
            }
            catch (NumericException ne)
            {
                // The field is assigned only as the last step, so a numeric failure at any earlier
                // point keeps the old delay.
                env.outputln("AnimationExpression.setDelay:  Numeric exception:\n  " + ne);
            }
        }      
    }
    
    /**
     * Closes a stream opened on a file by write; "-" names the raw output stream, which stays open.
     */
    private static void closeFileStream(OutputStream out, String filename, Environment env)
    {
        // For "-" the stream is the environment's raw output stream, and closing it would end
        // further output there.
        if (filename.equals("-"))
            return;
        try
        {
            out.close();
        }
        catch (IOException ioe)
        {
            // A close failure is printed rather than thrown, so when this runs from a finally
            // block it does not replace an exception already on its way out.
            env.outputln("AnimationExpression: IOException when closing file:\n  " + ioe);
        }
    }

    /**
     * Writes a GIF animation containing the child frames.
     */
    public void writeGIF(OutputStream out, int width, int height, 
                         Unit insets, Environment env) 
        throws NotSupportedException, CalriraSecurityException
    {
        // The frame count is read once before encoding starts.
        int nFrames = getChildCount();
        // Insets are null when called from the three-argument write or toBase64. Only the
        // four-argument write supplies them.
        AnimatedGIFEncoder age = new AnimatedGIFEncoder(width, height, insets);
                            
        // The encoder is started on the stream before the delay is set or any frame is added.
        age.start(out);
        
        // The delay is handed to the encoder once, before the first frame.
        age.setDelay(delay);
        
        try
        {
            for (int i=0; i<nFrames; i++)
            {
                try
                {
                    GraphicsExpression ge;
                    // The cast relies on appendChild admitting only GraphicsExpression children.
                    ge = (GraphicsExpression) this.getChild(i);
                    age.addFrame(ge, env);
                }
                catch (InvalidChildException ice)
                {
                    // Unexpected
                    env.outputln("AnimationExpression: Unexpected InvalidChildException:\n  " + ice);
                    // The break stops adding frames, but the finally block still finishes the
                    // encoder, so the output ends after the frames already written.
                    break;
                }
            }
        }
        finally
        {
            // Finish runs even if addFrame throws. The stream is not closed here: write closes its
            // file through closeFileStream, and toBase64's byte buffer needs no closing.
            age.finish();
        }
    }
    
    
    /** 
    * A function source containing functions defined on this expression.
    */
   private static class AnimationFunctionSource
       extends BasicFunctionSource
   {
       /**
        * Registers every script method by name in the constructor. "write" is registered twice,
        * once taking three arguments and once taking four.
        */
       private AnimationFunctionSource()
       {
         super("AnimationExpression");

         addFunctionDefinition("add",
                new SingleArgMethod<AnimationExpression>(false)
                {
                  /**
                   * Append a child to this animation
                   * @throws InvalidArgumentException if the expression is not
                   * a GraphicsExpression
                   */
                  protected Expression doMethod(
                                    Environment env,
                                    AnimationExpression ex,
                                    Expression child
                    ) throws EvaluationException
                  {
                     // Checking the type first turns a bad argument into a script error;
                     // appendChild alone would only print to standard error.
                     if (!(child instanceof GraphicsExpression))
                         throw new InvalidArgumentException("Animation.add:  Argument must be a GraphicsExpression.",
                                                            this);
                    
                     // appendChild returns nothing, so a child count unchanged after the call is
                     // the only sign that the bounding-box union failed and the child was dropped.
                     int before = ex.getChildCount();
                     ex.appendChild(child);
                     if (ex.getChildCount() == before)
                         throw new InvalidArgumentException("Animation.add:  Child could not be added to the animation.",
                                                            this);
                    
                     // Returns VOID because the animation is changed in place.
                     return VoidExpression.VOID;
                  }
                }
          );
                
          // Called as write[filename, width, height]. The filename "-" sends the GIF to the
          // environment's raw output.
          addFunctionDefinition("write",
                new ThreeArgMethod<AnimationExpression>(false)
                {
                  /** 
                   * Write out the given animation to a file.
                   */
                  protected Expression doMethod(Environment env,
                                                AnimationExpression ex,
                                                Expression a0,
                                                Expression a1,
                                                Expression a2
                  ) throws EvaluationException
                  {
                      // First arg is filename
                      OutputStream out;
                      String filename;
                      
                      // The filename must be a string expression. Other argument types are
                      // rejected before any stream is opened.
                      if (!(a0 instanceof StringExpression))
                      {
                          throw new InvalidArgumentException("Animation.write[filename, width, height]:  First argument must be a filename.",
                                                             this);
                      }

                      filename = ((StringExpression) a0).getString();
                      // "-" picks the output manager's raw stream and skips both the security
                      // check and file creation.
                      if (filename.equals("-"))
                      { 
                          // no security checking for stdout
                          out = env.getOutputManager().getRawOutputStream();
                      }
                      else
                      {
                          File file = new File(filename);
                          // The write is checked with the environment's security helper before
                          // FileOutputStream creates or truncates the file.
                          env.getSecurityHelper().checkWrite(file);
                          try
                          {
                              out = new BufferedOutputStream(new FileOutputStream(file));
                          }
                          catch (FileNotFoundException fnfe)
                          {
                              throw new InvalidArgumentException("Animation.write[filename, width, height]:  File not found:\n  " + fnfe, this);
                          }
                      }

                      // Get width and height
                      int width, height;

                      // The outer try starts as soon as the stream exists, so its finally closes
                      // the file even when width or height turns out not to be an integer.
                      try
                      {
                      
                      try
                      {
                          // Both sizes must be integers, and any other value takes the
                          // NotAnIntegerException path below.
                          width = BuiltinFunctionSource.getIntegerValue(a1);
                          height = BuiltinFunctionSource.getIntegerValue(a2);
                      }
                      catch (NotAnIntegerException nai)
                      {
                          throw new InvalidArgumentException("Animation.write[filename, width, height]:  width and height must be integers.",
                                                             this);
                      }
                      
                      // Insets are null in this form, and the encoder receives the integer width
                      // and height unchanged.
                      ex.writeGIF(out, width, height, null, env);
                      }
                      finally
                      {
                          // For a real file this closes the buffered stream, which flushes the GIF
                          // bytes to disk; for "-" it does nothing.
                          closeFileStream(out, filename, env);
                      }

                      return VoidExpression.VOID;
                  }
                }
          );
                
          // Called as write[filename, width, height, insets]. It follows the three-argument form
          // step by step and adds a fourth argument for insets.
          addFunctionDefinition("write",
                new FourArgMethod<AnimationExpression>(false)
                {
                  /** 
                   * Write out the given animation to a file.
                   */
                  protected Expression doMethod(Environment env,
                                                AnimationExpression ex,
                                                Expression a0,
                                                Expression a1,
                                                Expression a2,
                                                Expression a3
                  ) throws EvaluationException
                  {
                      // First arg is filename
                      OutputStream out;
                      String filename;
                      
                      if (!(a0 instanceof StringExpression))
                      {
                          throw new InvalidArgumentException("Animation.write[filename, width, height, insets]:  First argument must be a filename.",
                                                             this);
                      }

                      filename = ((StringExpression) a0).getString();
                      if (filename.equals("-"))
                      { 
                          // no security checking for stdout
                          out = env.getOutputManager().getRawOutputStream();
                      }
                      else
                      {
                          File file = new File(filename);
                          // The same security check as the three-argument form, done before the
                          // file is opened for writing.
                          env.getSecurityHelper().checkWrite(file);
                          try
                          {
                              out = new BufferedOutputStream(new FileOutputStream(file));
                          }
                          catch (FileNotFoundException fnfe)
                          {
                              throw new InvalidArgumentException("Animation.write[filename, width, height, insets]:  File not found:\n  " + fnfe, this);
                          }
                      }

                      // Get width and height
                      int width, height;

                      // As in the three-argument form, this try lets the finally close the file
                      // when argument parsing or encoding throws.
                      try
                      {
                      
                      try
                      {
                          width = BuiltinFunctionSource.getIntegerValue(a1);
                          height = BuiltinFunctionSource.getIntegerValue(a2);
                      }
                      catch (NotAnIntegerException nai)
                      {
                          throw new InvalidArgumentException("Animation.write[filename, width, height]:  width and height must be integers.",
                                                             this);
                      }
                      
                      // Insets are read only after width and height parse, still inside the try,
                      // so a bad insets value also leads to the file being closed.
                      Unit insets = BuiltinFunctionSource.getUnitValue(a3);
                      
                      ex.writeGIF(out, width, height, insets, env);
                      }
                      finally
                      {
                          // Closes the file stream, or leaves the raw output open when the
                          // filename is "-".
                          closeFileStream(out, filename, env);
                      }

                      return VoidExpression.VOID;
                  }
                }
          );
          
          // Called as toBase64[width, height]. It encodes the animation in memory, with no file
          // and no security check, and returns the GIF as Base64 text.
          addFunctionDefinition("toBase64",
                  new TwoArgMethod<AnimationExpression>(false)
                  {
                    /** 
                     * Write out the given animation as Base64-encoded 
                     * byte stream.
                     */
                    protected Expression doMethod(Environment env,
                                                  AnimationExpression ex,
                                                  Expression a0,
                                                  Expression a1
                    ) throws EvaluationException
                    {
                        OutputStream out;
                        
                        // An in-memory buffer collects the whole GIF, so its size grows with the
                        // number of frames.
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        
                        out = bos;
                        
                        // Get width and height
                        int width, height;
                        
                        try
                        {
                            width = BuiltinFunctionSource.getIntegerValue(a0);
                            height = BuiltinFunctionSource.getIntegerValue(a1);
                        }
                        catch (NotAnIntegerException nai)
                        {
                            throw new InvalidArgumentException("Animation.toBase64[width, height]:  width and height must be integers.",
                                                               this);
                        }
                        
                        // Insets are null, as in the three-argument write.
                        ex.writeGIF(out, width, height, null, env);

                        // Read only after writeGIF returns, by which time the encoder has been
                        // finished.
                        byte[] bytes = bos.toByteArray();
                        String b64;
                        
                        try
                        {
                            // encodeBytes declares UnsupportedEncodingException, which is rethrown
                            // as an argument error.
                            b64 = Base64.encodeBytes(bytes);
                        }
                        catch (UnsupportedEncodingException uee)
                        {
                            throw new InvalidArgumentException("Animation.toBase64:  Unsupported Encoding:\n  " + uee, this);
                        }

                        // The Base64 text is wrapped as a string expression so that scripts can
                        // use it directly.
                        return new BasicStringExpression(b64);
                    }
                  }
            );
       }    
   }


}
