package com.apptimize;

public class ValueReceiver
{
    final TrackingController outer;

    public ValueReceiver(TrackingController outer)
    {
        this.outer = outer;
    }

    public void onLongValue(Long varId)
    {
        if (varId != null)
        {
            outer.valueStore.putLong(varId);
        }
    }

    public void onStringValue(String json)
    {
        outer.valueStore.putString(json);
    }
}
