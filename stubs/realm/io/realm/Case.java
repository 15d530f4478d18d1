// In-memory stand-in for the Realm class Case.
package io.realm;

public enum Case {
    SENSITIVE,
    INSENSITIVE
}
