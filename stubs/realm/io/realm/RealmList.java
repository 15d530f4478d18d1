// In-memory stand-in for the Realm class RealmList.
package io.realm;

import java.util.ArrayList;

/** A list field of an entity: a plain ArrayList of objects or primitives. */
public class RealmList<E> extends ArrayList<E> {
}
