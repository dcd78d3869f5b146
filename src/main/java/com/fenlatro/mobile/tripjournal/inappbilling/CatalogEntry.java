/*
 * Lists the in-app billing items for sale. Each Catalog constant ties a billing item id to a
 * trip-count value and a managed or unmanaged kind, and getValueForItemId maps an item id back to
 * its value.
 */
package com.fenlatro.mobile.tripjournal.inappbilling;

public class CatalogEntry {

    public enum Managed {MANAGED, UNMANAGED}

    public static final String THREE = "3";
    public static final String TWELVE = "12";
    public static final String UNLIMITED = "Unlimited";

    public enum Catalog {

        THREE("item.three.trips", CatalogValue.THREE, Managed.UNMANAGED),
        TWELVE("item.twelve.trips", CatalogValue.TWELVE, Managed.UNMANAGED),
        UNLIMITED("item.unlimited", CatalogValue.UNLIMITED, Managed.MANAGED);

        private String itemId;
        private CatalogValue value;
        private Managed managed;

        Catalog(String itemId, CatalogValue value, Managed managed) {
            this.itemId = itemId;
            this.value = value;
            this.managed = managed;
        }

        public String getItemId() {
            return itemId;
        }

        /**
         * These setters change the enum constant itself, so any change is seen everywhere in the
         * process.
         */
        public void setItemId(String itemId) {
            this.itemId = itemId;
        }

        public CatalogValue getValue() {
            return value;
        }

        public void setValue(CatalogValue value) {
            this.value = value;
        }

        public Managed getManaged() {
            return managed;
        }

        public void setManaged(Managed managed) {
            this.managed = managed;
        }

        public enum CatalogValue {

            THREE("3"), TWELVE("12"), UNLIMITED("Unlimited");

            private String value;

            CatalogValue(String value) {
                this.value = value;
            }

            public String getValue() {
                return value;
            }

            public void setValue(String value) {
                this.value = value;
            }
        }

        /**
         * Scans the constants in declaration order and returns the value of the first whose item
         * id matches, or null when none does; for example, item.twelve.trips gives TWELVE, whose
         * string is 12.
         */
        public static CatalogValue getValueForItemId(String itemId) {

            for (Catalog catalogEntry : Catalog.values()) {
                if (catalogEntry.itemId.equals(itemId)) {
                    return catalogEntry.value;
                }
            }

            return null;
        }
    }

}
