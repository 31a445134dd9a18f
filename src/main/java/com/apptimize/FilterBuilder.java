/*
 * Adds a maximum count, a set of ids and a list of rules to the shared builder settings, and
 * build() passes the whole builder to FilterBuild.
 */
package com.apptimize;

import java.util.List;
import java.util.Set;

public abstract class FilterBuilder<T extends FilterBuilder<T>> extends AbstractBuilder<T, FilterBuild> {

    /**
     * Package-private, so classes in this package can read them directly.
     */
    int maxCount;
    Set<Long> ids;
    List<Rule> rules;

    public FilterBuilder(BuilderContext context) {
        super(context);
    }

    public T setMaxCount(int maxCount) {
        this.maxCount = maxCount;
        return self();
    }

    public T setIds(Set<Long> ids) {
        this.ids = ids;
        return self();
    }

    public T setRules(List<Rule> rules) {
        this.rules = rules;
        return self();
    }

    @Override
    public FilterBuild build() {
        return new FilterBuild(this);
    }

}
