package com.apptimize;

import android.app.Activity;
import android.view.View;

class ActivityViewListener implements ActivityListener
{
    final TrackingController outer;

    private ActivityViewListener(TrackingController outer)
    {
        this.outer = outer;
    }

    @Override
    public void onActivityChanged(Object tag, Activity activity)
    {
        outer.trackActivityNameTag(tag, activity);
    }

    @Override
    public void onObjectChanged(Object tag)
    {
        outer.trackObjectManualUntil(tag);
    }

    @Override
    public void onViewChanged(Object tag, View view)
    {
        if (view != null)
        {
            outer.trackViewIdentifier(tag, view, outer.viewRegistry.getIdentifiers().lookup(tag));
        }
    }

    @Override
    public void onIgnored(Object tag)
    {
    }

    @Override
    public void onRemoved(Object tag)
    {
        outer.trackObjectDestroyed(tag);
    }
}
