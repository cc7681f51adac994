package com.drarotro.easycapture.core.actors.heavytask;

/** Order in which waiting heavy tasks run (declaration order: first runs first). */
public enum HeavyTaskPriority {
    HIGH, NORMAL, LOW
}
