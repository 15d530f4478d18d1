// In-memory stand-in for the Realm class RealmObject.
package io.realm;

import java.util.Collections;

/** Base of the stored entities; an instance is managed once a Realm holds it, and invalid once deleted. */
public abstract class RealmObject {
    transient Realm.Store realmStore;
    transient boolean realmDeleted;

    public final boolean isValid() {
        return !realmDeleted;
    }

    public final boolean isManaged() {
        return realmStore != null;
    }

    public final void deleteFromRealm() {
        if (realmStore == null) throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        realmStore.delete(Collections.singletonList(this));
    }
}
