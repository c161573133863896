/*
 * Transliterates Cyrillic text into Latin letters through a lookup array indexed by each char's
 * offset from U+0401. The static initializer sets the uppercase entries by hand. It then derives
 * each lowercase entry by lowercasing both the code point and its Latin string. toTranslit reads
 * the finished table and copies every unmapped char unchanged.
 */
package com.dralenor.resebniki3;

public class Translit
{
    private static final char START_CHAR = 0x0401;
    /**
     * Spans U+0401 to U+0451, 81 slots; index = char - START_CHAR, and any slot never assigned
     * stays null.
     */
    private static final String[] CHAR_TABLE = new String[0x0451 - START_CHAR + 1];

    static {
        CHAR_TABLE[0x0410 - START_CHAR] = "A";
        CHAR_TABLE[0x0411 - START_CHAR] = "B";
        CHAR_TABLE[0x0412 - START_CHAR] = "V";
        CHAR_TABLE[0x0413 - START_CHAR] = "G";
        CHAR_TABLE[0x0414 - START_CHAR] = "D";
        CHAR_TABLE[0x0415 - START_CHAR] = "E";
        // U+0401 sits at index 0 and shares the output of U+0415; its lowercase, U+0451, is the
        // table's last slot, which is why the array reaches that far.
        CHAR_TABLE[0x0401 - START_CHAR] = "E";
        CHAR_TABLE[0x0416 - START_CHAR] = "ZH";
        CHAR_TABLE[0x0417 - START_CHAR] = "Z";
        CHAR_TABLE[0x0418 - START_CHAR] = "I";
        CHAR_TABLE[0x0419 - START_CHAR] = "I";
        CHAR_TABLE[0x041A - START_CHAR] = "K";
        CHAR_TABLE[0x041B - START_CHAR] = "L";
        CHAR_TABLE[0x041C - START_CHAR] = "M";
        CHAR_TABLE[0x041D - START_CHAR] = "N";
        CHAR_TABLE[0x041E - START_CHAR] = "O";
        CHAR_TABLE[0x041F - START_CHAR] = "P";
        CHAR_TABLE[0x0420 - START_CHAR] = "R";
        CHAR_TABLE[0x0421 - START_CHAR] = "S";
        CHAR_TABLE[0x0422 - START_CHAR] = "T";
        CHAR_TABLE[0x0423 - START_CHAR] = "U";
        CHAR_TABLE[0x0424 - START_CHAR] = "F";
        CHAR_TABLE[0x0425 - START_CHAR] = "H";
        CHAR_TABLE[0x0426 - START_CHAR] = "C";
        CHAR_TABLE[0x0427 - START_CHAR] = "CH";
        CHAR_TABLE[0x0428 - START_CHAR] = "SH";
        // Several code points share an output here and below, so the mapping cannot be reversed.
        CHAR_TABLE[0x0429 - START_CHAR] = "SH";
        CHAR_TABLE[0x042A - START_CHAR] = "'";
        CHAR_TABLE[0x042B - START_CHAR] = "Y";
        CHAR_TABLE[0x042C - START_CHAR] = "'";
        CHAR_TABLE[0x042D - START_CHAR] = "E";
        CHAR_TABLE[0x042E - START_CHAR] = "U";
        CHAR_TABLE[0x042F - START_CHAR] = "YA";

        // Fill in the lowercase letters from their uppercase counterparts
        for (int i = 0; i < CHAR_TABLE.length; i++) {
            final char upperRusChar = (char)(START_CHAR + i);
            // Lowercasing through a one-char String finds the lowercase code point; e.g. U+0416
            // gives U+0436, so slot 0x35 gets "zh".
            final char lowerRusChar = new String(new char[] {upperRusChar}).toLowerCase().charAt(0);
            // Empty slots are skipped; slots written earlier in this loop hold lowercase letters
            // that lowercase to themselves, so revisiting them rewrites the same value.
            if (CHAR_TABLE[i] != null)
                CHAR_TABLE[lowerRusChar - START_CHAR] = CHAR_TABLE[i].toLowerCase();
        }
    }


    public static String toTranslit(String text)
    {
        final char[] charBuffer = text.toCharArray();
        // The capacity is only a hint; two-letter outputs make the result longer than the input.
        final StringBuilder sb = new StringBuilder(text.length());
        for(char symbol : charBuffer) {
            final int i = symbol - START_CHAR;
            // Chars below U+0401, such as ASCII, give a negative index and pass through unchanged.
            if (i < 0 || i >= CHAR_TABLE.length) {
                sb.append(symbol);
            } else {
                // In-range code points with no entry are kept as they are; e.g. U+0416 followed by
                // "uk" becomes "ZHuk".
                sb.append(CHAR_TABLE[i] == null ? symbol : CHAR_TABLE[i]);
            }
        }
        return sb.toString();
    }
}
