// Stand-in for com.google.android.libraries.places.api.model.AutocompleteSessionToken of the Places SDK for
// Android, which can't be had here. Only the members the code calls.
package com.google.android.libraries.places.api.model;

import java.util.UUID;

/**
 * Groups the queries of one search and the fetch that ends it.
 */
public final class AutocompleteSessionToken {
    private final UUID uuid;

    private AutocompleteSessionToken(UUID uuid) {
        this.uuid = uuid;
    }

    public static AutocompleteSessionToken newInstance() {
        return new AutocompleteSessionToken(UUID.randomUUID());
    }

    @Override
    public String toString() {
        return uuid.toString();
    }
}
