// In-memory stand-in for the Realm class DynamicRealm.
package io.realm;

/** Schema-less access to a store; only clearing it is needed. */
public class DynamicRealm {
    private final Realm realm;

    private DynamicRealm(Realm realm) {
        this.realm = realm;
    }

    public static DynamicRealm getInstance(RealmConfiguration configuration) {
        return new DynamicRealm(Realm.getInstance(configuration));
    }

    public void executeTransaction(Transaction transaction) {
        realm.beginTransaction();
        try {
            transaction.execute(this);
        } catch (RuntimeException e) {
            realm.endTransaction();
            throw e;
        }
        realm.commitTransaction();
    }

    public void deleteAll() {
        realm.deleteAll();
    }

    public interface Transaction {
        void execute(DynamicRealm realm);
    }
}
