// Stand-in for PersianDate (saman.zamani.persiandate): parses a Jalali date-time text by a pattern
// such as "yyyy/MM/dd-HH:mm", written from the app's callers.
package saman.zamani.persiandate;

import java.text.ParseException;

public class PersianDateFormat {

    /**
     * Reads the fields in the order the pattern names them (y year, M month, d day, H hour, m
     * minute, s second); each letter run takes the text up to the pattern's next literal (as many
     * characters as the run when another field follows directly). Fields the pattern lacks are 0
     * (1 for month and day).
     */
    public PersianDate parse(String date, String pattern) throws ParseException {
        int[] fields = {0, 1, 1, 0, 0, 0};
        String letters = "yMdHms";
        int pos = 0;
        int i = 0;
        while (i < pattern.length()) {
            char c = pattern.charAt(i);
            int field = letters.indexOf(c);
            if (field < 0) {
                if (pos >= date.length() || date.charAt(pos) != c) {
                    throw new ParseException("Expected '" + c + "' in " + date, pos);
                }
                pos++;
                i++;
                continue;
            }
            int start = i;
            while (i < pattern.length() && pattern.charAt(i) == c) i++;
            int end;
            if (i == pattern.length()) {
                // the last field takes the digits that follow, like SimpleDateFormat
                end = pos;
                while (end < date.length() && Character.isDigit(date.charAt(end))) end++;
            } else if (letters.indexOf(pattern.charAt(i)) >= 0) {
                end = Math.min(date.length(), pos + i - start);
            } else {
                end = date.indexOf(pattern.charAt(i), pos);
                if (end < 0) end = date.length();
            }
            String text = date.substring(pos, end);
            try {
                if (text.isEmpty() || !Character.isDigit(text.charAt(0))) throw new NumberFormatException();
                fields[field] = Integer.parseInt(text);
            } catch (NumberFormatException e) {
                throw new ParseException("Not a number: '" + text + "' in " + date, pos);
            }
            pos = end;
        }
        return new PersianDate(fields[0], fields[1], fields[2], fields[3], fields[4], fields[5]);
    }
}
