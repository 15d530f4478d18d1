// In-memory stand-in for the Realm class Sort.
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
