/*
 * Registers a fixed set of named translation functions, each a TranslatorFunction bound to one
 * source and one target language code. The constructor names this source and then calls
 * initializeFunctions, which reads the JVM's user.language once and uses it as the source for the
 * plain language names, as the target for the From names, and not at all for the fixed pairs such
 * as en_de. Each TranslatorFunction is built once and registered under every one of its alias
 * names, so the aliases share one object and one Translator. No text is translated here; building
 * a TranslatorFunction only stores the two codes, and the network request happens when a
 * registered function is later applied.
 */
package calrira.text;

import calrira.function.BasicFunctionSource;

public class TranslatorFunctionSource extends BasicFunctionSource {
    public TranslatorFunctionSource() {
        // Registration runs inside the constructor, so every function listed below exists once
        // construction returns. Because user.language is read only at this point, a later change
        // to that property does not alter functions that were already built.
        super("TranslatorFunctionSource");

        //  These functions are dependant on user.language
        initializeFunctions();
    }

    /**
     * Builds four groups in order: the default language to each listed language, each listed
     * language to the default, English to each listed language, and a final group of fixed pairs
     * into English and a few other languages, most of which also get aliases spelled in the source
     * language.
     */
    private void initializeFunctions() {
        String defaultLanguage = null;

        // System.getProperty can throw SecurityException when a security manager forbids reading
        // the property; the empty catch leaves defaultLanguage null so that the fallback below
        // applies.
        try {
            defaultLanguage = System.getProperty("user.language");
        } catch (SecurityException e) {
        }

        // Null means the property was either unset or refused. Any other value, including an empty
        // string, is used unchanged as the language code.
        if (defaultLanguage == null) {
            System.out.println("No user.language detected, defaulting to English. ");
            defaultLanguage = "en";
        }

        // One variable is reused: each new TranslatorFunction is registered under all of its names
        // before the variable is reassigned. Moving an add call below the next assignment would
        // bind that name to the wrong language pair.
        TranslatorFunction f_temp;

        // When user.language is en, this pair is en to en; Translator.translate then sees equal
        // codes and returns the text unchanged, without a network request. The same happens for
        // whichever target below equals the default, e.g. German, Deutsch and de when
        // user.language is de.
        f_temp = new TranslatorFunction(defaultLanguage, "en");
       
        addFunctionDefinition("English", f_temp);
        addFunctionDefinition("en", f_temp);

        f_temp = new TranslatorFunction(defaultLanguage, "de");
            addFunctionDefinition("German", f_temp);
        addFunctionDefinition("Deutsch", f_temp);
        addFunctionDefinition("de", f_temp);

        f_temp = new TranslatorFunction(defaultLanguage, "es");
            addFunctionDefinition("Spanish", f_temp);
        addFunctionDefinition("Espanol", f_temp);
        // Both the plain ASCII spelling and the accented spelling are registered, so either form
        // of the name reaches the same es function.
        addFunctionDefinition("Español", f_temp);
        addFunctionDefinition("es", f_temp);

        f_temp = new TranslatorFunction(defaultLanguage, "fr");
            addFunctionDefinition("French", f_temp);
        addFunctionDefinition("Francais", f_temp);
        addFunctionDefinition("Français", f_temp);
        addFunctionDefinition("fr", f_temp);

        f_temp = new TranslatorFunction(defaultLanguage, "it");
            addFunctionDefinition("Italian", f_temp);
        addFunctionDefinition("Italiano", f_temp);
        addFunctionDefinition("it", f_temp);

        f_temp = new TranslatorFunction(defaultLanguage, "pt");
            addFunctionDefinition("Portuguese", f_temp);
        addFunctionDefinition("pt", f_temp);


        f_temp = new TranslatorFunction(defaultLanguage, "ja");
            addFunctionDefinition("Japanese", f_temp);
        addFunctionDefinition("ja", f_temp);

        f_temp = new TranslatorFunction(defaultLanguage, "ko");
            addFunctionDefinition("Korean", f_temp);
        addFunctionDefinition("ko", f_temp);

        f_temp = new TranslatorFunction(defaultLanguage, "ru");
            addFunctionDefinition("Russian", f_temp);
        addFunctionDefinition("ru", f_temp);

        f_temp = new TranslatorFunction(defaultLanguage, "zh");
            // zh and zt are separate codes with separate functions; Chinese is an alias of the zh
            // function only.
            addFunctionDefinition("SimplifiedChinese", f_temp);
        addFunctionDefinition("Chinese", f_temp);
        addFunctionDefinition("zh", f_temp);

        f_temp = new TranslatorFunction(defaultLanguage, "zt");
            addFunctionDefinition("TraditionalChinese", f_temp);
        addFunctionDefinition("zt", f_temp);


        f_temp = new TranslatorFunction(defaultLanguage, "nl");
            addFunctionDefinition("Dutch", f_temp);
        addFunctionDefinition("Nederlands", f_temp);
        addFunctionDefinition("nl", f_temp);

        f_temp = new TranslatorFunction(defaultLanguage, "sv");
            addFunctionDefinition("Swedish", f_temp);
        addFunctionDefinition("Svenska", f_temp);
        addFunctionDefinition("sv", f_temp);


        f_temp = new TranslatorFunction(defaultLanguage, "ar");
            addFunctionDefinition("Arabic", f_temp);
        addFunctionDefinition("ar", f_temp);

        f_temp = new TranslatorFunction(defaultLanguage, "pl");
            addFunctionDefinition("Polish", f_temp);
        addFunctionDefinition("pl", f_temp);

        f_temp = new TranslatorFunction(defaultLanguage, "el");
            addFunctionDefinition("Greek", f_temp);
        addFunctionDefinition("el", f_temp);



        // The From functions reverse the direction: the listed language is the source and
        // user.language is the target. With user.language fr, FromEnglish translates en to fr,
        // while FromFrench becomes fr to fr and returns its input unchanged.
        f_temp = new TranslatorFunction("en", defaultLanguage);
            addFunctionDefinition("FromEnglish", f_temp);
        addFunctionDefinition("from_en", f_temp);


        f_temp = new TranslatorFunction("de", defaultLanguage);
            addFunctionDefinition("FromGerman", f_temp);
        addFunctionDefinition("from_de", f_temp);

        f_temp = new TranslatorFunction("es", defaultLanguage);
            addFunctionDefinition("FromSpanish", f_temp);
        addFunctionDefinition("from_es", f_temp);

        f_temp = new TranslatorFunction("fr", defaultLanguage);
            addFunctionDefinition("FromFrench", f_temp);
        addFunctionDefinition("from_fr", f_temp);

        f_temp = new TranslatorFunction("it", defaultLanguage);
            addFunctionDefinition("FromItalian", f_temp);
        addFunctionDefinition("from_it", f_temp);

        f_temp = new TranslatorFunction("pt", defaultLanguage);
            addFunctionDefinition("FromPortuguese", f_temp);
        addFunctionDefinition("from_pt", f_temp);


        f_temp = new TranslatorFunction("ja", defaultLanguage);
            addFunctionDefinition("FromJapanese", f_temp);
        addFunctionDefinition("from_ja", f_temp);

        f_temp = new TranslatorFunction("ko", defaultLanguage);
            addFunctionDefinition("FromKorean", f_temp);
        addFunctionDefinition("from_ko", f_temp);

        f_temp = new TranslatorFunction("ru", defaultLanguage);
            addFunctionDefinition("FromRussian", f_temp);
        addFunctionDefinition("from_ru", f_temp);

        f_temp = new TranslatorFunction("zh", defaultLanguage);
            addFunctionDefinition("FromSimplifiedChinese", f_temp);
        addFunctionDefinition("FromChinese", f_temp);
        addFunctionDefinition("from_zh", f_temp);

        f_temp = new TranslatorFunction("zt", defaultLanguage);
            addFunctionDefinition("FromTraditionalChinese", f_temp);
        addFunctionDefinition("from_zt", f_temp);


        f_temp = new TranslatorFunction("nl", defaultLanguage);
            addFunctionDefinition("FromDutch", f_temp);
        addFunctionDefinition("from_nl", f_temp);

        f_temp = new TranslatorFunction("sv", defaultLanguage);
            addFunctionDefinition("FromSwedish", f_temp);
        addFunctionDefinition("from_sv", f_temp);


        f_temp = new TranslatorFunction("ar", defaultLanguage);
            addFunctionDefinition("FromArabic", f_temp);
        addFunctionDefinition("from_ar", f_temp);

        f_temp = new TranslatorFunction("pl", defaultLanguage);
            addFunctionDefinition("FromPolish", f_temp);
        addFunctionDefinition("from_pl", f_temp);

        f_temp = new TranslatorFunction("el", defaultLanguage);
            addFunctionDefinition("FromGreek", f_temp);
        addFunctionDefinition("from_el", f_temp);



        // This group ignores user.language entirely: each name is fixed to English as the source,
        // so en_de translates en to de on every machine. There is no en_en entry in this group.
        f_temp = new TranslatorFunction("en", "de");
            addFunctionDefinition("EnglishToGerman", f_temp);
        addFunctionDefinition("en_de", f_temp);

        f_temp = new TranslatorFunction("en", "es");
            addFunctionDefinition("EnglishToSpanish", f_temp);
        addFunctionDefinition("en_es", f_temp);

        f_temp = new TranslatorFunction("en", "fr");
            addFunctionDefinition("EnglishToFrench", f_temp);
        addFunctionDefinition("en_fr", f_temp);

        f_temp = new TranslatorFunction("en", "it");
            addFunctionDefinition("EnglishToItalian", f_temp);
        addFunctionDefinition("en_it", f_temp);

        f_temp = new TranslatorFunction("en", "pt");
            addFunctionDefinition("EnglishToPortuguese", f_temp);
        addFunctionDefinition("en_pt", f_temp);


        f_temp = new TranslatorFunction("en", "ja");
            addFunctionDefinition("EnglishToJapanese", f_temp);
        addFunctionDefinition("en_ja", f_temp);

        f_temp = new TranslatorFunction("en", "ko");
            addFunctionDefinition("EnglishToKorean", f_temp);
        addFunctionDefinition("en_ko", f_temp);

        f_temp = new TranslatorFunction("en", "ru");
            addFunctionDefinition("EnglishToRussian", f_temp);
        addFunctionDefinition("en_ru", f_temp);

        f_temp = new TranslatorFunction("en", "zh");
            addFunctionDefinition("EnglishToSimplifiedChinese", f_temp);
        addFunctionDefinition("EnglishToChinese", f_temp);
        addFunctionDefinition("en_zh", f_temp);

        f_temp = new TranslatorFunction("en", "zt");
            addFunctionDefinition("EnglishToTraditionalChinese", f_temp);
        addFunctionDefinition("en_zt", f_temp);


        f_temp = new TranslatorFunction("en", "nl");
            addFunctionDefinition("EnglishToDutch", f_temp);
        addFunctionDefinition("en_nl", f_temp);

        f_temp = new TranslatorFunction("en", "sv");
            addFunctionDefinition("EnglishToSwedish", f_temp);
        addFunctionDefinition("en_sv", f_temp);


        f_temp = new TranslatorFunction("en", "ar");
            addFunctionDefinition("EnglishToArabic", f_temp);
        addFunctionDefinition("en_ar", f_temp);

        f_temp = new TranslatorFunction("en", "pl");
            addFunctionDefinition("EnglishToPolish", f_temp);
        addFunctionDefinition("en_pl", f_temp);

        f_temp = new TranslatorFunction("en", "el");
            addFunctionDefinition("EnglishToGreek", f_temp);
        addFunctionDefinition("en_el", f_temp);


        f_temp = new TranslatorFunction("ja", "en");
            addFunctionDefinition("JapaneseToEnglish", f_temp);
        addFunctionDefinition("ja_en", f_temp);

        f_temp = new TranslatorFunction("ko", "en");
            addFunctionDefinition("KoreanToEnglish", f_temp);
        addFunctionDefinition("ko_en", f_temp);

        f_temp = new TranslatorFunction("ru", "en");
            addFunctionDefinition("RussianToEnglish", f_temp);
        addFunctionDefinition("ru_en", f_temp);

        f_temp = new TranslatorFunction("zh", "en");
            addFunctionDefinition("SimplifiedChineseToEnglish", f_temp);
        addFunctionDefinition("ChineseToEnglish", f_temp);
        addFunctionDefinition("zh_en", f_temp);

        f_temp = new TranslatorFunction("zt", "en");
            addFunctionDefinition("TraditionalChineseToEnglish", f_temp);
        addFunctionDefinition("zt_en", f_temp);

        // Some pairs also carry a name for the target language written in the source language,
        // e.g. Engels here and Engelska below. Where two capitalizations are wanted, both are
        // added as separate names, as with Engelska and engelska.
        f_temp = new TranslatorFunction("nl", "en");
            addFunctionDefinition("DutchToEnglish", f_temp);
        addFunctionDefinition("Engels", f_temp);
        addFunctionDefinition("nl_en", f_temp);

        f_temp = new TranslatorFunction("sv", "en");
            addFunctionDefinition("SwedishToEnglish", f_temp);
        addFunctionDefinition("Engelska", f_temp);
        addFunctionDefinition("engelska", f_temp);
        addFunctionDefinition("sv_en", f_temp);

        f_temp = new TranslatorFunction("ar", "en");
            addFunctionDefinition("ArabicToEnglish", f_temp);
        addFunctionDefinition("ar_en", f_temp);

        f_temp = new TranslatorFunction("pl", "en");
            addFunctionDefinition("PolishToEnglish", f_temp);
        addFunctionDefinition("pl_en", f_temp);

        f_temp = new TranslatorFunction("el", "en");
            addFunctionDefinition("GreekToEnglish", f_temp);
        addFunctionDefinition("el_en", f_temp);
        // The Greek-script alias binds the same el to en function as GreekToEnglish and el_en.
        addFunctionDefinition("αγγλικά", f_temp);


        f_temp = new TranslatorFunction("de", "en");
            addFunctionDefinition("GermanToEnglish", f_temp);
        addFunctionDefinition("Englisch", f_temp);
        addFunctionDefinition("de_en", f_temp);

        // de to fr gets four extra names, covering both capitalizations and both the oe and the ö
        // spelling.
        f_temp = new TranslatorFunction("de", "fr");
            addFunctionDefinition("GermanToFrench", f_temp);
        addFunctionDefinition("franzoesisch", f_temp);
        addFunctionDefinition("Franzoesisch", f_temp);
        addFunctionDefinition("französisch", f_temp);
        addFunctionDefinition("Französisch", f_temp);
        addFunctionDefinition("de_fr", f_temp);


        f_temp = new TranslatorFunction("es", "en");
            addFunctionDefinition("SpanishToEnglish", f_temp);
        addFunctionDefinition("Ingles", f_temp);
        addFunctionDefinition("Inglés", f_temp);
        addFunctionDefinition("es_en", f_temp);

        // es to fr gets four extra names, covering both capitalizations with and without the
        // accent.
        f_temp = new TranslatorFunction("es", "fr");
            addFunctionDefinition("SpanishToFrench", f_temp);
        addFunctionDefinition("frances", f_temp);
        addFunctionDefinition("Frances", f_temp);
        addFunctionDefinition("francés", f_temp);
        addFunctionDefinition("Francés", f_temp);
        addFunctionDefinition("es_fr", f_temp);


        f_temp = new TranslatorFunction("it", "en");
            addFunctionDefinition("ItalianToEnglish", f_temp);
        addFunctionDefinition("Inglese", f_temp);
        addFunctionDefinition("it_en", f_temp);

        f_temp = new TranslatorFunction("it", "fr");
            addFunctionDefinition("ItalianToFrench", f_temp);
        addFunctionDefinition("Francese", f_temp);
        addFunctionDefinition("francese", f_temp);

        // it_fr is added after the two Italian-word aliases; all three names bind the same it to
        // fr function.
        addFunctionDefinition("it_fr", f_temp);


        // The French-source pairs cover en, de, es, pt and it, each with a name written in French;
        // all but the English one also register a lowercase copy.
        f_temp = new TranslatorFunction("fr", "en");
            addFunctionDefinition("FrenchToEnglish", f_temp);
        addFunctionDefinition("Anglais", f_temp);
        addFunctionDefinition("fr_en", f_temp);

        f_temp = new TranslatorFunction("fr", "de");
            addFunctionDefinition("FrenchToGerman", f_temp);
        addFunctionDefinition("Allemand", f_temp);
        addFunctionDefinition("allemand", f_temp);
        addFunctionDefinition("fr_de", f_temp);

        f_temp = new TranslatorFunction("fr", "es");
            addFunctionDefinition("FrenchToSpanish", f_temp);
        addFunctionDefinition("Espagnol", f_temp);
        addFunctionDefinition("espagnol", f_temp);
        addFunctionDefinition("fr_es", f_temp);

        f_temp = new TranslatorFunction("fr", "pt");
            addFunctionDefinition("FrenchToPortuguese", f_temp);
        addFunctionDefinition("Portugais", f_temp);
        addFunctionDefinition("portugais", f_temp);
        addFunctionDefinition("fr_pt", f_temp);

        f_temp = new TranslatorFunction("fr", "it");
            addFunctionDefinition("FrenchToItalian", f_temp);
        addFunctionDefinition("Italien", f_temp);
        addFunctionDefinition("italien", f_temp);
        addFunctionDefinition("fr_it", f_temp);

        // Inglês here and Inglés for es to en differ only in the accent, yet they are separate
        // names bound to different language pairs.
        f_temp = new TranslatorFunction("pt", "en");
            addFunctionDefinition("PortugueseToEnglish", f_temp);
        addFunctionDefinition("Inglês", f_temp);
        addFunctionDefinition("pt_en", f_temp);

        // francês and Francês bind pt to fr, distinct from francés and Francés, which are bound to
        // es to fr above.
        f_temp = new TranslatorFunction("pt", "fr");
            addFunctionDefinition("PortugueseToFrench", f_temp);
        addFunctionDefinition("francês", f_temp);
        addFunctionDefinition("Francês", f_temp);
        addFunctionDefinition("pt_fr", f_temp);
    }

}
