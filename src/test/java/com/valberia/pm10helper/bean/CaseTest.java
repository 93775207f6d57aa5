/*
 * Checks how Case turns its stored English result names into names in the reader's language. Names
 * are split at commas and trimmed, so "Missed beat, ST depression" reads back without the space. A
 * name that is not known reads as the first name in the list, which is "No abnormalities" in
 * English and "In Ordnung" in German.
 */
package com.valberia.pm10helper.bean;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Locale;

public class CaseTest {

    @Test
    public void storedEnglishNamesReadInEachLanguage() {
        Case c = new Case();
        c.setAnalysisResult("Missed beat, ST depression,VPB runs of 4");
        assertEquals("Missed beat,ST depression,VPB runs of 4", c.getAnalysisResult(Locale.ENGLISH));
        assertEquals("\u6f0f\u640f,ST \u538b\u4f4e,\u5ba4\u65e9\u56db\u8054\u53d1", c.getAnalysisResult(Locale.SIMPLIFIED_CHINESE));
        assertEquals("Fehl. Herzschlag,ST-Senkung,4er Salve", c.getAnalysisResult(Locale.GERMANY));
        assertEquals("Battement manqu\u00e9,D\u00e9pr. seg. ST,Salve ESV 4", c.getAnalysisResult(Locale.FRANCE));
        // A country the names don't list reads its language; a language they don't have, English.
        assertEquals("Fehl. Herzschlag,ST-Senkung,4er Salve", c.getAnalysisResult(new Locale("de", "AT")));
        assertEquals("Missed beat,ST depression,VPB runs of 4", c.getAnalysisResult(Locale.US));
        assertEquals("Missed beat,ST depression,VPB runs of 4", c.getAnalysisResult(Locale.ITALIAN));
    }

    @Test
    public void unknownNameReadsAsTheFirst() {
        Case c = new Case();
        c.setAnalysisResult("Tachycardia,Something else");
        assertEquals("Tachycardia,No abnormalities", c.getAnalysisResult(Locale.ENGLISH));
        assertEquals("Tachykardie\u00a0,In Ordnung", c.getAnalysisResult(Locale.GERMAN));
    }
}
