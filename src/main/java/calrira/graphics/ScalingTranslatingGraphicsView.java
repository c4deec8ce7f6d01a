/*
 * Sits between a drawing client and a child graphics view and rewrites coordinates as x·scale +
 * offset before forwarding them, so that content in non-length units is stretched to fit the
 * child's renderer and centered in it. Each of these two steps is switched on or off by its own
 * flag. The scales and offsets are cached and computed lazily from the child's renderer bounding
 * box and the inherited drawable bounding box. drawableModified and rendererResized mark the cache
 * stale. The draw calls recompute the scale before the offsets, because centering multiplies by
 * the scale. Arithmetic failures are written to output, and the affected operation falls back
 * instead of throwing.
 */
package calrira.graphics;

import calrira.errors.ConformanceException;
import calrira.expr.Environment;
import calrira.numeric.CalriraInt;
import calrira.numeric.CalriraRational;
import calrira.numeric.InvalidDenominatorException;
import calrira.numeric.NumericException;
import calrira.numeric.NumericMath;
import calrira.numeric.OverlapException;
import calrira.units.BasicUnit;
import calrira.units.DimensionListMath;
import calrira.units.DimensionManager;
import calrira.units.DimensionlessUnit;
import calrira.units.Unit;
import calrira.units.UnitMath;

public class ScalingTranslatingGraphicsView extends MiddleGraphicsView {

   /**
    * Factor multiplied into every fitted scale, so autoscaled content covers only part of the
    * renderer span instead of touching its edges.
    */
   private static Unit defaultInsets;

   static {
      try { 
         // With 95/100, fitted content spans 95% of the renderer, which leaves a 2.5% margin on
         // each side once it is also centered.
         defaultInsets = DimensionlessUnit.construct(CalriraRational.construct(95, 100));
      } catch (InvalidDenominatorException e) { }
   }


   /**
    * Offsets are in renderer units and are added after scaling; autocentering keeps them at zero
    * until a recalculation sets them.
    */
   private Unit horizontalOffset, verticalOffset;
   /**
    * Multipliers from drawable coordinates to renderer coordinates; a dimension that is a physical
    * length keeps scale one.
    */
   private Unit horizontalScale, verticalScale;
   private boolean autoscale, autocenter, preserveAspectRatio;
   /**
    * Both flags are set on construction and by drawableModified/rendererResized, and cleared only
    * when a recalculation gets through, so an early return or a caught exception leaves them set
    * and the next call tries again.
    */
   private boolean scaleNeedsRecalculation, offsetsNeedRecalculation;
   /**
    * Margin factor applied to fitted scales, and also the fallback scale when scaling arithmetic
    * fails.
    */
   private Unit insets;
   /**
    * Supplies the inch unit used to tell physical lengths apart, the output stream for error
    * reports, and the dimension manager for diagnostics.
    */
   private Environment env;

   /**
    * Turns on autoscale, aspect-ratio preservation and autocentering, and uses the default 95/100
    * insets.
    */
   public ScalingTranslatingGraphicsView(Environment env) {
      this(true, true, true, env);
   }

   public ScalingTranslatingGraphicsView(Environment env, Unit insets) {
      this(true, true, true, env, insets);
   }

   public ScalingTranslatingGraphicsView(boolean autoscale, boolean preserveAspectRatio, 
                                         boolean autocenter, Environment env) {
      this(autoscale, preserveAspectRatio, autocenter, env, null);
   }

   /**
    * Passing null for insets selects the shared 95/100 default; any other unit is used as the
    * margin factor as given.
    */
   public ScalingTranslatingGraphicsView(boolean autoscale, boolean preserveAspectRatio, 
                                         boolean autocenter, Environment env, 
                                         Unit insets) {
      this.autoscale = autoscale;
      this.preserveAspectRatio = preserveAspectRatio;
      this.autocenter = autocenter;
      this.env = env;

      // Both caches start stale, so the first draw call computes the scale and offsets from the
      // boxes available at that moment.
      scaleNeedsRecalculation = true;
      offsetsNeedRecalculation = true;
      if (insets == null) 
         this.insets = defaultInsets;
      else 
         this.insets = insets;
   }

   /**
    * Computes horizontalScale and verticalScale by dividing the renderer's extent by the
    * drawable's extent for each dimension that is not a length, then applies the insets and
    * optionally matches the two scales. Synchronized so that a concurrent recalculation cannot see
    * a half-updated pair.
    */
   private synchronized void recalculateScale() {
      // When neither autoscale nor autocenter is on, nothing is computed and the flag stays set.
      if (scaleNeedsRecalculation && (autoscale || autocenter)) {         
         // Reset first, so that a missing child or bounding box below leaves scale one rather than
         // values from an earlier layout.
         horizontalScale = verticalScale = DimensionlessUnit.ONE;
         if (child == null)
            return;           
         BoundingBox childBBox = child.getRendererBoundingBox();
         if (childBBox == null) 
            return; 
         // Uses the superclass box, not this class's override, which would return a box already
         // transformed by the very scale being computed here.
         BoundingBox drawableBox = super.getDrawableBoundingBox();
         if (drawableBox == null)
            return;

         Unit drawableWidth = drawableBox.getWidth(),
         drawableHeight = drawableBox.getHeight(),
            rendererWidth = childBBox.getWidth(),
            rendererHeight = childBBox.getHeight();

         // Conformance to an inch is the test of whether a dimension is a physical length; such
         // dimensions pass through at scale one.
         Unit inch = GraphicsUtils.getInch(env);
         boolean ignoreWidth, ignoreHeight;

         try { 
            // Dimensions that are not lengths get scaled to fit the renderer.
            ignoreWidth = !UnitMath.areConformal(drawableWidth, inch);
            ignoreHeight = !UnitMath.areConformal(drawableHeight, inch);

            // Only the numeric part is compared with zero, so a zero extent counts as zero
            // whatever its dimensions.
            boolean isDrawableWidthZero =
               NumericMath.compare(CalriraInt.ZERO, drawableWidth.getScale()) == 0;

            boolean isDrawableHeightZero =
               NumericMath.compare(CalriraInt.ZERO, drawableHeight.getScale()) == 0;

            // A zero-size dimension only gets a unit scale that converts its dimensions.
            if (isDrawableWidthZero && ignoreWidth) {
               // Clearing ignoreWidth keeps the ratio further down from dividing by this zero
               // width.
               ignoreWidth = false;
               // Scale 1 with dimensions renderer/drawable, so multiplying a coordinate changes
               // its dimensions to the renderer's but not its size.
               horizontalScale = BasicUnit.construct(CalriraInt.ONE,
                                                     DimensionListMath.divide(rendererWidth.getDimensionList(),
                                                                              drawableWidth.getDimensionList()));
            }
            if (isDrawableHeightZero && ignoreHeight) {
               ignoreHeight = false;
               verticalScale = BasicUnit.construct(CalriraInt.ONE,
                                                   DimensionListMath.divide(rendererHeight.getDimensionList(),
                                                                            drawableHeight.getDimensionList()));
            }

            // One-dimensional drawable (zero width, non-length height): only the vertical scale is
            // fitted, and the aspect-ratio step is skipped because there is no width to match.
            if (ignoreHeight && isDrawableWidthZero) {
               if (!isDrawableHeightZero) {
                  verticalScale = UnitMath.multiply(UnitMath.divide(rendererHeight, drawableHeight),
                                                    insets);
               }

               scaleNeedsRecalculation = false;
               return;
            }

            // Mirror of the case above for a zero-height drawable whose width is not a length.
            if (ignoreWidth && isDrawableHeightZero) {
               if (!isDrawableWidthZero) {
                  horizontalScale = UnitMath.multiply(UnitMath.divide(rendererWidth, drawableWidth),
                                                      insets);
               }

               scaleNeedsRecalculation = false;
               return;
            }

            // Example: renderer width 400 and drawable width 10 give 400/10 × 95/100 = 38, so the
            // drawable's 10 units cover 380 renderer units.
            if (ignoreWidth) {
               horizontalScale = UnitMath.multiply(UnitMath.divide(rendererWidth, drawableWidth),
                                                   insets);
            }

            if (ignoreHeight) {
               verticalScale = UnitMath.multiply(UnitMath.divide(rendererHeight, drawableHeight),
                                                 insets);
            }
         }  catch (OverlapException e) {
            // On failure both scales fall back to the insets value, and the flag stays set so the
            // next call recomputes.
            env.outputln("ScalingTranslatingGraphicsView:  Overlap exception in scaling:\n  " + e);
            horizontalScale = verticalScale = insets;
            return;
         }  catch (NumericException e) {
            env.outputln("ScalingTranslatingGraphicsView:  Numeric exception in scaling:\n  " + e);
            horizontalScale = verticalScale = insets;
            return;
         }
         
         // Copies the smaller scale, or the horizontal one when the two are equal, onto the other
         // so the content fits both ways. Example: horizontal 38 and vertical 50 both become 38.
         if (preserveAspectRatio) {
            try {
               if (UnitMath.compare(horizontalScale, verticalScale) < 1) {
                  verticalScale = horizontalScale;
               } else {
                  horizontalScale = verticalScale;
               }
            } catch (ConformanceException e) {
               // Scales of different dimensions cannot be compared, for instance scale one on a
               // length axis against a fitted scale, so both are kept as they are and treated as
               // final.
               scaleNeedsRecalculation = false;
               return;
            } catch (NumericException e) {
               env.outputln("ScalingTranslatingGraphicsView:  Numeric exception in scaling:\n  " + e);
               horizontalScale = verticalScale = insets;
               return;
            } catch (OverlapException e) {
               env.outputln("ScalingTranslatingGraphicsView:  Overlap exception in scaling:\n  " + e);
               horizontalScale = verticalScale = insets;
               return;
            }
         }

         scaleNeedsRecalculation = false;
      }
   }


   /**
    * Computes horizontalOffset and verticalOffset, which are added after scaling. Length
    * dimensions are aligned at their origins; other dimensions have the scaled drawable centered
    * in the renderer.
    */
   private synchronized void recalculateOffsets() {
      // Centering multiplies by the current scales, so those have to be fresh before the offsets
      // are computed.
      if (scaleNeedsRecalculation && autoscale) {
         recalculateScale();
      }
      if (offsetsNeedRecalculation && autocenter) {
         // Reset first, so the early returns below leave zero offsets rather than stale ones.
         horizontalOffset = verticalOffset = DimensionlessUnit.ZERO;
         if (child == null)
            return;           
         BoundingBox childBBox = child.getRendererBoundingBox();
         // Used only when a length coordinate has to be compared with a renderer edge whose
         // dimensions differ.
         Unit deviceResolution = child.getDeviceResolution();
         if (childBBox == null) 
            return; 
         BoundingBox drawableBox = super.getDrawableBoundingBox();
         if (drawableBox == null)
            return;

         Unit drawableLeft = drawableBox.getLeft(),
            drawableTop = drawableBox.getTop(),
            rendererLeft = childBBox.getLeft(),
            rendererRight = childBBox.getRight(),
            rendererTop = childBBox.getTop(),
            rendererBottom = childBBox.getBottom();

         Unit inch = GraphicsUtils.getInch(env);
         boolean ignoreLeft, ignoreTop;

         try { 
            ignoreLeft = !UnitMath.areConformal(drawableLeft, inch);
            ignoreTop = !UnitMath.areConformal(drawableTop, inch);

            // Length dimension: the offset moves the drawable's left edge onto the renderer's left
            // edge.
            if (!ignoreLeft) {
               if (UnitMath.areConformal(rendererLeft, drawableLeft)) {
                  horizontalOffset = UnitMath.subtract(rendererLeft, drawableLeft);
               } else {
                  // The renderer edge is divided by the child's device resolution before
                  // subtracting; if the result still does not conform, the ConformanceException
                  // below resets the offsets.
                  horizontalOffset = UnitMath.subtract(
                     UnitMath.divide(rendererLeft, deviceResolution),
                     drawableLeft);
               }
            }

            if (!ignoreTop) {
               if (UnitMath.areConformal(rendererTop, drawableTop)) {
                  verticalOffset = UnitMath.subtract(rendererTop, drawableTop);
               } else {
                  verticalOffset = UnitMath.subtract(
                     UnitMath.divide(rendererTop, deviceResolution),
                     drawableTop);
               }
            }

            if (ignoreLeft) {
               // This is the sum of the edges, twice the center; halving waits until after the
               // subtraction so only one halve is needed.
               Unit rendererCenterX = UnitMath.add(rendererLeft, rendererRight);

               // Twice the drawable's center, scaled into renderer units.
               Unit scaledDrawableLeft = 
                  UnitMath.multiply(UnitMath.add(drawableLeft, drawableBox.getRight()), 
                                    horizontalScale);
               boolean widthZero = NumericMath.compare(CalriraInt.ZERO, drawableBox.getWidth().getScale()) == 0;
               if (widthZero) {
                  // A zero-width drawable is placed at the renderer's center.
                  horizontalOffset = UnitMath.halve(rendererCenterX);
               } else {
                  // Example: renderer 0..400, drawable 0..10, scale 38 gives (400 − 10×38)/2 = 10,
                  // so drawable x 0 maps to 10 and x 10 maps to 390.
                  Unit scaledDrawableCenterX = UnitMath.subtract(rendererCenterX,
                                                                 scaledDrawableLeft);
                  horizontalOffset = UnitMath.halve(scaledDrawableCenterX);
               }
            }

            if (ignoreTop) {
               // Same centering as for x, using the top/bottom edges and the vertical scale.
               Unit rendererCenterY = UnitMath.add(rendererTop, rendererBottom);

               Unit scaledDrawableTop = 
                  UnitMath.multiply(UnitMath.add(drawableTop, drawableBox.getBottom()), 
                                    verticalScale);
               boolean heightZero = NumericMath.compare(CalriraInt.ZERO, drawableBox.getHeight().getScale()) == 0;
               // A zero-height drawable is placed at the renderer's vertical center.
               if (heightZero) {
                  verticalOffset = UnitMath.halve(rendererCenterY);
               } else {
                  Unit scaledDrawableCenterY = UnitMath.subtract(rendererCenterY,
                                                                 scaledDrawableTop);
                  verticalOffset = UnitMath.halve(scaledDrawableCenterY);
               }
            }

         } catch (NumericException e) {
            // Any arithmetic failure zeroes both offsets and leaves the flag set, so centering is
            // tried again on the next call.
            env.outputln("CenteringGraphicsView:  Numeric exception in offsets:\n  " + e);
            horizontalOffset = verticalOffset = DimensionlessUnit.ZERO;
            return;
         } catch (ConformanceException e) {
            env.outputln("CenteringGraphicsView:  Conformance exception in offsets:\n  " + e);
            horizontalOffset = verticalOffset = DimensionlessUnit.ZERO;
            return;
         } catch (OverlapException e) {
            env.outputln("CenteringGraphicsView:  Overlap exception in offsets:\n  " + e);
            horizontalOffset = verticalOffset = DimensionlessUnit.ZERO;
            return;
         }
         
         offsetsNeedRecalculation = false;
      }
   }

   /**
    * Lazy accessor: recomputes only when the cache is stale, otherwise returns the cached value.
    */
   private Unit getHorizontalScale() {
      if (scaleNeedsRecalculation)
         recalculateScale();
      return horizontalScale;
   }

   private Unit getVerticalScale() {
      if (scaleNeedsRecalculation) 
         recalculateScale();
      return verticalScale;
   }


   /**
    * Lazy accessor for the x offset; recalculateOffsets itself refreshes the scale first when
    * needed.
    */
   private Unit getHorizontalOffset() {
      if (offsetsNeedRecalculation)
         recalculateOffsets();
      return horizontalOffset;
   }

   private Unit getVerticalOffset() {
      if (offsetsNeedRecalculation) 
         recalculateOffsets();
      return verticalOffset;
   }

   /**
    * Maps both endpoints with x·scale + offset. Scaling comes first because the offsets are in
    * renderer units. Example with scale 38 and offset 10: x 5 becomes 5×38 + 10 = 200.
    */
   @Override
   public void drawLine(Unit x1, Unit y1, Unit x2, Unit y2) {
      if (child == null)
         return;

      // Scale before offsets, in the same order that recalculateOffsets relies on.
      if (scaleNeedsRecalculation) 
         recalculateScale();
      if (offsetsNeedRecalculation) 
         recalculateOffsets();
      try {
         if (autoscale) {
            x1 = UnitMath.multiply(x1, getHorizontalScale());
            y1 = UnitMath.multiply(y1, getVerticalScale());
            x2 = UnitMath.multiply(x2, getHorizontalScale());
            y2 = UnitMath.multiply(y2, getVerticalScale());
         }
         
         if (autocenter) {
            x1 = UnitMath.add(x1, getHorizontalOffset());
            y1 = UnitMath.add(y1, getVerticalOffset());
            x2 = UnitMath.add(x2, getHorizontalOffset());
            y2 = UnitMath.add(y2, getVerticalOffset());
         }

         child.drawLine(x1, y1, x2, y2);
      } catch (NumericException e) {
         env.outputln("ScalingTranslatingGraphicsView:  drawLine:\n  " + e);
      } catch (ConformanceException e) {
         env.outputln("ScalingTranslatingGraphicsView:  drawLine:\n  " + e);
      }
   }

   /**
    * The corner is scaled and offset, but width and height are only scaled, since they are extents
    * rather than positions.
    */
   @Override
   public void drawRectangle(Unit x, Unit y, Unit width, Unit height, boolean fill) {
      if (child == null)
         return;

      if (scaleNeedsRecalculation) 
         recalculateScale();
      if (offsetsNeedRecalculation) 
         recalculateOffsets();
      try {
         if (autoscale) {
            x = UnitMath.multiply(x, getHorizontalScale());
            y = UnitMath.multiply(y, getVerticalScale());
            width = UnitMath.multiply(width, getHorizontalScale());
            height = UnitMath.multiply(height, getVerticalScale());
         }
         
         if (autocenter) {
            x = UnitMath.add(x, getHorizontalOffset());
            y = UnitMath.add(y, getVerticalOffset());
         }

         child.drawRectangle(x, y, width, height, fill);
      } catch (NumericException e) {
         env.outputln("ScalingTranslatingGraphicsView:  drawRectangle:\n  " + e);
      } catch (ConformanceException e) {
         env.outputln("ScalingTranslatingGraphicsView:  drawRectangle:\n  " + e);
      }
   }


   /**
    * Same mapping as drawRectangle: the position is scaled and offset, the size is only scaled.
    */
   @Override
   public void drawEllipse(Unit x, Unit y, Unit width, Unit height, boolean fill) {
      if (child == null)
         return;

      if (scaleNeedsRecalculation) 
         recalculateScale();
      if (offsetsNeedRecalculation) 
         recalculateOffsets();
      try {
         if (autoscale) {
            x = UnitMath.multiply(x, getHorizontalScale());
            y = UnitMath.multiply(y, getVerticalScale());
            width = UnitMath.multiply(width, getHorizontalScale());
            height = UnitMath.multiply(height, getVerticalScale());
         }
         
         if (autocenter) {
            x = UnitMath.add(x, getHorizontalOffset());
            y = UnitMath.add(y, getVerticalOffset());
         }

         child.drawEllipse(x, y, width, height, fill);
      } catch (NumericException e) {
         env.outputln("ScalingTranslatingGraphicsView:  drawEllipse:\n  " + e);
      } catch (ConformanceException e) {
         env.outputln("ScalingTranslatingGraphicsView:  drawEllipse:\n  " + e);
      }
   }

   /**
    * Builds a new point list holding each point mapped by scale then offset, and hands that list
    * to the child.
    */
   @Override
   public void drawPoly(CalriraPointList points, 
                        boolean closed, boolean fill) {
      if (child == null)
         return;

      if (scaleNeedsRecalculation) 
         recalculateScale();
      if (offsetsNeedRecalculation) 
         recalculateOffsets();
      try {
         int count = points.getPointCount();
         CalriraPointList scaledPoints = new CalriraPointList();
         for (int i=0; i<count; i++) {
            CalriraPoint point = points.getPoint(i);
            Unit x = point.getX(),
               y = point.getY();
          
            if (autoscale) {
               x = UnitMath.multiply(x, getHorizontalScale());
               y = UnitMath.multiply(y, getVerticalScale());
            }
            
            if (autocenter) {
               x = UnitMath.add(x, getHorizontalOffset());
               y = UnitMath.add(y, getVerticalOffset());
            }
            scaledPoints.addPoint(x, y);
         }
         child.drawPoly(scaledPoints, closed, fill);
      } catch (NumericException e) {
         env.outputln("ScalingTranslatingGraphicsView:  drawPoly:\n  " + e);
      } catch (OverlapException e) {
         env.outputln("ScalingTranslatingGraphicsView:  drawPoly:\n  " + e);
      } catch (ConformanceException e) {
         env.outputln("ScalingTranslatingGraphicsView:  drawPoly:\n  " + e);
      }
   }

   /**
    * The path does its own mapping and receives all four values whatever the autoscale and
    * autocenter flags are.
    */
   @Override
   public void drawGeneralPath(GeneralPathExpression gp, boolean fill) {
      if (child == null)
         return;

      if (scaleNeedsRecalculation) 
         recalculateScale();
      if (offsetsNeedRecalculation) 
         recalculateOffsets();
      try {
         child.drawGeneralPath(
                               gp.scaleAndTranslate(
                                                    getHorizontalScale(),
                                                    getVerticalScale(), 
                                                    getHorizontalOffset(),
                                                    getVerticalOffset()),
                               fill);
                     
      } catch (NumericException e) {
         env.outputln("ScalingTranslatingGraphicsView:  drawGeneralPath:\n  " + e);
      } catch (ConformanceException e) {
         env.outputln("ScalingTranslatingGraphicsView:  drawGeneralPath:\n  " + e);
      } catch (OverlapException e) {
         env.outputln("ScalingTranslatingGraphicsView:  drawGeneralPath:\n  " + e);
      }
   }

   /**
    * Position and size are mapped as in drawRectangle; the IntRectangle argument is forwarded
    * unchanged.
    */
   @Override
   public void drawImage(CalriraImage image, Unit x, Unit y, Unit width, Unit height, IntRectangle rect) {
      if (child == null)
         return;

      if (scaleNeedsRecalculation) 
         recalculateScale();
      if (offsetsNeedRecalculation) 
         recalculateOffsets();
      try {
         if (autoscale) {
            x = UnitMath.multiply(x, getHorizontalScale());
            y = UnitMath.multiply(y, getVerticalScale());
            width = UnitMath.multiply(width, getHorizontalScale());
            height = UnitMath.multiply(height, getVerticalScale());
         }
         
         if (autocenter) {
            x = UnitMath.add(x, getHorizontalOffset());
            y = UnitMath.add(y, getVerticalOffset());
         }

         child.drawImage(image, x, y, width, height, rect);
      } catch (NumericException e) {
         env.outputln("ScalingTranslatingGraphicsView:  drawGeneralPath:\n  " + e);
      } catch (ConformanceException e) {
         env.outputln("ScalingTranslatingGraphicsView:  drawGeneralPath:\n  " + e);
      }
   }

   /**
    * Font height is a size, so it gets no offset. A height that is a physical length is forwarded
    * as is; any other height is multiplied by the vertical scale when autoscale is on.
    */
   @Override
   public void setFont(String family, int style, Unit fontHeight) {
      if (child == null)
         return;

      if (scaleNeedsRecalculation)
         recalculateScale();

      // Only the scale matters here, so the offsets are not recomputed.
      Unit inch = GraphicsUtils.getInch(env);
      try {
         if (!UnitMath.areConformal(fontHeight, inch) && autoscale) {
            fontHeight = UnitMath.multiply(fontHeight, getVerticalScale());
         }
         child.setFont(family, style, fontHeight);
      } catch (NumericException e) {
         env.outputln("ScalingTranslatingGraphicsView:  setFont:\n  " + e);
      }
                  
   }

   /**
    * The stroke width is a size, so it is only scaled. A non-length width uses the vertical scale
    * when its dimensions conform to it, and otherwise the horizontal scale.
    */
   @Override
   public void setStroke(Unit strokeWidth) {
      if (child == null)
         return;

      if (scaleNeedsRecalculation)
         recalculateScale();

      Unit inch = GraphicsUtils.getInch(env);
      try {
         if (!UnitMath.areConformal(strokeWidth, inch) && autoscale) {
            // Try to find a scale to apply to the stroke width
            Unit scale = getVerticalScale();
            if (UnitMath.areConformal(strokeWidth, scale))
               strokeWidth = UnitMath.multiply(strokeWidth, scale);
            else 
               strokeWidth = UnitMath.multiply(strokeWidth, getHorizontalScale());
         }
         child.setStroke(strokeWidth);
      } catch (NumericException e) {
         env.outputln("ScalingTranslatingGraphicsView:  setStroke:\n  " + e);
      }                  
   }

   /**
    * Alpha is independent of geometry and goes straight to the child.
    */
   @Override
   public void setAlpha(double alpha) {
      child.setAlpha(alpha);
   }

   @Override
   public void drawText(String text, Unit x, Unit y,  
                        int horizontalAlignment, int verticalAlignment,
                        Unit angle) {
      if (child == null)
         return;

      if (scaleNeedsRecalculation) 
         recalculateScale();
      if (offsetsNeedRecalculation) 
         recalculateOffsets();

      try { 
         if (autoscale) {
            x = UnitMath.multiply(x, getHorizontalScale());
            y = UnitMath.multiply(y, getVerticalScale());
         }

         if (autocenter) {
            x = UnitMath.add(x, getHorizontalOffset());
            y = UnitMath.add(y, getVerticalOffset());
         }
         child.drawText(text, x, y, horizontalAlignment, verticalAlignment,
                        angle);
      } catch (NumericException e) {
         env.outputln("ScalingTranslatingGraphicsView:  drawText:\n  " + e);
      } catch (ConformanceException e) {
         env.outputln("ScalingTranslatingGraphicsView:  drawText:\n  " + e);
      }
   }


   /**
    * Takes the superclass's renderer box, scales it by the reciprocals of this view's scales, then
    * translates it by the offsets. The result is the renderer's extent in this view's own
    * coordinates.
    */
   @Override
   public BoundingBox getRendererBoundingBox() {
      BoundingBox box = super.getRendererBoundingBox();
      if (box == null)
         return null;

      if (scaleNeedsRecalculation) {
         recalculateScale();
      }
      if (offsetsNeedRecalculation) {
         recalculateOffsets();
      }

                  
      try { 
         return box.scale(
                          UnitMath.reciprocal(horizontalScale),
                          UnitMath.reciprocal(verticalScale))
            .translate(horizontalOffset, verticalOffset);
      } catch (NumericException e) {
                     
      } catch (OverlapException e) {
                  
      } catch (ConformanceException e) {
                  
      }
      // If the arithmetic fails, the box is returned untransformed rather than null.
      return box;
   }          

   /**
    * Returns the inherited drawable box scaled by this view's scales and shifted by the negated
    * offsets; on an arithmetic failure the unscaled box is returned.
    */
   @Override
   public BoundingBox getDrawableBoundingBox() {
      if (scaleNeedsRecalculation) 
         recalculateScale();
      if (offsetsNeedRecalculation) 
         recalculateOffsets();
      
      BoundingBox box = super.getDrawableBoundingBox();
      try { 
         if (box != null) {
            return box.scale(horizontalScale,
                             verticalScale)
               .translate(UnitMath.negate(horizontalOffset),
                          UnitMath.negate(verticalOffset));
                     
         } else {
            return null;
         }
      } catch (NumericException e) {
                     
      } catch (OverlapException e) {
                  
      } catch (ConformanceException e) {
                  
      }
      return box;
   }          


   /**
    * Rewrites an affine transform's translation terms for this view's scale and offsets; the
    * linear terms a–d pass through unchanged. New x translation = (1 − a)·hOffset − c·vOffset +
    * e·hScale, so the linear part acts about the offset origin instead of the renderer origin.
    */
   @Override
   public void transform(CoordinateTransformer trans) {
      if (scaleNeedsRecalculation) 
         recalculateScale();
      if (offsetsNeedRecalculation) 
         recalculateOffsets();
         
      try {
         // Adjust the translation terms for this view's offsets and scale.
         Unit newTranslateX = 
            UnitMath.add(
                         UnitMath.multiply(
                                           UnitMath.subtract(DimensionlessUnit.ONE,
                                                             trans.getA()), 
                                           horizontalOffset),
                         UnitMath.multiply(
                                           UnitMath.negate(trans.getC()), 
                                           verticalOffset));

            // The e·scale term is added only when e is nonzero. Example: a pure shift with a=1,
            // c=0, e=2 and scale 38 gives a translation of 2×38 = 76 renderer units.
            if (!UnitMath.quickAndDirtyEquals(trans.getE(), DimensionlessUnit.ZERO))
               newTranslateX = UnitMath.add(newTranslateX,
                                            UnitMath.multiply(
                                                              trans.getE(),
                                                              horizontalScale));


         // Mirror of the x case: (1 − d)·vOffset − b·hOffset, plus f·vScale when f is nonzero.
         Unit newTranslateY =
            UnitMath.add(
                         UnitMath.multiply(
                                           UnitMath.subtract(DimensionlessUnit.ONE,
                                                             trans.getD()), 
                                           verticalOffset),
                         UnitMath.multiply(
                                           UnitMath.negate(trans.getB()), 
                                           horizontalOffset));

         if (!UnitMath.quickAndDirtyEquals(trans.getF(), DimensionlessUnit.ZERO))
            newTranslateY = UnitMath.add(newTranslateY,
                                         UnitMath.multiply(
                                                           trans.getF(),
                                                           verticalScale));

         // The four linear coefficients are copied unchanged; only the two translations are
         // replaced.
         CoordinateTransformer newTrans =
            CoordinateTransformer.makeArbitrary(trans.getA(),
                                                        trans.getB(),
                                                        trans.getC(), 
                                                        trans.getD(),
                                                        newTranslateX,
                                                        newTranslateY,
                                                        env);

         child.transform(newTrans);
      } catch (ConformanceException e) {
         // On failure the child receives no transform, and every input value is printed with its
         // dimensions so the mismatch can be traced.
         env.outputln("ScalingTranslatingGraphicsView.transform: ConformanceException " + e);
         DimensionManager dimMan = env.getDimensionManager();
         env.outputln("   horizontalScale: " + UnitMath.toString(horizontalScale, dimMan));
         env.outputln("   horizontalOffset: " + UnitMath.toString(horizontalOffset, dimMan));
         env.outputln("   verticalScale: " + UnitMath.toString(verticalScale, dimMan));
         env.outputln("   verticalOffset: " + UnitMath.toString(verticalOffset, dimMan));
         env.outputln("   a: " + UnitMath.toString(trans.getA(), dimMan));
         env.outputln("   b: " + UnitMath.toString(trans.getB(), dimMan));
         env.outputln("   c: " + UnitMath.toString(trans.getC(), dimMan));
         env.outputln("   d: " + UnitMath.toString(trans.getD(), dimMan));
         env.outputln("   e: " + UnitMath.toString(trans.getE(), dimMan));
         env.outputln("   f: " + UnitMath.toString(trans.getF(), dimMan));
      } catch (NumericException e) {
         // Same diagnostic dump as for the conformance failure.
         env.outputln("ScalingTranslatingGraphicsView.transform: NumericException " + e);
         DimensionManager dimMan = env.getDimensionManager();
         env.outputln("   horizontalScale: " + UnitMath.toString(horizontalScale, dimMan));
         env.outputln("   horizontalOffset: " + UnitMath.toString(horizontalOffset, dimMan));
         env.outputln("   verticalScale: " + UnitMath.toString(verticalScale, dimMan));
         env.outputln("   verticalOffset: " + UnitMath.toString(verticalOffset, dimMan));
         env.outputln("   a: " + UnitMath.toString(trans.getA(), dimMan));
         env.outputln("   b: " + UnitMath.toString(trans.getB(), dimMan));
         env.outputln("   c: " + UnitMath.toString(trans.getC(), dimMan));
         env.outputln("   d: " + UnitMath.toString(trans.getD(), dimMan));
         env.outputln("   e: " + UnitMath.toString(trans.getE(), dimMan));
         env.outputln("   f: " + UnitMath.toString(trans.getF(), dimMan));
      }
   }

   
   ////////////////  These methods are for being notified that the scale/offset
   ////////////////  need to be recalculated
   
   @Override
   public void drawableModified() {
      // Marks both caches stale and leaves the recomputation to the next draw or query, then
      // forwards the notification.
      scaleNeedsRecalculation = true;
      offsetsNeedRecalculation = true;
      super.drawableModified();
   }

   @Override
   public void rendererResized() {
      // A resized renderer changes the fitted scale and the centering, so both caches are
      // invalidated before forwarding.
      scaleNeedsRecalculation = true;
      offsetsNeedRecalculation = true;
      super.rendererResized();
   }

   /**
    * The clip shape is mapped by its own scaleAndTranslate using the cached values; failures here
    * go to System.err rather than to the Environment output.
    */
   @Override
   public void clip(ClippableGraphicsExpression gpe) {
      if (child == null)
         return;

      if (scaleNeedsRecalculation) 
         recalculateScale();
      if (offsetsNeedRecalculation) 
         recalculateOffsets();
      try {
         child.clip(
                    gpe.scaleAndTranslate(
                                          horizontalScale,
                                          verticalScale, 
                                          horizontalOffset,
                                          verticalOffset));
                     
      } catch (NumericException e) {
         System.err.println("ScalingTranslatingGraphicsView.clip:  NumericException:\n  " + e);
      } catch (ConformanceException e) {
         System.err.println("ScalingTranslatingGraphicsView.clip:  ConformanceException:\n  " + e);
      } catch (OverlapException e) {
         System.err.println("ScalingTranslatingGraphicsView.clip:  OverlapException:\n  " + e);
      }

   }


   /**
    * Antialiasing settings do not involve coordinates and go straight to the child.
    */
   @Override
   public void setAntialiased(boolean antialiased) {
      child.setAntialiased(antialiased);
   }

   @Override
   public void setAntialiasedText(boolean antialiased) {
      child.setAntialiasedText(antialiased);
   }

   
}
