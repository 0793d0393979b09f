/*
 * Turns sort request parameters into a Spring Data Sort in which each property may carry a
 * null-handling suffix after a dot. parseParameterIntoSort splits each parameter by the delimiter
 * and applies a trailing direction token to every property before it. It hands each property to
 * toOrder, which splits off the suffix and has toNullHandling map it.
 */
package org.springframework.data.web;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Sort;
import org.springframework.data.domain.Sort.Direction;
import org.springframework.data.domain.Sort.NullHandling;
import org.springframework.data.domain.Sort.Order;
import org.springframework.util.StringUtils;

/**
 * Sort resolver that also accepts a null handling after a dot in each property,
 * e.g. {@code name.NULLS_LAST}.
 */
public class NullHandlingSortArgumentResolver extends SortHandlerMethodArgumentResolver {
    private static final Logger LOGGER = LoggerFactory.getLogger(NullHandlingSortArgumentResolver.class);

    protected Sort parseParameterIntoSort(final List<String> source, final String delimiter) {

        final List<Order> allOrders = new ArrayList<>();

        for (final String part : source) {

            if (part == null) {
                continue;
            }

            final String[] elements = part.split(delimiter);
            // For "name.NULLS_LAST,desc" with delimiter ",", the last element "desc" parses as a
            // direction, so only "name.NULLS_LAST" is taken as a property.
            final Optional<Direction> direction = elements.length == 0 ? Optional.empty() : Direction.fromOptionalString(elements[elements.length - 1]);
            final int fieldTake = direction.map(it -> elements.length - 1).orElseGet(() -> elements.length);

            for (int i = 0; i < fieldTake; i++) {
                toOrder(elements[i], direction).ifPresent(allOrders::add);
            }
        }

        // If every part was null or blank, the result is unsorted rather than an empty Sort.by
        // list.
        return allOrders.isEmpty() ? Sort.unsorted() : Sort.by(allOrders);
    }

    protected Optional<Order> toOrder(final String part, final Optional<Direction> direction) {
        // Blank properties yield no Order, so stray delimiters are dropped.
        if (!org.springframework.util.StringUtils.hasText(part)) {
            return Optional.empty();
        }

        // Only the first two dot-separated pieces are used, so "a.NULLS_LAST.x" ignores "x".
        final String[] elements = part.split("\\.");

        if (1 == elements.length) {
            return Optional.of(direction.map(it -> new Order(it, part)).orElseGet(() -> Order.by(part)));
        } else {
            return Optional.of(direction.map(it -> new Order(it, elements[0], toNullHandling(elements[1]))).orElseGet(() -> new Order(null, elements[0], toNullHandling(elements[1]))));
        }
    }

    protected NullHandling toNullHandling(final String text) {
        try {
            // valueOf needs the exact constant name, so "nulls_last" is logged and falls back to
            // NATIVE.
            return NullHandling.valueOf(text);
        } catch (IllegalArgumentException ex) {
            LOGGER.warn(ex.getMessage(), ex);
            return NullHandling.NATIVE;
        }
    }
}
