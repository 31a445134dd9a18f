package com.apptimize;

final class PersisterFlushTask extends TaggedRunnable
{
    final EventBatcher persister;
    final ApptimizeConfig env;
    
    PersisterFlushTask(final ApptimizeConfig env, final EventBatcher persister) {
        this.env = env;
        this.persister = persister;
    }
    
    @Override
    public void run() {
        if (this.env.getSettings().isEnabled()) {
            this.persister.flush();
        }
    }
}
