package com.urbanairship.x;

/**
 * Stand-in for Urban Airship's custom event (see UAirship); b_2 builds one, k sets its value, i
 * builds it.
 */
public class e_2 {
    public static class b_2 {
        private final String name;
        private Double value;

        public b_2(String name) {
            this.name = name;
        }

        public b_2 k(double value) {
            this.value = value;
            return this;
        }

        public e_2 i() {
            return new e_2(name, value);
        }
    }

    private final String name;
    private final Double value;

    e_2(String name, Double value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        return value == null ? name : name + " = " + value;
    }
}
