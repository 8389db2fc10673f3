/*
 * Holds one row of metadata for the options screen and its permissions, built only through the
 * nested Builder. builder(kind) fixes the kind, chained builder calls set the other values, and
 * build() passes the builder to a private constructor that moves each value into a final field.
 * The accessors return the stored values, and the two string lists are never null. OptionBinder
 * reads field and scope from an entry to find the setting to read or write. The other numbers and
 * flags are stored and returned without checks.
 */
package de.vallenix.purelog.core.options;

import java.util.Collections;
import java.util.List;

/** Immutable metadata row for Options UI + permissions. */
public final class OptionEntry {
    private final OptionEntryKind kind;
    private final String category;
    private final int order;
    /**
     * This is the name OptionBinder switches on. If it is null, OptionBinder's get returns null
     * and its set returns false.
     */
    private final String field;
    private final OptionType type;
    private final OptionWidget widget;
    /**
     * OptionBinder binds only CLIENT and SERVER; any other value, or null, leaves the entry
     * unbound.
     */
    private final OptionScope scope;
    private final OptionMode mode;
    private final String labelKey;
    private final String tooltipKey;
    private final int permissionCat;
    private final int min;
    private final int max;
    private final int defaultValue;
    private final List<String> optionValues;
    private final List<String> optionLabelKeys;
    private final String sectionLabelKey;
    private final int height;
    private final int gapAbove;
    private final int gapBelow;
    private final boolean attachRightOfAbove;

    /**
     * The constructor is private, so Builder is the only way to create an entry. Scalar values are
     * copied here, so later builder calls do not affect an entry that has already been built.
     */
    private OptionEntry(Builder builder) {
        this.kind = builder.kind;
        this.category = builder.category;
        this.order = builder.order;
        this.field = builder.field;
        this.type = builder.type;
        this.widget = builder.widget;
        this.scope = builder.scope;
        this.mode = builder.mode;
        this.labelKey = builder.labelKey;
        this.tooltipKey = builder.tooltipKey;
        this.permissionCat = builder.permissionCat;
        this.min = builder.min;
        this.max = builder.max;
        this.defaultValue = builder.defaultValue;
        // Collections.unmodifiableList returns a read-only view, not a copy. Callers cannot change
        // the list through optionValues(), but later changes to the list handed to the builder
        // still show through. A null list becomes the shared empty list, so the accessor never
        // returns null.
        this.optionValues = builder.optionValues == null ? Collections.emptyList() : Collections.unmodifiableList(builder.optionValues);
        this.optionLabelKeys = builder.optionLabelKeys == null ? Collections.emptyList() : Collections.unmodifiableList(builder.optionLabelKeys);
        this.sectionLabelKey = builder.sectionLabelKey;
        this.height = builder.height;
        this.gapAbove = builder.gapAbove;
        this.gapBelow = builder.gapBelow;
        this.attachRightOfAbove = builder.attachRightOfAbove;
    }

    public OptionEntryKind kind() {
        return kind;
    }

    public String category() {
        return category;
    }

    public int order() {
        return order;
    }

    public String field() {
        return field;
    }

    public OptionType type() {
        return type;
    }

    public OptionWidget widget() {
        return widget;
    }

    public OptionScope scope() {
        return scope;
    }

    public OptionMode mode() {
        return mode;
    }

    public String labelKey() {
        return labelKey;
    }

    public String tooltipKey() {
        return tooltipKey;
    }

    public int permissionCat() {
        return permissionCat;
    }

    public int min() {
        return min;
    }

    public int max() {
        return max;
    }

    public int defaultValue() {
        return defaultValue;
    }

    /**
     * Never null, and read-only through this reference.
     */
    public List<String> optionValues() {
        return optionValues;
    }

    public List<String> optionLabelKeys() {
        return optionLabelKeys;
    }

    public String sectionLabelKey() {
        return sectionLabelKey;
    }

    public int height() {
        return height;
    }

    public int gapAbove() {
        return gapAbove;
    }

    public int gapBelow() {
        return gapBelow;
    }

    public boolean attachRightOfAbove() {
        return attachRightOfAbove;
    }

    /**
     * kind is the only value the builder requires, and it stays fixed for every entry that builder
     * produces.
     */
    public static Builder builder(OptionEntryKind kind) {
        return new Builder(kind);
    }

    public static final class Builder {
        private final OptionEntryKind kind;
        /**
         * Defaults: category is "", order and permissionCat are 0, and attachRightOfAbove is
         * false. Fields without an initializer start as 0, false or null. So an entry built
         * without field or scope is accepted here but skipped by OptionBinder.
         */
        private String category = "";
        private int order = 0;
        private String field;
        private OptionType type;
        private OptionWidget widget;
        private OptionScope scope;
        private OptionMode mode;
        private String labelKey;
        private String tooltipKey;
        private int permissionCat = 0;
        /**
         * min, max and defaultValue are not checked against each other; for example, min 10 with
         * max 5 builds without error.
         */
        private int min;
        private int max;
        private int defaultValue;
        private List<String> optionValues;
        private List<String> optionLabelKeys;
        private String sectionLabelKey;
        private int height;
        private int gapAbove;
        private int gapBelow;
        private boolean attachRightOfAbove = false;

        private Builder(OptionEntryKind kind) {
            this.kind = kind;
        }

        public Builder category(String value) {
            this.category = value;
            return this;
        }

        public Builder order(int value) {
            this.order = value;
            return this;
        }

        public Builder field(String value) {
            this.field = value;
            return this;
        }

        public Builder type(OptionType value) {
            this.type = value;
            return this;
        }

        public Builder widget(OptionWidget value) {
            this.widget = value;
            return this;
        }

        public Builder scope(OptionScope value) {
            this.scope = value;
            return this;
        }

        public Builder mode(OptionMode value) {
            this.mode = value;
            return this;
        }

        public Builder labelKey(String value) {
            this.labelKey = value;
            return this;
        }

        public Builder tooltipKey(String value) {
            this.tooltipKey = value;
            return this;
        }

        public Builder permissionCat(int value) {
            this.permissionCat = value;
            return this;
        }

        public Builder min(int value) {
            this.min = value;
            return this;
        }

        public Builder max(int value) {
            this.max = value;
            return this;
        }

        public Builder defaultValue(int value) {
            this.defaultValue = value;
            return this;
        }

        /**
         * Keeps the caller's list reference; neither this method nor the constructor copies it.
         */
        public Builder optionValues(List<String> value) {
            this.optionValues = value;
            return this;
        }

        public Builder optionLabelKeys(List<String> value) {
            this.optionLabelKeys = value;
            return this;
        }

        public Builder sectionLabelKey(String value) {
            this.sectionLabelKey = value;
            return this;
        }

        public Builder height(int value) {
            this.height = value;
            return this;
        }

        public Builder gapAbove(int value) {
            this.gapAbove = value;
            return this;
        }

        public Builder gapBelow(int value) {
            this.gapBelow = value;
            return this;
        }

        public Builder attachRightOfAbove(boolean value) {
            this.attachRightOfAbove = value;
            return this;
        }

        /**
         * Does no validation. It can be called repeatedly, and each call creates a new entry that
         * shares the builder's current list objects.
         */
        public OptionEntry build() {
            return new OptionEntry(this);
        }
    }
}
