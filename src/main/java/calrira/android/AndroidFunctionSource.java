/*
 * Builds a set of named script functions that connect the expression evaluator to an Android
 * activity: speech output, X-SAMPA phoneme wrapping, location, geocoder and sensor access, GPS
 * control, UI execution and voice input. The constructor stores the activity and its
 * collaborators, then initializeFunctions creates one anonymous function object per feature and
 * registers it under a name with addFunctionDefinition. Some names (startGPS, getSensorService,
 * listen) are registered twice with function types of different argument counts. LocationManager,
 * SensorManager and Geocoder are fetched lazily by synchronized getters and cached in fields that
 * the registered functions share. As a URLLauncher it resolves a URL, checks read permission, then
 * opens it with a VIEW intent.
 */
package calrira.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import calrira.errors.CalriraException;
import calrira.errors.NotAnIntegerException;
import calrira.expr.BasicStringExpression;
import calrira.expr.Environment;
import calrira.expr.Expression;
import calrira.expr.CalriraSecurityException;
import calrira.expr.InvalidArgumentException;
import calrira.expr.UndefExpression;
import calrira.expr.VoidExpression;
import calrira.function.BasicFunctionSource;
import calrira.function.BuiltinFunctionSource;
import calrira.function.DoubleArgFunction;
import calrira.function.FunctionDefinition;
import calrira.function.SingleArgFunction;
import calrira.function.TwoArgFunction;
import calrira.function.ZeroArgFunction;
import calrira.io.URLLauncher;
import calrira.java.JavaObjectFactory;
import calrira.text.StringUtils;
import calrira.units.Unit;
import calrira.units.UnitMath;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * A set of functions that relate to handling Android interaction.
 */

public class AndroidFunctionSource extends BasicFunctionSource implements URLLauncher {
    
    /**
     * Source of system services, the Geocoder's context, and the activity that launchURL starts
     * new activities from.
     */
    private Activity activity;
    /**
     * Supplies the speech service, GPS start/stop and location, sensor services and UI execution
     * for the registered functions.
     */
    private AndroidServiceManager asm;
    
    /** The manager for routing results after calling StartActivityForResult() */
    private ActivityResultManager resultManager;
    
    /** Voice listener */
    private VoiceListener voiceListener;
    
    /** The Android Geocoder service, if we're able to create it */
    private Geocoder geocoder = null;
    
    /** The LocationManager service, if we're able to create it */
    private LocationManager lm = null;
    
    /** The SensorManager service, if we're able to create it */
    private SensorManager sensorMgr = null;
    
    
    /**
     * The collaborators are assigned before initializeFunctions runs; the anonymous functions read
     * these fields through this instance whenever they are invoked.
     */
    public AndroidFunctionSource(Activity activity, AndroidServiceManager asm,
            ActivityResultManager resultManager, 
            VoiceListener voiceListener) {
        super("AndroidFunctionSource");
        this.activity = activity;
        this.asm = asm;
        this.resultManager = resultManager;
        this.voiceListener = voiceListener;
        
        initializeFunctions();
    }
    
    
    private void initializeFunctions() {
        FunctionDefinition tempFunc;
        
        // Uses create rather than createNullAllowed, unlike the service getters below, since the
        // activity is supplied at construction.
        tempFunc = new ZeroArgFunction(false) {
            protected Expression doFunction(Environment env) {
                return (JavaObjectFactory.create(activity));
            }
        };
        addFunctionDefinition("getActivity", tempFunc);
        
        
        
        tempFunc = new SingleArgFunction(false) {
            protected Expression doFunction(Environment env, Expression arg) {
                // The argument arrives evaluated, and is formatted to its display text before
                // speaking.
                String outtext = env.format(arg);
                
                doSpeak(outtext, env);
                                
                // Returns the original argument rather than the spoken string, so speak[x] can sit
                // inside a larger expression and pass x through.
                return arg;
            }
        };
        addFunctionDefinition("speak", tempFunc);
        
        
        
        tempFunc = new SingleArgFunction(false) {
            protected Expression doFunction(Environment env, Expression arg) {
                // The formatted text is wrapped in a phoneme element before speaking, so the
                // speech service receives markup, not plain words.
                String XMLtext = encodeSAMPA(env.format(arg));
                doSpeak(XMLtext, env);                
                return arg;
            }
        };
        addFunctionDefinition("speakSAMPA", tempFunc);
        
        
        
        tempFunc = new SingleArgFunction(false) {
            protected Expression doFunction(Environment env, Expression arg) {
                // Gives only the wrapped markup as a string and speaks nothing, so the encoding
                // can be inspected or combined before speakSAMPA-style output.
                return (new BasicStringExpression(encodeSAMPA(env.format(arg))));
            }
        };
        addFunctionDefinition("encodeSAMPA", tempFunc);
        

        
        tempFunc = new SingleArgFunction(false) {
            protected Expression doFunction(Environment env, Expression arg) {
                String outtext = env.format(arg);
                // Unlike speak, the text is also written to the environment's output before it is
                // spoken.
                env.outputln(outtext);
                
                // A missing speech service is reported as an output line rather than an exception,
                // and the argument is still returned.
                SpeechService ss = asm.getSpeechService();
                if (ss != null)
                    ss.speak(outtext);
                else
                    env.outputln("No speech service.");
                
                return arg;
            }
        };
        addFunctionDefinition("speakln", tempFunc);
        
        
        
        tempFunc = new ZeroArgFunction(false) {
            protected Expression doFunction(Environment env) {
                // createNullAllowed is used because the cached manager stays null if the system
                // service could not be obtained.
                return (JavaObjectFactory.createNullAllowed(getLocationManager()));
            }
        };
        addFunctionDefinition("getLocationManager", tempFunc);
        
        
        
        tempFunc = new ZeroArgFunction(false) {
            protected Expression doFunction(Environment env) {
                // The last known fix may be null when the provider has no location yet; that null
                // is wrapped rather than rejected.
                return (JavaObjectFactory.createNullAllowed(getLastKnownGPSLocation()));
            }
        };
        addFunctionDefinition("getLastKnownGPSLocationJava", tempFunc);
        
        
        tempFunc = new ZeroArgFunction(false) {
            protected Expression doFunction(Environment env) {
                return (JavaObjectFactory.createNullAllowed(getLastKnownNetworkLocation()));
            }
        };
        addFunctionDefinition("getLastKnownNetworkLocationJava", tempFunc);
        
        
        
        
        tempFunc = new ZeroArgFunction(false) {
            protected Expression doFunction(Environment env) {
                return (JavaObjectFactory.createNullAllowed(getGeocoder()));
            }
        };
        addFunctionDefinition("getGeocoder", tempFunc);
        
        
        
        tempFunc = new ZeroArgFunction(false) {
            protected Expression doFunction(Environment env) {
                // Zero-argument form: requests updates at most every 1000 ms with no minimum
                // distance.
                asm.startGPS(1000, 0.0f);
                
                return VoidExpression.VOID;
            }
        };
        addFunctionDefinition("startGPS", tempFunc);
        
        
        
        // Two-argument form: converts a time and a distance expressed in the user's units into the
        // millisecond and meter values that asm.startGPS takes.
        tempFunc = new TwoArgFunction(false) {
            protected Expression doFunction(Environment env, Expression timeArg, Expression distArg) throws InvalidArgumentException {
                // Default minimum time in milliseconds to start listening and minimum distance to start listening.
                long msCount = 1000;
                float dist = 0.0f;

                // If the unit file lacks "ms", an error line is printed and the 1000 ms default is
                // kept instead of failing.
                Unit millisecond = env.getUnitManager().getUnit("ms");
                if (millisecond == null) {
                    env.outputln("Error:  Your unit file does not contain a definition for 'ms' indicating milliseconds.");
                } else {                
                    // Convert time to milliseconds and verify the conversion
                    try {
                        // Dividing by one millisecond gives a dimensionless count, rounded up; for
                        // example 1.2345 s becomes 1234.5 and then 1235 ms, so a fractional
                        // interval is never shortened.
                        msCount = UnitMath.getLongValue(UnitMath.ceil(UnitMath.divide(BuiltinFunctionSource.getUnitValue(timeArg), millisecond)));
                    } catch (CalriraException fe) {
                        // A time argument that cannot be divided into milliseconds, such as a
                        // length, surfaces as an invalid-argument error naming the formatted
                        // argument and the cause.
                        throw new InvalidArgumentException("First argument to startGPS[minTime, minDist] should be a unit with dimensions of time.  Argument was " +
                                                           env.format(timeArg) + ".\n  " +
                                                           fe,
                                                           this);
                    }
                }
                
                // Convert distance to meters and verify the conversion
                Unit meter = env.getUnitManager().getUnit("m");
                // As with time, a missing "m" unit leaves the 0.0 default distance in place.
                if (meter == null) {
                    env.outputln("Error:  Your unit file does not contain a definition for 'm' indicating meters.");
                } else {
                    try {
                        // No rounding here: 0.5 km divides to 500.0 meters and is kept as a float.
                        dist = UnitMath.getFloatValue(UnitMath.divide(BuiltinFunctionSource.getUnitValue(distArg), meter));
                    } catch (CalriraException fe) {
                        throw new InvalidArgumentException("Second argument to startGPS[minTime, minDist] should be a unit with dimensions of distance (may be zero).  Argument was " +
                                                           env.format(distArg) + ".\n  "+
                                                           fe,
                                                           this);
                    }
                }
                
                // Reached with the defaults for any unit that was missing, so GPS still starts.
                asm.startGPS(msCount, dist);
                
                return VoidExpression.VOID;
            }
        };
        addFunctionDefinition("startGPS", tempFunc);
        
        
        
        tempFunc = new ZeroArgFunction(false) {
            protected Expression doFunction(Environment env) {
                asm.stopGPS();
                
                return VoidExpression.VOID;
            }
        };
        addFunctionDefinition("stopGPS", tempFunc);
        
        
        
        tempFunc = new ZeroArgFunction(false) {
            protected Expression doFunction(Environment env) {
                Location loc = asm.getGPSLocationJava();
                // A null location becomes UNDEF, so scripts see an undefined value rather than a
                // null Java object.
                return (loc != null) ? JavaObjectFactory.createNullAllowed(loc) : UndefExpression.UNDEF;
            }
        };
        addFunctionDefinition("getGPSLocationJava", tempFunc);
        
        
        tempFunc = new ZeroArgFunction(false) {
            protected Expression doFunction(Environment env) {
                Location loc = asm.waitForGPSLocationJava();
                // The null check comes first, so the non-null create is only given an actual
                // location.
                return (loc != null) ? JavaObjectFactory.create(loc) : UndefExpression.UNDEF;
            }
        };
        addFunctionDefinition("waitForGPSLocationJava", tempFunc);
        
    
    
    
        tempFunc = new ZeroArgFunction(false) {
            protected Expression doFunction(Environment env) {
                return (JavaObjectFactory.createNullAllowed(getSensorManager()));
            }
        };
        addFunctionDefinition("getSensorManager", tempFunc);
        
        
        
        tempFunc = new SingleArgFunction(false) {
            protected Expression doFunction(Environment env, Expression arg) throws InvalidArgumentException {
                // Starts at -1 so the catch-all message has a type to report even if parsing
                // failed.
                int type = -1;
                try {
                    type = BuiltinFunctionSource.getIntegerValue(arg);
                    // The sensor type integer is passed straight to the service manager; a null
                    // result is turned into an invalid-argument error.
                    SensorService ss = asm.getSensorService(type);
                    if (ss == null)
                        throw new InvalidArgumentException("Couldn't create SensorService for type " + type, this);
                    
                    return (JavaObjectFactory.create(ss));
                } catch (NotAnIntegerException e) {
                    // Raised when the type argument is not an integer.
                    throw new InvalidArgumentException("getSensorService[]: Type of sensor" +
                            " should be an integer.", this);
                } catch (Exception e) {
                    throw new InvalidArgumentException("Couldn't create SensorService for type " + type + ", got exception\n:" + e, this);
                }
            }
        };
        addFunctionDefinition("getSensorService", tempFunc);
        
        
        tempFunc = new DoubleArgFunction(false) {
            protected Expression doFunction(Environment env, Expression typeE, Expression delayE) throws InvalidArgumentException {
                int type = -1;
                try {
                    type = BuiltinFunctionSource.getIntegerValue(typeE);
                    // The second integer selects the update delay class; the error text below
                    // documents 0 as fastest through 3 as slowest.
                    int delay = BuiltinFunctionSource.getIntegerValue(delayE);
                    SensorService ss = asm.getSensorService(type, delay);
                    if (ss == null)
                        throw new InvalidArgumentException("Couldn't create SensorService for type " + type, this);
                    
                    return (JavaObjectFactory.create(ss));
                } catch (NotAnIntegerException e) {
                    // Raised when either the type or the delay argument is not an integer.
                    throw new InvalidArgumentException("getSensorService[sensorType, delayClass]: Type of sensor" +
                            " should be an integer, and delayClass should be an integer from 0 to 3 (inclusive) where " + 
                            "0 is the fastest and 3 is normal, the slowest.", this);
                } catch (Exception e) {
                    throw new InvalidArgumentException("Couldn't create SensorService for type " + type + ", got exception\n:" + e, this);
                }
            }
        };
        addFunctionDefinition("getSensorService", tempFunc);
        
        
        
        //////////////////////////////////
        
        tempFunc = new SingleArgFunction(false) {
            // asm.doUI receives the raw argument together with the environment and decides how to
            // evaluate it.
            @Override
            protected Expression doFunction(Environment env, Expression arg) {
                return asm.doUI(env, arg);
            }
            
            // Returning false hands the argument over unevaluated, so evaluation happens inside
            // doUI rather than before the call.
            @Override
            public boolean shouldEvaluateFirst() { return false; }
        };
        addFunctionDefinition("doUI", tempFunc);
        
        
        tempFunc = new SingleArgFunction(false) {
            @Override
            protected Expression doFunction(Environment env, Expression arg) {
                // The formatted argument becomes the spoken or displayed prompt.
                String prompt = env.format(arg);

                // Passes an empty second string and 0 as the count, and lends the current speech
                // service to the listener.
                String retval = voiceListener.listen(prompt, "", env, 0, asm.getSpeechService());
                // A null recognition result is mapped to UNDEF so scripts can test for no answer.
                return (retval != null) ? new BasicStringExpression(retval) : UndefExpression.UNDEF;
            }
        };
        addFunctionDefinition("listen", tempFunc);
        
        
        tempFunc = new DoubleArgFunction(false) {
            @Override
            protected Expression doFunction(Environment env, Expression ePrompt, Expression eNum) 
              throws InvalidArgumentException {
                String prompt = env.format(ePrompt);

                try {
                    // The count must parse as an integer; anything else becomes the
                    // invalid-argument error below.
                    int num = BuiltinFunctionSource.getIntegerValue(eNum);
                    String retval = voiceListener.listen(prompt, "", env, num, asm.getSpeechService());
                    return (retval != null) ? new BasicStringExpression(retval) : UndefExpression.UNDEF;
                } catch (NotAnIntegerException nie) {
                    // Raised when the count is not an integer.
                    throw new InvalidArgumentException("Second argument to listen[prompt, num] should be a non-negative integer.", this);
                }
                
            }
        };
        addFunctionDefinition("listen", tempFunc);
        
        
    }
    
        
    //=======================================================================
    // Helper routines
    
    /**
     *  Get the location manager, or create one if it doesn't exist.
     *  
     *  @return The location manager, if available
     */
    public synchronized LocationManager getLocationManager() {
        // Synchronized lazy fetch: concurrent callers share one cached manager, and a null result
        // is simply fetched again on the next call.
        if (lm == null) {
            lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        }
        
        return lm;
    }
    
    
    /**
     *  Get the sensor manager, or create one if it doesn't exist.
     *  
     *  @return The sensor manger
     */
    public synchronized SensorManager getSensorManager() {
        if (sensorMgr == null) {
            // Same lazy, synchronized caching as the location manager, keyed to the sensor
            // service.
            sensorMgr = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        }
        
        return sensorMgr;
    }
    
    
    
    /**
     *  Get the last known location from GPS
     *  @return The last known GPS location, or null if it's not known.
     */
    public Location getLastKnownGPSLocation() {
        // Goes through getLocationManager so the manager is created on first use.
        return (getLocationManager().getLastKnownLocation(LocationManager.GPS_PROVIDER));
    }

    
    /**
     *  Get the last know network location
     *  @return The last known network location, or null if it's not known.
     */
    public Location getLastKnownNetworkLocation() {
        // Same path as the GPS variant, asking the network provider instead.
        return (getLocationManager().getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
    }    
    
    
    /**
     *  Get the Android GeoCoder, creating one if it doesn't exist
     *  @return The GeoCoder
     */
    public synchronized Geocoder getGeocoder() {
        if (geocoder == null) {
            // Created once from the activity and reused by every getGeocoder call.
            geocoder = new Geocoder(activity);
        }
        
        return geocoder;
    }
    
    
    
    
    //=======================================================================
    // URLLauncher interface
    
    /**
     * Try to launch a URL, after checking that it may be read.
     */
    public void launchURL(String url, Environment env, boolean internal) throws CalriraSecurityException {
        try {
            // The trailing slash makes the working directory a base directory, so a relative url
            // like docs/a.html resolves to file:<user.dir>/docs/a.html.
            URL currentURL = new URL("file:" + System.getProperty("user.dir") + "/");
            // An absolute url replaces the base entirely, so only relative paths are resolved
            // against the working directory.
            URL resolved = new URL(currentURL, url);
            // A denied read leaves this method with CalriraSecurityException before any activity is
            // started.
            env.getSecurityHelper().checkRead(resolved);
        } catch (MalformedURLException e) {
            // With no environment, a malformed URL is dropped silently.
            if (env != null) {
                // A malformed URL is reported here when there is an environment, and is never
                // launched.
                env.outputln ("Could not open " + url + ":\n  " + e);
            }
            return;
        }
        
        // The intent receives the url string as given, not the resolved file URL that was
        // permission-checked.
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Reached only after the read check passed without throwing.
        activity.startActivity(intent);
    }
    
    
    
    
    //=======================================================================
    // Private helper routines
    
    
    /**
     *  Wrap text in an SSML phoneme element using the X-SAMPA alphabet,
     *  escaping double quotes.
     * @param orig The original text
     * @return SSML-encoded text
     */
    private String encodeSAMPA(String orig) {
        // Quotes are escaped because the text sits inside a double-quoted attribute; a"b gives
        // <phoneme alphabet="xsampa" ph="a&quot;b" />.
        String outtext = StringUtils.replace(orig, (int) '"', "&quot;");
        return ("<phoneme alphabet=\"xsampa\" ph=\"" + 
                outtext + "\" />");
    }
    
    
    /**
     * Speak some text, or print a message if no speech service is available.
     */
    private void doSpeak(String text, Environment env) {
        // Shared by speak and speakSAMPA, so both report a missing speech service the same way and
        // still return their argument.
        SpeechService ss = asm.getSpeechService();
        if (ss != null)
            ss.speak(text);
        else
            env.outputln("No speech service.");
    }
}
