/*
 * Accumulates into one set the attribute names that the conditions of Target and ConditionalItem
 * config items report for the context given at construction; the set drops duplicates. Each
 * collect call adds the names for one item, and Target items contribute both their target and
 * extra conditions. The boolean result is true only when a lookup threw and was logged. It is
 * false otherwise, including for items of any other type.
 */
package com.apptimize;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class ItemCollector extends Collector
{
    public ItemCollector(Context2 context)
    {
        this.context = context;
    }

    @Override
    public boolean collect(ConfigItem item)
    {
        if (!(item instanceof Target) && !(item instanceof ConditionalItem))
        {
            return false;
        }

        try
        {
            List<Condition> conditions;

            // Target is checked before ConditionalItem, so an item that is both is read through
            // its target conditions.
            if (item instanceof Target)
            {
                conditions = ((Target)item).getTargetConditions();
            }
            else
            {
                conditions = ((ConditionalItem)item).getConditions();
            }

            // Collect names
            for (Condition condition : conditions)
            {
                collected.addAll(condition.getAttributeNames(context));
            }

            // Extra conditions add to the same set after the target conditions; the HashSet
            // ignores names that are already present.
            if (item instanceof Target)
            {
                for (Condition condition : ((Target)item).getExtraConditions())
                {
                    collected.addAll(condition.getAttributeNames(context));
                }
            }

            return false;
        }
        catch (MalformedURLException ex)
        {
            // If a condition throws partway through, names gathered from earlier conditions stay
            // in the set. Each exception type logs its own message and returns true.
            Logger.error(LogTags.COLLECTION, messages[2], ex);
            return true;
        }
        catch (UnsupportedEncodingException ex)
        {
            Logger.error(LogTags.COLLECTION, messages[0], ex);
            return true;
        }
        catch (ReportingException ex)
        {
            Logger.error(LogTags.COLLECTION, messages[1], ex);
            return true;
        }
    }

    private final Context2 context;
    private final Set<String> collected = new HashSet<>();

    private static final String[] messages = {
        decode(""),
        decode(""),
        decode("")
    };

    // Strings are stored XOR-encoded with a repeating five-value key.
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 91;
                    break;
                case 1:
                    key = 65;
                    break;
                case 2:
                    key = 49;
                    break;
                case 3:
                    key = 55;
                    break;
                default:
                    key = 82;
                    break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
