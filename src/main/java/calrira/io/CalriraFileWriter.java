package calrira.io;

import calrira.expr.ContextFrame;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.CalriraSecurityException;
import calrira.expr.TerminalExpression;
import calrira.expr.VoidExpression;
import calrira.function.BasicFunctionSource;
import calrira.function.FunctionSource;
import calrira.function.SingleArgMethod;
import calrira.function.ZeroArgMethod;
import calrira.object.EmptyObjectContextFrame;
import calrira.object.CalriraObject;
import calrira.symbolic.MatchingContext;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Represents an object that can write text to a file or an output stream.
 */
class CalriraFileWriter extends TerminalExpression implements CalriraObject {
  /**
   * Character count of the buffer used by the constructors that take no buffer size.
   */
  private static final int DEFAULT_BUFFER_SIZE = 1024;
  public static final String TYPE = "Writer";

  /** The function source for methods implemented on this object. */
  private static final CalriraFileWriterFunctionSource methods = new CalriraFileWriterFunctionSource();

  /** The context frame that we use for variable lookup within this object. */
  private EmptyObjectContextFrame contextFrame = null;

  /**
   * The buffered writer that we write text to.
   */
  private BufferedWriter writer;

  /**
   * Whether the writer is buffered (true) or unbuffered (false).
   * When unbuffered, the writer is flushed after each written line.
   */
  private boolean buffered;

  /** The file we're writing to, if known. */
  private File file = null;

  /**
   * Create a CalriraFileWriter object to represent a writable text file.
   *
   * @param file     the File to write to.
   * @param encoding The encoding such as UTF-8, ISO-8859-1, the
   *                 default encoding, etc.
   * @param append   If true, append to the file if it already exists.
   *                 If false, then overwrite it.
   * @param bufferSize   - The size of the buffer to use, or 0 for unbuffered
   * @throw CalriraSecurityException when operating in a sandbox and the
   * requested file operation is not allowed.
   */
  public CalriraFileWriter(File file, String encoding, boolean append,
                         int bufferSize, Environment env)
    throws CalriraSecurityException, IOException {

    // Ensure we're allowed to write the file
    env.getSecurityHelper().checkWrite(file);

    // Kept only so error messages can name the file; the stream and Writer constructors leave it
    // null.
    this.file = file;

    OutputStreamWriter outStreamWriter;
    // A null encoding falls back to the platform's default charset.
    if (encoding != null) {
      FileOutputStream fileStream = new FileOutputStream(file, append);
      try {
        outStreamWriter = new OutputStreamWriter(fileStream, encoding);
      } catch (IOException e) {
        fileStream.close();
        throw e;
      }
    } else
      outStreamWriter = new OutputStreamWriter(new FileOutputStream(file, append));

    // A size of 0 still wraps the output in a BufferedWriter of its default size. The flag only
    // makes doWrite flush after each newline. A negative size makes BufferedWriter throw
    // IllegalArgumentException.
    if (bufferSize == 0) {
      buffered = false;
      writer = new BufferedWriter(outStreamWriter);
    } else {
      buffered = true;
      writer = new BufferedWriter(outStreamWriter, bufferSize);
    }
  }

  /**
   * @param outputStream  The stream to use for the file to write to
   * @param encoding The encoding such as UTF-8, ISO-8859-1, the
   *                 default encoding, etc.  null for default.
   * @param bufferSize   - The size of the buffer to use, or 0 for unbuffered
   */
  public CalriraFileWriter(OutputStream outputStream, String encoding,
                         int bufferSize, Environment env)
    throws IOException {

    // Unlike the File constructor, no sandbox write check is made here, and file stays null.
    OutputStreamWriter outStreamWriter;
    if (encoding != null)
      outStreamWriter = new OutputStreamWriter(outputStream, encoding);
    else
      outStreamWriter = new OutputStreamWriter(outputStream);

    if (bufferSize == 0) {
      buffered = false;
      writer = new BufferedWriter(outStreamWriter);
    } else {
      buffered = true;
      writer = new BufferedWriter(outStreamWriter, bufferSize);
    }
  }


  /**
   * @param writer  The output Writer to use as a stream output
   * @param bufferSize   - The size of the buffer to use, or 0 for unbuffered
   */
  public CalriraFileWriter(Writer writer, int bufferSize, Environment env)
    throws CalriraSecurityException, IOException {

    // Same buffering rule as the File constructor. The caller's Writer is wrapped, not replaced,
    // and closing this object closes it too.
    if (bufferSize == 0) {
      buffered = false;
      this.writer = new BufferedWriter(writer);
    } else {
      buffered = true;
      this.writer = new BufferedWriter(writer, bufferSize);
    }
  }

  /**
   * @param fileName Filename to use for locating the file.
   * @throw CalriraSecurityException when operating in a sandbox and the
   * requested file operation is not allowed.
   */
  public CalriraFileWriter(String fileName, Environment env)
    throws CalriraSecurityException, IOException {
    // Defaults: platform encoding, overwrite rather than append, and a 1024-character buffer.
    this(new File(fileName), null, false, DEFAULT_BUFFER_SIZE, env);
  }

  /**
   * @param fileName Filename to use for locating the file.
   * @param encoding The encoding such as UTF-8, ISO-8859-1, the
   *                 default encoding, etc.
   * @throw CalriraSecurityException when operating in a sandbox and the
   * requested file operation is not allowed.
   */
  public CalriraFileWriter(String fileName, String encoding, Environment env)
    throws CalriraSecurityException, IOException {
    this(new File(fileName), encoding, false, DEFAULT_BUFFER_SIZE, env);
  }

  /**
   * @param fileName Filename to use for locating the file.
   * @param encoding The encoding such as UTF-8, ISO-8859-1, the
   *                 default encoding, etc.
   * @param append   If true, append to the file if it already exists.
   *                 If false, then overwrite it.
   * @throw CalriraSecurityException when operating in a sandbox and the
   * requested file operation is not allowed.
   */
  public CalriraFileWriter(String fileName, String encoding, boolean append,
                         Environment env)
    throws CalriraSecurityException, IOException {
    this(new File(fileName), encoding, append, DEFAULT_BUFFER_SIZE, env);
  }

  /**
   * @param fileName Filename to use for locating the file.
   * @param encoding The encoding such as UTF-8, ISO-8859-1, the
   *                 default encoding, etc.
   * @param append   If true, append to the file if it already exists.
   *                 If false, then overwrite it.
   * @param bufferSize   The size of the buffer to use.
   */
  public CalriraFileWriter(String fileName, String encoding, boolean append,
                         int bufferSize, Environment env)
    throws CalriraSecurityException, IOException {
    this(new File(fileName), encoding, append, bufferSize, env);
  }

  /**
   * @param outputStream  The stream to use for the file to write to
   */
  public CalriraFileWriter(OutputStream outputStream, Environment env) throws IOException {
    // Platform default encoding and a 1024-character buffer.
    this(outputStream, null, DEFAULT_BUFFER_SIZE, env);
  }

  /**
   * @param outputStream  The stream to use for the file to write to
   * @param encoding The encoding such as UTF-8, ISO-8859-1, the
   *                 default encoding, etc.  null for default.
   */
  public CalriraFileWriter(OutputStream outputStream, String encoding, Environment env) throws IOException {
    this(outputStream, encoding, DEFAULT_BUFFER_SIZE, env);
  }

  /**
   * @param writer The writer to use for the output writer.
   */
  public CalriraFileWriter(Writer writer, Environment env) throws CalriraSecurityException, IOException {
    this(writer, DEFAULT_BUFFER_SIZE, env);
  }

  /**
   * Closes the file.
   */
  private synchronized void doClose() throws IOException {
    // Closing the BufferedWriter flushes pending text and closes the underlying stream or Writer.
    // Nulling it makes later writes raise CalriraIOException and makes a second close do nothing.
    if (writer != null)
      writer.close();
    writer = null;
  }

  /**
   * Flushes the unwritten contents in the file.
   */
  private synchronized void doFlush() throws IOException {
    // After close, flush is a silent no-op rather than an error.
    if (writer != null)
      writer.flush();
  }

  /**
   * A writer is a terminal value, so evaluating it yields the same object.
   */
  public Expression evaluate(Environment env) {
    return this;
  }

  /**
   * Returns 'false'; this object is never treated as a constant.
   */
  public boolean isConstant() {
    return false;
  }

  /* (non-Javadoc)
   * @see calrira.object.CalriraObject#getContextFrame(calrira.expr.Environment)
   */
  public ContextFrame getContextFrame(Environment env) {
    // Built on first request and reused for the life of this writer.
    if (contextFrame == null)
      contextFrame = new EmptyObjectContextFrame(this);

    return contextFrame;
  }

  /* (non-Javadoc)
   * @see calrira.object.CalriraObject#getFunctionSource(calrira.expr.Environment)
   */
  public FunctionSource getFunctionSource(Environment env) {
    return methods;
  }

  /* (non-Javadoc)
   * @see calrira.object.CalriraObject#isA(java.lang.String)
   */
  public boolean isA(String type) {
    return TYPE.equals(type);
  }

  /* (non-Javadoc)
   * @see calrira.expr.Expression#getExpressionType()
   */
  public String getExpressionType() {
    return TYPE;
  }

  /**
   * Writes the specified expression, with optional trailing newline, to
   * this file.
   *
   * @param expr    The data to write, or null to write nothing.
   * @param addNewline  If true, write a newline after "expr".
   * @param env          The environment to use for performing this
   *                        write.
   * @throws CalriraIOException     If the file has already been closed.
   */
  private synchronized void doWrite(Expression expr, boolean addNewline,
                                    Environment env)
    throws CalriraIOException, IOException {
    // Ensure the file is open.
    if (writer == null)
      throw new CalriraIOException("Write to closed file: " +
                                 ((file != null) ? file.toString() : "(opened via Writer)"), expr);

    // Now, really write the data.
    if (writer != null)
      if (expr != null)
        writer.write(env.format(expr));

    // A null expr with addNewline true writes only the line separator. newLine uses the platform's
    // separator, not a fixed "\n".
    if (addNewline) {
      // Add line separator
      writer.newLine();

      // Only newline-terminated writes are flushed in unbuffered mode. A write without a newline
      // stays in the buffer until a later newline, flush or close.
      if (!buffered)
        doFlush();
    }
  }

  /**
   * Writers match only themselves, so two writers on the same file never compare equal.
   */
  public boolean structureEquals(Expression expr,
                                 MatchingContext context, Environment env,
				 boolean exactCompare) {
    return expr == this;
  }


  /*
   * The function source for methods implemented on the CalriraFileWriter object.
   */
  private static class CalriraFileWriterFunctionSource
    extends BasicFunctionSource {
    /**
     * Sets up the function source and its methods.
     */
    private CalriraFileWriterFunctionSource() {
      // All methods are shared by every writer through the single static instance.
      super("CalriraFileWriter");

      // Writes its argument without a trailing newline.
      SingleArgMethod writeSingleArgMethod =
        new SingleArgMethod<CalriraFileWriter>(false) {
        protected Expression doMethod(Environment env,
                                      CalriraFileWriter self,
                                      Expression a)
          throws EvaluationException {

          try {
            self.doWrite(a, false, env);

            return VoidExpression.VOID;
          } catch (IOException e) {
            // file is set only by the File constructor, so writers built from a stream or a Writer
            // also report "(opened from Writer)".
            throw new CalriraIOException("Error when writing to " +
                                       ((self.file != null) ?
                                        self.file.toString() :
                                        "(opened from Writer)") +
                                       "\n:  " + e, this);
          }
        }
      };

      // "write" and "print" are aliases for the same method.
      addFunctionDefinition("write", writeSingleArgMethod);
      addFunctionDefinition("print", writeSingleArgMethod);


      // Writes its argument followed by a newline.
      SingleArgMethod writelnSingleArgMethod =
        new SingleArgMethod<CalriraFileWriter>(false) {
        protected Expression doMethod(Environment env,
                                      CalriraFileWriter self,
                                      Expression a)
          throws EvaluationException {

          try {
            self.doWrite(a, true, env);

            return VoidExpression.VOID;
          } catch (IOException e) {
            throw new CalriraIOException("Error when writing to " +
                                       ((self.file != null) ?
                                        self.file.toString() :
                                        "(opened from Writer)") +
                                       "\n:  " + e, this);
          }
        }
      };

      // "writeln" and "println" are aliases, each writing the argument and then a line separator.
      addFunctionDefinition("writeln", writelnSingleArgMethod);
      addFunctionDefinition("println", writelnSingleArgMethod);


      // Writes just a newline.
      ZeroArgMethod writelnNoArgMethod =
        new ZeroArgMethod<CalriraFileWriter>(false) {
        protected Expression doMethod(Environment env, CalriraFileWriter self)
          throws EvaluationException {
          try {
            self.doWrite(null, true, env);

            return VoidExpression.VOID;
          } catch (IOException e) {
            throw new CalriraIOException("Error when writing to " +
                                       ((self.file != null) ?
                                        self.file.toString() :
                                        "(opened from Writer)") +
                                       "\n:  " + e, this);
          }
        }
      };

      // Shares the names "writeln" and "println" with the one-argument method. This form takes no
      // argument and writes only a line separator.
      addFunctionDefinition("writeln", writelnNoArgMethod);
      addFunctionDefinition("println", writelnNoArgMethod);


      // Closing flushes any buffered text first. Afterward, writes fail, while close and flush are
      // no-ops.
      ZeroArgMethod closeMethod = new ZeroArgMethod<CalriraFileWriter>(false) {
        protected Expression doMethod(Environment env, CalriraFileWriter self)
          throws EvaluationException {
          try {
            self.doClose();

            return VoidExpression.VOID;
          } catch (IOException e) {
            throw new CalriraIOException("Weird error when closing " +
                                       ((self.file != null) ?
                                        self.file.toString() :
                                        "(opened from Writer)") +
                                       "\n:  " + e, this);
          }
        }
      };

      addFunctionDefinition("close", closeMethod);

      // Forces out buffered text, including text from write or print calls that no newline has
      // flushed yet.
      ZeroArgMethod flushMethod = new ZeroArgMethod<CalriraFileWriter>(false) {
        protected Expression doMethod(Environment env, CalriraFileWriter self)
          throws EvaluationException {
          try {
            self.doFlush();

            return VoidExpression.VOID;
          } catch (IOException e) {
            throw new CalriraIOException("Weird error when closing " +
                                       ((self.file != null) ?
                                        self.file.toString() :
                                        "(opened from Writer)") +
                                       "\n:  " + e, this);
          }
        }
      };

      addFunctionDefinition("flush", flushMethod);
    }
  }

}
