package com.garsavex.helpers;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Utility methods related to strings.
 */
public class StringUtils {

    /**
     * Pattern for DecimalFormat: grouping separators and at most one fractional digit, which is
     * dropped when zero, so 1536.0 formats as "1,536" and 1.5 as "1.5".
     */
    public static final String DECIMAL_FORMAT_SINGLE_DECIMAL = "#,##0.#";
    public static final String DECIMAL_FORMAT_INTEGER = "#";

    public static final String ELLIPSIS = "\u2026";

    /**
     * Upper-cases only the first char via title case; null and empty input are returned unchanged,
     * and the rest of the string is never touched.
     */
    public static String capitalize(String string) {
        if (string != null && !string.isEmpty()) {
            StringBuilder strBuilder = new StringBuilder(string);
            strBuilder.setCharAt(0, Character.toTitleCase(strBuilder.charAt(0)));
            string = strBuilder.toString();
        }
        return string;
    }

    /**
     * Converts the first character of every space separated word to title case.
     * The remaining characters of each word are left unchanged.
     */
    public static String toTitleClase(String input) {
        if (input != null && !input.isEmpty()) {
            // Consecutive or leading spaces yield empty words, which are kept empty so the
            // original spacing is preserved.
            String[] words = input.split(" ");
            StringBuilder stringBuilder = new StringBuilder();
            boolean first = true;
            for (String word : words) {
                if (! first) {
                    stringBuilder.append(" ");
                }
                if (!word.isEmpty()) {
                    stringBuilder.append(Character.toTitleCase(word.charAt(0)))
                        .append(word.substring(1, word.length()));
                }
                first = false;
            }
            input = stringBuilder.toString();
        }
        return input;
    }

    /**
     * Determines if a string is null or empty.
     * NOTE: even if the string is not empty, if it contains only whitespace, this method will return true!
     */
    public static boolean isEmptyString(String stringToCheck) {
        // Whitespace-only strings count as empty, unlike TextUtils.isEmpty used elsewhere in this
        // class.
        return (stringToCheck == null) || (stringToCheck.trim().isEmpty());
    }

    /**
     * Returns a hexadecimal string hash of the input using the given algorithm.
     */
    public static String digest(String input, String algorithm) throws NoSuchAlgorithmException {
        MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
        // getBytes() uses the platform default charset, so the hash of non-ASCII input depends on
        // that charset.
        byte[] digest = messageDigest.digest(input.getBytes());
        // Signum 1 keeps the value non-negative; toString(16) drops leading zero bytes, hence the
        // padding below.
        BigInteger bigInt = new BigInteger(1, digest);
        final StringBuilder hash = new StringBuilder(bigInt.toString(16));

        // Pad with leading zeros to the digest's full hex length
        while (hash.length() < digest.length * 2) {
            hash.insert(0, "0");
        }

        return hash.toString();
    }

    /**
     * Gets the base64 encoded string of the SHA 256 hash of the input.
     */
    public static String sha256_base64(String input) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA256");
        byte[] sha256 = digest.digest(input.getBytes());
        return Base64.encode(sha256);
    }

    /**
     * Joins the items into a single string, using the provided delimiter.
     * Works with null items - "null" will be added in that case
     */
    public static String join(Iterable<?> items, String delimiter) {
        // Single character delimiters use the char overload
        if (delimiter.length() == 1) {
            // A one-char delimiter is delegated so the append takes a char rather than a String.
            return join(items, delimiter.charAt(0));
        }

        Iterator<?> iterator = items.iterator();
        StringBuilder result = new StringBuilder();
        // An empty iterable yields "" with no delimiter.
        if (iterator.hasNext()) {
            // Special case for empty string delimiter
            if (delimiter.isEmpty()) {
                while (iterator.hasNext()) {
                    result.append(iterator.next());
                }
            } else {
                result.append(iterator.next());
                while (iterator.hasNext()) {
                    result.append(delimiter).append(iterator.next());
                }
            }
        }
        return result.toString();
    }

    /**
     * Joins the items into a single string, using the provided delimiter.
     * Works with null items - "null" will be added in that case
     */
    public static String join(Iterable<?> items, char delimiter) {
        Iterator<?> iterator = items.iterator();
        StringBuilder result = new StringBuilder();
        if (iterator.hasNext()) {
            result.append(iterator.next());
            while (iterator.hasNext()) {
                result.append(delimiter).append(iterator.next());
            }
        }
        return result.toString();
    }

    public static String join(Object[] items, String delimiter) {
        // Single character delimiters use the char overload
        if (delimiter.length() == 1) {
            // Same delegation as the Iterable overload; a null delimiter throws here.
            return join(items, delimiter.charAt(0));
        }

        StringBuilder result = new StringBuilder();
        if (items.length > 0) {
            // Special case for empty string delimiter
            if (delimiter.isEmpty()) {
                for (Object object : items) {
                    result.append(object);
                }
            } else {
                result.append(items[0]);
                for (int i = 1, len = items.length; i < len; i++) {
                    result.append(delimiter).append(items[i]);
                }
            }
        }
        return result.toString();
    }

    public static String join(Object[] items, char delimiter) {
        StringBuilder result = new StringBuilder();
        if (items.length > 0) {
            result.append(items[0]);
            for (int i = 1, len = items.length; i < len; i++) {
                result.append(delimiter).append(items[i]);
            }
        }
        return result.toString();
    }

    public static String join(int[] items, char delimiter) {
        StringBuilder result = new StringBuilder();
        if (items.length > 0) {
            result.append(items[0]);
            for (int i = 1, len = items.length; i < len; i++) {
                result.append(delimiter).append(items[i]);
            }
        }
        return result.toString();
    }

    /**
     * Unlike String.split, this keeps trailing empty parts and treats the delimiter literally:
     * "a,,b," with ',' gives ["a", "", "b", ""]. The result always has count+1 entries.
     */
    public static String[] split(String input, char delimiter) {

        //First we count if there are any delimiters at all
        int counter = 0;
        final int stringLength = input.length();
        for (int i = 0; i < stringLength; i++ ) {
            char chars = input.charAt(i);
            if (chars == delimiter) {
                counter++;
            }
        }

        // An empty input has no delimiters and returns [""].
        if (counter == 0) {
            //Delimiter isn't present in the string at all, so return the original string as the only part
            return new String[] {input};
        } else if (counter == 1 && input.charAt(0) == delimiter) {
            //If the delimiter is the first character and its only occurrence, return as such
            return new String[] {"", input.substring(1, stringLength)};
        } else {
            //We need to split on the delimiter
            String[] parts = new String[counter + 1];
            // Index of the last delimiter seen; -1 makes the first part start at 0.
            int index = -1;
            int partsFoundIndex = 0;
            for (int i = 0; i < stringLength; i++) {
                if (input.charAt(i) == delimiter) {
                    parts[partsFoundIndex++] = input.substring(index + 1, i);
                    index = i;
                    //Edge case for last character in the string, so that we add an empty string instead of ignoring it
                    if (i == stringLength - 1) {
                        parts[partsFoundIndex++] = "";
                    }
                } else if (i == stringLength - 1) { //Edge case for last character in the string, so that we add the last substring
                    parts[partsFoundIndex++] = input.substring(index + 1, i + 1);
                }
            }
            return parts;
        }
    }

    /**
     * Parses an int from the string.
     * @return the parsed value, or the default value if the string is not a valid number.
     */
    public static int parseInt(String input, int defInt) {
        try {
            // Null input also throws NumberFormatException and yields the default.
            return Integer.parseInt(input);
        } catch (NumberFormatException e) {
            return defInt;
        }
    }

    /**
     * Gets the value of a URL parameter.
     * @param url The url to parse
     * @param name The name of the parameter to look for
     * @return The value of the first parameter found by that name, null if not found, or "" if the url or name is empty
     */
    public static String getUrlParameterByName(String url, String name) {
        // Empty url or name returns "", while a missing parameter returns null from
        // getQueryParameter, so callers must handle both.
        String value = "";

        if (TextUtils.isEmpty(url)) {
            TwLog.v(StringUtils.class, "Empty Url passed!");
            return value;
        }

        if (TextUtils.isEmpty(name)) {
            TwLog.v(StringUtils.class, "Empty parameter name passed!");
            return value;
        }

        Uri uri = Uri.parse(url);
        return uri.getQueryParameter(name);
    }

    public static String replaceTourLaunchedFromPlaceholder(String url, String value) {
        return replaceUrlPlaceholder(url, "TWTOURSOURCE", value);
    }

    public static String replaceUrlPlaceholder(String url, String placeholder, String value) {
        if (value == null) {
            // Null becomes "", so the placeholder is removed rather than replaced with "null".
            value = "";
        }

        try {
            // Replaces every occurrence of the placeholder, with the value URL-encoded as UTF-8
            // (spaces become '+').
            return url.replace(placeholder, URLEncoder.encode(value, "UTF-8"));
        }
        catch (UnsupportedEncodingException e) {
            TwLog.e(ActivityHelper.class, "Unable to url encode parameter: " + value, e);
            return url;
        }
    }

    public static long getTimeFromDateString(String timestamp, String TIME_FORMAT, TimeUnit desiredTimeUnit) throws ParseException {

        // English locale keeps month and day names parseable regardless of device locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat(TIME_FORMAT, Locale.ENGLISH);
        Date date = dateFormat.parse(timestamp);
        // convert truncates, so asking for seconds drops the millisecond part.
        return desiredTimeUnit.convert(date.getTime(), TimeUnit.MILLISECONDS);
    }

    /**
     * Returns a readable size, e.g. 2 B, 480 KB, 110 MB, 4 GB
     */
    public static String getReadableFileSize(long size, String decimalFormat) {

        // Zero and negative sizes return "0" with no unit, since log10 is undefined for them.
        if(size <= 0) {
            return "0";
        }

        final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
        // Number of powers of 1024 in size: 1,500,000 gives log10 6.18 / 3.01 = 2, so "MB". Sizes
        // of 1024^5 or more index past "TB" and throw.
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));

        // 1,500,000 / 1024^2 = 1.43, formatted with the single-decimal pattern as "1.4 MB".
        return new DecimalFormat(decimalFormat).format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    /**
     * Ellipsizes a string to a limit, going for word boundaries.
     * @param inputText The string to cut off
     * @param limit Length the string should be cut off to
     * @param wordBoundaryPreferred To knock off a word partially or not, that's the question...
     */
    public static String ellipsizeText(String inputText, int limit, boolean wordBoundaryPreferred){
        // The ellipsis is only added when text is cut, and the result can be limit+1 chars long
        // including it.
        if (inputText.length() <= limit) {
            return inputText;
        }

        if (wordBoundaryPreferred){

            StringBuilder limitedText = new StringBuilder();

            String[] words = split(inputText, ' ');
            for (int i = 0, len = words.length; i < len; i++){
                // A space is only added while there is room for it; trim below removes a trailing
                // one left before the break.
                if (i > 0 && limitedText.length() + 1 < limit) {
                    limitedText.append(' ');
                }
                String word = words[i];
                // Strict less-than: a word ending exactly at the limit is dropped. If the first
                // word alone is too long the result is just the ellipsis.
                if (limitedText.length() + word.length() < limit) {
                    limitedText.append(word);
                } else {
                    break;
                }
            }

            inputText = limitedText.toString().trim().concat(ELLIPSIS);
        } else {
            // A cut can split a surrogate pair.
            inputText = inputText.subSequence(0, limit).toString().concat(ELLIPSIS);
        }

        return inputText;
    }

    /**
     * Gets a human readable string of all of the contents of the bundle. Mostly for debugging.
     */
    public static String bundleToString(Bundle bundle) {
        StringBuilder out = new StringBuilder();
        Set<String> keys = bundle.keySet();

        for (String key : keys)
        {
            // Values go through String.valueOf, so nested bundles and arrays show their default
            // toString.
            out.append('[').append(key).append('=').append(bundle.get(key)).append(']').append('\n');
        }

        return out.toString();
    }

    /**
     * Gets a string in the format HH:MM:SS from a duration in milliseconds
     */
    public static String getTimeString(long millis) {
        // Hours are not wrapped at 24: 90,061,000 ms gives "25:01:01". Negative input gives
        // negative fields.
        return String.format(Locale.ENGLISH, "%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(millis),
                TimeUnit.MILLISECONDS.toMinutes(millis) -
                    TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
                TimeUnit.MILLISECONDS.toSeconds(millis) -
                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))
        );
    }

    /**
     * Repeats the string n number of times.
     */
    public static String repeat(String s, int n) {
        // Builds n NUL chars and replaces each with s; n of 0 gives "", negative n throws.
        return new String(new char[n]).replace("\0", s);
    }

    /**
     * Removes everything between '<' and '>' characters, including the brackets.
     */
    public static String stripSimpleHtml(String input) {
        int length = input.length();
        if (length == 0) {
            return "";
        }

        // Output can never exceed input length, so one buffer of that size suffices.
        char[] out = new char[length];
        int count = 0;
        boolean inTag = false;

        for (int i = 0; i < length; i++) {
            char c = input.charAt(i);

            // Tags are not nested or escaped: a stray '>' simply ends nothing, and text after an
            // unclosed '<' is dropped.
            if (c == '<') {
                inTag = true;
            } else if (c == '>') {
                inTag = false;
            } else if (!inTag) {
                out[count++] = c;
            }
        }

        return new String(out, 0, count);
    }

    /**
     * Capitalize an Enum object transforming in a sentence
     * @param item The enum object to transform
     * @return A capitalized version of the enum with blank spaces
     */
    public static String enumToSentenceCase(Enum item){
        // Lower-cases with a fixed locale, so names like TITLE are not affected by Turkish
        // dotless-i rules: MY_VALUE becomes "My value".
        return capitalize(item.name().toLowerCase(Locale.US)).replace("_", " ");
    }

    /**
     * Transform a query string to a map of parameters
     */
    public static Map<String, String> queryToParameters(String queryString) {
        Map<String, String> parameters = new HashMap<>();

        if (queryString != null) {
            // Pairs that split into anything other than exactly two parts, such as "a" or "a=b=c",
            // are skipped; values are not URL-decoded, and a later duplicate key overwrites an
            // earlier one.
            String[] pairs = split(queryString, '&');
            for (String pair : pairs) {
                String[] nameAndValue = split(pair, '=');
                if (nameAndValue.length == 2) {
                    parameters.put(nameAndValue[0], nameAndValue[1]);
                }
            }
        }

        return parameters;
    }

    /**
     * Transform a map of strings in a bundle that can be added as extra to an intent.
     */
    public static Bundle stringMaptoStringBundle(Map<String, String> parameters) {
        Bundle result = new Bundle();
        // A null map gives an empty bundle.
        if (parameters !=  null) {
            for (Map.Entry<String, String> stringStringEntry : parameters.entrySet()) {
                result.putString(stringStringEntry.getKey(), stringStringEntry.getValue());
            }
        }

        return result;
    }

    /**
     * Generates a html list from an iterable type
     * @param iterable The list to display
     * @param ordered Whether the list is ordered or not
     * @return The html representation of the list
     */
    public static String toHtmlList(Iterable<?> iterable, boolean ordered) {
        StringBuilder stringBuilder = new StringBuilder(ordered ? "<ol>" : "<ul>");
        Iterator<?> iterator = iterable.iterator();
        while(iterator.hasNext()) {
            // Items are appended unescaped, so any markup in them passes into the HTML.
            stringBuilder.append("<li>").append(iterator.next()).append("</li>");
        }
        stringBuilder.append(ordered ? "</ol>" : "</ul>");
        return stringBuilder.toString();
    }

  /**
   * @see {@link StringUtils#toHtmlList(Iterable, boolean) }
   */
  public static String toHtmlList(Object[] array, boolean ordered) {
    StringBuilder stringBuilder = new StringBuilder(ordered ? "<ol>" : "<ul>");
    for(Object item : array) {
      stringBuilder.append("<li>").append(item).append("</li>");
    }
    stringBuilder.append(ordered ? "</ol>" : "</ul>");
    return stringBuilder.toString();
  }

}
