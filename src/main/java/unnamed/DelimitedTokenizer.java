/*
 * Splits a string into tokens at characters from two delimiter sets and hands them out through
 * Enumeration. scanToken takes one step and reports whether a token just ended. nextToken repeats
 * it until one does, and hasMoreTokens runs the same loop as a dry run. Plain delimiters are
 * skipped, while characters in extraDelimiters also come back as one-character tokens. With
 * returnDelims set, a leading, doubled or trailing delimiter yields an empty token, signalled
 * through finished.
 */
package unnamed;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public final class DelimitedTokenizer implements Enumeration {

    public String text;
    /**
     * Index of the next character to scan, or -1 once scanning has passed the end or the text is
     * empty.
     */
    public int position;
    public int length;
    public String delimiters;
    public String extraDelimiters;
    public boolean returnDelims;
    public boolean finished;
    public int cachedCount;
    public int tokenStart;
    /**
     * Highest character in either set; any character above it is rejected without searching the
     * sets.
     */
    public char maxDelimiter;

    public DelimitedTokenizer(String text, String delimiters, String extraDelimiters) {
        this(text, delimiters, extraDelimiters, false);
    }

    private DelimitedTokenizer(String text, String delimiters, String extraDelimiters, boolean returnDelims) {
        setDelimiters(delimiters, extraDelimiters);
        setText(text);
        setReturnDelims(returnDelims);
    }

    private void setText(String newText) {
        if (newText == null) {
            throw new NullPointerException();
        } else {
            text = newText;
            length = text.length();
            finished = false;
            position = length > 0 ? 0 : -1;
            tokenStart = 0;
            cachedCount = -1;
            return;
        }
    }

    private void setDelimiters(String newDelims, String newExtra) {
        delimiters = newDelims;
        extraDelimiters = newExtra;
        // The returnDelims checks compare position with tokenStart to spot a delimiter where the
        // current set took effect.
        tokenStart = position != -1 ? position : length;
        maxDelimiter = '\0';
        for (int i = 0; delimiters != null && i < delimiters.length(); i++) {
            if (maxDelimiter < delimiters.charAt(i)) {
                maxDelimiter = delimiters.charAt(i);
            }
        }
        for (int i = 0; extraDelimiters != null && i < extraDelimiters.length(); i++) {
            if (maxDelimiter < extraDelimiters.charAt(i)) {
                maxDelimiter = extraDelimiters.charAt(i);
            }
        }
        cachedCount = -1;
    }

    private boolean hasMoreTokens() {
        // Scans ahead like nextToken, then restores position and finished so the next nextToken
        // starts from the same place.
        int savedPosition = position;
        boolean savedFinished = finished;
        if (cachedCount == 0) {
            return false;
        }
        if (cachedCount > 0) {
            return true;
        }
        int currentPosition = position;
        boolean currentFinished = finished;
        boolean result = scanToken();
        while (position != currentPosition || finished != currentFinished) {
            if (result) {
                position = savedPosition;
                finished = savedFinished;
                return true;
            }
            currentPosition = position;
            currentFinished = finished;
            result = scanToken();
        }
        position = savedPosition;
        finished = savedFinished;
        return false;
    }

    public final String nextToken() {
        int oldPos = position;
        boolean oldFinished = finished;
        boolean result = scanToken();
        // A false result was a skipped plain delimiter, so the token start moves past it. For
        // "a,,b" with ",": "a" ends at 1, the next call skips 1 and 2 and returns substring(3, 4)
        // = "b", and a further call throws.
        while (position != oldPos || finished != oldFinished) {
            if (result) {
                cachedCount--;
                if (finished) {
                    // finished marks an empty token between delimiters, so no substring is taken.
                    return "";
                }
                return text.substring(oldPos, position != -1 ? position : length);
            }
            oldPos = position;
            oldFinished = finished;
            result = scanToken();
        }
        throw new NoSuchElementException();
    }

    private boolean scanToken() {
        if (returnDelims && !finished && (tokenStart == position || (position == -1 && length == tokenStart))) {
            if (length == tokenStart) {
                finished = true;
                return true;
            }
            char ch = text.charAt(position);
            // A delimiter right at tokenStart gives an empty token before it.
            if ((ch <= maxDelimiter && (delimiters != null && delimiters.indexOf(ch) != -1 || (extraDelimiters != null && extraDelimiters.indexOf(ch) != -1)))) {
                finished = true;
                return true;
            }
        }
        if (position != -1) {
            char ch = text.charAt(position);
            if (returnDelims && !finished && position > tokenStart) {
                char ch2 = text.charAt(position - 1);
                // Two delimiters in a row give an empty token between them, so "a,,b" yields "a",
                // "", "b".
                if (ch <= maxDelimiter && ch2 <= maxDelimiter && (((delimiters != null && delimiters.indexOf(ch) != -1) || (extraDelimiters != null && extraDelimiters.indexOf(ch) != -1)) && ((delimiters != null && delimiters.indexOf(ch2) != -1) || (extraDelimiters != null && extraDelimiters.indexOf(ch2) != -1)))) {
                    finished = true;
                    return true;
                }
            }
            // Looks past the current character only when one remains, since findDelimiter reads
            // startPos with charAt.
            int nextPos = position < length - 1 ? findDelimiter(position + 1) : -1;
            if (ch <= maxDelimiter && (delimiters != null && delimiters.indexOf(ch) != -1 || (extraDelimiters != null && extraDelimiters.indexOf(ch) != -1))) {
                // A plain delimiter is stepped over as no token; an extra delimiter counts as a
                // one-character token.
                if (extraDelimiters == null || extraDelimiters.indexOf(ch) == -1) {
                    finished = false;
                    position = position < length - 1 ? position + 1 : -1;
                    return false;
                }
                finished = false;
                position = position < length - 1 ? position + 1 : -1;
                return true;
            }
            // A non-delimiter starts a token that runs to the next delimiter, or to the end when
            // nextPos is -1.
            position = nextPos;
            finished = false;
            return true;
        }
        char ch;
        // Past the end, a trailing delimiter yields one last empty token; after that finished
        // stays true and the scan returns false.
        if (returnDelims && !finished && length > 0 && ((ch = text.charAt(length - 1)) <= maxDelimiter && delimiters != null && delimiters.indexOf(ch) != -1 || extraDelimiters != null && extraDelimiters.indexOf(ch) != -1)) {
            finished = true;
            return true;
        }
        return false;
    }

    private String tokenizeWith(String newDelims, String newExtra) {
        setDelimiters(newDelims, newExtra);
        // tokenStart moves to the current position, so the next token is read from there with the
        // new set.
        return nextToken();
    }

    public final String tokenize(String newDelims) {
        return tokenizeWith(newDelims, null);
    }

    // 从 startPos 起找下一个分隔符的位置，找不到返回 -1
    private int findDelimiter(int startPos) {
        int pos;
        char ch;
        for (pos = startPos; (ch = text.charAt(pos)) > maxDelimiter
                || (delimiters == null || delimiters.indexOf(ch) == -1) && (extraDelimiters == null || extraDelimiters.indexOf(ch) == -1); pos++) {
            // A delimiter on the last index is still found, since the loop test reads it before
            // this check.
            if (pos == length - 1) {
                return -1;
            }
        }
        return pos;
    }

    @Override
    public final boolean hasMoreElements() {
        return hasMoreTokens();
    }

    @Override
    public final Object nextElement() {
        return nextToken();
    }

    private void setReturnDelims(boolean flag) {
        cachedCount = -1;
        returnDelims = flag;
    }
}
