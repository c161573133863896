/*
 * Translit.toTranslit turns Cyrillic into Latin, capitals included, and leaves Latin, digits,
 * punctuation and unmapped letters unchanged.
 */
package com.dralenor.resebniki3;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TranslitTest {
    @Test
    public void cyrillicBecomesLatinAndTheRestStays() {
        assertEquals("SHuka i ezh, YAbloko: Hello 5!", Translit.toTranslit("Щука и ёж, Яблоко: Hello 5!"));
        assertEquals("\u0402\u0462", Translit.toTranslit("\u0402\u0462"));
    }
}
