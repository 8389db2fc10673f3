package de.vallenix.purelog.internal.puresync.text;

/**
 * Functional style operator - unary function over a {@link PSStyle}.
 */
@FunctionalInterface
public interface PSStyleOperator {
    /**
     * Must return the style to use. withStyle(PSStyleOperator) applies it to the root component.
     */
    PSStyle apply(PSStyle input);
}
