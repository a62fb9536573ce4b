/*
 * Checks on Robolectric's main looper that BlinkTimer calls its callback every half second after
 * start, that a second start adds no ticks, and that stop ends them.
 */
package com.mivorio.dev662530.app834156;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BlinkTimerTest {
    @Test
    public void blinksEveryHalfSecondUntilStoppedAndASecondStartAddsNoTick() {
        AtomicInteger blinks = new AtomicInteger();
        BlinkTimer timer = new BlinkTimer(blinks::incrementAndGet);
        timer.start();
        timer.start();
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        // 1500 ms of looper time at one tick per 500 ms gives 3, so the repeated start scheduled
        // nothing extra.
        assertEquals(3, blinks.get());
        timer.stop();
        // Idling as long again after stop must leave the count where it was.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertEquals(3, blinks.get());
    }
}
