/*
 * Builds writer objects when a script asks for the type "Writer". Any other type name gets null. A
 * single shared INSTANCE is reachable through a private constructor. The construct method
 * delegates to constructWriter, which reads up to four positional arguments: target, encoding,
 * append flag and buffer size. It picks a CalriraFileWriter constructor from the argument count
 * and the kind of target.
 */
package calrira.io;

import calrira.errors.NotAnIntegerException;
import calrira.expr.BooleanExpression;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.CalriraSecurityException;
import calrira.expr.InvalidArgumentException;
import calrira.expr.InvalidChildException;
import calrira.expr.ListExpression;
import calrira.expr.StringExpression;
import calrira.expr.UndefExpression;
import calrira.function.BuiltinFunctionSource;
import calrira.java.JavaObject;
import calrira.object.ObjectSource;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

//======================================================================

/** An object source which provides IO objects such as Writer. */
public class IOObjectSource implements ObjectSource { 

   /**
    * The constructor is private, so this field is the only instance.
    */
   public static final IOObjectSource INSTANCE = new IOObjectSource();

   private IOObjectSource() {}

   //-----------------------------------------------------------------
   public String getName() {
      return "IOObjectSource";
   }

   //-----------------------------------------------------------------
   public Expression construct(String typeName, ListExpression args,
           Environment env) throws EvaluationException {
      // The match is exact and case-sensitive. "writer" falls through to null like any unknown
      // name.
      if (typeName.equals("Writer")) {
         return constructWriter(args, env);
      }

      return null;
   }

   //-----------------------------------------------------------------
   private CalriraFileWriter constructWriter(ListExpression args,
             Environment env) throws InvalidArgumentException, CalriraIOException, CalriraSecurityException
   {
      // At most one of filename, writer and os gets set from the first argument. All three stay
      // null when a JavaObject wraps some other type.
      String filename=null;
      String encoding=null;
      boolean append=false;
      OutputStream os=null;
      Writer writer=null;

      int numargs = args.getChildCount();
      if (numargs < 1) {
         throw new InvalidArgumentException("Constructor for new Writer requires at least one " +
                                            "filename argument.", args);
      }

      // The try catches I/O failures from CalriraFileWriter construction and InvalidChildException
      // from getChild.
      try {
         // The first argument is a file name, Writer, or OutputStream
         Expression filenameArg = args.getChild(0);
         if (filenameArg instanceof StringExpression) {
            // A string target is a file name. It is opened later by a CalriraFileWriter
            // constructor, not here.
            filename = ((StringExpression)filenameArg).getString();
         } else if (filenameArg instanceof JavaObject) {
            // A wrapped object that is neither a Writer nor an OutputStream is not rejected here.
            // With one argument it reaches the final InvalidArgumentException.
            Object o = ((JavaObject)filenameArg).getObject();
            if (o instanceof Writer) {
               writer = (Writer) o;
            } else if (o instanceof OutputStream) {
               os = (OutputStream) o;
            }
         } else {
            throw new InvalidArgumentException("Argument 1 for new Writer must be a filename, OutputStream, or Writer.  Argument was " +
                                               env.format(filenameArg), filenameArg);
         }


         // With one argument, the kind of target picks the CalriraFileWriter constructor.
         if ((numargs==1) && (filename!=null)) {
            // With one argument the target kind alone selects the constructor. For example, new
            // Writer["out.txt"] opens out.txt with the defaults of CalriraFileWriter.
            return new CalriraFileWriter(filename, env);
         } else if ((numargs==1) && (writer!=null)) {
            return new CalriraFileWriter(writer, env);
         } else if ((numargs==1) && (os!=null)) {
            return new CalriraFileWriter(os, env);
         }

         // The second argument is an encoding OR undef

         if (numargs >= 2) {
            // The second argument is parsed before the target kind is rechecked. A bad encoding is
            // reported even when the target is a Writer.
            Expression encArg = args.getChild(1);
            // Undef leaves encoding null, and null is handed on to CalriraFileWriter.
            if (encArg instanceof StringExpression) {
               // Undef leaves encoding null, and that null is passed to CalriraFileWriter, which
               // decides the default.
               encoding = ((StringExpression)encArg).getString();
            } else if (encArg == UndefExpression.UNDEF) {
               // Nothing;  encoding stays null
            } else {
               throw new InvalidArgumentException("Argument 2 for new Writer must be a string indicating an encoding or undef.  Argument was " +
                                                  env.format(encArg), encArg);
            }

            // For example, new Writer["out.txt", "UTF-8"] returns here with the file name and the
            // encoding. A stream target takes the next branch.
            if ((numargs==2) && (filename!=null)) {
               return new CalriraFileWriter(filename, encoding, env);
            } else if ((numargs==2) && (os!=null)) {
               return new CalriraFileWriter(os, encoding, env);
            } else if (numargs >= 2 && writer!=null) {
               throw new InvalidArgumentException("When passing a java.io.Writer to " +
                                                  "new Writer, only one argument is allowed.", encArg);
            }
         }

         // The third argument is boolean (append)
         if (numargs >= 3) {
            // Only a BooleanExpression is accepted. Numbers or strings meaning true are rejected.
            Expression appArg = args.getChild(2);
            if (appArg instanceof BooleanExpression) {
               append = ((BooleanExpression)appArg).getBoolean();
            } else {
               throw new InvalidArgumentException("Argument 3 for new Writer must be a boolean value (true=append).  Argument was " +
                                                  env.format(appArg), appArg);
            }

            if ((numargs == 3) && (os != null))
               return new CalriraFileWriter(os, encoding, env);
            if (numargs == 3)
               return new CalriraFileWriter(filename, encoding, 
                  append, env);
         }

         // The fourth argument is an integer buffer size
         if (numargs >= 4) {
            int bufferSize;
            Expression bufferSizeArg = args.getChild(3);
            try {
               // The buffer size must be an integer expression. No range check is made here, so
               // zero or negative values reach CalriraFileWriter.
               bufferSize = BuiltinFunctionSource.getIntegerValue(bufferSizeArg);
            } catch (NotAnIntegerException ex) {
               throw new InvalidArgumentException("Argument 4 for new Writer must be an integer buffer size.  Argument was " +
                                                  env.format(bufferSizeArg), bufferSizeArg);
            }

            if ((numargs == 4) && (os != null)) {
               return new CalriraFileWriter(os, encoding, bufferSize, env);
            }
            if (numargs == 4) {
               return new CalriraFileWriter(filename, encoding, 
                  append, bufferSize, env);
            }
         }

         // Reached when no branch returned. Examples are five or more arguments, or a single
         // wrapped object that is neither a Writer nor an OutputStream.
         throw new InvalidArgumentException("Invalid arguments to " + 
                                            "new Writer: " + env.format(args), args);
      } catch (java.io.IOException ioe) {
         // For stream or writer targets the filename is null, so the message reads "opening null".
         throw new CalriraIOException("Error when opening " + filename + " for writing:\n  " + ioe, args);
      } catch (InvalidChildException ice) {
         // The error is printed rather than thrown, and the method then returns null to construct.
         env.outputln("IOObjectSource.constructWriter:  Unexpected InvalidChildException:\n  " + ice);
      }
      return null;
   }
}
