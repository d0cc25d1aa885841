package unnamed

/**
 * Posted on EventBus when the settings screen clears the cache, so the history list reloads.
 */
class ClearEvent
