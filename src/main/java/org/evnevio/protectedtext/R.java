package org.evnevio.protectedtext;

public final class R {
    private R() {
    }

    public static final class xml {
        public static int protected_backup_rules = 2131755011;
        public static int protected_data_extraction_rules = 2131755012;

        private xml() {
        }
    }
}
