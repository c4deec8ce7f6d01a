/*
 * Exposes builtin functions for input and output: reading whole documents or lines from URLs,
 * streams and readers; building and splitting URLs; Base64 encoding and decoding; listing files;
 * wrapping streams in gzip compression; and copying one stream to another. The constructor names
 * the source and registers every function by name. Some names (lines, read, base64Encode) are
 * registered more than once, and the SingleArgFunction, DoubleArgFunction or TripleArgFunction
 * wrapper fixes each form's argument count. Most bodies check argument types, hand the real work
 * to helpers such as FileGrabber, LineEnumeration, Base64, FileEnumeration, GZIPUtils and
 * StreamCopier, and turn Java exceptions into evaluation errors or undef.
 */
package calrira.io;

import calrira.errors.NotAnIntegerException;
import calrira.expr.BasicStringExpression;
import calrira.expr.EnumerationWrapper;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.CalriraSecurityException;
import calrira.expr.InvalidArgumentException;
import calrira.expr.StringExpression;
import calrira.expr.TypeException;
import calrira.expr.UndefExpression;
import calrira.expr.VoidExpression;
import calrira.function.BasicFunctionSource;
import calrira.function.BuiltinFunctionSource;
import calrira.function.DoubleArgFunction;
import calrira.function.SingleArgFunction;
import calrira.function.TripleArgFunction;
import calrira.java.JavaArray;
import calrira.java.JavaObject;
import calrira.java.JavaObjectFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

//======================================================================

/** A function source which provides IO functions
    for both reading and writing. */
public class IOFunctionSource extends BasicFunctionSource {
   /**
    * Registration runs inside the constructor, so an instance carries the full set of definitions
    * as soon as it is built.
    */
   public IOFunctionSource() {
      super("IOFunctionSource");
      initializeFunctions();
   }

   //-----------------------------------------------------------------
   private void initializeFunctions() {
      // The one-argument form of lines passes null as the second argument to
      // LineEnumeration.construct, so that method chooses the default. Any type checking of the
      // source argument also happens there.
      addFunctionDefinition("lines", new SingleArgFunction(false) { 
            protected Expression doFunction(Environment env, 
                                            Expression arg)
               throws EvaluationException { 
                  return LineEnumeration.construct(arg, null, env);
            }
          });
      
      // The two-argument form forwards its second argument to LineEnumeration.construct unchecked.
      addFunctionDefinition("lines", new DoubleArgFunction(false) { 
            protected Expression doFunction(Environment env, 
                                            Expression arg1,
                                            Expression arg2)
               throws EvaluationException { 
                  return LineEnumeration.construct(arg1, arg2, env);
            }
          });

      // A JavaObject wrapping an InputStream or a Reader is read to the end through FileGrabber. A
      // string is treated as a URL or the special value "-". I/O failures are printed to standard
      // error and give undef instead of stopping evaluation.
      addFunctionDefinition("read", new SingleArgFunction(false) { 
            protected Expression doFunction(Environment env, Expression arg)
               throws EvaluationException { 

                  Object obj;
                  StringExpression arg0;
                  String doc = null;
                  try {
                     // The JavaObject branch returns before the string check. A wrapped object
                     // that is neither an InputStream nor a Reader leaves doc null and yields
                     // undef, not a TypeException.
                     if (arg instanceof JavaObject) {
                        obj = ((JavaObject)arg).getObject();
                        if (obj instanceof InputStream) {
                           // A null encoding is passed, so FileGrabber applies its own default
                           // when turning the bytes into text.
                           doc = FileGrabber.read((InputStream)obj,
                                                  null, env);
                        } else if (obj instanceof Reader) {
                           doc = FileGrabber.read((Reader)obj, env);
                        }
                        if (doc != null)
                           return new BasicStringExpression(doc);
                        return UndefExpression.UNDEF;
                     }

                     if (!(arg instanceof StringExpression))
                        throw new TypeException("Argument to read[] must be a " +
                                                 "string containing a URL or the special value \"-\"", arg);

                     arg0 = (StringExpression) arg;
                     // FileGrabber may return null. In that case control drops past the catch
                     // blocks to the final undef.
                     doc = FileGrabber.read(arg0.getString(), null, env);
                     if (doc != null)
                        return new BasicStringExpression(doc);
                  }
                  catch (UnsupportedEncodingException uee) {
                     // This form supplies no encoding, so the exception is reported as unexpected.
                     // It is printed rather than thrown, and the function returns undef like the
                     // I/O error case.
                     System.err.println("read[" + env.format(arg) + "] : Unexpected UnsupportedEncodingException:\n  " + uee);
                  }
                  catch (IOException ex) {
                     System.err.println("Error reading from " + env.format(arg) + ":\n  " + ex);
                  }
                  // Reached after a caught exception or when FileGrabber returned null for a
                  // string argument.
                  return UndefExpression.UNDEF;
               }
          });

      // The encoding is type-checked before the source, so a non-string encoding raises
      // TypeException even when the source is a valid stream. Only an InputStream is accepted
      // among wrapped objects. A wrapped Reader leaves doc null and yields undef.
      addFunctionDefinition("read", new DoubleArgFunction(false) { 
            protected Expression doFunction(Environment env, Expression arg, 
                                            Expression encoding)
               throws EvaluationException { 

                  Object obj;
                  String argString;

                  if (!(encoding instanceof StringExpression))
                     throw new TypeException("Second argument to " +
                                             "read[url, enc] must be a string indicating a file " +
                                             "encoding.", encoding);
                  
                  String doc = null;
                  try {

                     if (arg instanceof JavaObject) {
                        obj = ((JavaObject)arg).getObject();
                        if (obj instanceof InputStream) {
                           doc = FileGrabber.read((InputStream)obj,
                                                  ((StringExpression)encoding).getString(),
                                                  env);
                        }
                        if (doc != null)
                           return new BasicStringExpression(doc);
                        return UndefExpression.UNDEF;
                     }

                     if (!(arg instanceof StringExpression))
                        throw new TypeException("Argument to read[] must be a " +
                                                 "string containing a URL or the special value \"-\"", arg);

                     argString = ((StringExpression)arg).getString();
                     doc = FileGrabber.read(argString, ((StringExpression)encoding).getString(), env);
                     if (doc != null)
                        return new BasicStringExpression(doc);
                  }
                  catch (UnsupportedEncodingException uee) {
                     // Here an unsupported encoding is the caller's fault, so it becomes an
                     // InvalidArgumentException. In the one-argument form the same exception is
                     // only printed.
                     throw new InvalidArgumentException("read[" + env.format(arg) + 
                                                        ", " + env.format(encoding) + "] : passed unsupported " +
                                                        "encoding.\n  " + uee, this);
                  }
                  catch (IOException ex) {
                     // Other I/O errors are still only printed, and the function falls through to
                     // undef.
                     System.err.println("Error reading from " + env.format(arg) + ":\n  " + ex);
                  }
                  return UndefExpression.UNDEF;
               }
          });

      // Only a one-argument readLines is registered. The null passes encoding choice on to
      // LineEnumeration.readLines.
      addFunctionDefinition("readLines", new SingleArgFunction(false) { 
            protected Expression doFunction(Environment env, 
                                            Expression arg)
               throws EvaluationException { 
                  return LineEnumeration.readLines(arg, null, env);
            }
          });


      //-----------------------------------------------------------------
      addFunctionDefinition("url", new DoubleArgFunction(true) { 
            // Resolves arg2 relative to the base URL in arg1 using java.net.URL resolution. For
            // example, base "file:/a/b.txt" with "c.txt" gives "file:/a/c.txt". An absolute arg2
            // replaces the base entirely.
            protected Expression doFunction(Environment env, Expression arg1, 
                                            Expression arg2)
               throws EvaluationException { 

                  StringExpression base;

                  // Both arguments must be strings. The TypeException names this function instead
                  // of the bad argument.
                  if (arg2 instanceof StringExpression && arg1 instanceof StringExpression) {
                     base = (StringExpression) arg1;
                  } else {
                     throw new TypeException("Arguments to url[base,expr] must be strings.", this);
                  }

                  String baseString = base.getString();
                  URL u;
                  try {
                     // The base must parse on its own as an absolute URL. A relative base such as
                     // "a/b.txt" raises MalformedURLException and becomes an argument error.
                     u = new URL(baseString);
                     URL newurl = new URL(u, ((StringExpression)arg2).getString());
                     return new BasicStringExpression(newurl.toString());
                  } catch (MalformedURLException ex) {
                     throw new InvalidArgumentException("Malformed URL: " + ex, this);
                  }
               }
          });
      //-----------------------------------------------------------------
      addFunctionDefinition("urlProtocol", new SingleArgFunction(true) { 
            // Returns the scheme part of a URL string. For example, "file:/a/b.txt" gives "file".
            protected Expression doFunction(Environment env, 
                                            Expression arg)
               throws EvaluationException { 

                  StringExpression args;
                  URL url;

                  if (!(arg instanceof StringExpression))
                     throw new TypeException("Argument to urlProtocol[] must be a string.", arg);

                  args = (StringExpression) arg;

                  try {
                     url = new URL(args.getString());
                     return new BasicStringExpression(url.getProtocol());
                  } catch (MalformedURLException ex) {
                     throw new InvalidArgumentException("Malformed URL: " + ex, this);
                  }
               }
          });
      //-----------------------------------------------------------------
      //-----------------------------------------------------------------
      addFunctionDefinition("urlFile", new SingleArgFunction(true) { 
            // Returns the last path segment of a URL. For example, "file:/a/b.txt?x=1" gives
            // "b.txt", because URL.getPath drops the query.
            protected Expression doFunction(Environment env, 
                                            Expression arg)
               throws EvaluationException { 

                  StringExpression args;
                  URL url;

                  if (!(arg instanceof StringExpression))
                     throw new TypeException("Argument to urlFile[] must be a string.", arg);

                  args = (StringExpression) arg;

                  try {
                     url = new URL(args.getString());
                     // File is used only to split the path string at separators. Building a File
                     // and calling getName does not touch the filesystem.
                     File f = new File(url.getPath());
                     return new BasicStringExpression(f.getName());
                  } catch (MalformedURLException ex) {
                     throw new InvalidArgumentException("Malformed URL: " + ex, this);
                  }
               }
          });
      //-----------------------------------------------------------------
      addFunctionDefinition("urlPath", new SingleArgFunction(true) { 
            // Returns the path without query or fragment. For example, "file:/a/b.txt?x=1" gives
            // "/a/b.txt".
            protected Expression doFunction(Environment env, 
                                            Expression arg)
               throws EvaluationException { 

                  StringExpression args;
                  URL url;

                  if (!(arg instanceof StringExpression))
                     throw new TypeException("Argument to urlPath[] must be a string.", arg);

                  args = (StringExpression) arg;

                  try {
                     url = new URL(args.getString());
                     return new BasicStringExpression(url.getPath());
                  } catch (MalformedURLException ex) {
                     throw new InvalidArgumentException("Malformed URL: " + ex, this);
                  }
               }
          });
      //-----------------------------------------------------------------
      addFunctionDefinition("browse", new SingleArgFunction(false) { 
            // The string is passed unparsed to BrowserHelper.openURL, so any URL checking happens
            // there. The function always returns VOID.
            protected Expression doFunction(Environment env, 
                                            Expression arg)
               throws EvaluationException { 

                  StringExpression args;

                  if (!(arg instanceof StringExpression))
                     throw new TypeException("Argument to browse[] must be a string.", arg);

                  args = (StringExpression) arg;

                  BrowserHelper.openURL(args.getString(), env, false);

                  return VoidExpression.VOID;
               }
          });
      //-----------------------------------------------------------------
      addFunctionDefinition("urlHost", new SingleArgFunction(true) { 
            // Returns the host part. For a URL with no authority, such as "file:/a/b.txt",
            // URL.getHost returns the empty string.
            protected Expression doFunction(Environment env, 
                                            Expression arg)
               throws EvaluationException { 

                  StringExpression args;
                  URL url;

                  if (!(arg instanceof StringExpression))
                     throw new TypeException("Argument to urlHost[] must be a string.", arg);

                  args = (StringExpression) arg;

                  try {
                     url = new URL(args.getString());
                     return new BasicStringExpression(url.getHost());
                  } catch (MalformedURLException ex) {
                     throw new InvalidArgumentException("Malformed URL: " + ex, this);
                  }
               }
          });
      //-----------------------------------------------------------------
      addFunctionDefinition("base64Encode", new DoubleArgFunction(true) { 
            // A primitive byte array is encoded directly and needs no character encoding. The
            // encoding argument should then be undef or format to the empty string. Otherwise a
            // warning is printed and the bytes are still encoded directly.
            protected Expression doFunction(Environment env, Expression origone,
                                            Expression encodingExpr)
               throws EvaluationException { 

                  // The try covers only the byte-array path. A JavaArray of any other component
                  // type, or any non-array value, falls through to the string path below.
                  try {
                     if (origone instanceof JavaArray) {
                        Class componentType = ((JavaArray)origone).getComponentType();
                        if (componentType == Byte.TYPE) {
                           byte[] ba = (byte[]) ((JavaArray)origone).getObject();
                           // Both undef and any value that formats to "" count as "no encoding".
                           // Either way the bytes are encoded unchanged, and the warning is the
                           // only difference.
                           if ((encodingExpr == UndefExpression.UNDEF ||
                                env.format(encodingExpr).equals(""))) {
                              return new BasicStringExpression(Base64.encodeBytes(ba));
                           } else {
                              env.outputln("Warning:  base64Encode is passed an " +
                                           "array of bytes and a byte encoding.  " +
                                           "Byte encoding will be ignored.  Set the " +
                                           "encoding to undef or the empty string to " +
                                           "remove this warning.");
                              return new BasicStringExpression(Base64.encodeBytes(ba));
                           }
                        }
                     }
                  } catch (UnsupportedEncodingException ex) {
                     throw new InvalidArgumentException("Argument to " +
                                                        "to base64Encode must be a byte array or string " +
                                                        "with a supported " +
                                                        "encoding type.  Encoding was " +
                                                        env.format(encodingExpr), this);
                  }

                  // Otherwise, we're converting byte encoded strings

                  String s = env.format(origone);

                  // On the string path the encoding is required. Undef is rejected here, even
                  // though it is accepted for byte arrays above.
                  if (encodingExpr instanceof StringExpression) {
                     try {
                        // The formatted text is turned into bytes with the named character
                        // encoding before Base64 encoding, so the same text can give different
                        // output under different encodings.
                        return new BasicStringExpression(Base64.encode(s, ((StringExpression)encodingExpr).getString()));
                     } catch (UnsupportedEncodingException ex) {
                        throw new InvalidArgumentException("Argument to " +
                                                           "to base64Encode must be a string with a supported " +
                                                           "encoding type.  Encoding was " +
                                                           env.format(encodingExpr), this);
                     }
                  } else {
                     // Reached when the encoding is not a string, for example undef or a number
                     // passed with a string value.
                     throw new InvalidArgumentException("Argument to " +
                        "to base64Encode must be a string with a supported " +
                        "encoding type.  Encoding was " +
                        env.format(encodingExpr), this);
                  }
               }
          });
      //-----------------------------------------------------------------
      addFunctionDefinition("base64Encode", new TripleArgFunction(true) { 
            // Unlike the two-argument form, this form has no byte-array path. The value is always
            // formatted to a string first, and an encoding string is always required.
            protected Expression doFunction(Environment env, 
                                            Expression origone,
                                            Expression encodingExpr,
                                            Expression lineLengthExpr
                                            )
               throws EvaluationException { 

                  String s = env.format(origone);
                  int lineLength;

                  if (encodingExpr instanceof StringExpression) {
                     // Fall through
                  } else {
                     throw new InvalidArgumentException("Argument to " +
                        "to base64Encode must be a string with a supported " +
                        "encoding type.  Encoding was " +
                        env.format(encodingExpr), this);
                  }

                  try {
                     // The line length must be an integer value. It is passed to Base64.encode
                     // unchanged, so any range checking happens there.
                     lineLength = BuiltinFunctionSource.getIntegerValue(lineLengthExpr);
                  } catch (NotAnIntegerException ex) {
                     throw new InvalidArgumentException("Argument 3 to Base64Encode should be an" +
                                                        " integer indicating line length to break.  Argument was " + 
                                                        env.format(lineLengthExpr), this);
                  }

                  try {
                     // Encoding failures on this line come from an unknown charset name, so they
                     // become argument errors.
                     return new BasicStringExpression(Base64.encode(s, ((StringExpression)encodingExpr).getString(), 
                                                                    lineLength));
                  } catch (UnsupportedEncodingException ex) {
                     throw new InvalidArgumentException("Argument to " +
                                                        "to base64Encode must be a string with a supported " +
                                                        "encoding type.  Encoding was " +
                                                        env.format(encodingExpr), this);
                  }
               }
          });
      //-----------------------------------------------------------------
      addFunctionDefinition("base64Decode", new DoubleArgFunction(true) { 
            // Decodes Base64 text to bytes, then interprets those bytes with the named character
            // encoding. The encoding must be a string.
            protected Expression doFunction(Environment env, 
                                            Expression origone,
                                            Expression encodingExpr)
               throws EvaluationException { 

                  String s = env.format(origone);

                  if (encodingExpr instanceof StringExpression) {
                  } else {
                     throw new InvalidArgumentException("Argument to " +
                        "to base64Decode must be a string with a supported " +
                        "encoding type.  Encoding was " +
                        env.format(encodingExpr), this);
                  }

                  try {
                     // An unsupported charset name raises UnsupportedEncodingException, which
                     // becomes an InvalidArgumentException naming the encoding.
                     return new BasicStringExpression(Base64.decodeToString(s, ((StringExpression)encodingExpr).getString()));
                  } catch (UnsupportedEncodingException ex) {
                     throw new InvalidArgumentException("Argument to " +
                                                        "to base64Decode must be a string with a supported " +
                                                        "encoding type.  Encoding was " +
                                                        env.format(encodingExpr), this);
                  }
               }
          });
      // Returns the decoded bytes unchanged, wrapped as a JavaArray, so no character encoding is
      // involved. The input is formatted to a string first.
      addFunctionDefinition("base64DecodeToBytes", new SingleArgFunction(true) { 
            protected Expression doFunction(Environment env, 
                                            Expression origone
                                            )
               throws EvaluationException { 

                  String s = env.format(origone);

                  try {
                     return new JavaArray(Base64.decode(s));
                  } catch (UnsupportedEncodingException ex) {
                     throw new InvalidArgumentException("Argument to " +
                                                        "to base64DecodeToString must be a string:\n  " + ex, 
                                                        this);
                  }
               }
          });
      //-----------------------------------------------------------------
      //-----------------------------------------------------------------
      addFunctionDefinition("fileURLs", new SingleArgFunction(true) { 
            // Lists the files under a path without descending into subdirectories. FileEnumeration
            // is lazily wrapped by EnumerationWrapper, and FileToURLExpressionFactory turns each
            // element into a URL expression.
            protected Expression doFunction(Environment env, 
                                            Expression arg
                                            )
               throws EvaluationException { 

                  try {
                     String filename;
                     if (arg instanceof StringExpression) {
                        filename = ((StringExpression)arg).getString();
                     } else {
                        throw new InvalidArgumentException("Argument 1 to fileURLs must be a " +
                                                           "string indicating a path.", this);
                     }

                     // The false flag selects a non-recursive listing. The recursive variant below
                     // differs only in passing true.
                     return new EnumerationWrapper(new FileEnumeration(filename, false, env), FileToURLExpressionFactory.INSTANCE);
                  } catch (CalriraSecurityException fse) {
                     // The original security exception is replaced with a fixed message, so its
                     // detail is not carried to the caller.
                     throw new CalriraSecurityException("SecurityException:  Not allowed to read filesystem.", null);
                  } catch (java.io.IOException ioe) {
                     // Listing errors are wrapped as CalriraIOException so they surface as
                     // evaluation errors.
                     throw new CalriraIOException("fileURLs: got Exception\n   " + ioe, this);
                  }
               }
          });
      //-----------------------------------------------------------------
      //-----------------------------------------------------------------
      addFunctionDefinition("fileURLsRecursive", new SingleArgFunction(true) { 
            // Same as fileURLs, except that FileEnumeration is created with true so subdirectories
            // are listed too.
            protected Expression doFunction(Environment env, 
                                            Expression arg
                                            )
               throws EvaluationException { 

                  try {
                     String filename;
                     if (arg instanceof StringExpression) {
                        filename = ((StringExpression)arg).getString();
                     } else {
                        throw new InvalidArgumentException("Argument 1 to fileURLsRecursive must be a " +
                                                           "string indicating a path.", this);
                     }

                     return new EnumerationWrapper(new FileEnumeration(filename, true, env), FileToURLExpressionFactory.INSTANCE);
                  } catch (CalriraSecurityException fse) {
                     throw new CalriraSecurityException("SecurityException:  Not allowed to read filesystem.", null);
                  } catch (java.io.IOException ioe) {
                     // Errors raised while creating the enumeration become CalriraIOException with
                     // this function's name in the message.
                     throw new CalriraIOException("fileURLsRecursive: got Exception\n   " + ioe, this);
                  }
               }
          });

      //-----------------------------------------------------------------
      //-----------------------------------------------------------------
      addFunctionDefinition("files", new SingleArgFunction(true) { 
            // Non-recursive listing like fileURLs, but FileToFileExpressionFactory turns each
            // element into a file expression instead of a URL.
            protected Expression doFunction(Environment env, 
                                            Expression arg
                                            )
               throws EvaluationException { 

                  try {
                     String filename;
                     if (arg instanceof StringExpression) {
                        filename = ((StringExpression)arg).getString();
                     } else {
                        throw new InvalidArgumentException("Argument 1 to files must be a " +
                                                           "string indicating a path.", this);
                     }

                     return new EnumerationWrapper(new FileEnumeration(filename, false, env), FileToFileExpressionFactory.INSTANCE);
                  } catch (CalriraSecurityException fse) {
                     throw new CalriraSecurityException("SecurityException:  Not allowed to read filesystem.", null);
                  } catch (java.io.IOException ioe) {
                     throw new CalriraIOException("files: got Exception\n   " + ioe, this);
                  }
               }
          });
      //-----------------------------------------------------------------
      //-----------------------------------------------------------------
      addFunctionDefinition("filesRecursive", new SingleArgFunction(true) { 
            // Recursive listing with file expressions. It combines the true flag of
            // fileURLsRecursive with the factory used by files.
            protected Expression doFunction(Environment env, 
                                            Expression arg
                                            )
               throws EvaluationException { 

                  try {
                     String filename;
                     if (arg instanceof StringExpression) {
                        filename = ((StringExpression)arg).getString();
                     } else {
                        throw new InvalidArgumentException("Argument 1 to filesRecursive must be a " +
                                                           "string indicating a path.", this);
                     }

                     return new EnumerationWrapper(new FileEnumeration(filename, true, env), FileToFileExpressionFactory.INSTANCE);
                  } catch (CalriraSecurityException fse) {
                     throw new CalriraSecurityException("SecurityException:  Not allowed to read filesystem.", null);
                  } catch (java.io.IOException ioe) {
                     throw new CalriraIOException("filesRecursive: got Exception\n   " + ioe, this);
                  }
               }
          });
      //-----------------------------------------------------------------
      addFunctionDefinition("filenameToURL", new SingleArgFunction(true) { 
            // Converts a path string to URL text through IOUtils.filenameToURLString. Anything
            // other than a string is rejected before conversion.
            protected Expression doFunction(Environment env, 
                                            Expression arg
                                            )
               throws EvaluationException { 

                  String filename;
                  if (arg instanceof StringExpression) {
                     filename = ((StringExpression)arg).getString();
                  } else {
                     throw new InvalidArgumentException("Argument 1 to filenameToURL must be a " +
                                                        "string indicating a path.", this);
                  }

                  return new BasicStringExpression(IOUtils.filenameToURLString(filename));
               }
          });

      //-----------------------------------------------------------------
      //-----------------------------------------------------------------
      addFunctionDefinition("gunzip", new SingleArgFunction(false) { 
            // The argument is passed unchecked to GZIPUtils.makeGunzipStream, which decides what
            // sources are valid. The resulting stream is wrapped as a JavaObject so it can be
            // given to read, lines or copyStream.
            protected Expression doFunction(Environment env, 
                                            Expression arg
                                            )
               throws EvaluationException { 

                  return JavaObjectFactory.create(GZIPUtils.makeGunzipStream(arg, env));
               }
          });

      //-----------------------------------------------------------------
      //-----------------------------------------------------------------
      addFunctionDefinition("gzip", new SingleArgFunction(false) { 
            // Like gunzip but builds a compressing stream. The result is wrapped through
            // JavaObjectFactory so scripts can write to it.
            protected Expression doFunction(Environment env, 
                                            Expression arg
                                            )
               throws EvaluationException { 

                  return JavaObjectFactory.create(GZIPUtils.makeGzipStream(arg, env));
               }
          });

      //-----------------------------------------------------------------
      //-----------------------------------------------------------------
      addFunctionDefinition("copyStream", new DoubleArgFunction(true) { 
            // Both arguments are checked before any copying starts. A bad output argument raises
            // an error without reading anything from the input stream.
            protected Expression doFunction(Environment env, 
                                            Expression argone,
                                            Expression argtwo)
               throws EvaluationException { 

                  Object o;
                  InputStream is = null;
                  OutputStream os = null;

                  // A value that is not a JavaObject, and a JavaObject wrapping something other
                  // than an InputStream, both raise the same error message.
                  if (argone instanceof JavaObject) {
                     o = ((JavaObject)argone).getObject();
                     if (!(o instanceof InputStream)) {
                        throw new InvalidArgumentException("First argument to copyStream[inStream, outStream] " +
                                                           "must be a java.io.InputStream.  Argument was " +
                                                           env.format(argone), this);
                     } else {
                        is = (InputStream) o;
                     }
                  } else {
                     throw new InvalidArgumentException("First argument to copyStream[inStream, outStream] " +
                                                        "must be a java.io.InputStream.  Argument was " +
                                                        env.format(argone), this);
                  }

                  if (argtwo instanceof JavaObject) {
                     o = ((JavaObject)argtwo).getObject();
                     if (!(o instanceof OutputStream)) {
                        throw new InvalidArgumentException("Second argument to copyStream[inStream, outStream] " +
                                                           "must be a java.io.OutputStream.  Argument was " +
                                                           env.format(argtwo), this);
                     } else {
                        // After both checks, is and os are guaranteed non-null when the copy
                        // starts.
                        os = (OutputStream) o;
                     }
                  } else {
                     throw new InvalidArgumentException("Second argument to copyStream[inStream, outStream] " +
                                                        "must be a java.io.OutputStream.  Argument was " +
                                                        env.format(argtwo), this);
                  }

                  try {
                     // Read and write errors surface as CalriraIOException carrying the underlying
                     // message.
                     StreamCopier.copy(is, os);
                  } catch (IOException ioe) {
                     // Only the exception's message is kept, not its class name. A message-less
                     // IOException therefore yields a bare prefix.
                     throw new CalriraIOException("copyStream:  exception:\n  " + ioe.getMessage(), this);
                  }

                  return VoidExpression.VOID;
               }
          });



      //-----------------------------------------------------------------
   }
}
