package com.apptimize;

import java.util.Map;

/**
 * Accepts entries whose key has no unqualified form.
 */
final class UnqualifiedKeyFilter implements EntryFilter
{
    @Override
    public boolean matches(Map.Entry<String,Object> entry)
    {
        return KeyQualifiers.DEFAULT.getUnqualifiedKey(entry.getKey()) == null;
    }
}
