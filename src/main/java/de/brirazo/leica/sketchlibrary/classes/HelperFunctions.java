/*
 * Static helper that pulls a printable name out of a raw scan record by slicing between two marker
 * bytes and filtering the characters.
 */
package de.brirazo.leica.sketchlibrary.classes;

import java.util.Arrays;

public class HelperFunctions {

    /**
     * Extracts the device name between the first 0x18 byte and the first 0x11 byte of a scan record,
     * keeping only spaces and characters from '0' to 'z'.
     */
    public static String parseScanRecord(byte[] rec) {
        // Each scan leaves the index of the first matching byte, or rec.length when that byte is
        // absent. rec must be non-null, because rec.length is read outside the try blocks.
        int pos1 = 0, pos2 = 0;
        for (int i = 0; i < rec.length; i++) {
            try {
                if (rec[i] != 0x11) {
                    pos2++;
                    continue;
                }
                break;
            } catch (Exception e) {
                JQuery.e(e);
                return "";
            }
        }

        for (int i = 0; i < rec.length; i++) {
            try {
                if (rec[i] != 0x18) {
                    pos1++;
                    continue;
                }
                break;
            } catch (Exception e) {
                JQuery.e(e);
                return "";
            }
        }
        try {
            // Example: {0x02, 0x18, 'A', 'B', 0x11} gives pos1=1 and pos2=4. The filter then drops
            // the included 0x18, leaving "AB".
            if (pos2 <= pos1) return "";
            String t = new String(Arrays.copyOfRange(rec, pos1, pos2));

            StringBuilder str = new StringBuilder(t);
            // Walking backwards keeps deleteCharAt from shifting characters that have not been
            // checked yet.
            for (int i = t.length() - 1; i >= 0; i--) {
                if (t.charAt(i) != 0x20 && (t.charAt(i) < 0x30 || t.charAt(i) > 0x7a)) {
                    str.deleteCharAt(i);
                }
            }

            return str.toString().trim();
        } catch (Exception e) {
            JQuery.e(e);
            return "";
        }
    }
}
