package app.race.events;

/**
 * Marks a screen that shows the events of a running race.
 */
public interface RaceEventSink {
}
