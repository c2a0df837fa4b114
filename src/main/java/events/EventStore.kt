package events

/** Where upload events are kept. */
interface EventStore
