package com.apptimize;

import android.app.Activity;
import android.view.View;

class ActivityViewListener implements ActivityListener
{
    final TrackingController outer;

    ActivityViewListener(TrackingController outer)
    {
        this.outer = outer;
    }

    @Override
    public void onActivityCreated(Object tag, Activity activity)
    {
        outer.trackActivityNameTag(tag, activity);
    }

    @Override
    public void onActivityResumed(Object tag)
    {
        outer.trackObjectManualUntil(tag);
    }

    @Override
    public void onViewCreated(Object tag, View view)
    {
        if (view != null)
        {
            outer.trackViewIdentifier(tag, view, outer.viewRegistry.getIdentifiers().lookup(tag));
        }
    }

    @Override
    public void onActivityPaused(Object tag)
    {
    }

    @Override
    public void onActivityDestroyed(Object tag)
    {
        outer.trackObjectDestroyed(tag);
    }
}
