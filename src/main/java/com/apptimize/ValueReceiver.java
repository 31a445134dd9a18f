/*
 * Puts incoming values into the tracking controller's valueStore: long ids are stored only when
 * not null, while strings are passed through unchecked, null included.
 */
package com.apptimize;

public class ValueReceiver
{
    final TrackingController tracking;

    public ValueReceiver(TrackingController tracking)
    {
        this.tracking = tracking;
    }

    public void onLongValue(Long varId)
    {
        if (varId != null)
        {
            tracking.valueStore.putLong(varId);
        }
    }

    public void onStringValue(String json)
    {
        tracking.valueStore.putString(json);
    }
}
