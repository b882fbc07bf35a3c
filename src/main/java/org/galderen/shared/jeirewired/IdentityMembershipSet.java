package org.galderen.shared.jeirewired;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
 * JEI's hidden-recipe set, kept over an identity-keyed member set. Membership is always asked of
 * the members, so removeAll drops exactly the given instances, whichever collection is larger.
 */
public final class IdentityMembershipSet<T> extends AbstractSet<T> {
    private final Set<T> members;

    public IdentityMembershipSet(Set<T> members) {
        this.members = members;
    }

    @Override
    public boolean contains(Object value) {
        return !this.members.isEmpty() && this.members.contains(value);
    }

    @Override
    public boolean add(T value) {
        return this.members.add(value);
    }

    @Override
    public boolean remove(Object value) {
        return this.members.remove(value);
    }

    @Override
    public boolean removeAll(Collection<?> values) {
        boolean changed = false;
        for (Object value : values) {
            changed |= this.members.remove(value);
        }
        return changed;
    }

    @Override
    public Iterator<T> iterator() {
        return this.members.iterator();
    }

    @Override
    public int size() {
        return this.members.size();
    }

    @Override
    public void clear() {
        this.members.clear();
    }
}
