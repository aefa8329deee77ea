package org.jalrenor.mc.clients.replication;

/**
 * Time strategy to be used in a replication job.
 */
public enum TimeStrategy{
    /**
     * Used for the case when both the cron schedule and event-driven replication should run simultaneously.
     */
    AND,
    /**
     * Used for the case when either the cron schedule should initiate the replication or an event should trigger it.
     */
    OR;
}
