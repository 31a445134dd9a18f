/*
 * Implements EventFilter with all eight accept overloads returning true, so any Event,
 * ExperimentKey, SdkEvent, User, ExperimentGroup, ExperimentConfig, Visitor or Visit passed in is
 * let through and nothing is ever filtered out.
 */
package com.apptimize;

public class AcceptAllFilter implements EventFilter
{

    @Override
    public boolean accept(Event event)
    {
        return true;
    }

    @Override
    public boolean accept(ExperimentKey experimentKey)
    {
        return true;
    }

    @Override
    public boolean accept(SdkEvent sdkEvent)
    {
        return true;
    }

    @Override
    public boolean accept(User user)
    {
        return true;
    }

    @Override
    public boolean accept(ExperimentGroup experimentGroup)
    {
        return true;
    }

    @Override
    public boolean accept(ExperimentConfig experimentConfig)
    {
        return true;
    }

    @Override
    public boolean accept(Visitor visitor)
    {
        return true;
    }

    @Override
    public boolean accept(Visit visit)
    {
        return true;
    }

}
