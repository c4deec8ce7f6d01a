/*
 * Holds an ordered, mutable list of drawing instructions that script code builds by calling
 * builtins such as line, color, stroke, font, text, clipRectSize or translate on a graphics value.
 * That list is later drawn, printed, shown in a window or rendered to an image. Each builtin in
 * the nested function source checks its arguments, turns them into units or numbers, builds a
 * child expression and passes it to appendChild. appendChild keeps a transform stack, a clip stack
 * and a running bounding box in step with the children as they arrive. Font and stroke settings
 * are cached on the list, so shapes and text created after a font or stroke call are built with
 * those values. Because draw walks the children in order, a color, stroke, transform or clip child
 * only affects children appended after it, and save and restore markers only line up if they are
 * appended in matching pairs.
 */
package calrira.graphics;

import calrira.errors.ConformanceException;
import calrira.errors.NotAnIntegerException;
import calrira.errors.NotRealException;
import calrira.expr.BasicStringExpression;
import calrira.expr.ContextFrame;
import calrira.expr.Environment;
import calrira.expr.EvaluationConformanceException;
import calrira.expr.EvaluationException;
import calrira.expr.EvaluationNumericException;
import calrira.expr.Expression;
import calrira.expr.CalriraBoolean;
import calrira.expr.GraphicsExpression;
import calrira.expr.InvalidArgumentException;
import calrira.expr.InvalidChildException;
import calrira.expr.NonTerminalExpression;
import calrira.expr.StringExpression;
import calrira.expr.Truth;
import calrira.expr.VoidExpression;
import calrira.function.BasicFunctionSource;
import calrira.function.BuiltinFunctionSource;
import calrira.function.FiveArgMethod;
import calrira.function.FourArgMethod;
import calrira.function.FunctionSource;
import calrira.function.NineArgMethod;
import calrira.function.SevenArgMethod;
import calrira.function.SingleArgMethod;
import calrira.function.SixArgMethod;
import calrira.function.ThreeArgMethod;
import calrira.function.TwoArgMethod;
import calrira.function.ZeroArgMethod;
import calrira.io.Base64;
import calrira.numeric.NumericException;
import calrira.numeric.OverlapException;
import calrira.object.EmptyObjectContextFrame;
import calrira.object.CalriraObject;
import calrira.symbolic.MatchingContext;
import calrira.units.DimensionlessUnit;
import calrira.units.Unit;
import calrira.units.UnitMath;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;

/**
 * Plays several roles at once. getDrawable returns the list itself, so the list can be added as a
 * child of another list and drawn through its own draw method. evaluate also returns the list
 * itself, so builtin calls made through getFunctionSource change this same object in place. The
 * DeferredDrawable role lets an enclosing list push a stroke width down into it.
 */
public class GraphicsExpressionList extends NonTerminalExpression implements Drawable, GraphicsExpression, CalriraObject, DeferredDrawable {
   /**
    * Used by isA and getExpressionType, and passed to the function source's super constructor, so
    * it is also the name the builtins are registered under.
    */
   public static final String TYPE = "GraphicsExpressionList";

   /** An singleton instance of GraphicsFunctionSource, which
       provides access to all the builtin methods and functions
   available for drawing. ***/
   private static GraphicsFunctionSource methods = new GraphicsFunctionSource();

   /** Caches the name of the font passed to the last "font[]" call,
       so it can be passed on to the following "text[]" calls. ***/
   private String lastFontName=null;

   /** Caches the height of the font passed to the last "font[]" call,
       so it can be passed on to the following "text[]" calls. ***/
   private Unit lastFontHeight=null;

   /** Caches the width passed to the last "stroke[]" call,
       so it can be passed on to the following drawing calls. ***/
   private Unit lastStrokeWidth=null;

   /** The context frame cached here... Evaluating this GraphicsExpressionList
       always returns this. ***/
   private EmptyObjectContextFrame contextFrame = null;

   /** The bounding box that constrains everything in the graphics list.
       This is the union of the children's bounding boxes, intersected with
       the clip stack, and does not take into account any stroke sizes. ***/
   private BoundingBox bbox = null;
   
   /**
    * Environment given at construction. appendChild writes its transform and clip error messages
    * through it, and both stacks are built with it. The builtins do not use this field; they use
    * the env parameter they receive on each call.
    */
   private Environment env;
   
   /** Coordinate transform stack     **/
   private CoordinateTransformerStack transformStack;
   
   /** Clip stack     **/
   private ClipStack clipStack;

   /**
    * Starts with empty transform and clip stacks, a null bounding box and null font and stroke
    * caches. A text call made before any font call therefore passes a null height and a null name
    * to DrawTextExpression, and a shape made before any stroke call gets a null stroke width.
    */
   public GraphicsExpressionList(Environment env) {
      super(0);
      this.env = env;
      transformStack = new CoordinateTransformerStack(env);
      clipStack = new ClipStack(env);
   }

   /**
    * Checks each new child in a fixed order: transform, clip, save markers, restore markers, then
    * the general graphics case that grows the bounding box. A transform or clip that succeeds
    * returns early, so it never enlarges bbox. Save and restore markers only adjust the stacks,
    * then continue to the last branch, which stores them only if they are GraphicsExpressions.
    * Failures are printed rather than thrown, so the builtins calling this method never see an
    * exception from it, and a rejected child is simply not added.
    */
   public void appendChild(Expression e) {
      // XXX These checks are not yet perfect.  If we add components after a
      // push event, they may have a later bounding box and it won't
      // be incorporated into the overall bounding box, as these checks
      // are done only on the known bounding boxes at the time 'e' is
      // added to the list and no changes to those are watched.  At worst,
      // things may be drawn, but they will be clipped more than necessary.

      //***********  Handle transform changes.  Save current state.
      if(e instanceof TransformGraphicsExpression) {
         // Reaching this cast means the child is a transform change. Its matrix is combined with
         // the running one rather than replacing it.
         TransformGraphicsExpression te = (TransformGraphicsExpression) e;
         try {
            // The top element can be null. The null check below treats that as "no transform yet",
            // so the first transform is pushed as it stands.
            CoordinateTransformer topt = transformStack.getTopElement();
            CoordinateTransformer newt = te.getCoordinateTransformer();

            // Composes the current top with the new transform, in that order. The stack top then
            // always holds the product of every active transform, and later children can be mapped
            // into user coordinates with that single matrix.
            if(topt != null) {
               newt = topt.multiply(newt);
            }
            
            // The child is appended only after multiply has succeeded. If the multiplication
            // throws, nothing is appended or pushed, and control falls through to the later checks
            // in this method.
            super.appendChild(e);

            // The combined transform is pushed after the child is stored. A later restoreTransform
            // or restore pops back to whatever top was saved before this push.
            transformStack.push(newt);
            return;
         } catch (ConformanceException ce) {
            // Transform errors go to the environment's output. Because there is no return here,
            // the child then continues through the clip, marker and graphics branches below.
            env.outputln("ConformanceException when pushing transformation: " +
                  env.format(e));
         } catch (NumericException ne) {
            env.outputln("NumericException when pushing transformation: " +
                  env.format(e));
         }
      }

      //**************  Handle a clipping change
      if(e instanceof ClipExpression) {
         // A clip narrows the region where later children can appear. Its box is taken in the clip
         // expression's own coordinates and must be mapped before it is compared with anything
         // stored on the stack.
         try {
            ClipExpression ce = (ClipExpression) e;
            // This local box shadows the bbox field on purpose. Only the clip stack is updated
            // here; the list's overall bounding box is left unchanged by a clip.
            BoundingBox bbox = ce.getBoundingBox();

            //*** Transform the bounding box by the top of the transformation
            //*** stack.
            bbox = bbox.transform(transformStack.getTopElement());
            
            // If the stack is not empty, intersect with the top
            // of the clipStack
            if (!clipStack.isEmpty()) {
               // Intersecting with the enclosing clip means a nested clip can never be larger than
               // the one around it. Example: outer clip x 0..10, new clip x 5..15; the box pushed
               // is x 5..10. Any OverlapException raised here is caught below and reported.
               bbox = BoundingBox.intersection(clipStack.getTopElement(), bbox);
            }

            // Pushed before the child is appended, so the clip is already active when the next
            // child's bounding box is computed. The early return keeps the clip's own shape out of
            // the overall bounding box.
            clipStack.push(bbox);
            super.appendChild(e);
            return;
         } catch (ConformanceException ce) {
            // As with transforms, clip errors are printed and the child then falls through to the
            // later checks in this method.
            env.outputln("ConformanceException when adding clipping boundary: " +
                  env.format(e));
         } catch (OverlapException oe) {
            env.outputln("OverlapException when adding clipping boundary: " +
                  env.format(e));
         } catch (NumericException ne) {
            env.outputln("NumericException when adding clipping boundary: " +
                  env.format(e));
         }
      }
      
      //****************  Push states
      if (e instanceof SaveTransformExpression ||
          e instanceof SaveStateExpression) {
         // A SaveStateExpression saves both stacks, a SaveTransformExpression only the transform
         // stack. The marker is not returned from here, so it still reaches the graphics branch
         // below.
         transformStack.save();
      }
      if (e instanceof SaveClipExpression ||
          e instanceof SaveStateExpression) {
         // Saves the clip stack, so clips added after this point can be discarded by a matching
         // restoreClip or restore marker.
         clipStack.save();
      }              
      
      //*****************  Pop states
      if (e instanceof RestoreClipExpression ||
          e instanceof RestoreStateExpression) {
         // Undoes every clip pushed since the matching save. Pairing is by count: each restore
         // goes back to the most recent save still open on that stack.
         clipStack.restore();
      }              
      if (e instanceof RestoreTransformExpression ||
          e instanceof RestoreStateExpression) {
         // Undoes every transform pushed since the matching save, so children appended later are
         // mapped with the transform that was active before the bracket opened.
         transformStack.restore();
      }
      
      //****************  Handle things that can affect the size
      if(e instanceof GraphicsExpression) {
         // Only graphics children are stored by this branch. Its bounding box, after transform and
         // clip, is folded into the list's running box.
         GraphicsExpression ge = (GraphicsExpression) e;

         // For a nested GraphicsExpressionList this returns the nested list itself, whose box is
         // the union its own appendChild already built up.
         Drawable eBbox = ge.getDrawable();

         try {
            // The box is in the child's native coordinates and may be null, for example for text
            // whose size depends on the output device. A null box skips both the transform and the
            // clip step.
            BoundingBox b = eBbox.getBoundingBox();

            // Transform the bounding box, if possible.  The drawable gives a
            // bounding box in its native coordinates.  The native coordinates
            // have to be transformed into the user coordinate system using 
            // the topmost element of the transform stack.
            if (b!=null) {
               // Maps the native box through the current composite transform, so a box at 0..1
               // under a scale of 2 becomes 0..2 in user coordinates.
               b = b.transform(transformStack.getTopElement());
            }
            

            // If the clipping boundary exists, intersect the current
            // drawable boundary with it
            if (b != null && !clipStack.isEmpty()) {
               // Keeps only the part of the child that lies inside the active clip, so content
               // that is clipped away does not enlarge the list's box.
               b = BoundingBox.intersection(clipStack.getTopElement(), b);
            }


            // Grow the bounding box to reflect the maximum size
            // TODO  Account for stroke thickness after full transform 
            // (including nested)
            if (bbox == null) {
               // The first known box becomes the running box outright. Until then bbox stays null,
               // which is what getBoundingBox reports for a list with no known boxes.
               bbox = b;
            } else {
               // Grows the running box to cover the new one. Example: running box x 0..2, y 0..2
               // and new box x 1..5, y -1..1 give x 0..5, y -1..2.
               bbox = BoundingBox.union(bbox, b);
            }
            
            // The child is stored only after the box step has finished. Any exception above leaves
            // both the box and the children unchanged.
            super.appendChild(e);
            return;
         } catch (ConformanceException ce) {
            // These errors go to System.err rather than the environment output used by the
            // transform and clip branches.
            System.err.println("GraphicsExpressionList.appendChild:  " + ce);
         } catch (NumericException ne) {
            System.err.println("GraphicsExpressionList.appendChild:  " + ne);
         } catch (OverlapException oe) {
            System.err.println("GraphicsExpressionList.appendChild:  " + oe);
         }
      } else {
         // A child that is not a GraphicsExpression is refused here and not stored.
         System.err.println("GraphicsExpressionList:  not a GraphicsExpression!");
      }
      // Printed after every path above that did not return, including the transform and clip
      // failures that fell through.
      System.err.println("GraphicsExpressionList:  appendChild error.");
   }

   /**
    * Draws children strictly in list order onto the same view. Children that are not
    * GraphicsExpressions are skipped. Children placed by backgroundColor through insertBefore or
    * replaceChild are drawn by this loop like any other child.
    */
   public void draw(GraphicsView g) {
      // The count is read once before the loop, so the loop covers the children present when
      // drawing starts.
      int max = this.getChildCount();

      try {
         for(int i=0; i < max; i++) {
            Expression e = getChild(i);
            if(e instanceof GraphicsExpression) {
               GraphicsExpression ge = (GraphicsExpression) e;
               // A nested list's drawable is the list itself, so this recurses into its children
               // in their own order.
               ge.getDrawable().draw(g);
            }
         }
      } catch (InvalidChildException e) {
         // A failing child ends the whole loop, so later children are not drawn. The message goes
         // to System.out.
         System.out.println("GraphicsExpressionList: Unexpected InvalidChildException");
      }
   }

   /**
    * Since the size of the graphical items are specified with
    * dimensioned units, we attempt to compute the total bounding box
    * of all the elements whenever they are added.  However, we may
    * have added components that do not know their maximum extents until
    * the drawing completes (such as text, which may change size when
    * printed to different graphics devices.)  This method returns the
    * union of all known bounding boxes.  This does NOT account for 
    * thickness of line strokes, as this width specification is in dimensionless
    * device-dependent units (and can't be accounted for until the drawing
    * device is known.)  If no items have a known bounding box, this will
    * return null.
    * @return The union of all bounding boxes for the items in this and child
    * lists or null if no bounding boxes are known.
    */
   public BoundingBox getBoundingBox() {
      // The value is cached, not recomputed on each call, so it reflects only the boxes known at
      // the moment each child was appended. The writeFormat, write and writeTransparent builtins
      // pass it to ImageFileArguments, and toImage reads the same value through getDrawable().
      return bbox;
   }

   public Drawable getDrawable() {
      // Returning the list itself lets draw and getBoundingBox serve as the drawable whenever this
      // list is printed, shown, written or nested in another list.
      return this;
   }

   public boolean isConstant() {
      // A graphics list is changed in place by its builtins, so it is reported as not constant.
      return false;
   }


   public Expression evaluate(Environment env) {
      // Evaluating yields the same object, not a copy. Two names bound to one graphics value
      // therefore see each other's drawing calls.
      return this;
   }

   /**
    * Identity is a quick match. Otherwise another list matches only if their children compare
    * equal; caches, stacks and the stored bounding box play no part in the comparison.
    */
   public boolean structureEquals(Expression e, MatchingContext mc,
   Environment env, boolean requireStrictlyIdenticalTypes) {
      if(e == this)
         return true;

      if(e instanceof GraphicsExpressionList)
         return childrenEqual(e, mc, env, requireStrictlyIdenticalTypes);

      return false;
   }

   public String getExpressionType() {
      return TYPE;
   }

   /**
    * Built lazily, once per list, and reused. The env argument is not used.
    */
   public ContextFrame getContextFrame(Environment env) {
      if(contextFrame == null)
         contextFrame = new EmptyObjectContextFrame(this);

      return contextFrame;
   }

   /**
    * @return the function source for builtin functions on the Graphics object.
    */
   public FunctionSource getFunctionSource(Environment env) {
      // Every list returns the same static function source, so the builtin definitions are built
      // once and shared. The env argument is not used.
      return methods;
   }

   /**
    * Answers true for the script-level name "graphics" and for TYPE. The comparisons are exact and
    * case-sensitive.
    */
   public boolean isA(String type) {
      if(type.equals("graphics"))
         return true;

      return GraphicsExpressionList.TYPE.equals(type);
   }
   
   /**
    * This is a hidden method called internally by the graphics system.
    * It informs the Drawable contained by this object that its stroke
    * width should be set to this value.  Any StrokeChangeExpressions
    * contained within this list should shadow this value.
    */
   public void setStrokeWidth(Unit width) {
      // Example: children [rectangle, nested list, stroke change, ellipse] with width w. The
      // rectangle and nested list get w if they are DeferredDrawables, and the nested list applies
      // the same rule to its own children. The ellipse keeps whatever width it was built with.
      int max = this.getChildCount();
      
      try {
         for(int i=0; i < max; i++) {
            Expression e = getChild(i);
            // Stops at the first stroke change, so children after it are left with the widths set
            // by that change.
            if ((e instanceof StrokeChangeExpression)) {
               // If we hit a stroke change, we will implicitly assume that
               // all the following items have their stroke widths set there.
               // Implicitly break out of this function.
               break;
            } else if (e instanceof DeferredDrawable) {
               ((DeferredDrawable) e).setStrokeWidth(width);
            }
         }
      } catch (InvalidChildException e) {
         // If a child cannot be read, the loop ends and only the children before it have received
         // the width.
         System.err.println("GraphicsExpressionList:  unexpected InvalidChildException");
      }
   }
   
   
   // Constructs a color with an alpha component.
   public static CalriraColor constructColorFromExpressions(Environment env, 
         Expression redExpr, Expression greenExpr,
         Expression blueExpr, Expression alphaExpr)
                             throws InvalidArgumentException {
      // Reads four components and accepts them only if each lies in 0.0 to 1.0 inclusive. Example:
      // (0.2, 0.4, 0.6, 1.5) is rejected because of alpha.
      try {
         // If any component is not a real number, the NotRealException is swallowed below. The
         // caller then gets the same range error as for an out-of-range value.
         double red = BuiltinFunctionSource.getDoubleValue(redExpr);
         double green = BuiltinFunctionSource.getDoubleValue(greenExpr);
         double blue = BuiltinFunctionSource.getDoubleValue(blueExpr);
         double alpha = BuiltinFunctionSource.getDoubleValue(alphaExpr);
         
         // Bounds are inclusive, so 0.0 and 1.0 are accepted. A NaN fails every comparison and is
         // rejected.
         if((red >= 0.0) && (red <= 1.0) && (green >= 0.0) && (green<=1.0) &&
            (blue >= 0.0) && (blue<=1.0) && (alpha>=0.0) && (alpha<=1.0)) {
           return new BasicCalriraColor(red, green, blue, alpha);
         }
      } catch (NotRealException nre) {
         // do nothing
      }
   
      // The error always points at the red expression, whichever component was bad.
      throw new InvalidArgumentException("graphics.color:  Invalid color.  " +
            "Value must be between 0.0 and 1.0 inclusive.", redExpr);
   }

   /**
    * Same as the four-component form but without alpha. The color is built with the three-argument
    * BasicCalriraColor constructor.
    */
   public static CalriraColor constructColorFromExpressions(Environment env, 
         Expression redExpr, Expression greenExpr, Expression blueExpr)
                             throws InvalidArgumentException {
      // Any non-real component abandons the try block and ends in the shared range error below.
      try {
         double red = BuiltinFunctionSource.getDoubleValue(redExpr);
         double green = BuiltinFunctionSource.getDoubleValue(greenExpr);
         double blue = BuiltinFunctionSource.getDoubleValue(blueExpr);
         
         if((red >= 0.0) && (red <= 1.0) && (green >= 0.0) && (green<=1.0) &&
            (blue >= 0.0) && (blue<=1.0)) {
           return new BasicCalriraColor(red, green, blue);
         }
      } catch (NotRealException nre) {
         // do nothing
      }

      // Reached for an out-of-range component and for a non-real one alike; the red expression is
      // named in both cases.
      throw new InvalidArgumentException("graphics.color:  Invalid color.  " +
            "Value must be between 0.0 and 1.0 inclusive.", redExpr);
   }


   /** This is the singleton function source.  This is an inner class to
       prevent anybody else from instantiating it. ***/
   private static class GraphicsFunctionSource extends BasicFunctionSource {

      /**
       * Private, so only the static field of the outer class creates it. It registers every
       * builtin against TYPE. Names such as color, text, show, print, draw, rotate and scale are
       * registered more than once, each time with a method object taking a different number of
       * arguments. Each doMethod receives the target list as l or g and usually returns VOID after
       * appending a child.
       */
      private GraphicsFunctionSource() {
         super(GraphicsExpressionList.TYPE);

         // line[x1, y1, x2, y2] draws a segment. All four arguments must be units.
         addFunctionDefinition("line", new FourArgMethod<GraphicsExpressionList>(false) {
            protected Expression doMethod(Environment env, GraphicsExpressionList l, Expression p1, Expression p2,
                                          Expression p3, Expression p4)
               throws EvaluationException {
               try {
                  // The stroke width in force now is fixed into the line when it is built, so a
                  // later stroke call does not change this line.
                  LineExpression le = new LineExpression(
                     BuiltinFunctionSource.getUnitValue(p1), BuiltinFunctionSource.getUnitValue(p2),
                     BuiltinFunctionSource.getUnitValue(p3), BuiltinFunctionSource.getUnitValue(p4),
                     l.lastStrokeWidth);

                  l.appendChild(le);
               } catch (ConformanceException ce) {
                  // Conformance problems keep their cause and this method for context. Numeric and
                  // overlap problems become argument errors that carry only the exception text.
                  throw new EvaluationConformanceException("graphics.line: Conformance Exception",
                     ce, this, env);
               } catch (NumericException ne) {
                  throw new InvalidArgumentException(ne.toString(), this);
               } catch (OverlapException oe) {
                  throw new InvalidArgumentException(oe.toString(), this);
               }

               // Returns VOID, so a line call yields no useful value to script code.
               return VoidExpression.VOID;
            }
         });

         // color[c] accepts a ColorChangeExpression that already exists, such as the value
         // returned by color[r, g, b]. It appends it and returns it.
         addFunctionDefinition("color", new SingleArgMethod<GraphicsExpressionList>(false) {
            protected Expression doMethod(Environment env, GraphicsExpressionList l, Expression e) 
                 throws EvaluationException {
               // Rejects anything that is not already a color change, before the list is touched.
               if (!(e instanceof ColorChangeExpression)) {
                  throw new InvalidArgumentException("graphics.color:  " +
                          "Argument to color[x] must be a ColorChangeExpression.", this);
               }
               
               // The same object is appended and returned, so one color value can be reused across
               // several lists.
               l.appendChild(e);
               return e;
            }
         });

         // color[r, g, b] builds an opaque color change and appends it. It returns the change so
         // script code can keep it and pass it to color[c] or backgroundColor[c] later.
         addFunctionDefinition("color", new ThreeArgMethod<GraphicsExpressionList>(false) {
            protected Expression doMethod(Environment env, GraphicsExpressionList l, Expression p1,
             Expression p2, Expression p3) 
            throws EvaluationException {
               // Component checking happens in constructColorFromExpressions, so out-of-range and
               // non-real values are both rejected there.
               try {
                  ColorChangeExpression cce =
                     ColorChangeExpression.construct(constructColorFromExpressions(env, p1, p2, p3));
                  l.appendChild(cce);
                  return cce;
               } catch (InvalidArgumentException iae) {
                  // Rethrown so the error points at this method rather than at the red argument
                  // named by the helper.
                  throw new InvalidArgumentException("graphics.color:  Invalid color.  " +
                     "Value must be between 0.0 and 1.0 inclusive.", this);
               }
         }});

         // color[r, g, b, a] is the same as the three-argument form but includes an alpha
         // component, also limited to 0.0 to 1.0.
         addFunctionDefinition("color", new FourArgMethod<GraphicsExpressionList>(false) {
            protected Expression doMethod(Environment env, GraphicsExpressionList l, Expression p1,
             Expression p2, Expression p3, Expression p4) 
             throws EvaluationException {
               try {
                  ColorChangeExpression cce =
                     ColorChangeExpression.construct(constructColorFromExpressions(env, p1, p2, p3, p4));
                  l.appendChild(cce);
                  return cce;
               } catch (InvalidArgumentException iae) {
                  // Same rewording as the three-argument form: the error names this method.
                  throw new InvalidArgumentException("graphics.color:  Invalid color.  " +
                        "Value must be between 0.0 and 1.0 inclusive.", this);
            }
         }});


         // fillRectSize passes p1 to p4 straight to RectangleExpression, in the order the Sides
         // and Center variants use for left, bottom, width and height. The true flag asks for a
         // filled shape.
         addFunctionDefinition("fillRectSize", new FourArgMethod<GraphicsExpressionList>(false) {
            protected Expression doMethod(Environment env, GraphicsExpressionList l, Expression p1, Expression p2,
                                          Expression p3, Expression p4) 
                                          throws EvaluationException {
               try {
                  // Each argument is read as a unit inline. The first bad unit stops the call
                  // before anything is appended.
                  l.appendChild(new RectangleExpression(
                     BuiltinFunctionSource.getUnitValue(p1), BuiltinFunctionSource.getUnitValue(p2),
                     BuiltinFunctionSource.getUnitValue(p3), BuiltinFunctionSource.getUnitValue(p4),
                     true, l.lastStrokeWidth));
               } catch (ConformanceException ce) {
                  throw new EvaluationConformanceException("graphics.fillRectSize: Conformance Exception",
                     ce, this, env);
               } catch (NumericException ne) {
                  throw new InvalidArgumentException(ne.toString(), this);
               } catch (OverlapException oe) {
                  throw new InvalidArgumentException(oe.toString(), this);
               }

               return VoidExpression.VOID;
            }
         });

         // fillRectSides takes left, bottom, right, top. The reads below are in a different order
         // from the parameters, so p3 is right and p2 is bottom.
         addFunctionDefinition("fillRectSides", new FourArgMethod<GraphicsExpressionList>(false) {
            protected Expression doMethod(Environment env, GraphicsExpressionList l, Expression p1, Expression p2,
                                          Expression p3, Expression p4) 
                                             throws EvaluationException {
               try {
                  Unit left = BuiltinFunctionSource.getUnitValue(p1);
                  Unit right = BuiltinFunctionSource.getUnitValue(p3);
                  Unit bottom = BuiltinFunctionSource.getUnitValue(p2);
                  Unit top = BuiltinFunctionSource.getUnitValue(p4);

                  // Example: left 1, bottom 2, right 4, top 7 give width 4 - 1 = 3 and height 7 -
                  // 2 = 5. Reversed sides give negative extents, which are not checked here.
                  Unit xWidth = UnitMath.subtract(right,left);
                  Unit yWidth = UnitMath.subtract(top,bottom);
                  // The rectangle is anchored at the left and bottom values, with the widths just
                  // computed.
                  l.appendChild(new RectangleExpression(left,bottom,xWidth, yWidth,
                     true, l.lastStrokeWidth));
               } catch (ConformanceException ce) {
                  throw new EvaluationConformanceException("graphics.fillRectSides: Conformance Exception",
                     ce, this, env);
               } catch (NumericException ne) {
                  throw new InvalidArgumentException(ne.toString(), this);
               } catch (OverlapException oe) {
                  throw new InvalidArgumentException(oe.toString(), this);
               }

               return VoidExpression.VOID;
            }
         });

         // fillRectCenter takes a center point and a size and turns them into the left-bottom
         // corner that RectangleExpression expects.
         addFunctionDefinition("fillRectCenter", new FourArgMethod<GraphicsExpressionList>(false) {
            protected Expression doMethod(Environment env, GraphicsExpressionList l, Expression p1, Expression p2,
                                          Expression p3, Expression p4) 
                                             throws EvaluationException {
               try {
                  Unit cx = BuiltinFunctionSource.getUnitValue(p1);
                  Unit cy = BuiltinFunctionSource.getUnitValue(p2);
                  Unit width = BuiltinFunctionSource.getUnitValue(p3);
                  Unit height = BuiltinFunctionSource.getUnitValue(p4);

                  // Example: center x 5 and width 4 give halfwidth 2 and left 5 - 2 = 3. In the
                  // same way, center y 1 and height 6 give bottom -2.
                  Unit halfwidth = UnitMath.halve(width);
                  Unit halfheight = UnitMath.halve(height);
                  Unit left = UnitMath.subtract(cx,halfwidth);
                  Unit bottom = UnitMath.subtract(cy,halfheight);
                  
                  // Uses the full width and height, not the halves, together with the corner just
                  // computed.
                  l.appendChild(new RectangleExpression(left,bottom,width, height,
                     true, l.lastStrokeWidth));
               } catch (ConformanceException ce) {
                  throw new EvaluationConformanceException("graphics.fillRectCenter: Conformance Exception",
                     ce, this, env);
               } catch (NumericException ne) {
                  throw new InvalidArgumentException(ne.toString(), this);
               } catch (OverlapException oe) {
                  throw new InvalidArgumentException(oe.toString(), this);
               }

               return VoidExpression.VOID;
            }
         });



         // clipRectSize wraps a filled rectangle in a ClipExpression. appendChild then maps the
         // rectangle's box through the current transform, intersects it with any enclosing clip
         // and pushes the result.
         addFunctionDefinition("clipRectSize", new FourArgMethod<GraphicsExpressionList>(false) {
            protected Expression doMethod(Environment env, GraphicsExpressionList l, Expression p1, Expression p2,
                                          Expression p3, Expression p4)
               throws EvaluationException {
               try {
                  // The cached stroke width is passed into the clip rectangle as it is for drawn
                  // rectangles.
                  l.appendChild(new ClipExpression(
                     new RectangleExpression(
                        BuiltinFunctionSource.getUnitValue(p1), BuiltinFunctionSource.getUnitValue(p2),
                        BuiltinFunctionSource.getUnitValue(p3), BuiltinFunctionSource.getUnitValue(p4),
                        true, l.lastStrokeWidth)));
               } catch (ConformanceException ce) {
                  throw new EvaluationConformanceException("graphics.clipRectSize: Conformance Exception",
                     ce, this, env);
               } catch (NumericException ne) {
                  throw new InvalidArgumentException(ne.toString(), this);
               } catch (OverlapException oe) {
                  throw new InvalidArgumentException(oe.toString(), this);
               }

               return VoidExpression.VOID;
            }
         });

         // clipRectSides uses the same left, bottom, right, top arithmetic as fillRectSides before
         // wrapping the rectangle in a clip.
         addFunctionDefinition("clipRectSides", new FourArgMethod<GraphicsExpressionList>(false) {
            protected Expression doMethod(Environment env, GraphicsExpressionList l, Expression p1, Expression p2,
                                          Expression p3, Expression p4) 
                                             throws EvaluationException {
               try {
                  Unit left = BuiltinFunctionSource.getUnitValue(p1);
                  Unit right = BuiltinFunctionSource.getUnitValue(p3);
                  Unit bottom = BuiltinFunctionSource.getUnitValue(p2);
                  Unit top = BuiltinFunctionSource.getUnitValue(p4);

                  Unit xWidth = UnitMath.subtract(right,left);
                  Unit yWidth = UnitMath.subtract(top,bottom);
                  // The clip takes effect for children appended after this one, until a
                  // restoreClip or restore marker undoes it.
                  l.appendChild(new ClipExpression(
                     new RectangleExpression(left,bottom,xWidth, yWidth,
                        true, l.lastStrokeWidth)));
               } catch (ConformanceException ce) {
                  throw new EvaluationConformanceException("graphics.clipRectSides: Conformance Exception",
                     ce, this, env);
               } catch (NumericException ne) {
                  throw new InvalidArgumentException(ne.toString(), this);
               } catch (OverlapException oe) {
                  throw new InvalidArgumentException(oe.toString(), this);
               }

               return VoidExpression.VOID;
            }
         });


         // clipRectCenter uses the same center-to-corner arithmetic as fillRectCenter, then clips
         // to the resulting rectangle.
         addFunctionDefinition("clipRectCenter", new FourArgMethod<GraphicsExpressionList>(false) {
            protected Expression doMethod(Environment env, GraphicsExpressionList l, Expression p1, Expression p2,
                                          Expression p3, Expression p4) 
                                             throws EvaluationException {
               try {
                  Unit cx = BuiltinFunctionSource.getUnitValue(p1);
                  Unit cy = BuiltinFunctionSource.getUnitValue(p2);
                  Unit width = BuiltinFunctionSource.getUnitValue(p3);
                  Unit height = BuiltinFunctionSource.getUnitValue(p4);

                  Unit halfwidth = UnitMath.halve(width);
                  Unit halfheight = UnitMath.halve(height);
                  Unit left = UnitMath.subtract(cx,halfwidth);
                  Unit bottom = UnitMath.subtract(cy,halfheight);
                  
                  // Shrinks, and never enlarges, the active clip region, because appendChild
                  // intersects it with the top of the clip stack.
                  l.appendChild(new ClipExpression(
                     new RectangleExpression(left,bottom,width, height,
                        true, l.lastStrokeWidth)));
               } catch (ConformanceException ce) {
                  throw new EvaluationConformanceException("graphics.clipRectCenter: Conformance Exception",
                     ce, this, env);
               } catch (NumericException ne) {
                  throw new InvalidArgumentException(ne.toString(), this);
               } catch (OverlapException oe) {
                  throw new InvalidArgumentException(oe.toString(), this);
               }

               return VoidExpression.VOID;
            }
         });

         // fillEllipseSize passes p1 to p4 to EllipseExpression in the same slots as the rectangle
         // form. Unlike RectangleExpression, it also receives the environment.
         addFunctionDefinition("fillEllipseSize", new FourArgMethod<GraphicsExpressionList>(false) {
            protected Expression doMethod(Environment env, GraphicsExpressionList l, Expression p1, Expression p2,
                                          Expression p3, Expression p4) 
                                          throws EvaluationException {
               try {
                  l.appendChild(new EllipseExpression(
                     BuiltinFunctionSource.getUnitValue(p1), BuiltinFunctionSource.getUnitValue(p2),
                     BuiltinFunctionSource.getUnitValue(p3), BuiltinFunctionSource.getUnitValue(p4),
                     true, l.lastStrokeWidth, env));
               } catch (ConformanceException ce) {
                  throw new EvaluationConformanceException("graphics.fillEllipseSize: Conformance Exception", ce,
                     this, env);
               } catch (NumericException ne) {
                  throw new InvalidArgumentException(ne.toString(), this);
               } catch (OverlapException oe) {
                  throw new InvalidArgumentException(oe.toString(), this);
               }

               return VoidExpression.VOID;
            }
         });

         // fillEllipseSides turns left, bottom, right, top into a corner and extents, exactly as
         // fillRectSides does.
         addFunctionDefinition("fillEllipseSides", new FourArgMethod<GraphicsExpressionList>(false) {
            protected Expression doMethod(Environment env, GraphicsExpressionList l, Expression p1, Expression p2,
                                          Expression p3, Expression p4) 
                                             throws EvaluationException {
               try {
                  Unit left = BuiltinFunctionSource.getUnitValue(p1);
                  Unit right = BuiltinFunctionSource.getUnitValue(p3);
                  Unit bottom = BuiltinFunctionSource.getUnitValue(p2);
                  Unit top = BuiltinFunctionSource.getUnitValue(p4);

                  Unit xWidth = UnitMath.subtract(right,left);
                  Unit yWidth = UnitMath.subtract(top,bottom);
                  // Example: sides 0, 0, 4, 2 give an ellipse anchored at (0, 0) with extents 4 by
                  // 2.
                  l.appendChild(new EllipseExpression(left,bottom, xWidth, yWidth, true, l.lastStrokeWidth, env));
               } catch (ConformanceException ce) {
                  throw new EvaluationConformanceException("graphics.fillEllipseSides: Conformance Exception",
                     ce, this, env);
               } catch (NumericException ne) {
                  throw new InvalidArgumentException(ne.toString(), this);
               } catch (OverlapException oe) {
                  throw new InvalidArgumentException(oe.toString(), this);
               }

               return VoidExpression.VOID;
            }
         });

         // fillEllipseCenter turns a center and a size into the corner that EllipseExpression
         // takes.
         addFunctionDefinition("fillEllipseCenter", new FourArgMethod<GraphicsExpressionList>(false) {
            protected Expression doMethod(Environment env, GraphicsExpressionList l, Expression p1, Expression p2,
                                          Expression p3, Expression p4) 
                                             throws EvaluationException  {
               try {
                  Unit cx = BuiltinFunctionSource.getUnitValue(p1);
                  Unit cy = BuiltinFunctionSource.getUnitValue(p2);
                  Unit width = BuiltinFunctionSource.getUnitValue(p3);
                  Unit height = BuiltinFunctionSource.getUnitValue(p4);

                  Unit halfwidth = UnitMath.halve(width);
                  Unit halfheight = UnitMath.halve(height);
                  Unit left = UnitMath.subtract(cx,halfwidth);
                  Unit bottom = UnitMath.subtract(cy,halfheight);

                  // Example: center (3, 3) and size 2 by 4 give left 2 and bottom 1.
                  l.appendChild(new EllipseExpression(left,bottom, width, height, true, l.lastStrokeWidth, env));
               } catch (ConformanceException ce) {
                  throw new EvaluationConformanceException("graphics.fillEllipseCenter: Conformance Exception",
                     ce, this, env);
               } catch (NumericException ne) {
                  throw new InvalidArgumentException(ne.toString(), this);
               } catch (OverlapException oe) {
                  throw new InvalidArgumentException(oe.toString(), this);
               }

               return VoidExpression.VOID;
            }
         });




         // clipEllipseSize wraps a filled ellipse in a clip. For the list's own bounding box,
         // appendChild works only with the ellipse's bounding box, which is a rectangle.
         addFunctionDefinition("clipEllipseSize", new FourArgMethod<GraphicsExpressionList>(false) {
            protected Expression doMethod(Environment env, GraphicsExpressionList l, Expression p1, Expression p2,
                                          Expression p3, Expression p4) 
                                          throws EvaluationException {
               try {
                  // Built with the cached stroke width and the environment, as for filled
                  // ellipses.
                  l.appendChild(new ClipExpression(
                  new EllipseExpression(
                     BuiltinFunctionSource.getUnitValue(p1), BuiltinFunctionSource.getUnitValue(p2),
                     BuiltinFunctionSource.getUnitValue(p3), BuiltinFunctionSource.getUnitValue(p4),
                     true, l.lastStrokeWidth, env)));
               } catch (ConformanceException ce) {
                  throw new EvaluationConformanceException("graphics.clipEllipseSize: Conformance Exception",
                     ce, this, env);
               } catch (NumericException ne) {
                  throw new InvalidArgumentException(ne.toString(), this);
               } catch (OverlapException oe) {
                  throw new InvalidArgumentException(oe.toString(), this);
               }

               return VoidExpression.VOID;
            }
         });

         // clipEllipseSides computes the corner and extents as the other Sides builtins do, then
         // clips to that ellipse.
         addFunctionDefinition("clipEllipseSides", new FourArgMethod<GraphicsExpressionList>(false) {
            protected Expression doMethod(Environment env, GraphicsExpressionList l, Expression p1, Expression p2,
                                          Expression p3, Expression p4) 
                                             throws EvaluationException {
               try {
                  Unit left = BuiltinFunctionSource.getUnitValue(p1);
                  Unit right = BuiltinFunctionSource.getUnitValue(p3);
                  Unit bottom = BuiltinFunctionSource.getUnitValue(p2);
                  Unit top = BuiltinFunctionSource.getUnitValue(p4);

                  Unit xWidth = UnitMath.subtract(right,left);
                  Unit yWidth = UnitMath.subtract(top,bottom);
                  l.appendChild(new ClipExpression(
                     new EllipseExpression(left,bottom, xWidth, yWidth, true, l.lastStrokeWidth, env)));
               } catch (ConformanceException ce) {
                  throw new EvaluationConformanceException("graphics.clipEllipseSides: Conformance Exception",
                     ce, this, env);
               } catch (NumericException ne) {
                  throw new InvalidArgumentException(ne.toString(), this);
               } catch (OverlapException oe) {
                  throw new InvalidArgumentException(oe.toString(), this);
               }

               return VoidExpression.VOID;
            }
         });

         // clipEllipseCenter computes the corner from the center and half-sizes, then clips to
         // that ellipse.
         addFunctionDefinition("clipEllipseCenter", new FourArgMethod<GraphicsExpressionList>(false) {
            protected Expression doMethod(Environment env, GraphicsExpressionList l, Expression p1, Expression p2,
                                          Expression p3, Expression p4) 
                                             throws EvaluationException  {
               try {
                  Unit cx = BuiltinFunctionSource.getUnitValue(p1);
                  Unit cy = BuiltinFunctionSource.getUnitValue(p2);
                  Unit width = BuiltinFunctionSource.getUnitValue(p3);
                  Unit height = BuiltinFunctionSource.getUnitValue(p4);

                  Unit halfwidth = UnitMath.halve(width);
                  Unit halfheight = UnitMath.halve(height);
                  Unit left = UnitMath.subtract(cx,halfwidth);
                  Unit bottom = UnitMath.subtract(cy,halfheight);

                  // Later children are clipped against this ellipse's box until the clip stack is
                  // restored.
                  l.appendChild(new ClipExpression(
                     new EllipseExpression(left,bottom, width, height, true, l.lastStrokeWidth, env)));
               } catch (ConformanceException ce) {
                  throw new EvaluationConformanceException("graphics.clipEllipseCenter: Conformance Exception",
                     ce, this, env);
               } catch (NumericException ne) {
                  throw new InvalidArgumentException(ne.toString(), this);
               } catch (OverlapException oe) {
                  throw new InvalidArgumentException(oe.toString(), this);
               }

               return VoidExpression.VOID;
            }
         });




         // drawRectSize is identical to fillRectSize except that the false flag asks for an
         // outline. The cached stroke width therefore matters for how the outline is drawn.
         addFunctionDefinition("drawRectSize", new FourArgMethod<GraphicsExpressionList>(false) {
            protected Expression doMethod(Environment env, GraphicsExpressionList l, Expression p1, Expression p2,
                                          Expression p3, Expression p4)
               throws EvaluationException {
               try {
                  l.appendChild(new RectangleExpression(
                     BuiltinFunctionSource.getUnitValue(p1), BuiltinFunctionSource.getUnitValue(p2),
                     BuiltinFunctionSource.getUnitValue(p3), BuiltinFunctionSource.getUnitValue(p4),
                     false, l.lastStrokeWidth));
               } catch (ConformanceException ce) {
                  throw new EvaluationConformanceException("graphics.drawRectSize: Conformance Exception",
                     ce, this, env);
               } catch (NumericException ne) {
                  throw new InvalidArgumentException(ne.toString(), this);
               } catch (OverlapException oe) {
                  throw new InvalidArgumentException(oe.toString(), this);
               }

               return VoidExpression.VOID;
            }
         });

         // drawRectSides is the outline form of fillRectSides; the sides become a corner plus
         // extents in the same way.
         addFunctionDefinition("drawRectSides", new FourArgMethod<GraphicsExpressionList>(false) {
            protected Expression doMethod(Environment env, GraphicsExpressionList l, Expression p1, Expression p2,
                                          Expression p3, Expression p4)
               throws EvaluationException {
               try {
                  Unit left = BuiltinFunctionSource.getUnitValue(p1);
                  Unit right = BuiltinFunctionSource.getUnitValue(p3);
                  Unit bottom = BuiltinFunctionSource.getUnitValue(p2);
                  Unit top = BuiltinFunctionSource.getUnitValue(p4);

                  Unit xWidth = UnitMath.subtract(right,left);
                  Unit yWidth = UnitMath.subtract(top,bottom);
                  l.appendChild(new RectangleExpression(left,bottom,xWidth, yWidth,
                     false, l.lastStrokeWidth));
               } catch (ConformanceException ce) {
                  throw new EvaluationConformanceException("graphics.drawRectSides: Conformance Exception",
                     ce, this, env);
               } catch (NumericException ne) {
                  throw new InvalidArgumentException(ne.toString(), this);
               } catch (OverlapException oe) {
                  throw new InvalidArgumentException(oe.toString(), this);
               }

               return VoidExpression.VOID;
            }
         });

         // drawRectCenter is the outline form of fillRectCenter; the center becomes a corner in
         // the same way.
         addFunctionDefinition("drawRectCenter", new FourArgMethod<GraphicsExpressionList>(false) {
            protected Expression doMethod(Environment env, GraphicsExpressionList l, Expression p1, Expression p2,
                                          Expression p3, Expression p4)
               throws EvaluationException  {
               try {
                  Unit cx = BuiltinFunctionSource.getUnitValue(p1);
                  Unit cy = BuiltinFunctionSource.getUnitValue(p2);
                  Unit width = BuiltinFunctionSource.getUnitValue(p3);
                  Unit height = BuiltinFunctionSource.getUnitValue(p4);

                  Unit halfwidth = UnitMath.halve(width);
                  Unit halfheight = UnitMath.halve(height);
                  Unit left = UnitMath.subtract(cx,halfwidth);
                  Unit bottom = UnitMath.subtract(cy,halfheight);
                  
                  l.appendChild(new RectangleExpression(left,bottom,width, height,
                     false, l.lastStrokeWidth));
               } catch (ConformanceException ce) {
                  throw new EvaluationConformanceException("graphics.drawRectCenter: Conformance Exception",
                     ce, this, env);
               } catch (NumericException ne) {
                  throw new InvalidArgumentException(ne.toString(), this);
               } catch (OverlapException oe) {
                  throw new InvalidArgumentException(oe.toString(), this);
               }

               return VoidExpression.VOID;
            }
         });




         // drawEllipseSize is the outline form of fillEllipseSize.
         addFunctionDefinition("drawEllipseSize", new FourArgMethod<GraphicsExpressionList>(false) {
            protected Expression doMethod(Environment env, GraphicsExpressionList l, Expression p1, Expression p2,
                                          Expression p3, Expression p4)
               throws EvaluationException  {
               try {
                  l.appendChild(new EllipseExpression(
                     BuiltinFunctionSource.getUnitValue(p1), BuiltinFunctionSource.getUnitValue(p2),
                     BuiltinFunctionSource.getUnitValue(p3), BuiltinFunctionSource.getUnitValue(p4),
                     false, l.lastStrokeWidth, env));
               } catch (ConformanceException ce) {
                  throw new EvaluationConformanceException("graphics.drawEllipseSize: Conformance Exception", ce,
                     this, env);
               } catch (NumericException ne) {
                  throw new InvalidArgumentException(ne.toString(), this);
               } catch (OverlapException oe) {
                  throw new InvalidArgumentException(oe.toString(), this);
               }

               return VoidExpression.VOID;
            }
         });

         // drawEllipseSides is the outline form of fillEllipseSides.
         addFunctionDefinition("drawEllipseSides", new FourArgMethod<GraphicsExpressionList>(false) {
            protected Expression doMethod(Environment env, GraphicsExpressionList l, Expression p1, Expression p2,
                                          Expression p3, Expression p4)
               throws EvaluationException {
               try {
                  Unit left = BuiltinFunctionSource.getUnitValue(p1);
                  Unit right = BuiltinFunctionSource.getUnitValue(p3);
                  Unit bottom = BuiltinFunctionSource.getUnitValue(p2);
                  Unit top = BuiltinFunctionSource.getUnitValue(p4);

                  Unit xWidth = UnitMath.subtract(right,left);
                  Unit yWidth = UnitMath.subtract(top,bottom);
                  l.appendChild(new EllipseExpression(left,bottom, xWidth, yWidth, false, l.lastStrokeWidth, env));
               } catch (ConformanceException ce) {
                  throw new EvaluationConformanceException("graphics.drawEllipseSides: Conformance Exception",
                     ce, this, env);
               } catch (NumericException ne) {
                  throw new InvalidArgumentException(ne.toString(), this);
               } catch (OverlapException oe) {
                  throw new InvalidArgumentException(oe.toString(), this);
               }

               return VoidExpression.VOID;
            }
         });

         // drawEllipseCenter is the outline form of fillEllipseCenter.
         addFunctionDefinition("drawEllipseCenter", new FourArgMethod<GraphicsExpressionList>(false) {
            protected Expression doMethod(Environment env, GraphicsExpressionList l, Expression p1, Expression p2,
                                          Expression p3, Expression p4)
               throws EvaluationException  {
               try {
                  Unit cx = BuiltinFunctionSource.getUnitValue(p1);
                  Unit cy = BuiltinFunctionSource.getUnitValue(p2);
                  Unit width = BuiltinFunctionSource.getUnitValue(p3);
                  Unit height = BuiltinFunctionSource.getUnitValue(p4);

                  Unit halfwidth = UnitMath.halve(width);
                  Unit halfheight = UnitMath.halve(height);
                  Unit left = UnitMath.subtract(cx,halfwidth);
                  Unit bottom = UnitMath.subtract(cy,halfheight);

                  l.appendChild(new EllipseExpression(left,bottom, width, height, false, l.lastStrokeWidth, env));
               } catch (ConformanceException ce) {
                  throw new EvaluationConformanceException("graphics.drawEllipseCenter: Conformance Exception",
                     ce, this, env);
               } catch (NumericException ne) {
                  throw new InvalidArgumentException(ne.toString(), this);
               } catch (OverlapException oe) {
                  throw new InvalidArgumentException(oe.toString(), this);
               }

               return VoidExpression.VOID;
            }
         });




         // print[] sends the list to a "ScalingTranslatingPrinter" paint controller with default
         // PrintingArguments. Whatever the controller call returns is discarded and VOID is
         // returned.
         addFunctionDefinition("print", new ZeroArgMethod<GraphicsExpressionList>(false) {
            protected Expression doMethod(Environment env, GraphicsExpressionList l) 
                          throws EvaluationException, SecurityException {
               // The print permission check runs first, so a refused print creates no arguments
               // and no controller.
               env.getSecurityHelper().checkPrint();

               PrintingArguments args = new PrintingArguments();
               
               // Passes the list's drawable, which is the list itself, so the whole list is
               // printed as it stands at this moment.
               env.getGraphicsViewFactory().createPaintController(
                  "ScalingTranslatingPrinter",                l.getDrawable(), env, "Print Job", args);

               return VoidExpression.VOID;
            }
         });


         // print[insets] is the same as print[] but passes a unit for the insets through
         // PrintingArguments.
         addFunctionDefinition("print", new SingleArgMethod<GraphicsExpressionList>(false) {
            protected Expression doMethod(Environment env, GraphicsExpressionList l, Expression p1) 
                          throws EvaluationException, SecurityException {
               env.getSecurityHelper().checkPrint();
               
               // The unit is read only after the permission check, so a refused print is reported
               // ahead of a bad insets argument.
               Unit ins = BuiltinFunctionSource.getUnitValue(p1);

               PrintingArguments args = new PrintingArguments(ins);
               
               env.getGraphicsViewFactory().createPaintController(
                  "ScalingTranslatingPrinter", l.getDrawable(), env, "Print Job", args);

               return VoidExpression.VOID;
            }
         });

         // p1 and p2 must be integers and p3 a unit. The unit is read first, so a unit error is
         // reported ahead of an integer error. The print check precedes both. A non-integer count
         // is an argument error.
         addFunctionDefinition("printTiled", new ThreeArgMethod<GraphicsExpressionList>(false) {
            protected Expression doMethod(Environment env, GraphicsExpressionList l, Expression p1, Expression p2,
                                          Expression p3)
               throws EvaluationException, SecurityException {
               env.getSecurityHelper().checkPrint();
               
               // Stays null until the controller has been created. It is returned only on the
               // success path, because the catch below always throws.
               VoidExpression value = null;
               try {
                  Unit ins = BuiltinFunctionSource.getUnitValue(p3);
                  int x = BuiltinFunctionSource.getIntegerValue(p1);
                  int y = BuiltinFunctionSource.getIntegerValue(p2);

                  // The x and y counts and the insets travel to the "TilingPrinter" controller
                  // inside TilingArguments.
                  TilingArguments args = new TilingArguments(x,y, ins);
                  
                  env.getGraphicsViewFactory().createPaintController(
                     "TilingPrinter", l.getDrawable(), env, "Print Job", args);
                  value = VoidExpression.VOID;
               } catch (NotAnIntegerException nai) {
                  throw new InvalidArgumentException("graphics.printTiled:  The first two arguments must be integers.", this);
               }
               return value;
            }
         });

         // Like the three-argument printTiled but without the unit. A non-integer count is again
         // an argument error.
         addFunctionDefinition("printTiled", new TwoArgMethod<GraphicsExpressionList>(false) {
            // printTiled[x, y] builds TilingArguments without insets.
            protected Expression doMethod(Environment env, GraphicsExpressionList l, Expression p1, Expression p2)
                          throws EvaluationException, SecurityException {
               env.getSecurityHelper().checkPrint();
               
               VoidExpression value = null;
               try {
                  int x = BuiltinFunctionSource.getIntegerValue(p1);
                  int y = BuiltinFunctionSource.getIntegerValue(p2);

                  // Only the counts are given, so the TilingArguments constructor decides the
                  // insets.
                  TilingArguments args = new TilingArguments(x,y);
                  
                  env.getGraphicsViewFactory().createPaintController(
                     "TilingPrinter", l.getDrawable(), env, "Print Job", args);
                  value = VoidExpression.VOID;

               } catch (NotAnIntegerException nai) {
                  throw new InvalidArgumentException("graphics.printTiled:  Arguments must be integers.", this);
               }
               return value;
            }
         });

         // show[] opens a window through the factory's default paint controller. Unlike print, it
         // returns whatever expression the factory produces.
         addFunctionDefinition("show", new ZeroArgMethod<GraphicsExpressionList>(false) {
            protected Expression doMethod(Environment env, GraphicsExpressionList l)
                          throws EvaluationException, SecurityException {
               // Use default window size and insets.
               return env.getGraphicsViewFactory().createDefaultPaintController(
                  l.getDrawable(), env, "Calrira graphics", null);
            }
         });

         // show[insets] sets only the insets field. Width and height are left at whatever
         // GraphicsWindowArguments starts with.
         addFunctionDefinition("show", new SingleArgMethod<GraphicsExpressionList>(false) {
            protected Expression doMethod(Environment env, GraphicsExpressionList l, Expression p1)
                          throws EvaluationException, SecurityException {
               
               // A non-unit insets argument fails here, before any window arguments are built.
               Unit ins = BuiltinFunctionSource.getUnitValue(p1);

               GraphicsWindowArguments args = new GraphicsWindowArguments();
               args.insets = ins;
               
               return env.getGraphicsViewFactory().createDefaultPaintController(
                  l.getDrawable(), env, "Calrira graphics", args); 

            }
         });

         // show[width, height] takes two integers and boxes them into the window arguments.
         addFunctionDefinition("show", new TwoArgMethod<GraphicsExpressionList>(false) {
            protected Expression doMethod(Environment env, GraphicsExpressionList l, Expression p1, Expression p2)
                          throws EvaluationException, SecurityException {
               try {
                  int width, height;
               
                  // Both values must be integers; a NotAnIntegerException from either becomes the
                  // argument error below.
                  width = BuiltinFunctionSource.getIntegerValue(p1);
                  height = BuiltinFunctionSource.getIntegerValue(p2);

                  GraphicsWindowArguments args = new GraphicsWindowArguments();
                  args.width = new Integer(width);
                  args.height = new Integer(height);

                  return env.getGraphicsViewFactory().createDefaultPaintController(
                     l.getDrawable(), env, "Calrira graphics", args);
               } catch (NotAnIntegerException nai) {
                  throw new InvalidArgumentException("Arguments to graphics.show[width, height] must " +
                                                     "both be dimensionless integers.", this);
               }
            }
         });

         // show[width, height, insets] combines the two previous forms. The integers are read
         // before the unit, so a non-integer is reported ahead of a bad insets value.
         addFunctionDefinition("show", new ThreeArgMethod<GraphicsExpressionList>(false) {
            protected Expression doMethod(Environment env, GraphicsExpressionList l, Expression p1, Expression p2,
                                          Expression p3)
                          throws EvaluationException, SecurityException {
               try {
                  int width, height;
                  Unit ins;
               
                  width = BuiltinFunctionSource.getIntegerValue(p1);
                  height = BuiltinFunctionSource.getIntegerValue(p2);
                  // A bad unit here escapes the catch, which handles only NotAnIntegerException,
                  // so it reaches the caller with its own exception.
                  ins = BuiltinFunctionSource.getUnitValue(p3);

                  GraphicsWindowArguments args = new GraphicsWindowArguments();
                  args.width = new Integer(width);
                  args.height = new Integer(height);
                  args.insets = ins;

                  return env.getGraphicsViewFactory().createDefaultPaintController(
                     l.getDrawable(), env, "Calrira graphics", args);
               } catch (NotAnIntegerException nai) {
                  throw new InvalidArgumentException("Arguments to graphics.show[width, height] must " +
                                                     "both be dimensionless integers.", this);
               }
            }
         });

         //************* graphics.writeFormat[file, format, width, height]
         addFunctionDefinition("writeFormat", new FourArgMethod<GraphicsExpressionList>(false) {
            // Writes the list to a file, or to standard output when the name is "-", in the format
            // named by p2. The width and height are passed on as unevaluated expressions inside
            // ImageFileArguments.
            protected Expression doMethod(Environment env, GraphicsExpressionList l, Expression p1, Expression p2,
                                          Expression p3, Expression p4)
                                          throws EvaluationException {
               // The file name is checked first, so a wrong name type is reported ahead of a wrong
               // format type.
               if (!(p1 instanceof StringExpression))
                  throw new InvalidArgumentException("graphics.writeFormat[filename, format, width, height]:  " +
                     "First argument must be a filename.", this);

               String param1 = ((StringExpression)p1).getString();
               
               // Declared as Object because it holds either a raw output stream or a File, and
               // ImageFileArguments takes either.
               Object out;
               // Write to standard output!
               if (param1.equals("-")) {
                  // Writing to "-" uses the output manager's raw stream when there is one, and
                  // System.out otherwise. No write permission check is made in this case.
                  out = env.getOutputManager().getRawOutputStream();
                  if (out == null)
                      out = System.out;
               } else {
                  out = new File(param1);
                  
                  // The write permission check happens before the format argument is examined, so
                  // a refused path is reported first.
                  env.getSecurityHelper().checkWrite((File) out);
               }

               // The format must be a string expression, checked after the destination has been
               // resolved.
               if (!(p2 instanceof StringExpression))
                  throw new InvalidArgumentException("graphics.writeFormat[filename, format, width, height]:  " +
                     "Second argument must be a string indicating a format.", this);
                     
               String format = ((StringExpression)p2).getString();

               // TODO - implement syntax for backgroundColor argument
               ImageFileArguments args = new ImageFileArguments(out, format, p3, p4,
                  null, false, l.getBoundingBox(), env); 
               // "ImageRenderer" is the controller name used by every file and image writer in
               // this source.
               env.getGraphicsViewFactory().createPaintController(
                  "ImageRenderer", l.getDrawable(), env, "Calrira graphics", args); 
               
               return VoidExpression.VOID;
            }
         });

         // write[file, width, height] writes to a file only. Its format is passed as null, so this
         // call does not choose one.
         addFunctionDefinition("write", new ThreeArgMethod<GraphicsExpressionList>(false) {
            protected Expression doMethod(Environment env, GraphicsExpressionList l, Expression p1, Expression p2,
                                          Expression p3)
                                          throws EvaluationException {
               if (!(p1 instanceof StringExpression))
                  throw new InvalidArgumentException("graphics.write[filename, width, height]:  " +
                     "First argument must be a filename.", this);

               String param1 = ((StringExpression)p1).getString();
               
               File out;
               // "-" is refused because these forms carry no format argument. Writing to standard
               // output goes through writeFormat instead.
               if (param1.equals("-")) {
                  throw new InvalidArgumentException("graphics.write[filename, width, height]:  " +
                     "Filename \"-\" not allowed, as format to write is unspecified.  Use writeFormat " +
                            "method instead and specify the file format.", this);
               } else {
                  out = new File(param1);
                  // Only a real file name reaches the write permission check.
                  env.getSecurityHelper().checkWrite(out);
               }

               // TODO - implement syntax for backgroundColor argument
               ImageFileArguments args = new ImageFileArguments(out, null, p2, p3,
                  null, false, l.getBoundingBox(), env); 
               // The background is not transparent and no insets are given for this form.
               env.getGraphicsViewFactory().createPaintController(
                  "ImageRenderer", l.getDrawable(), env, "Calrira graphics", args); 
               return VoidExpression.VOID;
            }
         });

         // write[file, width, height, insets] is the same as the three-argument form but adds
         // insets. Its parameter named p2 is the width, as the call below shows.
         addFunctionDefinition("write", new FourArgMethod<GraphicsExpressionList>(false) {
            protected Expression doMethod(Environment env, GraphicsExpressionList l, Expression p1, Expression p2,
                                          Expression p3, Expression p4)
                                          throws EvaluationException {
               if (!(p1 instanceof StringExpression))
                  throw new InvalidArgumentException("graphics.write[filename, format, width, height]:  " +
                     "First argument must be a filename.", this);

               String param1 = ((StringExpression)p1).getString();
               
               File out;
               if (param1.equals("-")) {
                  throw new InvalidArgumentException("graphics.write[filename, width, height, insets]:  " +
                     "Filename \"-\" not allowed, as format to write is unspecified.  Use writeFormat " +
                            "method instead and specify the file format.", this);
               } else {
                  out = new File(param1);
                  
                  env.getSecurityHelper().checkWrite(out);
               }
                     
               // Insets are read after the permission check. A non-unit value therefore fails only
               // for a writable path.
               Unit ins = BuiltinFunctionSource.getUnitValue(p4);                  
                  
               // TODO - implement syntax for backgroundColor argument
               ImageFileArguments args = new ImageFileArguments(out, null, p2, p3,
                  ins,                           // insets
                  false,                         // backgroundTransparent
                  l.getBoundingBox(), env); 

               // The renderer receives the insets along with the cached bounding box and a
               // non-transparent background.
               env.getGraphicsViewFactory().createPaintController(
                  "ImageRenderer", l.getDrawable(), env, "Calrira graphics", args);

               return VoidExpression.VOID;
            }
         });

         // writeTransparent[file, width, height] is write[file, width, height] with
         // backgroundTransparent set to true.
         addFunctionDefinition("writeTransparent", new ThreeArgMethod<GraphicsExpressionList>(false) {
            protected Expression doMethod(Environment env, GraphicsExpressionList l, Expression p1, Expression p2,
                                          Expression p3)
                                          throws EvaluationException {
               if (!(p1 instanceof StringExpression))
                  throw new InvalidArgumentException("graphics.writeTransparent[filename, width, height]:  " +
                     "First argument must be a filename.", this);

               String param1 = ((StringExpression)p1).getString();
               
               File out;
               // "-" is refused for the same reason as in write: no format is given.
               if (param1.equals("-")) {
                  throw new InvalidArgumentException("graphics.writeTransparent[filename, width, height]:  " +
                     "Filename \"-\" not allowed, as format to write is unspecified.  Use writeFormatTransparent " +
                            "method instead and specify the file format.", this);
               } else {
                  out = new File(param1);
                  
                  env.getSecurityHelper().checkWrite(out);
               }

               // TODO - implement syntax for backgroundColor argument
               ImageFileArguments args = new ImageFileArguments(out, null, p2, p3,
                  null,                           // insets
                  true,                           // backgroundTransparent
                  l.getBoundingBox(), env); 

               // Same renderer as write; only the transparency flag differs.
               env.getGraphicsViewFactory().createPaintController(
                  "ImageRenderer", l.getDrawable(), env, "Calrira graphics", args);

               return VoidExpression.VOID;
            }
         });


         // writeTransparent[file, width, height, insets] combines insets with a transparent
         // background.
         addFunctionDefinition("writeTransparent", new FourArgMethod<GraphicsExpressionList>(false) {
            protected Expression doMethod(Environment env, GraphicsExpressionList l, Expression p1, Expression p2,
                                          Expression p3, Expression p4)
                                          throws EvaluationException {
               if (!(p1 instanceof StringExpression))
                  throw new InvalidArgumentException("graphics.writeTransparent[filename, width, height, insets]:  " +
                     "First argument must be a filename.", this);

               String param1 = ((StringExpression)p1).getString();
               
               File out;
               if (param1.equals("-")) {
                  throw new InvalidArgumentException("graphics.writeTransparent[filename, width, height, insets]:  " +
                     "Filename \"-\" not allowed, as format to write is unspecified.  Use writeFormat " +
                            "method instead and specify the file format.", this);
               } else {
                  out = new File(param1);
                  
                  env.getSecurityHelper().checkWrite(out);
               }
               
               // Read after the permission check, as in the four-argument write.
               Unit ins = BuiltinFunctionSource.getUnitValue(p4);
               
               ImageFileArguments args = new ImageFileArguments(out, null, p2, p3,
                  ins,                   // insets
                  true,                  // backgroundTransparent
                  l.getBoundingBox(), env); 

               // Both the insets and the transparent flag reach the renderer through
               // ImageFileArguments.
               env.getGraphicsViewFactory().createPaintController(
                  "ImageRenderer", l.getDrawable(), env, "Calrira graphics", args);

               return VoidExpression.VOID;
            }
         });
         
         
         // writeFormatTransparent follows writeFormat step for step, including the "-" standard
         // output case, but asks for a transparent background.
         addFunctionDefinition("writeFormatTransparent", new FourArgMethod<GraphicsExpressionList>(false) {
            protected Expression doMethod(Environment env, GraphicsExpressionList l, Expression p1, Expression p2,
                                          Expression p3, Expression p4)
                                          throws EvaluationException, SecurityException {
               if (!(p1 instanceof StringExpression))
                  throw new InvalidArgumentException("graphics.writeFormatTransparent[filename, format, width, height]:  " +
                     "First argument must be a filename.", this);

               String param1 = ((StringExpression)p1).getString();
               
               Object out;
               // Write to standard output!
               if (param1.equals("-")) {
                  // As in writeFormat, the raw stream falls back to System.out when the output
                  // manager has none.
                  out = env.getOutputManager().getRawOutputStream();
                  if (out == null)
                      out = System.out;
               } else {
                  out = new File(param1);
                  
                  env.getSecurityHelper().checkWrite((File) out);
               }

               if (!(p2 instanceof StringExpression))
                  throw new InvalidArgumentException("graphics.writeFormatTransparent[filename, format, width, height]:  " +
                     "Second argument must be a string indicating a format.", this);
                     
               String format = ((StringExpression)p2).getString();

               // The format, the raw width and height expressions and the cached bounding box are
               // passed along, with no insets.
               ImageFileArguments args = new ImageFileArguments(out, format, p3, p4, 
                  null,                  // insets
                  true,                  // backgroundTransparent
                  l.getBoundingBox(), env);
               
               env.getGraphicsViewFactory().createPaintController(
                  "ImageRenderer", l.getDrawable(), env, "Calrira graphics", args);

               return VoidExpression.VOID;
            }
         });


         // backgroundColor[r, g, b] keeps at most one background change, at the head of the list.
         // Example: with children [line, rect], the first call gives [bg, line, rect]; a second
         // call prints a warning and gives [bg2, line, rect].
         addFunctionDefinition("backgroundColor", new ThreeArgMethod<GraphicsExpressionList>(false) {
            protected Expression doMethod(Environment env, GraphicsExpressionList l, Expression p1, Expression p2,
                                          Expression p3)
               throws EvaluationException {
               try {
                  double red = BuiltinFunctionSource.getDoubleValue(p1);
                  double green = BuiltinFunctionSource.getDoubleValue(p2);
                  double blue = BuiltinFunctionSource.getDoubleValue(p3);

                  // Same inclusive 0.0 to 1.0 check as constructColorFromExpressions, written out
                  // here directly.
                  if((red >= 0.0) && (red <= 1.0)
                          && (green >= 0.0) && (green<=1.0)
                          && (blue >= 0.0) && (blue<=1.0)) {
                     // Builds an opaque background color from the three components.
                     BackgroundColorChangeExpression cce =
                             BackgroundColorChangeExpression.construct(new BasicCalriraColor(red, green, blue));

                     //if 'setBackground' has already been called, warn the user and replace old call with new color
                     if ((l.getChildCount()>=1) && (l.getChild(0) instanceof BackgroundColorChangeExpression)) {
                        // The warning goes to System.err, and the existing background child is
                        // replaced rather than kept.
                        System.err.println("Warning:  setBackground already called for this graphics object!");
                        l.replaceChild(0,cce);

                     } else {  // else add another BackgroundColorChangeExpression
                        // insertBefore at index 0 places the background ahead of everything
                        // already drawn. It does not go through appendChild, so the stacks and the
                        // bounding box are not touched.
                        l.insertBefore(0,cce);
                     }

                     return VoidExpression.VOID;
                  }
               } catch (NotRealException nre) {
                  // do nothing
               }

               // Reached for out-of-range components and, through the empty catch, for non-real
               // ones.
               throw new InvalidArgumentException("graphics.backgroundColor:  Invalid color.  " +
                  "Value must be between 0.0 and 1.0 inclusive.", this);
            }
         });
         
         // backgroundColor[r, g, b, a] is the same as the three-component form but also checks and
         // includes alpha.
         addFunctionDefinition("backgroundColor", new FourArgMethod<GraphicsExpressionList>(false) {
            protected Expression doMethod(Environment env, GraphicsExpressionList l, Expression p1, Expression p2,
                                          Expression p3, Expression p4)
               throws EvaluationException {
               try {
                  double red = BuiltinFunctionSource.getDoubleValue(p1);
                  double green = BuiltinFunctionSource.getDoubleValue(p2);
                  double blue = BuiltinFunctionSource.getDoubleValue(p3);
                  double alpha = BuiltinFunctionSource.getDoubleValue(p4);

                  if((red >= 0.0) && (red <= 1.0)
                          && (green >= 0.0) && (green<=1.0)
                          && (blue >= 0.0) && (blue<=1.0)
                          && (alpha >= 0.0) && (alpha<=1.0)) {
                     // Built with the four-argument color constructor, so the background can be
                     // partly transparent.
                     BackgroundColorChangeExpression cce =
                             BackgroundColorChangeExpression.construct(new BasicCalriraColor(red, green, blue, alpha));

                     //if 'setBackground' has already been called, warn the user and replace old call with new color
                     if ((l.getChildCount()>=1) && (l.getChild(0) instanceof BackgroundColorChangeExpression)) {
                        System.err.println("Warning:  setBackground already called for this graphics object!");
                        l.replaceChild(0,cce);
                      } else {  // else add another BackgroundColorChangeExpression
                        // As in the three-argument form, it goes at the head without passing
                        // through appendChild.
                        l.insertBefore(0,cce);
                      }

                     return VoidExpression.VOID;
                  }
               } catch (NotRealException nre) {
                  // do nothing
               }

               // Out-of-range and non-real components both end here with the same message.
               throw new InvalidArgumentException("graphics.backgroundColor:  Invalid color.  " +
                     "Value must be between 0.0 and 1.0 inclusive.", this);
            }
         });
         
         // backgroundColor[c] takes the color out of a ColorChangeExpression, such as one returned
         // by color[r, g, b].
         addFunctionDefinition("backgroundColor", new SingleArgMethod<GraphicsExpressionList>(false) {
            protected Expression doMethod(Environment env, GraphicsExpressionList l, Expression e)
               throws EvaluationException {

               if (!(e instanceof ColorChangeExpression)) {
                  throw new InvalidArgumentException("graphics.backgroundColor:  Argument to " +
                  "backgroundColor[x] must be a ColorChangeExpression.", this);
               }

               // Only the color is taken; the argument's own change expression is not stored.
               BackgroundColorChangeExpression cce = BackgroundColorChangeExpression.construct(
                   ((ColorChangeExpression)e).getColor());

                // Added at the end through appendChild. Unlike the three- and four-argument forms,
                // it is not placed first and does not replace an earlier background.
                l.appendChild(cce);
               return cce;
            }
         });


         // add[g] appends another drawable as a single child, bracketed by save and restore
         // markers. Any transform or clip that the added child pushes onto this list's stacks is
         // therefore discarded afterwards.
         addFunctionDefinition("add", new SingleArgMethod<GraphicsExpressionList>(false) {
            protected Expression doMethod(Environment env, GraphicsExpressionList l, Expression p1)
                          throws EvaluationException, SecurityException {
               
               // A deferred drawable, such as another graphics list, takes on this list's current
               // stroke width, even when that width is null.
               if (p1 instanceof DeferredDrawable) {
                  DeferredDrawable dd = (DeferredDrawable) p1;
                  
                  // Tell this class to inherit whatever the last stroke width was.
                  dd.setStrokeWidth(l.lastStrokeWidth);
               }
               
               // Wrap item in SaveState/RestoreState expressions
               l.appendChild(SaveStateExpression.INSTANCE);
               // Appended as one child, so its box is mapped by the current transform and clip and
               // then folded into this list's bounding box.
               l.appendChild(p1);
               // Restores both stacks, so children appended after the added item are unaffected by
               // it.
               l.appendChild(RestoreStateExpression.INSTANCE);
               return VoidExpression.VOID;
            }
         });
         
         // clip[shape] clips to a shape value built elsewhere, provided it is a
         // ClippableGraphicsExpression.
         addFunctionDefinition("clip", new SingleArgMethod<GraphicsExpressionList>(false) {
            protected Expression doMethod(Environment env, GraphicsExpressionList l, Expression p1)
                          throws EvaluationException, SecurityException {
               
               if (p1 instanceof ClippableGraphicsExpression) {
                  // Wrapping the shape makes appendChild treat it as a clip, pushing its box onto
                  // the clip stack.
                  ClipExpression ce = new ClipExpression((ClippableGraphicsExpression)p1);
                  l.appendChild(ce); 
               } else {
                  // TODO - Allow Calrira(graphics) to be interpreted as ClippableGraphicsExpression.
                  env.outputln("graphics.clip:  Cannot clip to this type.");
               }
               // VOID is returned even when the shape could not be used; the refusal is only
               // printed, not thrown.
               return VoidExpression.VOID;
            }
         });


         // text[s, x, y] draws text at a point with the cached font, default alignment (0, 0) and
         // no angle.
         addFunctionDefinition("text", new ThreeArgMethod<GraphicsExpressionList>(false) {
            protected Expression doMethod(Environment env, GraphicsExpressionList l, Expression p1, Expression p2,
                                          Expression p3)
               throws EvaluationException {
               String s;

               if (p1 instanceof StringExpression) {
                  s = ((StringExpression) p1).getString();
               } else {
                  // A value that is not a string is drawn as its formatted text, so text[3.5, x,
                  // y] draws the formatted number.
                  s = env.format(p1);
               }

               // A position that is not a unit fails here, before any text expression is built.
               Unit cx = BuiltinFunctionSource.getUnitValue(p2);
               Unit cy = BuiltinFunctionSource.getUnitValue(p3);

               try {
                  // The cached font height and name are null if no font call has been made on this
                  // list.
                  l.appendChild(new DrawTextExpression(s,cx,cy,l.lastFontHeight,l.lastFontName, 0, 0, null, env));
               } catch (ConformanceException ce) {
                  throw new EvaluationConformanceException("graphics.text: Conformance Exception",
                           ce, this, env);
               } catch (NumericException ne) {
                  throw new InvalidArgumentException("In graphics.drawText: \n " + ne.toString(), this);
               } catch (OverlapException oe) {
                  throw new InvalidArgumentException("In graphics.drawText: \n " + oe.toString(), this);
               }

               return VoidExpression.VOID;
            }
         });

         // text[s, x, y, angle] is the same as the three-argument form but passes a rotation angle
         // read as a unit.
         addFunctionDefinition("text", new FourArgMethod<GraphicsExpressionList>(false) {
            protected Expression doMethod(Environment env, GraphicsExpressionList l, Expression p1, Expression p2,
                                          Expression p3, Expression p4)
               throws EvaluationException {
               String s;

               if (p1 instanceof StringExpression) {
                  s = ((StringExpression) p1).getString();
               } else {
                  s = env.format(p1);
               }

               Unit cx = BuiltinFunctionSource.getUnitValue(p2);
               Unit cy = BuiltinFunctionSource.getUnitValue(p3);
               Unit angle = BuiltinFunctionSource.getUnitValue(p4);

               try {
                  // The angle is handed to DrawTextExpression as is; checking its dimensions is
                  // left to that class.
                  l.appendChild(new DrawTextExpression(s,cx,cy,l.lastFontHeight,l.lastFontName, 0, 0, angle, env));
               } catch (ConformanceException ce) {
                  throw new EvaluationConformanceException("graphics.text: Conformance Exception",
                           ce, this, env);
               } catch (NumericException ne) {
                  throw new InvalidArgumentException("In graphics.drawText: \n " + ne.toString(), this);
               } catch (OverlapException oe) {
                  throw new InvalidArgumentException("In graphics.drawText: \n " + oe.toString(), this);
               }

               return VoidExpression.VOID;
            }
         });

         // text[s, x, y, horiz, vert] takes both alignments as strings and parses them with
         // TextConstants.
         addFunctionDefinition("text", new FiveArgMethod<GraphicsExpressionList>(false) {
            protected Expression doMethod(Environment env, GraphicsExpressionList l, Expression p1, Expression p2,
                                          Expression p3, Expression p4, Expression p5)
               throws EvaluationException {
               String s;

               if (p1 instanceof StringExpression) {
                  s = ((StringExpression) p1).getString();
               } else {
                  s = env.format(p1);
               }

               Unit cx = BuiltinFunctionSource.getUnitValue(p2);
               Unit cy = BuiltinFunctionSource.getUnitValue(p3);

               // Both alignment arguments must be strings. The position units are read first, so a
               // bad position is reported ahead of a bad alignment.
               if (!(p4 instanceof StringExpression) || !(p5 instanceof StringExpression)) {
                  throw new InvalidArgumentException("In graphics.text: Arguments 4 and 5 must be alignment specifiers.", this);
               }

               String horiz = ((StringExpression)p4).getString();
               String vert = ((StringExpression)p5).getString();

               // The parsed integer codes replace the default 0, 0 used by the shorter forms.
               int horizontalAlignment = TextConstants.parseHorizontalAlignment(horiz);
               int verticalAlignment = TextConstants.parseVerticalAlignment(vert);

               try {
                  l.appendChild(new DrawTextExpression(s,cx,cy,l.lastFontHeight,l.lastFontName,
                          horizontalAlignment, verticalAlignment, null, env));
               } catch (ConformanceException ce) {
                  throw new EvaluationConformanceException("graphics.text: Conformance Exception",
                           ce, this, env);
               } catch (NumericException ne) {
                  throw new InvalidArgumentException("In graphics.text: \n " + ne.toString(), this);
               } catch (OverlapException oe) {
                  throw new InvalidArgumentException("In graphics.text: \n " + oe.toString(), this);
               }

               return VoidExpression.VOID;
            }
         });


         // text[s, x, y, horiz, vert, angle] combines parsed alignments with a rotation angle.
         addFunctionDefinition("text", new SixArgMethod<GraphicsExpressionList>(false) {
            protected Expression doMethod(Environment env, GraphicsExpressionList l, Expression p1, Expression p2,
                                          Expression p3, Expression p4, Expression p5, Expression p6)
               throws EvaluationException {
               String s;

               if (p1 instanceof StringExpression) {
                  s = ((StringExpression) p1).getString();
               } else {
                  s = env.format(p1);
               }

               Unit cx = BuiltinFunctionSource.getUnitValue(p2);
               Unit cy = BuiltinFunctionSource.getUnitValue(p3);
               // The angle is read before the alignment check, so a non-unit angle is reported
               // ahead of a non-string alignment.
               Unit angle = BuiltinFunctionSource.getUnitValue(p6);

               if (!(p4 instanceof StringExpression) || !(p5 instanceof StringExpression)) {
                  throw new InvalidArgumentException("In graphics.text: Arguments 4 and 5 must be alignment specifiers.", this);
               }

               String horiz = ((StringExpression)p4).getString();
               String vert = ((StringExpression)p5).getString();

               int horizontalAlignment = TextConstants.parseHorizontalAlignment(horiz);
               int verticalAlignment = TextConstants.parseVerticalAlignment(vert);

               try {
                  // Alignment codes and angle go into a single DrawTextExpression together with
                  // the cached font.
                  l.appendChild(new DrawTextExpression(s,cx,cy,l.lastFontHeight,l.lastFontName,
                          horizontalAlignment, verticalAlignment, angle, env));
               } catch (ConformanceException ce) {
                  throw new EvaluationConformanceException("graphics.text: Conformance Exception",
                           ce, this, env);
               } catch (NumericException ne) {
                  throw new InvalidArgumentException("In graphics.text: \n " + ne.toString(), this);
               } catch (OverlapException oe) {
                  throw new InvalidArgumentException("In graphics.text: \n " + oe.toString(), this);
               }

               return VoidExpression.VOID;
            }
         });

         // font[name, style, size]
         addFunctionDefinition("font", new ThreeArgMethod<GraphicsExpressionList>(false) {
            // The style may be a string parsed by FontChangeExpression or an integer code. The
            // size is a unit that is also cached for later text calls.
            protected Expression doMethod(Environment env, GraphicsExpressionList l, Expression p1, Expression p2,
                                          Expression p3)
               throws EvaluationException {
               if (!(p1 instanceof StringExpression))
                  throw new InvalidArgumentException("In graphics.font: first argument should be string.",
                      this);

               String name = ((StringExpression) p1).getString();
               int style;

               try {
                  // A string style goes through parseStyle; anything else must be an integer.
                  if (p2 instanceof StringExpression) {
                     style = FontChangeExpression.parseStyle(((StringExpression) p2).getString());
                  } else {
                     style = (int) BuiltinFunctionSource.getIntegerValue(p2);
                  }
                  
                  // The size is read before anything is cached, so a bad size leaves the earlier
                  // font cache unchanged.
                  Unit size = BuiltinFunctionSource.getUnitValue(p3);

                  // Store this in the cache to be retrieved for drawText calls.
                  l.lastFontHeight = size;
                  // Both cache fields are set only once style and size have been read, so a failed
                  // call does not change the font used by later text calls.
                  l.lastFontName = name;

                  // The font change is also stored as a child, so it affects drawing as well as
                  // the cached values.
                  l.appendChild(new FontChangeExpression(name, style, size));
               } catch (NumericException ne) {
                  // Any NumericException in this block is reported as a style problem.
                  throw new InvalidArgumentException("In graphics.font:  " +
                     "second argument (style) should be a string.", this);
               }

               return VoidExpression.VOID;
            }
         });


         // font[name, size]
         addFunctionDefinition("font", new TwoArgMethod<GraphicsExpressionList>(false) {
            // font[name, size] behaves like the three-argument form with style 0.
            protected Expression doMethod(Environment env, GraphicsExpressionList l, Expression p1, Expression p2)
               throws EvaluationException {
               if (!(p1 instanceof StringExpression))
                  throw new InvalidArgumentException("In graphics.font: first argument should be string.",
                      this);

               String name = ((StringExpression) p1).getString();
               Unit size = BuiltinFunctionSource.getUnitValue(p2);

               // Store this in the cache to be retrieved for drawText calls.
               l.lastFontHeight = size;
               // The cache is updated before the child is appended, the same order as in the
               // three-argument form.
               l.lastFontName = name;

               l.appendChild(new FontChangeExpression(name, 0, size));

               return VoidExpression.VOID;
            }
         });


         // clipRectSize, clipRectSides and clipRectCenter are registered a second time with the
         // same argument counts. These versions build the clipping rectangle with a null stroke
         // width instead of the cached one.
         addFunctionDefinition("clipRectSize", new FourArgMethod<GraphicsExpressionList>(false) {
            protected Expression doMethod(Environment env, GraphicsExpressionList l, Expression p1, Expression p2,
                                          Expression p3, Expression p4)
               throws EvaluationException {
               try {
                  l.appendChild(new ClipExpression(
                     new RectangleExpression(
                        BuiltinFunctionSource.getUnitValue(p1), BuiltinFunctionSource.getUnitValue(p2),
                        BuiltinFunctionSource.getUnitValue(p3), BuiltinFunctionSource.getUnitValue(p4),
                        true, null)));
               } catch (ConformanceException ce) {
                  throw new EvaluationConformanceException("graphics.clipRectSize: Conformance Exception",
                     ce, this, env);
               } catch (NumericException ne) {
                  throw new InvalidArgumentException(ne.toString(), this);
               } catch (OverlapException oe) {
                  throw new InvalidArgumentException(oe.toString(), this);
               }

               return VoidExpression.VOID;
            }
         });

         // Second clipRectSides: same sides arithmetic as before, with a null stroke width.
         addFunctionDefinition("clipRectSides", new FourArgMethod<GraphicsExpressionList>(false) {
            protected Expression doMethod(Environment env, GraphicsExpressionList l, Expression p1, Expression p2,
                                          Expression p3, Expression p4)
                                             throws EvaluationException {
               try {
                  Unit left = BuiltinFunctionSource.getUnitValue(p1);
                  Unit right = BuiltinFunctionSource.getUnitValue(p3);
                  Unit bottom = BuiltinFunctionSource.getUnitValue(p2);
                  Unit top = BuiltinFunctionSource.getUnitValue(p4);

                  Unit xWidth = UnitMath.subtract(right,left);
                  Unit yWidth = UnitMath.subtract(top,bottom);
                  l.appendChild(new ClipExpression(
                     new RectangleExpression(left,bottom,xWidth, yWidth,
                        true, null)));
               } catch (ConformanceException ce) {
                  throw new EvaluationConformanceException("graphics.clipRectSides: Conformance Exception",
                     ce, this, env);
               } catch (NumericException ne) {
                  throw new InvalidArgumentException(ne.toString(), this);
               } catch (OverlapException oe) {
                  throw new InvalidArgumentException(oe.toString(), this);
               }

               return VoidExpression.VOID;
            }
         });


         // Second clipRectCenter: same center arithmetic as before, with a null stroke width.
         addFunctionDefinition("clipRectCenter", new FourArgMethod<GraphicsExpressionList>(false) {
            protected Expression doMethod(Environment env, GraphicsExpressionList l, Expression p1, Expression p2,
                                          Expression p3, Expression p4)
               throws EvaluationException {
               try {
                  Unit cx = BuiltinFunctionSource.getUnitValue(p1);
                  Unit cy = BuiltinFunctionSource.getUnitValue(p2);
                  Unit width = BuiltinFunctionSource.getUnitValue(p3);
                  Unit height = BuiltinFunctionSource.getUnitValue(p4);

                  Unit halfwidth = UnitMath.halve(width);
                  Unit halfheight = UnitMath.halve(height);
                  Unit left = UnitMath.subtract(cx,halfwidth);
                  Unit bottom = UnitMath.subtract(cy,halfheight);
                  
                  l.appendChild(new ClipExpression(
                     new RectangleExpression(left,bottom,width, height,
                        true, null)));
               } catch (ConformanceException ce) {
                  throw new EvaluationConformanceException("graphics.clipRectCenter: Conformance Exception",
                     ce, this, env);
               } catch (NumericException ne) {
                  throw new InvalidArgumentException(ne.toString(), this);
               } catch (OverlapException oe) {
                  throw new InvalidArgumentException(oe.toString(), this);
               }

               return VoidExpression.VOID;
            }
         });

         // stroke[w] sets the width used for shapes created from now on and records the change as
         // a child.
         addFunctionDefinition("stroke", new SingleArgMethod<GraphicsExpressionList>(false) {
            protected Expression doMethod(Environment env, GraphicsExpressionList l, Expression p1)
                                          throws EvaluationException {
               Unit stroke = BuiltinFunctionSource.getUnitValue(p1);

               // Cached first, so every line, rectangle or ellipse built after this call receives
               // w. Shapes built earlier keep their own width.
               l.lastStrokeWidth = stroke;
               // The stored stroke change also marks where setStrokeWidth from an enclosing list
               // stops pushing a width down.
               l.appendChild(new StrokeChangeExpression(stroke));

               return VoidExpression.VOID;
            }
         });

         // alpha[a] appends an alpha change. Only the realness of the value is checked here, not
         // its range.
         addFunctionDefinition("alpha", new SingleArgMethod<GraphicsExpressionList>(false) {
            protected Expression doMethod(Environment env, GraphicsExpressionList l, Expression p1)
                                       throws EvaluationException {
               try {
                  double alp = BuiltinFunctionSource.getDoubleValue(p1);
                  AlphaChangeExpression ace = new AlphaChangeExpression(alp);

                  l.appendChild(ace);
               } catch(NotRealException re) {
                  // The error points at the argument and shows its formatted value.
                  throw new InvalidArgumentException("GraphicsExpressionList.alpha[ " + env.format(p1) + "]:  " +
                                                     "Argument was not real.", p1);
               }
 
               return VoidExpression.VOID;
            }
         });

         // draw[image, top, bottom, left, right] places an image value in a box. All four edges
         // are read as units before the image type is checked.
         addFunctionDefinition("draw", new FiveArgMethod<GraphicsExpressionList>(false) {
            protected Expression doMethod(Environment env, GraphicsExpressionList l, Expression p1, Expression p2, 
                                          Expression p3, Expression p4, Expression p5)
                                          throws EvaluationException {
               Unit 	top = BuiltinFunctionSource.getUnitValue(p2);
               Unit 	bottom = BuiltinFunctionSource.getUnitValue(p3);
               Unit 	left = BuiltinFunctionSource.getUnitValue(p4);
               Unit 	right = BuiltinFunctionSource.getUnitValue(p5);
               
               // A non-image argument is reported with its expression type, and only after the
               // units have been read successfully.
               if (!(p1 instanceof CalriraImageExpression)) {
                  throw new InvalidArgumentException ("Invalid object type passed to graphics.draw.  " +
                                                        "Type was " + p1.getExpressionType(), p1);
               }               

               try {
                  // A new image expression is built from the given one and the four edges, and
                  // that new expression is the child that gets appended.
                  CalriraImageExpression fe = 
                     new CalriraImageExpression((CalriraImageExpression)p1,
                        top, bottom, left, right);
               
                  l.appendChild(fe);
               } catch (ConformanceException ce) {
                  throw new EvaluationConformanceException("graphics.draw: Conformance Exception",
                           ce, this, env);
               } catch (NumericException ne) {
                  throw new InvalidArgumentException("In graphics.draw: \n " + ne.toString(), this);
               } catch (OverlapException oe) {
                  throw new InvalidArgumentException("In graphics.draw: \n " + oe.toString(), this);
               }

               return VoidExpression.VOID;                             
         	}
         });

         // draw with nine arguments also takes a pixel rectangle selecting the part of the image
         // to draw. Units are read first, then the four integers, then the image type.
         addFunctionDefinition("draw", new NineArgMethod<GraphicsExpressionList>(false) {
            protected Expression doMethod(Environment env, GraphicsExpressionList l, Expression p1, Expression p2, 
                                          Expression p3, Expression p4, Expression p5, Expression p6, Expression p7,
                                          Expression p8, Expression p9)
                                          throws EvaluationException {
               Unit 	top = BuiltinFunctionSource.getUnitValue(p2);
               Unit 	bottom = BuiltinFunctionSource.getUnitValue(p3);
               Unit 	left = BuiltinFunctionSource.getUnitValue(p4);
               Unit 	right = BuiltinFunctionSource.getUnitValue(p5);
               int edge_x1, edge_x2, edge_y1, edge_y2;
               
               // A non-integer pixel value is reported with one shared message, whichever of the
               // four it was.
               try {
                  edge_x1 = BuiltinFunctionSource.getIntegerValue(p6);
                  edge_x2 = BuiltinFunctionSource.getIntegerValue(p7);
                  edge_y1 = BuiltinFunctionSource.getIntegerValue(p8);
                  edge_y2 = BuiltinFunctionSource.getIntegerValue(p9);
               } catch (NotAnIntegerException nai) {
                  throw new InvalidArgumentException ("In graphics.draw: pixel values of image portion " +
                  	"to be drawn should be integers.", this);
               }
               
               if (!(p1 instanceof CalriraImageExpression)) {
                  throw new InvalidArgumentException ("Invalid object type passed to graphics.draw.  " +
                                                        "Type was " + p1.getExpressionType(), p1);
               }               

               try {
                  CalriraImageExpression fe = 
                     new CalriraImageExpression((CalriraImageExpression)p1,
                        top, bottom, left, right, new IntRectangle(edge_x1, edge_x2, edge_y1, edge_y2));
               
                  l.appendChild(fe);
               } catch (ConformanceException ce) {
                  throw new EvaluationConformanceException("graphics.draw: Conformance Exception",
                           ce, this, env);
               } catch (NumericException ne) {
                  throw new InvalidArgumentException("In graphics.draw: \n " + ne.toString(), this);
               } catch (OverlapException oe) {
                  throw new InvalidArgumentException("In graphics.draw: \n " + oe.toString(), this);
               }

               return VoidExpression.VOID;                             
               }
         });

         // addCenter fits any graphics value into a target area by building a scale transform from
         // that value's own bounding box. The value, together with the transform, is wrapped in
         // save and restore markers.
         SixArgMethod fm_addCenter = new SixArgMethod<GraphicsExpressionList>(false) {
            protected Expression doMethod(Environment env, GraphicsExpressionList g, Expression p1, Expression p2, 
                                          Expression p3, Expression p4, Expression p5, Expression p6)
                                          throws EvaluationException {
               Unit 	top = BuiltinFunctionSource.getUnitValue(p2);
               Unit 	bottom = BuiltinFunctionSource.getUnitValue(p3);
               Unit 	left = BuiltinFunctionSource.getUnitValue(p4);
               Unit 	right = BuiltinFunctionSource.getUnitValue(p5);
               // Truth.isTrue decides the aspect flag, so any value it accepts will do, not only a
               // boolean literal.
               boolean preserveAspectRatio = Truth.isTrue(env, p6);
               
               if (!(p1 instanceof GraphicsExpression)) {
                  throw new InvalidArgumentException ("Invalid object type passed to graphics.addCenter.  " +
                                                        "Type was " + p1.getExpressionType(), p1);
               }               

               try {
                  GraphicsExpression ge = (GraphicsExpression) p1;

                  Drawable addendDrawable = ge.getDrawable();
                  // When the drawable is null nothing is appended, but the call still returns
                  // VOID.
                  if (addendDrawable != null) {
                     BoundingBox addendBb = addendDrawable.getBoundingBox();
                     
                     
                     // The addend's center and size describe its native extent. p2 to p5 go
                     // unchanged into the slots that addSides fills with midpoints and extents,
                     // with no angle.
                     CoordinateTransformer ct =
                        CoordinateTransformer.makeScaleInto(
                           addendBb.getCenterX(), addendBb.getCenterY(), 
                           addendBb.getWidth(), addendBb.getHeight(),
                           top, bottom, left, right, null, preserveAspectRatio,
                           env);
                     
                     // Wrap item in SaveState/RestoreState expressions
                     g.appendChild(SaveStateExpression.INSTANCE);
                     // The transform child is composed with the current top by appendChild. The
                     // addend appended next has its box mapped through that composite.
                     Expression te = new TransformGraphicsExpression(ct);
                     g.appendChild(te);
                     g.appendChild(ge);
                     // Restores both stacks, so the fitting transform applies only to the addend.
                     g.appendChild(RestoreStateExpression.INSTANCE);
                  }
                     
               } catch (ConformanceException ce) {
                  throw new EvaluationConformanceException("graphics.addCenter: Conformance Exception",
                           ce, this, env);
               } catch (NumericException ne) {
                  throw new EvaluationNumericException("In graphics.addCenter:\n " + ne, this);
               } catch (OverlapException oe) {
                  throw new InvalidArgumentException("In graphics.addCenter: \n " + oe.toString(), this);
               }

               return VoidExpression.VOID;
            }
         };
         // Registers true as the default for argument index 5, then registers the method under
         // addCenter.
         fm_addCenter.setDefaultValue(5, CalriraBoolean.TRUE);
         addFunctionDefinition("addCenter", fm_addCenter);


         // addCenterRotate works like addCenter but passes a rotation angle into makeScaleInto.
         SevenArgMethod fm_addCenterRotate = new SevenArgMethod<GraphicsExpressionList>(false) {
            protected Expression doMethod(Environment env, GraphicsExpressionList g, Expression p1, Expression p2, 
                                          Expression p3, Expression p4, Expression p5, Expression p6,
                                          Expression p7)
                                          throws EvaluationException {
               Unit 	top = BuiltinFunctionSource.getUnitValue(p2);
               Unit 	bottom = BuiltinFunctionSource.getUnitValue(p3);
               Unit 	left = BuiltinFunctionSource.getUnitValue(p4);
               Unit 	right = BuiltinFunctionSource.getUnitValue(p5);
               // The angle is read as a unit, like the four edges.
               Unit     angle = BuiltinFunctionSource.getUnitValue(p6);
               boolean preserveAspectRatio = Truth.isTrue(env, p7);
               
               if (!(p1 instanceof GraphicsExpression)) {
                  throw new InvalidArgumentException ("Invalid object type passed to graphics.addCenterRotate.  " +
                                                        "Type was " + p1.getExpressionType(), p1);
               }               

               try {
                  GraphicsExpression ge = (GraphicsExpression) p1;

                  Drawable addendDrawable = ge.getDrawable();
                  if (addendDrawable != null) {
                     BoundingBox addendBb = addendDrawable.getBoundingBox();
                     
                     
                     // Same construction as addCenter, except that the angle slot is filled.
                     CoordinateTransformer ct =
                        CoordinateTransformer.makeScaleInto(
                           addendBb.getCenterX(), addendBb.getCenterY(), 
                           addendBb.getWidth(), addendBb.getHeight(),
                           top, bottom, left, right, angle, preserveAspectRatio,
                           env);
                     
                     // Wrap item in SaveState/RestoreState expressions
                     g.appendChild(SaveStateExpression.INSTANCE);
                     Expression te = new TransformGraphicsExpression(ct);
                     g.appendChild(te);
                     g.appendChild(ge);
                     g.appendChild(RestoreStateExpression.INSTANCE);
                  }
                     
               } catch (ConformanceException ce) {
                  throw new EvaluationConformanceException("graphics.addCenterRotate: Conformance Exception",
                           ce, this, env);
               } catch (NumericException ne) {
                  throw new EvaluationNumericException("In graphics.addCenterRotate:\n " + ne, this);
               } catch (OverlapException oe) {
                  throw new InvalidArgumentException("In graphics.addCenterRotate: \n " + oe.toString(), this);
               }

               return VoidExpression.VOID;
            }
         };
         // Registers true as the default for argument index 6, the aspect flag in this
         // seven-argument form.
         fm_addCenterRotate.setDefaultValue(6, CalriraBoolean.TRUE);
         addFunctionDefinition("addCenterRotate", fm_addCenterRotate);


         // addSides turns two pairs of edge values into midpoints and extents before fitting. p2
         // and p4 form one pair, p3 and p5 the other.
         SixArgMethod fm_addSides = new SixArgMethod<GraphicsExpressionList>(false) {
            protected Expression doMethod(Environment env, GraphicsExpressionList g, Expression p1, Expression p2, 
                                          Expression p3, Expression p4, Expression p5, Expression p6)
                                          throws EvaluationException {
               Unit 	top = BuiltinFunctionSource.getUnitValue(p2);
               Unit 	bottom = BuiltinFunctionSource.getUnitValue(p3);
               Unit 	left = BuiltinFunctionSource.getUnitValue(p4);
               Unit 	right = BuiltinFunctionSource.getUnitValue(p5);
               boolean preserveAspectRatio = Truth.isTrue(env, p6);
               
               if (!(p1 instanceof GraphicsExpression)) {
                  throw new InvalidArgumentException ("Invalid object type passed to graphics.addSides.  " +
                                                        "Type was " + p1.getExpressionType(), p1);
               }               

               try {
                  GraphicsExpression ge = (GraphicsExpression) p1;

                  Drawable addendDrawable = ge.getDrawable();
                  if (addendDrawable != null) {
                     BoundingBox addendBb = addendDrawable.getBoundingBox();
                     
                     
                     // Example: p2 = 1 and p4 = 5 give midpoint 3 and extent |1 - 5| = 4; p3 = 2
                     // and p5 = 8 give midpoint 5 and extent 6. The absolute value makes the order
                     // within each pair irrelevant.
                     CoordinateTransformer ct =
                        CoordinateTransformer.makeScaleInto(
                           addendBb.getCenterX(), addendBb.getCenterY(),
                           addendBb.getWidth(), addendBb.getHeight(),
                           UnitMath.mean(top, left), UnitMath.mean(bottom, right),
                           UnitMath.abs(UnitMath.subtract(top, left)),
                           UnitMath.abs(UnitMath.subtract(bottom, right)),
                           null, preserveAspectRatio,
                           env);
                     
                     // Wrap item in SaveState/RestoreState expressions
                     g.appendChild(SaveStateExpression.INSTANCE);
                     // Appended between the save and restore markers, so the transform covers only
                     // the added value.
                     Expression te = new TransformGraphicsExpression(ct);
                     g.appendChild(te);
                     g.appendChild(ge);
                     g.appendChild(RestoreStateExpression.INSTANCE);
                  }
                     
               } catch (ConformanceException ce) {
                  throw new EvaluationConformanceException("graphics.addSides: Conformance Exception",
                           ce, this, env);
               } catch (NumericException ne) {
                  throw new EvaluationNumericException("In graphics.addSides:\n " + ne, this);
               } catch (OverlapException oe) {
                  throw new InvalidArgumentException("In graphics.addSides: \n " + oe.toString(), this);
               }

               return VoidExpression.VOID;
            }
         };
         // Registers true as the default for argument index 5 for the aspect flag.
         fm_addSides.setDefaultValue(5, CalriraBoolean.TRUE);
         addFunctionDefinition("addSides", fm_addSides);


         // addSidesRotate is addSides with a rotation angle passed through to makeScaleInto.
         SevenArgMethod fm_addSidesRotate = new SevenArgMethod<GraphicsExpressionList>(false) {
            protected Expression doMethod(Environment env, GraphicsExpressionList g, Expression p1, Expression p2, 
                                          Expression p3, Expression p4, Expression p5, Expression p6, 
                                          Expression p7)
                                          throws EvaluationException {
               Unit 	top = BuiltinFunctionSource.getUnitValue(p2);
               Unit 	bottom = BuiltinFunctionSource.getUnitValue(p3);
               Unit 	left = BuiltinFunctionSource.getUnitValue(p4);
               Unit 	right = BuiltinFunctionSource.getUnitValue(p5);
               Unit     angle = BuiltinFunctionSource.getUnitValue(p6);
               boolean preserveAspectRatio = Truth.isTrue(env, p7);
               
               if (!(p1 instanceof GraphicsExpression)) {
                  throw new InvalidArgumentException ("Invalid object type passed to graphics.addSidesRotate.  " +
                                                        "Type was " + p1.getExpressionType(), p1);
               }               

               try {
                  GraphicsExpression ge = (GraphicsExpression) p1;

                  Drawable addendDrawable = ge.getDrawable();
                  if (addendDrawable != null) {
                     BoundingBox addendBb = addendDrawable.getBoundingBox();
                     
                     
                     // Same midpoint and extent arithmetic as addSides, plus the angle.
                     CoordinateTransformer ct =
                        CoordinateTransformer.makeScaleInto(
                           addendBb.getCenterX(), addendBb.getCenterY(),
                           addendBb.getWidth(), addendBb.getHeight(),
                           UnitMath.mean(top, left), UnitMath.mean(bottom, right),
                           UnitMath.abs(UnitMath.subtract(top, left)),
                           UnitMath.abs(UnitMath.subtract(bottom, right)),
                           angle, preserveAspectRatio,
                           env);
                     
                     // Wrap item in SaveState/RestoreState expressions
                     g.appendChild(SaveStateExpression.INSTANCE);
                     Expression te = new TransformGraphicsExpression(ct);
                     g.appendChild(te);
                     g.appendChild(ge);
                     g.appendChild(RestoreStateExpression.INSTANCE);
                  }
                     
               } catch (ConformanceException ce) {
                  throw new EvaluationConformanceException("graphics.addSidesRotate: Conformance Exception",
                           ce, this, env);
               } catch (NumericException ne) {
                  throw new EvaluationNumericException("In graphics.addSidesRotate:\n " + ne, this);
               } catch (OverlapException oe) {
                  throw new InvalidArgumentException("In graphics.addSidesRotate: \n " + oe.toString(), this);
               }

               return VoidExpression.VOID;
            }
         };
         // Registers true as the default for argument index 6.
         fm_addSidesRotate.setDefaultValue(6, CalriraBoolean.TRUE);
         addFunctionDefinition("addSidesRotate", fm_addSidesRotate);


         // addSize treats p2 and p3 as a starting corner and p4 and p5 as the size, and derives
         // the center slots by adding half of each size.
         SixArgMethod fm_addSize = new SixArgMethod<GraphicsExpressionList>(false) {
            protected Expression doMethod(Environment env, GraphicsExpressionList g, Expression p1, Expression p2, 
                                          Expression p3, Expression p4, Expression p5, Expression p6)
                                          throws EvaluationException {
               Unit 	cx = BuiltinFunctionSource.getUnitValue(p2);
               Unit 	cy = BuiltinFunctionSource.getUnitValue(p3);
               Unit 	width = BuiltinFunctionSource.getUnitValue(p4);
               Unit 	height = BuiltinFunctionSource.getUnitValue(p5);
               boolean preserveAspectRatio = Truth.isTrue(env, p6);
               
               if (!(p1 instanceof GraphicsExpression)) {
                  throw new InvalidArgumentException ("Invalid object type passed to graphics.addSize.  " +
                                                        "Type was " + p1.getExpressionType(), p1);
               }               

               try {
                  GraphicsExpression ge = (GraphicsExpression) p1;

                  Drawable addendDrawable = ge.getDrawable();
                  if (addendDrawable != null) {
                     BoundingBox addendBb = addendDrawable.getBoundingBox();
                     
                     
                     // Example: p2 = 2 with width 4 gives 2 + 2 = 4, and p3 = 1 with height 6
                     // gives 1 + 3 = 4. The width and height go into the extent slots unchanged.
                     CoordinateTransformer ct =
                        CoordinateTransformer.makeScaleInto(
                           addendBb.getCenterX(), addendBb.getCenterY(), 
                           addendBb.getWidth(), addendBb.getHeight(),
                           UnitMath.add(cx, UnitMath.halve(width)), 
                           UnitMath.add(cy, UnitMath.halve(height)), 
                           width, height, null, preserveAspectRatio,
                           env);
                     
                     // Wrap item in SaveState/RestoreState expressions
                     g.appendChild(SaveStateExpression.INSTANCE);
                     // Bracketed by save and restore markers like the other add variants.
                     Expression te = new TransformGraphicsExpression(ct);
                     g.appendChild(te);
                     g.appendChild(ge);
                     g.appendChild(RestoreStateExpression.INSTANCE);
                  }

               } catch (ConformanceException ce) {
                  throw new EvaluationConformanceException("graphics.addSize: Conformance Exception",
                           ce, this, env);
               } catch (NumericException ne) {
                  throw new EvaluationNumericException("In graphics.addSize:\n " + ne, this);
               } catch (OverlapException oe) {
                  throw new InvalidArgumentException("In graphics.addSize: \n " + oe.toString(), this);
               }

               return VoidExpression.VOID;
            }
         };
         // Registers true as the default for argument index 5.
         fm_addSize.setDefaultValue(5, CalriraBoolean.TRUE);
         addFunctionDefinition("addSize", fm_addSize);
  
 
         // addSizeRotate is addSize with an angle.
         SevenArgMethod fm_addSizeRotate = new SevenArgMethod<GraphicsExpressionList>(false) {
            protected Expression doMethod(Environment env, GraphicsExpressionList g, Expression p1, Expression p2,
                                          Expression p3, Expression p4, Expression p5, Expression p6,
                                          Expression p7)
                                          throws EvaluationException {
               Unit 	cx = BuiltinFunctionSource.getUnitValue(p2);
               Unit 	cy = BuiltinFunctionSource.getUnitValue(p3);
               Unit 	width = BuiltinFunctionSource.getUnitValue(p4);
               Unit 	height = BuiltinFunctionSource.getUnitValue(p5);
               Unit     angle = BuiltinFunctionSource.getUnitValue(p6);
               boolean preserveAspectRatio = Truth.isTrue(env, p7);

               if (!(p1 instanceof GraphicsExpression)) {
                  throw new InvalidArgumentException ("Invalid object type passed to graphics.addSizeRotate.  " +
                                                        "Type was " + p1.getExpressionType(), p1);
               }

               try {
                  GraphicsExpression ge = (GraphicsExpression) p1;

                  Drawable addendDrawable = ge.getDrawable();
                  if (addendDrawable != null) {
                     BoundingBox addendBb = addendDrawable.getBoundingBox();


                     // Same corner-plus-half arithmetic as addSize, with the angle slot filled.
                     CoordinateTransformer ct =
                        CoordinateTransformer.makeScaleInto(
                           addendBb.getCenterX(), addendBb.getCenterY(), 
                           addendBb.getWidth(), addendBb.getHeight(),
                           UnitMath.add(cx, UnitMath.halve(width)), 
                           UnitMath.add(cy, UnitMath.halve(height)), 
                           width, height, angle, preserveAspectRatio,
                           env);

                     // Wrap item in SaveState/RestoreState expressions
                     g.appendChild(SaveStateExpression.INSTANCE);
                     Expression te = new TransformGraphicsExpression(ct);
                     g.appendChild(te);
                     g.appendChild(ge);
                     g.appendChild(RestoreStateExpression.INSTANCE);
                  }

               } catch (ConformanceException ce) {
                  throw new EvaluationConformanceException("graphics.addSizeRotate: Conformance Exception",
                           ce, this, env);
               } catch (NumericException ne) {
                  throw new EvaluationNumericException("In graphics.addSizeRotate:\n " + ne, this);
               } catch (OverlapException oe) {
                  throw new InvalidArgumentException("In graphics.addSizeRotate: \n " + oe.toString(), this);
               }

               return VoidExpression.VOID;
            }
         };
         // Registers true as the default for argument index 6.
         fm_addSizeRotate.setDefaultValue(6, CalriraBoolean.TRUE);
         addFunctionDefinition("addSizeRotate", fm_addSizeRotate);


         // fitCenter[image, cx, cy, w, h] scales an image to fit inside a w by h box centered at
         // (cx, cy) without changing its aspect ratio. The scaled image never exceeds either
         // dimension of the box.
         addFunctionDefinition("fitCenter", new FiveArgMethod<GraphicsExpressionList>(false) {
            protected Expression doMethod(Environment env, GraphicsExpressionList g, Expression p1, Expression p2, 
                                          Expression p3, Expression p4, Expression p5)
                                          throws EvaluationException {
               try {
                  Unit ho2 = BuiltinFunctionSource.getUnitValue(p2);
                  Unit ve2 = BuiltinFunctionSource.getUnitValue(p3);
                  Unit xWidth = BuiltinFunctionSource.getUnitValue(p4);
                  Unit yWidth = BuiltinFunctionSource.getUnitValue(p5);
                  
                  if (p1 instanceof CalriraImageExpression) {
                  	 CalriraImageExpression fe = (CalriraImageExpression) p1;
                  	 
                     // The image's own box supplies the native aspect ratio that is compared with
                     // the box.
                     BoundingBox bb = fe.getBoundingBox();
                     
                     Unit nativeWidth = bb.getWidth();
                     Unit nativeHeight = bb.getHeight();
                     
                     Unit left, bottom, needxWidth, needyWidth;
                     // diff is positive when the image is relatively wider than the box. Example:
                     // a native 4 by 2 image (ratio 2) and a 3 by 3 box (ratio 1) give diff > 0.
                     int diff = UnitMath.compare(UnitMath.divide(nativeWidth,nativeHeight),
                           UnitMath.divide(xWidth,yWidth));
                     if (diff > 0) {        // The aspect ratio of the scaled image is wider than available rectangle.  Use all width.
                        needxWidth = xWidth;
                        // Example continued: needxWidth = 3 and needyWidth = 2 * (3 / 4) = 1.5, so
                        // the image spans the full box width.
                        needyWidth = UnitMath.multiply(nativeHeight, UnitMath.divide(xWidth,nativeWidth));
                     } else {                                          // Use all height
                        needyWidth = yWidth;
                        // Otherwise the full height is used. Example: 2 by 4 into 3 by 3 gives
                        // needyWidth 3 and needxWidth 2 * (3 / 4) = 1.5.
                        needxWidth = UnitMath.multiply(nativeWidth, UnitMath.divide(yWidth,nativeHeight));
                     }
                     
                     // Compute the x1, y1 points of the image within the allocated rectangle ho, ve2, and with size xWidth x yWidth
                     Unit halfwidth = UnitMath.halve(needxWidth);
                     // Halving the fitted size lets the image be centered on the given point
                     // rather than anchored at it.
                     Unit halfheight = UnitMath.halve(needyWidth);
                     left = UnitMath.subtract(ho2,halfwidth);
                     // Example: center (5, 5) with a fitted size of 3 by 1.5 gives left 3.5 and
                     // bottom 4.25.
                     bottom = UnitMath.subtract(ve2,halfheight);
                     
                     // The new image expression is placed at the computed corner with the fitted
                     // size.
                     CalriraImageExpression fie = new CalriraImageExpression(
                        fe,
                        left,
                        bottom, 
                        needxWidth,
                        needyWidth);
                  
                     // Returns as soon as the image is appended. The type error after the try
                     // block is reached only for non-image values.
                     g.appendChild(fie);
                     return VoidExpression.VOID;
                   }                             
               } catch (ConformanceException ce) {
                  throw new EvaluationConformanceException("graphics.fitCenter: Conformance Exception",
                           ce, this, env);
               } catch (NumericException ne) {
                  throw new InvalidArgumentException("In graphics.draw: \n " + ne.toString(), this);
               } catch (OverlapException oe) {
                  throw new InvalidArgumentException("In graphics.draw: \n " + oe.toString(), this);
               }

               // Reached only when p1 is not a CalriraImageExpression. The units were read first, so
               // a bad unit is reported ahead of a wrong type.
               throw new InvalidArgumentException ("Invalid object type passed to graphics.fitCenter.  " +
                                                   "Type was " + p1.getExpressionType(), p1);               
            }
         });

         // fitCenter with nine arguments fits only a pixel subrectangle of the image. The integers
         // are read first, then the units, then the image type.
         addFunctionDefinition("fitCenter", new NineArgMethod<GraphicsExpressionList>(false) {
            protected Expression doMethod(Environment env, GraphicsExpressionList g, Expression p1, Expression p2, 
                                          Expression p3, Expression p4, Expression p5, Expression p6,
                                          Expression p7, Expression p8, Expression p9)
                                          throws EvaluationException {
               int 	pixel_x1, pixel_x2, pixel_y1, pixel_y2;
               
               try {
                  pixel_x1 = BuiltinFunctionSource.getIntegerValue(p6);
                  pixel_x2 = BuiltinFunctionSource.getIntegerValue(p7);
                  pixel_y1 = BuiltinFunctionSource.getIntegerValue(p8);
                  pixel_y2 = BuiltinFunctionSource.getIntegerValue(p9);
               } catch (NotAnIntegerException nai) {
                  throw new InvalidArgumentException ("In graphics.fitCenter: pixel values of image portion " +
                  	"to be drawn should be integers.", this);
               }

               try {
                  Unit ho2 = BuiltinFunctionSource.getUnitValue(p2);
                  Unit ve2 = BuiltinFunctionSource.getUnitValue(p3);
                  Unit xWidth = BuiltinFunctionSource.getUnitValue(p4);
                  Unit yWidth = BuiltinFunctionSource.getUnitValue(p5);
                  
                  if (p1 instanceof CalriraImageExpression) {
                  	 CalriraImageExpression fe = (CalriraImageExpression) p1;
                  	 
                  	 // The pixel extents replace the image's own box as the source of the aspect
                  	 // ratio. Example: x1 = 10, x2 = 110, y1 = 0, y2 = 50 give 100 by 50, a ratio
                  	 // of 2.
                  	 DimensionlessUnit pixelWidth = DimensionlessUnit.construct(pixel_x2-pixel_x1);
                  	 DimensionlessUnit pixelHeight = DimensionlessUnit.construct(pixel_y2-pixel_y1);
                     
                     Unit left, bottom, needxWidth, needyWidth;
                     // Example: the 100 by 50 region into a 4 by 4 box gives diff > 0, so
                     // needxWidth = 4 and needyWidth = 50 * (4 / 100) = 2.
                     int diff = UnitMath.compare(UnitMath.divide(pixelWidth,pixelHeight),
                           UnitMath.divide(xWidth,yWidth));
                     if (diff > 0) {        // The aspect ratio of the scaled image is wider than available rectangle.  Use all width.
                        needxWidth = xWidth;
                        needyWidth = UnitMath.multiply(pixelHeight, UnitMath.divide(xWidth,pixelWidth));
                     } else {                                          // Use all height
                        needyWidth = yWidth;
                        needxWidth = UnitMath.multiply(pixelWidth, UnitMath.divide(yWidth,pixelHeight));
                     }
                     
                     // Compute the x1, y1 points of the image within the allocated rectangle ho, ve2, and with size xWidth x yWidth
                     Unit halfwidth = UnitMath.halve(needxWidth);
                     Unit halfheight = UnitMath.halve(needyWidth);
                     left = UnitMath.subtract(ho2,halfwidth);
                     // Centering arithmetic is the same as in the five-argument form.
                     bottom = UnitMath.subtract(ve2,halfheight);
                     
                     // The pixel rectangle is passed along so only that part of the image is
                     // drawn.
                     CalriraImageExpression fie = new CalriraImageExpression(
                        fe,
                        left,
                        bottom, 
                        needxWidth,
                        needyWidth,
                        new IntRectangle(pixel_x1, pixel_x2, pixel_y1, pixel_y2));
                  
                     g.appendChild(fie);
                     return VoidExpression.VOID;
                   }                             
               } catch (ConformanceException ce) {
                  throw new EvaluationConformanceException("graphics.fitCenter: Conformance Exception",
                           ce, this, env);
               } catch (NumericException ne) {
                  throw new InvalidArgumentException("In graphics.draw: \n " + ne.toString(), this);
               } catch (OverlapException oe) {
                  throw new InvalidArgumentException("In graphics.draw: \n " + oe.toString(), this);
               }

               // Reached only when p1 is not an image; every other path returns or throws inside
               // the try block.
               throw new InvalidArgumentException ("Invalid object type passed to graphics.fitCenter.  " +
                                                   "Type was " + p1.getExpressionType(), p1);               
            }
         });


         // fillCenter[image, cx, cy, w, h] scales an image to cover the whole box, keeping its
         // aspect ratio. One dimension then matches the box and the other extends past it.
         addFunctionDefinition("fillCenter", new FiveArgMethod<GraphicsExpressionList>(false) {
            protected Expression doMethod(Environment env, GraphicsExpressionList g, Expression p1, Expression p2, 
                                          Expression p3, Expression p4, Expression p5)
                                          throws EvaluationException {
               try {
                  Unit ho2 = BuiltinFunctionSource.getUnitValue(p2);
                  Unit ve2 = BuiltinFunctionSource.getUnitValue(p3);
                  Unit xWidth = BuiltinFunctionSource.getUnitValue(p4);
                  Unit yWidth = BuiltinFunctionSource.getUnitValue(p5);
                  
                  if (p1 instanceof CalriraImageExpression) {
                  	 CalriraImageExpression fe = (CalriraImageExpression) p1;
                  	 
                     BoundingBox bb = fe.getBoundingBox();
                     
                     Unit nativeWidth = bb.getWidth();
                     Unit nativeHeight = bb.getHeight();
                     
                     Unit left, bottom, needxWidth, needyWidth;
                     int diff = UnitMath.compare(UnitMath.divide(nativeWidth,nativeHeight),
                           UnitMath.divide(xWidth,yWidth));
                     // The branch is the reverse of fitCenter's. Example: a native 2 by 4 image
                     // into a 3 by 3 box gives diff < 0, so the width is used: 3 by 4 * (3 / 2) =
                     // 6.
                     if (diff < 0) {        // The aspect ratio of the scaled image is narrower than available rectangle.  Use all width.
                        needxWidth = xWidth;
                        needyWidth = UnitMath.multiply(nativeHeight, UnitMath.divide(xWidth,nativeWidth));
                     } else {                                          // Use all height
                        needyWidth = yWidth;
                        // Example: a native 4 by 2 image into a 3 by 3 box takes this branch,
                        // giving height 3 and width 4 * (3 / 2) = 6, which is wider than the box.
                        needxWidth = UnitMath.multiply(nativeWidth, UnitMath.divide(yWidth,nativeHeight));
                     }
                     
                     // Compute the x1, y1 points of the image within the allocated rectangle ho, ve2, and with size xWidth x yWidth
                     Unit halfwidth = UnitMath.halve(needxWidth);
                     Unit halfheight = UnitMath.halve(needyWidth);
                     left = UnitMath.subtract(ho2,halfwidth);
                     // Centered the same way as in fitCenter, so an overflow extends equally on
                     // both sides of the center.
                     bottom = UnitMath.subtract(ve2,halfheight);
                     
                     CalriraImageExpression fie = new CalriraImageExpression(
                        fe,
                        left,
                        bottom, 
                        needxWidth,
                        needyWidth);
                  
                     g.appendChild(fie);
                     return VoidExpression.VOID;
                   }                             
               } catch (ConformanceException ce) {
                  throw new EvaluationConformanceException("graphics.fillCenter: Conformance Exception",
                           ce, this, env);
               } catch (NumericException ne) {
                  throw new InvalidArgumentException("In graphics.draw: \n " + ne.toString(), this);
               } catch (OverlapException oe) {
                  throw new InvalidArgumentException("In graphics.draw: \n " + oe.toString(), this);
               }

               throw new InvalidArgumentException ("Invalid object type passed to graphics.fillCenter.  " +
                                                   "Type was " + p1.getExpressionType(), p1);               
            }
         });

         // fillCenter with nine arguments covers the box using a pixel subrectangle's aspect
         // ratio, reading integers, then units, then checking the image type.
         addFunctionDefinition("fillCenter", new NineArgMethod<GraphicsExpressionList>(false) {
            protected Expression doMethod(Environment env, GraphicsExpressionList g, Expression p1, Expression p2, 
                                          Expression p3, Expression p4, Expression p5, Expression p6,
                                          Expression p7, Expression p8, Expression p9)
                                          throws EvaluationException {
               int 	pixel_x1, pixel_x2, pixel_y1, pixel_y2;
               
               try {
                  pixel_x1 = BuiltinFunctionSource.getIntegerValue(p6);
                  pixel_x2 = BuiltinFunctionSource.getIntegerValue(p7);
                  pixel_y1 = BuiltinFunctionSource.getIntegerValue(p8);
                  pixel_y2 = BuiltinFunctionSource.getIntegerValue(p9);
               } catch (NotAnIntegerException nai) {
                  throw new InvalidArgumentException ("In graphics.fillCenter: pixel values of image portion " +
                  	"to be drawn should be integers.", this);
               }

               try {
                  Unit ho2 = BuiltinFunctionSource.getUnitValue(p2);
                  Unit ve2 = BuiltinFunctionSource.getUnitValue(p3);
                  Unit xWidth = BuiltinFunctionSource.getUnitValue(p4);
                  Unit yWidth = BuiltinFunctionSource.getUnitValue(p5);
                  
                  if (p1 instanceof CalriraImageExpression) {
                  	 CalriraImageExpression fe = (CalriraImageExpression) p1;
                  	 
                  	 // Example: x1 = 0, x2 = 40, y1 = 0, y2 = 80 give 40 by 80, a ratio of 0.5.
                  	 DimensionlessUnit pixelWidth = DimensionlessUnit.construct(pixel_x2-pixel_x1);
                  	 DimensionlessUnit pixelHeight = DimensionlessUnit.construct(pixel_y2-pixel_y1);
                     
                     Unit left, bottom, needxWidth, needyWidth;
                     int diff = UnitMath.compare(UnitMath.divide(pixelWidth,pixelHeight),
                           UnitMath.divide(xWidth,yWidth));
                     // Example continued: 0.5 against a 2 by 2 box (ratio 1) gives diff < 0, so
                     // width 2 and height 80 * (2 / 40) = 4.
                     if (diff < 0) {        // The aspect ratio of the scaled image is narrower than available rectangle.  Use all width.
                        needxWidth = xWidth;
                        needyWidth = UnitMath.multiply(pixelHeight, UnitMath.divide(xWidth,pixelWidth));
                     } else {                                          // Use all height
                        needyWidth = yWidth;
                        needxWidth = UnitMath.multiply(pixelWidth, UnitMath.divide(yWidth,pixelHeight));
                     }
                     
                     // Compute the x1, y1 points of the image within the allocated rectangle ho, ve2, and with size xWidth x yWidth
                     Unit halfwidth = UnitMath.halve(needxWidth);
                     Unit halfheight = UnitMath.halve(needyWidth);
                     left = UnitMath.subtract(ho2,halfwidth);
                     bottom = UnitMath.subtract(ve2,halfheight);
                     
                     // The pixel rectangle limits which part of the source image is drawn.
                     CalriraImageExpression fie = new CalriraImageExpression(
                        fe,
                        left,
                        bottom, 
                        needxWidth,
                        needyWidth,
                        new IntRectangle(pixel_x1, pixel_x2, pixel_y1, pixel_y2));
                  
                     g.appendChild(fie);
                     return VoidExpression.VOID;
                   }                             
               } catch (ConformanceException ce) {
                  throw new EvaluationConformanceException("graphics.fillCenter: Conformance Exception",
                           ce, this, env);
               } catch (NumericException ne) {
                  throw new InvalidArgumentException("In graphics.draw: \n " + ne.toString(), this);
               } catch (OverlapException oe) {
                  throw new InvalidArgumentException("In graphics.draw: \n " + oe.toString(), this);
               }

               throw new InvalidArgumentException ("Invalid object type passed to graphics.fillCenter.  " +
                                                   "Type was " + p1.getExpressionType(), p1);               
            }
            });

         // toBase64[format, width, height, transparent] renders the list into memory and returns
         // the encoded bytes as a string.
         addFunctionDefinition("toBase64", new FourArgMethod<GraphicsExpressionList>(false) {
            protected Expression doMethod(Environment env, GraphicsExpressionList l, Expression p1, Expression p2,
                                          Expression p3, Expression p4)
                    throws EvaluationException {
               
               Expression value;
               // The buffer receives the renderer's whole output before it is encoded.
               ByteArrayOutputStream imageConstructionOut = new ByteArrayOutputStream();
               
               if (!(p1 instanceof StringExpression))
                  throw new InvalidArgumentException("graphics.toBase64[format, width, height, backgroundTransparent]:  " +
                     "First argument must be a string indicating a format.", this);

               String format = ((StringExpression)p1).getString();

               // Unlike writeFormat, the width and height are read here as units rather than
               // passed as expressions.
               Unit width = BuiltinFunctionSource.getUnitValue(p2);
               Unit height = BuiltinFunctionSource.getUnitValue(p3);
               
               // Argument 4 must be a CalriraBoolean object itself; other values that might count
               // as true are refused.
               if (!(p4 instanceof CalriraBoolean))
                  throw new InvalidArgumentException("graphics.toBase64[format, width, height, backgroundTransparent]:  " +
                     "Argument 4 must be a boolean value (true for background transparent.)", this);

               boolean backgroundTransparent = ((CalriraBoolean)p4).getBoolean();
               
               // This constructor takes no bounding box or insets, unlike the ones used by the
               // file writers.
               ImageFileArguments args = new ImageFileArguments(imageConstructionOut, format, width, height, backgroundTransparent);
               env.getGraphicsViewFactory().createPaintController(
                  "ImageRenderer", l.getDrawable(), env, "Calrira graphics", args);

               // Process the image to base64
               byte[] bytes = imageConstructionOut.toByteArray();
               try {
                  // The whole image is encoded at once from the buffer contents.
                  String base64 = Base64.encodeBytes(bytes);
                  value = new BasicStringExpression(base64);
               } catch (UnsupportedEncodingException uee) {
                  env.outputln ("Unsupported encoding:\n  " + uee);
                  // An encoding failure is only printed, and an empty string is returned instead
                  // of an error.
                  value = BasicStringExpression.EMPTY_STRING;
               }
               
               return value;
            }
         });

         // translate[dx, dy] appends a translation transform, which appendChild composes with the
         // current top of the transform stack.
         addFunctionDefinition("translate", new TwoArgMethod<GraphicsExpressionList>(false) {
            protected Expression doMethod(Environment env, GraphicsExpressionList l, Expression p1, Expression p2)
                                          throws EvaluationException {
               try {
                  Unit tx = BuiltinFunctionSource.getUnitValue(p1);
                  Unit ty = BuiltinFunctionSource.getUnitValue(p2);

                  // The translation applies to every child appended afterwards, until a
                  // restoreTransform or restore marker.
                  Expression transform = new TransformGraphicsExpression(CoordinateTransformer.makeTranslate(tx, ty, env));
                  l.appendChild(transform);
               } catch (InvalidArgumentException iae) {
                  // Only InvalidArgumentException is reworded here; other exceptions from this
                  // block reach the caller unchanged.
                  throw new InvalidArgumentException("Arguments to graphics.translate[dx, dy] must be units.  " +
                                                     "Values were [" + env.format(p1) + ", " + env.format(p2) + "]", this);
               }

               return VoidExpression.VOID;
            }
         });

         // scale[sx, sy] appends a scaling transform, composed with the current one by
         // appendChild.
         addFunctionDefinition("scale", new TwoArgMethod<GraphicsExpressionList>(false) {
            protected Expression doMethod(Environment env, GraphicsExpressionList l, Expression p1, Expression p2)
                                          throws EvaluationException {
               try {
                  Unit sx = BuiltinFunctionSource.getUnitValue(p1);
                  Unit sy = BuiltinFunctionSource.getUnitValue(p2);

                  // Children appended later have their boxes scaled through the composite
                  // transform when they are added.
                  Expression transform = new TransformGraphicsExpression(CoordinateTransformer.makeScale(sx, sy, env));
                  l.appendChild(transform);
               } catch (InvalidArgumentException iae) {
                  throw new InvalidArgumentException("Arguments to graphics.scale[sx, sy] must be units.  " +
                                                     "Values were [" + env.format(p1) + ", " + env.format(p2) + "]", this);
               }

               return VoidExpression.VOID;
            }
         });

         // rotate[theta] appends a rotation; theta must be a unit with the dimensions of an angle.
         addFunctionDefinition("rotate", new SingleArgMethod<GraphicsExpressionList>(false) {
            protected Expression doMethod(Environment env, GraphicsExpressionList l, Expression t)
                                          throws EvaluationException {
               try {
                  Unit theta = BuiltinFunctionSource.getUnitValue(t);

                  // The rotation is built by makeRotate and composed onto the stack top when
                  // appended.
                  Expression transform = new TransformGraphicsExpression(CoordinateTransformer.makeRotate(theta, env));
                  l.appendChild(transform);
               } catch (NumericException ne) {
                  throw new InvalidArgumentException("Argument to graphics.rotate[theta] must be a unit with dimensions of angle.  " + 
                                                     "Arguments were [" + env.format(t) +
                                                     "]\nGot numeric exception: " + ne, this);
               } catch (ConformanceException ce) {
                  throw new InvalidArgumentException("Argument to graphics.rotate[theta] must be a unit with dimensions of angle.  " + 
                                                     "Arguments were [" + env.format(t) +
                                                     "]\nGot conformance exception: " + ce, this);
               } catch (InvalidArgumentException iae) {
                  throw new InvalidArgumentException("Argument to graphics.rotate[theta] must be a unit with dimensions of angle.  " + 
                                                     "Arguments were [" + env.format(t) + "]", this);
               }

               return VoidExpression.VOID;
            }
         });



         // transform[m00, m01, m02, m10, m11, m12] builds an arbitrary transform from six units
         // passed in that order.
         addFunctionDefinition("transform", new SixArgMethod<GraphicsExpressionList>(false) {
            protected Expression doMethod(Environment env, GraphicsExpressionList l, Expression p1,
             Expression p2, Expression p3, Expression p4, Expression p5, Expression p6)
                                          throws EvaluationException {
               try {
                  Unit m00 = BuiltinFunctionSource.getUnitValue(p1);
                  Unit m01 = BuiltinFunctionSource.getUnitValue(p2);
                  Unit m02 = BuiltinFunctionSource.getUnitValue(p3);
                  Unit m10 = BuiltinFunctionSource.getUnitValue(p4);
                  Unit m11 = BuiltinFunctionSource.getUnitValue(p5);
                  Unit m12 = BuiltinFunctionSource.getUnitValue(p6);
      
                  Expression transform = new TransformGraphicsExpression
                    (CoordinateTransformer.makeArbitrary(m00, m01, m02, m10, m11, m12, env));
                  l.appendChild(transform);
               } catch (NumericException ne) {
                  // All three exception types are reported the same way, as an argument error with
                  // the cause's text.
                  throw new InvalidArgumentException("Argument to graphics.transform:\n" +
                                                     "Got numeric exception: " + ne, this);
               } catch (ConformanceException ce) {
                  throw new InvalidArgumentException("Argument to graphics.transform:\n" + 
                                                     "Got numeric exception: " + ce, this);
               } catch (InvalidArgumentException iae) {
                  throw new InvalidArgumentException("Argument to graphics.transform:\n" +
                     "Got numeric exception: " + iae, this);
               }

               return VoidExpression.VOID;
            }
         });

         // rotate[theta, cx, cy] rotates about the given point rather than the origin.
         addFunctionDefinition("rotate", new ThreeArgMethod<GraphicsExpressionList>(false) {
            protected Expression doMethod(Environment env, GraphicsExpressionList l, Expression th, Expression cx,
                                          Expression cy)
                                          throws EvaluationException {
               try {
                  Unit theta = BuiltinFunctionSource.getUnitValue(th);
                  Unit cxv = BuiltinFunctionSource.getUnitValue(cx);
                  Unit cyv = BuiltinFunctionSource.getUnitValue(cy);

                  Expression transform = new TransformGraphicsExpression
                    (CoordinateTransformer.makeRotateAround(theta, cxv, cyv, env));
                  l.appendChild(transform);
               } catch (NumericException ne) {
                  throw new InvalidArgumentException("Error in graphics.rotate[theta, cx, cy].  " + 
                                                     "Arguments were [" + env.format(th) +
                                                     ", " + env.format(cx) + ", " + env.format(cy) +
                                                     "]\nGot numeric exception: " + ne, this);
               } catch (ConformanceException ce) {
                  throw new InvalidArgumentException("Error in graphics.rotate[theta, cx, cy].  " + 
                                                     "Arguments were [" + env.format(th) +
                                                     ", " + env.format(cx) + ", " + env.format(cy) +
                                                     "]\nGot conformance exception: " + ce, this);
               } catch (InvalidArgumentException iae) {
                  throw new InvalidArgumentException("Error in graphics.rotate[theta, cx, cy].  " + 
                                                     "Arguments were [" + env.format(th) +
                                                     ", " + env.format(cx) + ", " + env.format(cy) +
                                                     "]\nGot exception: " + iae, this);
               }

               return VoidExpression.VOID;
            }
         });

         // scale[sx, sy, cx, cy] scales about a given point.
         addFunctionDefinition("scale", new FourArgMethod<GraphicsExpressionList>(false) {
            protected Expression doMethod(Environment env, GraphicsExpressionList l, Expression sx, Expression sy,
            Expression cx, Expression cy) throws EvaluationException {
               try {
                  Unit sxv = BuiltinFunctionSource.getUnitValue(sx);
                  Unit syv = BuiltinFunctionSource.getUnitValue(sy);
                  Unit cxv = BuiltinFunctionSource.getUnitValue(cx);
                  Unit cyv = BuiltinFunctionSource.getUnitValue(cy);

                  Expression transform = new TransformGraphicsExpression
                    (CoordinateTransformer.makeScaleAround(sxv, syv, cxv, cyv, env));
                  l.appendChild(transform);
               } catch (NumericException ne) {
                  throw new InvalidArgumentException("Error in graphics.scale[sx, sy, cx, cy].  " + 
                                                     "Arguments were [" + env.format(sx) + ", " + env.format(sy) +
                                                     ", " + env.format(cx) + ", " + env.format(cy) +
                                                     "]\nGot numeric exception: " + ne, this);
               } catch (ConformanceException ce) {
                  throw new InvalidArgumentException("Error in graphics.scale[sx, sy, cx, cy].  " + 
                                                     "Arguments were [" + env.format(sx) + ", " + env.format(sy) +
                                                     ", " + env.format(cx) + ", " + env.format(cy) +
                                                     "]\nGot conformance exception: " + ce, this);
               } catch (InvalidArgumentException iae) {
                  throw new InvalidArgumentException("Error in graphics.scale[sx, sy, cx, cy].  " + 
                                                     "Arguments were [" + env.format(sx) + ", " + env.format(sy) +
                                                     ", " + env.format(cx) + ", " + env.format(cy) +
                                                     "]\nGot exception: " + iae, this);
               }

               return VoidExpression.VOID;
            }
         });

         // saveTransform[] appends the shared marker. appendChild responds by saving the transform
         // stack, so a later restoreTransform returns to the transform in force now.
         addFunctionDefinition("saveTransform", new ZeroArgMethod<GraphicsExpressionList>(false) {
            protected Expression doMethod(Environment env, GraphicsExpressionList l)
                          throws EvaluationException, SecurityException {
               
               l.appendChild(SaveTransformExpression.INSTANCE);
               return VoidExpression.VOID;
            }
         });
          
         // restoreTransform[] appends the marker that makes appendChild pop the transform stack
         // back to the last save.
         addFunctionDefinition("restoreTransform", new ZeroArgMethod<GraphicsExpressionList>(false) {
            protected Expression doMethod(Environment env, GraphicsExpressionList l)
                          throws EvaluationException, SecurityException {
               
               l.appendChild(RestoreTransformExpression.INSTANCE);
               return VoidExpression.VOID;
            }
         });
          
         // saveClip[] saves only the clip stack, leaving transforms free to accumulate.
         addFunctionDefinition("saveClip", new ZeroArgMethod<GraphicsExpressionList>(false) {
            protected Expression doMethod(Environment env, GraphicsExpressionList l)
                          throws EvaluationException, SecurityException {
               
               l.appendChild(SaveClipExpression.INSTANCE);
               return VoidExpression.VOID;
            }
         });
          
         // restoreClip[] discards clips pushed since the last saveClip or save.
         addFunctionDefinition("restoreClip", new ZeroArgMethod<GraphicsExpressionList>(false) {
            protected Expression doMethod(Environment env, GraphicsExpressionList l)
                          throws EvaluationException, SecurityException {
               
               l.appendChild(RestoreClipExpression.INSTANCE);
               return VoidExpression.VOID;
            }
         });
          
         // save[] saves both stacks at once, the same marker that add and the addCenter family use
         // to open a bracket.
         addFunctionDefinition("save", new ZeroArgMethod<GraphicsExpressionList>(false) {
            protected Expression doMethod(Environment env, GraphicsExpressionList l)
                          throws EvaluationException, SecurityException {
               
               l.appendChild(SaveStateExpression.INSTANCE);
               return VoidExpression.VOID;
            }
         });
          
         // restore[] restores both stacks at once and closes the bracket opened by save.
         addFunctionDefinition("restore", new ZeroArgMethod<GraphicsExpressionList>(false) {
            protected Expression doMethod(Environment env, GraphicsExpressionList l)
                          throws EvaluationException, SecurityException {
               
               l.appendChild(RestoreStateExpression.INSTANCE);
               return VoidExpression.VOID;
            }
         });

         // invertGrays[] returns the result of running the list through ColorTransformer with the
         // gray-inverting filter, rather than returning VOID.
         addFunctionDefinition("invertGrays", new ZeroArgMethod<GraphicsExpressionList>(false) {
            protected Expression doMethod(Environment env, GraphicsExpressionList l)
                          throws EvaluationException, SecurityException {
               return ColorTransformer.transformColors(l,
                  GrayInvertingColorFilter.INSTANCE, env, false);
            }
         });
         
          // antialiased[b] records an antialiasing setting as a child, so it applies to children
          // drawn after it.
          addFunctionDefinition("antialiased", new SingleArgMethod<GraphicsExpressionList>(false) {
            protected Expression doMethod(Environment env, GraphicsExpressionList l, Expression p1)
                                          throws EvaluationException {
   
               // The argument must be a CalriraBoolean object itself; a value that would only
               // count as true is refused.
               if (!(p1 instanceof CalriraBoolean))
                  throw new InvalidArgumentException("graphics.antialiased[boolean]:  " +
                     "Argument 1 must be a boolean value (true for antialiased graphics)", this);
   
               boolean antialiased = ((CalriraBoolean)p1).getBoolean();
   
               l.appendChild(new AntialiasedExpression(antialiased));

               return VoidExpression.VOID;
            }
         });
         
         // antialiasedText[b] works the same way but for text; it has the same literal boolean
         // requirement.
         addFunctionDefinition("antialiasedText", new SingleArgMethod<GraphicsExpressionList>(false) {
            protected Expression doMethod(Environment env, GraphicsExpressionList l, Expression p1)
                                          throws EvaluationException {
   
               if (!(p1 instanceof CalriraBoolean))
                  throw new InvalidArgumentException("graphics.antialiasedText[boolean]:  " +
                     "Argument 1 must be a boolean value (true for antialiased text)", this);
   
               boolean antialiased = ((CalriraBoolean)p1).getBoolean();
   
               l.appendChild(new AntialiasedTextExpression(antialiased));
               return VoidExpression.VOID;
            }
         });
         
         // toImage[width, height] renders the list into an in-memory image and returns it as an
         // image expression that can be drawn with draw or fitCenter.
         addFunctionDefinition("toImage", new TwoArgMethod<GraphicsExpressionList>(false) {
             protected Expression doMethod(Environment env, GraphicsExpressionList l,
                Expression width, Expression height)   throws EvaluationException {
                // Neither a destination nor a format is given; width and height stay unevaluated
                // expressions, and the drawable's cached bounding box is passed along.
                ImageFileArguments args =
                   new ImageFileArguments(null, null,width, height, null, false, l.getDrawable().getBoundingBox(),env);
                try {
                   // The writable image is wrapped in a new image expression labelled as built in
                   // memory.
                   return new CalriraImageExpression(GraphicsUtils.constructWritableCalriraImage
                      (l, args,"<<Constructed in memory>>", env));
                } catch (NotAnIntegerException nai) {
                   throw new InvalidArgumentException("The arguments to graphics.toImage[width, height] " +
                      "should both be integers, or exactly one should be undef and the other an integer.  " +
                      "Arguments were " + env.format(width) + ", " + env.format(height), this);
                } 
             }
          });
      }
   }
}
