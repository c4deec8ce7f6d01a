package calrira.text;

import calrira.function.StringFunction;

/** This class translates a String from one language to another using a
    translation service available on the Internet. */
    
public class TranslatorFunction extends StringFunction {
   
      
    /** The object used to translate each value. */
    private Translator translator; 

    public TranslatorFunction(String fromLanguage, String  toLanguage) {
        super(true);
        
        translator = new Translator(fromLanguage, toLanguage);
    }

    /**
     * Returns null or an empty string when translation fails, and the input unchanged when both
     * codes are equal.
     */
    protected String doFunction(String text) {
        return translator.translate(text);
    }

}
