/*
 * Types strings one by one into the filtered and limited Swing documents from DocumentUtils and
 * checks which insertions were accepted.
 */
package com.elviro.common.ui;

import static org.junit.Assert.*;

import javax.swing.text.Document;

import org.junit.Test;

public class DocumentUtilsTest {

    /**
     * Each input is inserted at the end as a separate edit, the way typing would arrive, so the
     * filter judges each one on its own; the whole text is returned.
     */
    private static String type(Document doc, String... inputs) throws Exception {
        for (String s : inputs) {
            doc.insertString(doc.getLength(), s, null);
        }
        return doc.getText(0, doc.getLength());
    }

    @Test
    public void filteredTakesLettersDigitsAndTheAllowedCharactersUpToTheLength() throws Exception {
        // Length 6 with '_' and '-' allowed: "ab" and "_1" pass, the space and '=' are refused,
        // "-x" fills the six characters, so "y" is dropped.
        assertEquals("ab_1-x", type(DocumentUtils.createFilteredDocument(6, "_-", false),
                "ab", "_1", " ", "=", "-x", "y"));
        // Spaces allowed and no other extra character, so the '.' is refused.
        assertEquals("a b", type(DocumentUtils.createFilteredDocument(6, "", true), "a", " ", "b", "."));
    }

    @Test
    public void limitedRefusesTheForbiddenCharactersAndSpacesOnlyWhenAsked() throws Exception {
        // ',' and '=' are forbidden; '!' is not, but "Jo Doe" already fills the length of 6.
        assertEquals("Jo Doe", type(DocumentUtils.createLimitedDocument(6, ",=", true),
                "Jo", ",", " Doe", "=", "!"));
        assertEquals("JoDoe", type(DocumentUtils.createLimitedDocument(6, ",=", false), "Jo", " ", "Doe"));
    }

    @Test
    public void lengthAndByteLimits() throws Exception {
        // Limit 4: "12", then "345" would make 5 and is refused whole, "3 " fills to four, and "5"
        // finds no room.
        assertEquals("123 ", type(DocumentUtils.limitLength(4), "12", "345", "3 ", "5"));
        // Two bytes each in UTF-8: the fourth one would make 8 bytes of 7.
        assertEquals("ééé", type(DocumentUtils.createLimitedDocument(7, "UTF8"), "éé", "é", "é"));
        // "ab" is two bytes too and is refused whole, since 6 + 2 = 8 exceeds 7.
        assertEquals("ééé", type(DocumentUtils.createLimitedDocument(7, "UTF8"), "éé", "é", "ab"));
    }
}
