package com.dralenor.resebniki3.downloads;

import java.util.Comparator;

class IndificatorsComporator implements Comparator<String> {
    @Override
    public int compare(String e1, String e2) {
        // Identifiers ending with "t" or "e" are sorted after all others
        if (e1.endsWith("t") || e1.endsWith("e")) {
            if (!e2.endsWith("t") && !e2.endsWith("e")) {
                return 1;
            }
        } else {
            if (e2.endsWith("t") || e2.endsWith("e")) {
                return -1;
            }
        }

        // Both identifiers are in the same group
        return e1.compareTo(e2);
    }
}
