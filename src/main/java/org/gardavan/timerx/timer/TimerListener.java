/*
 * Callback that receives, per tick, the entities whose triggers came due.
 */
package org.gardavan.timerx.timer;

import java.util.List;

public interface TimerListener {
    public void onArrival(List<Object> arrivalEntities);
}
