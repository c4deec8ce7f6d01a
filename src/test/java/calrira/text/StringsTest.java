/*
 * Checks string built-ins, interpolation, table formatting, encodings, and regex matching and
 * substitution. One Interpreter per test evaluates each source and compares the printed result,
 * and one check calls the HTML escaper directly.
 */
package calrira.text;

import static org.junit.Assert.assertEquals;

import calrira.Interpreter;

import org.junit.Test;

/** String functions, interpolation, tables, encodings and regular expressions. */
public class StringsTest {
    private final Interpreter i = new Interpreter();

    @Test
    public void strings() throws Exception {
        // U+1F600 is one code point but two UTF-16 chars, so length is 5 and lengthRaw 6. substr,
        // indexOf, left and right count code points, so substr[s, 1, 3] returns code points 1 and
        // 2.
        i.check("[5, 6, \ud83d\ude00l, 3, -1, h\ud83d\ude00, llo]",
              "s = \"h\\u{1F600}llo\"\n[length[s], lengthRaw[s], substr[s, 1, 3], indexOf[s, \"l\", 3], indexOf[s, \"z\"], "
              + "left[s, 2], right[s, 3]]");
        i.check("[007, ab.., ababab, 65, hi, GRINNING FACE]", "[padLeft[\"7\", 3, \"0\"], padRight[\"ab\", 4, \".\"], "
              + "repeat[\"ab\", 3], char[\"A\"], char[[104, 105]], charName[\"\\u{1F600}\"]]");
        // NFD splits é into e plus a combining accent, giving length 2; graphemeList keeps that
        // pair as one item; wordList keeps punctuation and spaces as items.
        i.check("[true, 2, [e\u0301, x], [Hello, ,,  , world], [One. , Two!]]",
              "[normalizeUnicode[\"e\\u0301\", \"NFC\"] == \"\\u00e9\", length[normalizeUnicode[\"\\u00e9\", \"NFD\"]], "
              + "graphemeList[\"e\\u0301x\"], wordList[\"Hello, world\"], sentenceList[\"One. Two!\"]]");
        // kitten to sitting takes 3 edits; Damerau counts swapping ca to ac as 1. The locale sort
        // puts accented and capital letters beside their base letter.
        i.check("[3, 1, [a, \u00e1, b, B], [\u00c4pfel, apple]]", "[editDistance[\"kitten\", \"sitting\"], "
              + "editDistanceDamerau[\"ca\", \"ac\"], lexicalSort[[\"b\", \"a\", \"B\", \"\\u00e1\"]], "
              + "lexicalSort[[\"apple\", \"\\u00c4pfel\"], \"de\"]]");
        // $x becomes 5, while \$x and $$y yield a literal $. $4 is kept as written and the unknown
        // $nosuch becomes empty, leaving two spaces. toASCII writes é as an escape.
        i.check("x=5 $x $4 $y  caf\\u00e9", "x = 5\n\"x=$x \\$x $4 $$y $nosuch \" + toASCII[\"caf\\u00e9\"]");
        // Cells are padded to the widest one in their column, so 1 gets two spaces before the next
        // column.
        i.check("1   a \n22 bbb", "formatTable[[[1, \"a\"], [22, \"bbb\"]]]");
        // A space encodes as +, and é as its two UTF-8 bytes.
        i.check("[a+b%26c%2F%C3%A9, 900150983cd24fb0d6963f7d28e17f72, aGVsbG8=, hello]",
              "[URLEncode[\"a b&c/\\u00e9\", \"UTF-8\"], messageDigest[\"abc\", \"MD5\"], "
              + "base64Encode[\"hello\", \"UTF-8\"], base64Decode[\"aGVsbG8=\", \"UTF-8\"]]");
        assertEquals("&lt;a &amp; &quot;b&quot;&gt;'", SGMLUtils.HTMLEncode("<a & \"b\">'"));
    }

    @Test
    public void regularExpressions() throws Exception {
        // Without g a match yields its groups and a miss yields undef; with g each match yields
        // one group list.
        i.check("[[abc, 123], undef, [[1], [22]], [key, value]]", "[\"abc123\" =~ %r/([a-z]+)(\\d+)/, \"x\" =~ %r/(\\d)/, "
              + "\"a1b22\" =~ %r/(\\d+)/g, \"key=value\" =~ %r/(\\w+)=(\\w+)/]");
        // i ignores case, so the match has no groups and gives []. x ignores pattern whitespace,
        // leaving ab, which does not match "a b".
        i.check("[], undef", "join[\", \", [\"ABC\" =~ %r/abc/i, \"a b\" =~ %r/a  b/x]]");
        // Each %s/…/…/ rewrites the variable in place. g replaces every match, i ignores case and
        // $1 inserts a group. e evaluates the replacement, here parseInt[$1]*10, and \/ is a
        // literal slash.
        i.check("[hell0 world, Hell0 W0rld, a<1>b<2>, a10b20, a-b]", "s = \"hello world\"\ns =~ %s/o/0/\n"
              + "t = \"Hello World\"\nt =~ %s/O/0/gi\nu = \"a1b2\"\nu =~ %s/(\\d)/<$1>/g\nv = \"a1b2\"\n"
              + "v =~ %s/(\\d)/parseInt[$1]*10/ge\nw = \"a/b\"\nw =~ %s/\\//-/g\n[s, t, u, v, w]");
        // subst with "g" edits q just as %s/o/0/g would.
        i.check("[f00, [a, b, c], [cat, cow]]", "q = \"foo\"\nq =~ subst[\"o\", \"0\", \"g\"]\n"
              + "[q, split[%r/\\s*,\\s*/, \"a , b,c\"], select[[\"cat\", \"dog\", \"cow\"], %r/^c/]]");
    }
}
